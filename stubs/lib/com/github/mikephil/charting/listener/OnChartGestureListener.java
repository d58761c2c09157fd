// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// Gesture callbacks under the names the code overrides. The stand-in chart calls a/b(MotionEvent, ChartGesture)
// at the start and end of a touch and c(MotionEvent) for a tap; it has no fling, scale, drag, long press or double tap.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

public interface OnChartGestureListener {
    /** Touch starts. */
    void a(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    /** Touch ends. */
    void b(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    /** Long press. */
    void a(MotionEvent me);

    /** Double tap. */
    void b(MotionEvent me);

    /** Single tap. */
    void c(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    /** Scale. */
    void a(MotionEvent me, float scaleX, float scaleY);

    /** Translate. */
    void b(MotionEvent me, float dX, float dY);
}
