/*
 * Shows a highlighted chart entry's value in the marker's text view and places the marker centred
 * just above the touched point. Candle entries show only their high, formatted with no decimals.
 * Any other entry is read as an epoch-millisecond x value plus a price y.
 */
package com.jallaria.quan.android.views;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.jallaria.quan.android.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Custom implementation of the MarkerView.
 */
public class ChartMarkerView extends MarkerView {

  private TextView contentView;
  /**
   * Static, so every marker instance shares one formatter.
   */
  static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public ChartMarkerView(Context context, int layoutResource) {
    super(context, layoutResource);
    contentView = findViewById(R.id.tvContent);
  }

  // callbacks everytime the MarkerView is redrawn, can be used to update the
  // content (user-interface)
  @Override public void refreshContent(Entry e, Highlight highlight) {
    if (e instanceof CandleEntry) {
      CandleEntry ce = (CandleEntry) e;
      contentView.setText("xixi" + Utils.formatNumber(ce.getHigh(), 0, true));
    } else {
      // The float x widens to double and longValue drops any fraction, so x = 1.5E12 becomes
      // 1500000000000 ms.
      long timestamp = BigDecimal.valueOf(e.getX()).longValue();
      contentView.setText(dateFormat.format(new Date(timestamp)) + " $" + e.getY());
    }
    // The super call follows setText so MarkerView lays out the marker with the new text.
    super.refreshContent(e, highlight);
  }

  @Override
  public MPPointF getOffset() {
    // Integer division centres the marker horizontally, and -height puts its bottom edge on the
    // point. For example, width 120 and height 40 give an offset of (-60, -40).
    return new MPPointF(-(getWidth() / 2), -getHeight());
  }
}
