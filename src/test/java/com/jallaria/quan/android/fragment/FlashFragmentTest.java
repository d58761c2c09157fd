package com.jallaria.quan.android.fragment;

import static com.jallaria.quan.android.activity.MessageActivityTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.activity.MainActivity;
import com.jallaria.quan.android.activity.ShareActivity;
import com.jallaria.quan.android.activity.WebActivity;
import com.jallaria.quan.android.adapters.FlashAdapter;
import com.jallaria.quan.android.adapters.FlashBean;
import com.jallaria.quan.android.adapters.NewsAdapter;
import com.jallaria.quan.android.server.ApiServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The news tab: the flash timeline and the news page. */
@RunWith(RobolectricTestRunner.class)
public class FlashFragmentTest {
    private ApiServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestSupport.server();
        server.reset();
    }

    /** Drops the flashes a test added to the seed. */
    @After
    public void tearDown() {
        server.reset();
    }

    /** The list of a page of the news tab (0 flashes, 1 news); the pager lays its pages out left to right. */
    private RecyclerView page(int index) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FlashFragment) {
                tab = f.getView();
            }
        }
        ViewPager pager = (ViewPager) tab.findViewById(R.id.pager);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(pager.getChildAt(i));
        }
        pages.sort(Comparator.comparingInt(View::getLeft));
        return (RecyclerView) pages.get(index).findViewById(R.id.swipe_target);
    }

    /** Scrolls the list to its end, which asks for the next page. */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollBy(0, 1000000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The shown row holding a TextView with this id and text, or null. */
    static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    /** The seed's list, newest first by the given time field. */
    private List<JSONObject> newest(String list, String timeField) throws Exception {
        JSONArray all = server.store().seed.getJSONArray(list);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            out.add(all.getJSONObject(i));
        }
        out.sort(Comparator.comparingLong((JSONObject o) -> Long.parseLong(o.optString(timeField))).reversed());
        return out;
    }

    /** The server's flashes, newest first under their date headers, red from sort 5; the end appends the next page. */
    @Test
    public void flashTimeline() throws Exception {
        JSONArray seed = server.store().seed.getJSONArray("flashes");
        for (int i = 0; i < 15; i++) {
            // older flashes, a day apart, so that there is a second page
            seed.put(new JSONObject().put("id", "old" + i).put("title", "").put("content", "旧快讯" + i)
                    .put("created_at", 1700000000L - i * 86400L).put("sort", 1));
        }
        List<JSONObject> flashes = newest("flashes", "created_at");
        RecyclerView list = page(0);
        FlashAdapter adapter = (FlashAdapter) list.getAdapter();
        TestSupport.waitFor(() -> row(list, R.id.content, flashes.get(0).getString("content")) != null);

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        for (int i = 0; i < list.getChildCount() && i < 4; i++) {
            JSONObject flash = flashes.get(i);
            Date at = new Date(flash.getLong("created_at") * 1000);
            View row = list.getChildAt(i);
            assertEquals(flash.getString("content"), text(row, R.id.content).getText().toString());
            assertEquals(time.format(at), text(row, R.id.time).getText().toString());
            int red = flash.getInt("sort") >= 5 ? 0xffee0403 : main.getResources().getColor(R.color.text_color);
            assertEquals(red, text(row, R.id.content).getCurrentTextColor());
            // the sticky header over the row shows the row's date
            RecyclerView.ViewHolder header = adapter.onCreateHeaderViewHolder(list);
            adapter.onBindHeaderViewHolder(header, i);
            assertEquals(day.format(at), text(header.itemView, R.id.header_text).getText().toString());
        }

        // the first page holds 20; the end of the list brings the remaining 5, the oldest last
        scrollToEnd(list);
        TestSupport.waitFor(() -> adapter.getAdapterItemCount() == flashes.size());
        scrollToEnd(list);
        View oldest = row(list, R.id.content, "旧快讯14");
        assertNotNull(oldest);

        // a tap opens the share card of that flash
        ((View) oldest.findViewById(R.id.indicator).getParent().getParent()).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        FlashBean bean = share.getParcelableExtra("flash");
        assertEquals("旧快讯14", bean.getContent());
    }

    /** The news rows and banner from the server; an empty page ends the list; a row opens its URL. */
    @Test
    public void newsPage() throws Exception {
        List<JSONObject> news = newest("news", "date");
        RecyclerView list = page(1);
        NewsAdapter adapter = (NewsAdapter) list.getAdapter();
        JSONObject top = news.get(0);
        TestSupport.waitFor(() -> row(list, R.id.title, top.getString("title")) != null);
        View row = row(list, R.id.title, top.getString("title"));
        assertEquals(top.getString("hits"), text(row, R.id.hits).getText().toString());

        // the banner heads the list with the news marked as banners
        ViewPager banner = (ViewPager) list.getChildAt(0).findViewById(R.id.pager);
        assertNotNull(banner);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < banner.getChildCount(); i++) {
            collectTexts(banner.getChildAt(i), titles);
        }
        for (JSONObject n : news) {
            assertEquals(n.getString("title"), n.optBoolean("banner"), titles.contains(n.getString("title")));
        }

        ((View) row.findViewById(R.id.thumb).getParent()).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(top.getString("URL"), web.getStringExtra("url"));
        assertEquals(top.getString("title"), web.getStringExtra("share_title"));

        // the end of the list asks for page 2, which is empty: no load-more row is left
        scrollToEnd(list);
        TestSupport.waitFor(() -> adapter.getItemCount() == 1 + news.size());
    }

    /** A pull that fails shows the network error and ends; a later pull that finds no news empties the list. */
    @Test
    public void failedPullEndsAndAnEmptyPullClearsTheList() throws Exception {
        String top = newest("news", "date").get(0).getString("title");
        RecyclerView list = page(1);
        ViewGroup refresher = (ViewGroup) list.getParent();
        TestSupport.waitFor(() -> row(list, R.id.title, top) != null);
        TestSupport.settle();

        server.down.add("App.News.NewsList");
        pull(refresher);
        TestSupport.waitFor(() -> main.getString(R.string.network_err).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.settle();
        assertEquals(View.GONE, refresher.getChildAt(0).getVisibility());
        server.down.clear();

        JSONArray news = server.store().seed.getJSONArray("news");
        try {
            server.store().seed.put("news", new JSONArray());
            pull(refresher);
            TestSupport.waitFor(() -> row(list, R.id.title, top) == null);
            TestSupport.settle();
            assertEquals(View.GONE, refresher.getChildAt(0).getVisibility());
        } finally {
            server.store().seed.put("news", news);
        }
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
