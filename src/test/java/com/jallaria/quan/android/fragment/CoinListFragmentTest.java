package com.jallaria.quan.android.fragment;

import static com.jallaria.quan.android.activity.MessageActivityTest.pull;
import static com.jallaria.quan.android.fragment.FlashFragmentTest.row;
import static com.jallaria.quan.android.fragment.FlashFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.activity.CoinDetailActivity;
import com.jallaria.quan.android.activity.MainActivity;
import com.jallaria.quan.android.adapters.CoinRankAdapter;
import com.jallaria.quan.android.server.ApiServer;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The market tab, on a screen tall enough to show rows under the header. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CoinListFragmentTest {

    /** The market tab's list, once MainActivity shows it. */
    private static RecyclerView marketList(MainActivity main) {
        main.findViewById(R.id.tab_coin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CoinListFragment) {
                return (RecyclerView) f.getView().findViewById(R.id.swipe_target);
            }
        }
        return null;
    }

    /** The coin names the list shows, top to bottom (the header row left out). */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.name) != null) {
                names.add(text(list.getChildAt(i), R.id.name).getText().toString());
            }
        }
        return names;
    }

    /** The coin names in this order. */
    private static List<String> expected(List<JSONObject> coins, Comparator<JSONObject> order) {
        List<JSONObject> sorted = new ArrayList<>(coins);
        sorted.sort(order);
        List<String> names = new ArrayList<>();
        for (JSONObject c : sorted) {
            names.add(c.optString("name"));
        }
        return names;
    }

    /** Whether the list shows rows, and they are the first coins in this order. */
    private static boolean showsFirst(RecyclerView list, List<JSONObject> coins, Comparator<JSONObject> order) {
        List<String> shown = names(list);
        return shown.size() > 2 && shown.equals(expected(coins, order).subList(0, shown.size()));
    }

    private static void scrollToEnd(RecyclerView list) {
        list.scrollBy(0, 1000000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The ranking in server order; the change column re-sorts falling, then rising; the end appends the next page. */
    @Test
    public void rankingSortsAndPages() throws Exception {
        ApiServer server = TestSupport.server();
        server.reset();
        JSONArray seed = server.store().seed.getJSONArray("coins");
        for (int i = 0; i < 20; i++) {
            // small coins, so that the ranking has a second page
            seed.put(new JSONObject().put("code", "small" + i).put("name", "SM" + i).put("fullname", "小币" + i)
                    .put("rank", 100 + i).put("price_cny", 1.5).put("price_usd", 0.2)
                    .put("change_percent", i - 10.5).put("market_value", 1000 - i).put("vol", 10));
        }
        List<JSONObject> coins = new ArrayList<>();
        for (int i = 0; i < seed.length(); i++) {
            coins.add(seed.getJSONObject(i));
        }
        RecyclerView list = marketList(Robolectric.buildActivity(MainActivity.class).setup().get());
        CoinRankAdapter adapter = (CoinRankAdapter) list.getAdapter();

        Comparator<JSONObject> byCap = Comparator.comparingDouble((JSONObject c) -> c.optDouble("market_value")).reversed();
        TestSupport.waitFor(() -> adapter.getAdapterItemCount() == 20 && showsFirst(list, coins, byCap));

        Comparator<JSONObject> falling = Comparator.comparingDouble((JSONObject c) -> c.optDouble("change_percent")).reversed();
        ((View) list.getChildAt(0).findViewById(R.id.change).getParent()).performClick();
        TestSupport.waitFor(() -> showsFirst(list, coins, falling));

        // the end of the list appends page 2 of the same order
        scrollToEnd(list);
        TestSupport.waitFor(() -> adapter.getAdapterItemCount() == coins.size());
        scrollToEnd(list);
        List<String> tail = names(list);
        List<String> all = expected(coins, falling);
        assertEquals(all.subList(all.size() - tail.size(), all.size()), tail);

        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((View) list.getChildAt(0).findViewById(R.id.change).getParent()).performClick();
        Comparator<JSONObject> rising = Comparator.comparingDouble((JSONObject c) -> c.optDouble("change_percent"));
        TestSupport.waitFor(() -> adapter.getAdapterItemCount() == 20 && showsFirst(list, coins, rising));
    }

    /** A pull whose reload fails or is refused ends with the error shown and the rows kept. */
    @Test
    public void failedOrRefusedPullEnds() throws Exception {
        ApiServer server = TestSupport.server();
        server.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = marketList(main);
        TestSupport.waitFor(() -> row(list, R.id.name, "BTC") != null);
        View refresher = (View) list.getParent();
        View header = ((ViewGroup) refresher).getChildAt(0);

        server.down.add("App.Coin.CoinList");
        pull(refresher);
        TestSupport.waitFor(() -> main.getString(R.string.network_err).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, header.getVisibility());

        // the next pull goes out again, and a refusal ends it as well
        server.down.clear();
        server.refused.put("App.Coin.CoinList", 500);
        pull(refresher);
        TestSupport.waitFor(() -> "服务器繁忙".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, header.getVisibility());
        assertEquals("BTC", names(list).get(0));
    }

    /** Drops the coins a test added to the seed. */
    @After
    public void tearDown() {
        TestSupport.server().reset();
    }

    /** A row opens the detail of its coin. */
    @Test
    public void rowOpensDetail() throws Exception {
        TestSupport.server().reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = marketList(main);
        TestSupport.waitFor(() -> row(list, R.id.name, "BTC") != null);
        ((View) row(list, R.id.name, "BTC").findViewById(R.id.rank).getParent()).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(CoinDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("bitcoin", detail.getStringExtra("code"));
        assertEquals("BTC", detail.getStringExtra("name"));
    }
}
