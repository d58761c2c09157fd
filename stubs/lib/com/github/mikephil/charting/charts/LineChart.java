// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// A view that draws each data set of its LineData as a line (filled below when the set says so), scaled to the
// data. A touch selects the entry nearest in x: the value-selected listener gets it and the marker is drawn there.
// No axes, grid, legend, zoom, drag or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Draws each data set as straight segments scaled to the data's range inside a fixed 8 dp margin,
 * and selects the nearest entry on every touch down and move. Unlike MPAndroidChart, it draws no
 * axes, labels, grid, legend or description, so the objects those getters return are never read.
 */
public class LineChart extends View {

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LineData data;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener selectedListener;
    private boolean touchEnabled = true;
    private MarkerView marker;
    private Entry selected;
    private Highlight highlight;
    private float minX, maxX, minY, maxY;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectedListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setData(LineData data) {
        this.data = data;
        selected = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Data changed: redraw. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Animate along x: the stand-in draws the whole line at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    // Grid, drag and zoom are not in the stand-in.
    public void setDrawGridBackground(boolean draw) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    private boolean computeBounds() {
        boolean any = false;
        if (data == null) {
            return false;
        }
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : ((LineDataSet) set).getValues()) {
                if (!any) {
                    minX = maxX = e.getX();
                    minY = maxY = e.getY();
                    any = true;
                }
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        return any;
    }

    private float pad() {
        return 8 * getResources().getDisplayMetrics().density;
    }

    private float px(float x) {
        float width = getWidth() - 2 * pad();
        return maxX == minX ? getWidth() / 2f : pad() + (x - minX) / (maxX - minX) * width;
    }

    private float py(float y) {
        float height = getHeight() - 2 * pad();
        return maxY == minY ? getHeight() / 2f : pad() + (maxY - y) / (maxY - minY) * height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data the stub draws nothing, where the library shows its no-data text.
        if (!computeBounds()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float bottom = getHeight() - pad();
        for (ILineDataSet item : data.getDataSets()) {
            LineDataSet set = (LineDataSet) item;
            if (set.getValues().isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < set.getValues().size(); i++) {
                Entry e = set.getValues().get(i);
                if (i == 0) {
                    path.moveTo(px(e.getX()), py(e.getY()));
                } else {
                    // Segments are always straight, because this stub ignores setMode, where the
                    // library would draw CUBIC_BEZIER sets as curves.
                    path.lineTo(px(e.getX()), py(e.getY()));
                }
            }
            if (set.isDrawFilled()) {
                Path fill = new Path(path);
                fill.lineTo(px(set.getValues().get(set.getValues().size() - 1).getX()), bottom);
                fill.lineTo(px(set.getValues().get(0).getX()), bottom);
                fill.close();
                if (set.getFillDrawable() != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    set.getFillDrawable().setBounds(0, 0, getWidth(), getHeight());
                    set.getFillDrawable().draw(canvas);
                    canvas.restore();
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getFillColor());
                    // The alpha is fixed at 85, the library's default, where the library would
                    // take the set's own fill alpha.
                    paint.setAlpha(85);
                    canvas.drawPath(fill, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
        }
        if (selected != null && marker != null) {
            marker.refreshContent(selected, highlight);
            MPPointF offset = marker.getOffset();
            float x = Math.max(0, Math.min(px(selected.getX()) + offset.x, getWidth() - marker.getWidth()));
            float y = Math.max(0, Math.min(py(selected.getY()) + offset.y, getHeight() - marker.getHeight()));
            canvas.save();
            canvas.translate(x, y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (gestureListener != null) {
                    gestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
                }
                select(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                select(event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (gestureListener != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        gestureListener.onChartSingleTapped(event);
                    }
                    gestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.NONE);
                }
                break;
        }
        return true;
    }

    /** Selects the entry nearest to the touched x and tells the listener. */
    private void select(float touchX) {
        Entry nearest = null;
        if (computeBounds()) {
            for (ILineDataSet set : data.getDataSets()) {
                for (Entry e : ((LineDataSet) set).getValues()) {
                    if (nearest == null || Math.abs(px(e.getX()) - touchX) < Math.abs(px(nearest.getX()) - touchX)) {
                        nearest = e;
                    }
                }
            }
        }
        selected = nearest;
        if (nearest != null) {
            highlight = new Highlight(nearest.getX(), nearest.getY());
            if (selectedListener != null) {
                selectedListener.onValueSelected(nearest, highlight);
            }
        } else if (selectedListener != null) {
            selectedListener.onNothingSelected();
        }
        invalidate();
    }
}
