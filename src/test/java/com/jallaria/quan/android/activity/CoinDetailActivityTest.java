/*
 * Tests the coin detail screen against the shared API server, whose store seed supplies the
 * expected coins, tickers and K-line series. Each test starts the activity with the extras a
 * ranking row passes. It then polls with TestSupport.waitFor until screen text, the ticker adapter
 * or the chart matches values computed from the seed. Tests change the seed and the server's down
 * and refused entries, and tearDown resets the server afterward.
 */
package com.jallaria.quan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.Entry;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.adapters.BourseAdapter;
import com.jallaria.quan.android.server.ApiServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A coin's detail. */
@RunWith(RobolectricTestRunner.class)
public class CoinDetailActivityTest {

    /** Started as a ranking row starts it. */
    private static CoinDetailActivity start(String name, String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoinDetailActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("code", code);
        intent.putExtra("platform", "");
        intent.putExtra("market", "");
        return Robolectric.buildActivity(CoinDetailActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The number of K-line points within the given days before the series' last point. */
    private static int points(JSONArray series, long days) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The reference time is the series' last row rather than the clock, so the count does not
        // depend on when the test runs.
        long last = f.parse(series.getJSONArray(series.length() - 1).getString(0)).getTime();
        int n = 0;
        for (int i = 0; i < series.length(); i++) {
            // A point counts when it lies at most days × 86,400,000 ms before the last one, and
            // both ends are inclusive. With days 1 and a last point at 10:00, the point at 10:00
            // one day earlier is counted.
            if (last - f.parse(series.getJSONArray(i).getString(0)).getTime() <= days * 86400000L) {
                n++;
            }
        }
        return n;
    }

    private static int chartPoints(CoinDetailActivity detail) {
        LineChart chart = (LineChart) detail.findViewById(R.id.chart);
        // Returns 0 while the chart has no data yet, so waitFor keeps polling instead of throwing.
        return chart.getData() == null ? 0 : ((LineDataSet) chart.getData().getDataSetByIndex(0)).getValues().size();
    }

    /** The header and tickers of the coin, a period's series in the chart, the site link. */
    @Test
    public void showsTheCoin() throws Exception {
        ApiServer server = TestSupport.server();
        server.reset();
        // The second seeded coin is the one started below as ethereum.
        JSONObject eth = server.store().seed.getJSONArray("coins").getJSONObject(1);
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = server.store().seed.getJSONArray("tickers");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("code").equals("ethereum")) {
                rows.add(all.getJSONObject(i));
            }
        }
        // the biggest amount first
        rows.sort(Comparator.comparingDouble((JSONObject t) -> t.optDouble("amount")).reversed());
        List<String> tickers = new ArrayList<>();
        for (JSONObject t : rows) {
            tickers.add(t.getString("platform_name"));
        }
        JSONArray series = server.store().seed.getJSONObject("klines").getJSONArray("ethereum");

        CoinDetailActivity detail = start("ETH", "ethereum");
        View screen = detail.getWindow().getDecorView();
        assertEquals("ETH（全网）", text(screen, R.id.toolbar_center_title));
        TestSupport.waitFor(() -> text(screen, R.id.p_cny).equals("￥" + eth.getDouble("price_cny")));
        assertEquals("≈$" + eth.getDouble("price_usd"), text(screen, R.id.p_usd));
        assertEquals("-0.72%", text(screen, R.id.c_rate));

        RecyclerView list = (RecyclerView) detail.findViewById(R.id.swipe_target);
        BourseAdapter adapter = (BourseAdapter) list.getAdapter();
        // Waits for the full row count, then reads only rows that are laid out and hold a
        // price_cny view, which leaves out any header or footer.
        TestSupport.waitFor(() -> adapter.getAdapterItemCount() == tickers.size());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.price_cny) != null) {
                shown.add(text(list.getChildAt(i), R.id.name));
            }
        }
        // Only visible rows are compared, so they must be a prefix of the ticker names sorted by
        // amount.
        assertEquals(tickers.subList(0, shown.size()), shown);

        // The chart opens on one day; the week and all buttons then widen it to 7 days and to the
        // whole series.
        TestSupport.waitFor(() -> chartPoints(detail) == points(series, 1));
        detail.findViewById(R.id.by_week).performClick();
        TestSupport.waitFor(() -> chartPoints(detail) == points(series, 7));
        detail.findViewById(R.id.by_all).performClick();
        TestSupport.waitFor(() -> chartPoints(detail) == series.length());

        detail.findViewById(R.id.info_btn).performClick();
        detail.findViewById(R.id.desc_info7).performClick();
        // The info link is expected to open WebActivity with the coin's seeded site URL as its url
        // extra.
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(eth.getJSONObject("info").getString("siteurl"), web.getStringExtra("url"));
    }

    /** An unknown coin shows the server's message. */
    @Test
    public void unknownCoinShowsMessage() throws Exception {
        TestSupport.server();
        start("XYZ", "nocoin");
        // The server's not-found message must reach the screen as a toast.
        TestSupport.waitFor(() -> "没有找到该币种".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A coin below one unit charts its fractions; a pull that fails ends and says so, a pull that works lets the
     * end of the list append page 2, and the period chosen stays when it does.
     */
    @Test
    public void fractionsPullsAndPagingKeepThePeriod() throws Exception {
        ApiServer server = TestSupport.server();
        server.reset();
        JSONArray series = new JSONArray();
        // Nine daily points at 10:00, for days 23 to 31, each worth 0.5 + day / 1000, so day 30 is
        // 0.530 and day 31 is 0.531.
        for (int day = 23; day <= 31; day++) {
            series.put(new JSONArray().put("2024-05-" + day + " 10:00:00").put(0.5 + day / 1000.0));
        }
        server.store().seed.getJSONObject("klines").put("ripple", series);
        JSONArray tickers = server.store().seed.getJSONArray("tickers");
        // Copies of the last ticker, renamed to ripple, with amounts from 1000 down to 983.
        for (int i = 0; i < 18; i++) {
            // more tickers, so that the list has a second page
            tickers.put(new JSONObject(tickers.getJSONObject(tickers.length() - 1).toString())
                    .put("code", "ripple").put("platform", "ex" + i).put("platform_name", "交易所" + i).put("amount", 1000 - i));
        }

        CoinDetailActivity detail = start("XRP", "ripple");
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.swipe_target);
        BourseAdapter adapter = (BourseAdapter) list.getAdapter();
        // Twenty rows are the first page. The one-day chart holds days 30 and 31, because day 30
        // at 10:00 is exactly 24 hours before the last point.
        TestSupport.waitFor(() -> adapter.getAdapterItemCount() == 20 && chartPoints(detail) == points(series, 1));
        LineChart chart = (LineChart) detail.findViewById(R.id.chart);
        // Index 1 is the second and last point of the one-day series, day 31, so 0.531 shows that
        // the chart keeps fractions below one.
        Entry last = ((LineDataSet) chart.getData().getDataSetByIndex(0)).getValues().get(1);
        assertEquals(0.531, last.getY(), 1e-6);

        // With the service down, a pull ends with the network error toast; refused with 500, it
        // ends with 服务器繁忙; the third pull runs normally.
        server.down.add("App.Coin.Get");
        MyListsTest.pull(detail);
        assertEquals(detail.getString(R.string.network_err), ShadowToast.getTextOfLatestToast());
        server.down.clear();
        server.refused.put("App.Coin.Get", 500);
        MyListsTest.pull(detail);
        assertEquals("服务器繁忙", ShadowToast.getTextOfLatestToast());
        server.refused.clear();
        MyListsTest.pull(detail);

        detail.findViewById(R.id.by_week).performClick();
        TestSupport.waitFor(() -> chartPoints(detail) == points(series, 7));
        // Scrolling far past the end triggers load-more, and the count of 21 shows that page 2
        // appended one more row.
        list.scrollBy(0, 1000000);
        TestSupport.waitFor(() -> adapter.getAdapterItemCount() == 21);
        // Waits out any pool tasks the paging started and delivers their results before the chart
        // is checked.
        TestSupport.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the header is scrolled away: ask the chart itself
        assertEquals(points(series, 7), ((LineDataSet) chart.getData().getDataSetByIndex(0)).getValues().size());
    }

    /** Drops what a test added to the seed. */
    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the next test starts from the plain
        // seed.
        TestSupport.server().reset();
    }
}
