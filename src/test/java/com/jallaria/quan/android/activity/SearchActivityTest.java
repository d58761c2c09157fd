package com.jallaria.quan.android.activity;

import static com.jallaria.quan.android.activity.MessageActivityTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.views.BaseListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** The result page of tab i (综合, 币种, 圈子, 匿名, 用户, 文章). */
    private static RecyclerView tab(SearchActivity a, int i) throws Exception {
        Field f = SearchActivity.class.getDeclaredField("resultPages");
        f.setAccessible(true);
        return (RecyclerView) ((BaseListView[]) f.get(a))[i].getView().findViewById(R.id.swipe_target);
    }

    /** The text of view id in every row of the list. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(id);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    private static List<String> tags(SearchActivity a, int id) {
        List<String> out = new ArrayList<>();
        android.view.ViewGroup box = (android.view.ViewGroup) a.findViewById(id);
        for (int i = 0; i < box.getChildCount(); i++) {
            out.add(((TextView) box.getChildAt(i)).getText().toString());
        }
        return out;
    }

    private static void allContain(List<String> shown, String word, String expected) {
        assertTrue(shown.toString(), shown.contains(expected));
        for (String s : shown) {
            assertTrue(s, s.contains(word));
        }
    }

    /** J18: hot words; an empty keyword is not searched; a keyword fills each tab with its matches; history. */
    @Test
    public void keywordFillsEachTabAndHistoryKeepsIt() throws Exception {
        as("13800181001", "service", "App.User.Upuser", "realname", "比特币老韭");
        as("13800181001", "service", "App.Media.Insert", "content", "比特币定投第一百天");
        as("13800181001", "service", "App.Circle.Insert", "content", "比特币又跌了，心态崩了");

        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TestSupport.waitFor(() -> tags(a, R.id.hot_tag_container).size() == 6);
        assertEquals("比特币", tags(a, R.id.hot_tag_container).get(0));
        EditText input = (EditText) a.findViewById(R.id.toolbar_center_title);
        assertEquals("大家都在搜“比特币”", input.getHint().toString());

        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.result_layout).getVisibility());
        assertTrue(tags(a, R.id.his_tag_container).isEmpty());

        input.setText("比特币");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor(() -> TestSupport.hasRows(tab(a, 4)) && TestSupport.hasRows(tab(a, 1)));
        assertEquals(View.GONE, a.findViewById(R.id.guide_layout).getVisibility());
        assertEquals("[BTC]", texts(tab(a, 1), R.id.the_name).toString());
        allContain(texts(tab(a, 2), R.id.content), "比特币", "比特币定投第一百天");
        allContain(texts(tab(a, 3), R.id.content), "比特币", "比特币又跌了，心态崩了");
        allContain(texts(tab(a, 4), R.id.name), "比特币", "比特币老韭");
        allContain(texts(tab(a, 5), R.id.title), "比特币", "比特币网络手续费回落");
        int sum = 0;
        for (int i = 1; i < 6; i++) {
            sum += ((com.andview.refreshview.c.a_2) tab(a, i).getAdapter()).k();
        }
        assertEquals(sum, ((com.andview.refreshview.c.a_2) tab(a, 0).getAdapter()).k());
        assertEquals("[比特币]", tags(a, R.id.his_tag_container).toString());

        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals("[比特币]", tags(again, R.id.his_tag_container).toString());
        again.findViewById(R.id.clear).performClick();
        assertTrue(tags(again, R.id.his_tag_container).isEmpty());
        assertTrue(tags(Robolectric.buildActivity(SearchActivity.class).setup().get(), R.id.his_tag_container).isEmpty());
    }

    /** J18: a one-letter keyword that also occurs in the highlight's markup leaves a named post's text as it is. */
    @Test
    public void oneLetterKeywordKeepsThePostText() throws Exception {
        as("13800181002", "service", "App.Media.Insert", "content", "to the moon");

        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = (EditText) a.findViewById(R.id.toolbar_center_title);
        input.setText("o");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor(() -> TestSupport.hasRows(tab(a, 2)));
        allContain(texts(tab(a, 2), R.id.content), "o", "to the moon");
    }

    /** J18 from a coin's detail: the key is searched at once, and a coin result opens its detail. */
    @Test
    public void coinResultOpensItsDetail() throws Exception {
        Intent intent = new Intent().putExtra("key", "LTC");
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> TestSupport.hasRows(tab(a, 1)));
        assertEquals("[LTC]", texts(tab(a, 1), R.id.the_name).toString());

        ((View) tab(a, 1).getChildAt(0).findViewById(R.id.updown).getParent()).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CoinDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("litecoin", started.getStringExtra("code"));
        assertEquals("LTC", started.getStringExtra("name"));
        assertFalse(tags(a, R.id.his_tag_container).isEmpty());
    }
}
