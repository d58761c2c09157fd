/*
 * Robolectric tests that drive SearchActivity against the local test server reached through
 * TestSupport. Each test first puts users and posts on the server, then builds the activity,
 * enters a keyword through the editor's search action or the "key" extra, and reads the six
 * private result pages back by reflection. TestSupport.waitFor polls until the asynchronous
 * searches and server calls have settled, and the text helpers collect only the rows the
 * RecyclerViews have laid out. The tests cover hot words, history that outlives one activity
 * instance, highlighting, coin navigation, the https scheme of community actions, deleting rows,
 * and showing a short picture.
 */
package com.jallaria.quan.android.activity;

import static com.jallaria.quan.android.activity.MessageActivityTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.fragment.CommunityTab;
import com.jallaria.quan.android.server.ApiServer;
import com.jallaria.quan.android.server.Store;
import com.jallaria.quan.android.views.BaseListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** The result page of tab i (综合, 币种, 圈子, 匿名, 用户, 文章). */
    private static RecyclerView tab(SearchActivity a, int i) throws Exception {
        // resultPages is private, so reflection is the only way in. The array index follows the
        // tab order in the comment above, and an index past the array's end throws.
        Field f = SearchActivity.class.getDeclaredField("resultPages");
        f.setAccessible(true);
        // Each page's list lives under R.id.swipe_target inside the BaseListView's own view.
        return (RecyclerView) ((BaseListView[]) f.get(a))[i].getView().findViewById(R.id.swipe_target);
    }

    /** The text of view id in every row of the list. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // getChildCount counts only attached child views, so rows scrolled out of the viewport are
        // not collected.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(id);
            // Rows without the given view, such as a row of another layout, are skipped rather
            // than failing.
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /**
     * Every child of the container is cast to TextView, so a container holding any other view type
     * makes this throw ClassCastException.
     */
    private static List<String> tags(SearchActivity a, int id) {
        List<String> out = new ArrayList<>();
        android.view.ViewGroup box = (android.view.ViewGroup) a.findViewById(id);
        for (int i = 0; i < box.getChildCount(); i++) {
            out.add(((TextView) box.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /**
     * Checks two things: the expected text is listed, and every listed text contains word. An
     * empty list fails on the first assert.
     */
    private static void allContain(List<String> shown, String word, String expected) {
        assertTrue(shown.toString(), shown.contains(expected));
        for (String s : shown) {
            assertTrue(s, s.contains(word));
        }
    }

    /** Hot words; an empty keyword is not searched; a keyword fills each tab with its matches; history. */
    @Test
    public void keywordFillsEachTabAndHistoryKeepsIt() throws Exception {
        as("13800181001", "service", "App.User.Upuser", "realname", "比特币老韭");
        as("13800181001", "service", "App.Media.Insert", "content", "比特币定投第一百天");
        as("13800181001", "service", "App.Circle.Insert", "content", "比特币又跌了，心态崩了");

        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Waits for all six hot tags. The hint below is built from the first of them.
        TestSupport.waitFor(() -> tags(a, R.id.hot_tag_container).size() == 6);
        assertEquals("比特币", tags(a, R.id.hot_tag_container).get(0));
        EditText input = (EditText) a.findViewById(R.id.toolbar_center_title);
        assertEquals("大家都在搜“比特币”", input.getHint().toString());

        // Submits with the box still empty. Idling the main looper runs any posted work, so the
        // checks below show that nothing was searched and no history was stored.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.result_layout).getVisibility());
        assertTrue(tags(a, R.id.his_tag_container).isEmpty());

        input.setText("比特币");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Tabs 4 and 1 are awaited as the sign that results have arrived. The other tabs are then
        // read without waiting.
        TestSupport.waitFor(() -> TestSupport.hasRows(tab(a, 4)) && TestSupport.hasRows(tab(a, 1)));
        assertEquals(View.GONE, a.findViewById(R.id.guide_layout).getVisibility());
        // The coin tab lists exactly one row, which pins the coin match to a single entry.
        assertEquals("[BTC]", texts(tab(a, 1), R.id.the_name).toString());
        allContain(texts(tab(a, 2), R.id.content), "比特币", "比特币定投第一百天");
        allContain(texts(tab(a, 3), R.id.content), "比特币", "比特币又跌了，心态崩了");
        allContain(texts(tab(a, 4), R.id.name), "比特币", "比特币老韭");
        // This article was not created by this test, so it comes from data the server already
        // holds.
        allContain(texts(tab(a, 5), R.id.title), "比特币", "比特币网络手续费回落");
        // Sums the item counts of tabs 1 to 5. The 综合 tab at index 0 must hold exactly that many,
        // one for each item on the other tabs.
        int sum = 0;
        for (int i = 1; i < 6; i++) {
            sum += ((com.andview.refreshview.recyclerview.BaseRecyclerAdapter) tab(a, i).getAdapter()).getAdapterItemCount();
        }
        assertEquals(sum, ((com.andview.refreshview.recyclerview.BaseRecyclerAdapter) tab(a, 0).getAdapter()).getAdapterItemCount());
        // The searched keyword is stored in history once.
        assertEquals("[比特币]", tags(a, R.id.his_tag_container).toString());

        // A fresh instance still shows the keyword, so history is stored beyond a single activity.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals("[比特币]", tags(again, R.id.his_tag_container).toString());
        again.findViewById(R.id.clear).performClick();
        assertTrue(tags(again, R.id.his_tag_container).isEmpty());
        // A third instance shows that clearing was stored too, not just removed from the screen.
        assertTrue(tags(Robolectric.buildActivity(SearchActivity.class).setup().get(), R.id.his_tag_container).isEmpty());
    }

    /** A one-letter keyword that also occurs in the highlight's markup leaves a named post's text as it is. */
    @Test
    public void oneLetterKeywordKeepsThePostText() throws Exception {
        as("13800181002", "service", "App.Media.Insert", "content", "to the moon");

        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = (EditText) a.findViewById(R.id.toolbar_center_title);
        // A single letter that also occurs in the highlight's markup. The assert below needs the
        // post's text to come back unchanged.
        input.setText("o");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor(() -> TestSupport.hasRows(tab(a, 2)));
        allContain(texts(tab(a, 2), R.id.content), "o", "to the moon");
    }

    /** Search from a coin's detail: the key is searched at once, and a coin result opens its detail. */
    @Test
    public void coinResultOpensItsDetail() throws Exception {
        // Passing the "key" extra makes the activity search at once, with no editor action.
        Intent intent = new Intent().putExtra("key", "LTC");
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> TestSupport.hasRows(tab(a, 1)));
        assertEquals("[LTC]", texts(tab(a, 1), R.id.the_name).toString());

        ((View) tab(a, 1).getChildAt(0).findViewById(R.id.updown).getParent()).performClick();
        // The click on the coin row's container must have started CoinDetailActivity with the
        // coin's code and name as extras.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CoinDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("litecoin", started.getStringExtra("code"));
        assertEquals("LTC", started.getStringExtra("name"));
        // A search started from the extra is also written to history.
        assertFalse(tags(a, R.id.his_tag_container).isEmpty());
    }

    /**
     * Builds the activity with the keyword as its "key" extra and returns at once. Callers wait
     * for rows themselves.
     */
    private static SearchActivity search(String keyword) {
        return Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("key", keyword)).setup().get();
    }

    /** Deletes the row's post after confirming. */
    private static void delete(View row) {
        // The confirmation is expected to be the latest AlertDialog; any other dialog type makes
        // the cast throw.
        row.findViewById(R.id.delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The 圈子 tab: following the author, liking his post and deleting one's own go to the server over https. */
    @Test
    public void circleTabActionsGoOverHttps() throws Exception {
        // server.schemes is looked up by service name to read the scheme the app used for that
        // call.
        ApiServer server = TestSupport.server();
        Store store = server.store();
        // Two posts by two phone numbers. The store maps each media id back to its author's uid.
        String his = as("13800181102", "service", "App.Media.Insert", "content", "蓝鲸币要起飞了").getString("media_id");
        String author = store.media(his).uid;
        String mine = as("13800181101", "service", "App.Media.Insert", "content", "蓝鲸币我先删了").getString("media_id");
        String me = store.media(mine).uid;

        SearchActivity a = search("蓝鲸币");
        RecyclerView list = tab(a, 2);
        // The waits check actions by me, the author of the second post, so the activity is
        // expected to act as that user.
        CommunityTab.row(list, R.id.content, "蓝鲸币要起飞了").findViewById(R.id.follow).performClick();
        TestSupport.waitFor(() -> store.follows(me, author));
        assertEquals("https", server.schemes.get("App.Fansystems.Focus"));

        CommunityTab.row(list, R.id.content, "蓝鲸币要起飞了").findViewById(R.id.like_icon).performClick();
        TestSupport.waitFor(() -> store.liked(Store.MEDIA, his, me));
        assertEquals("https", server.schemes.get("App.Mediaapproval.Approval"));

        delete(CommunityTab.row(list, R.id.content, "蓝鲸币我先删了"));
        // Waits for both the server deletion and the row leaving the list, so the next step does
        // not find a stale row.
        TestSupport.waitFor(() -> store.media(mine) == null && CommunityTab.find(list, R.id.content, "蓝鲸币我先删了") == null);
        assertEquals("https", server.schemes.get("App.Media.Delete"));
    }

    /** Two of one's own posts deleted in a row, on the 匿名 tab and on the 综合 tab, are the two that go. */
    @Test
    public void twoDeletesInARowRemoveTheirOwnRows() throws Exception {
        Store store = TestSupport.server().store();
        String[] media = new String[2];
        String[] anon = new String[4];
        // Two named posts and four anonymous posts by one user, all matching 海豚币.
        for (int i = 0; i < 2; i++) {
            media[i] = as("13800181201", "service", "App.Media.Insert", "content", "海豚币动态" + i).getString("media_id");
        }
        for (int i = 0; i < 4; i++) {
            // Anonymous inserts answer with "id", while named posts answer with "media_id".
            anon[i] = as("13800181201", "service", "App.Circle.Insert", "content", "海豚币心情" + i).getString("id");
        }
        SearchActivity a = search("海豚币");

        // the 匿名 tab lists newest first: the top row, then the row that moved up into its place
        RecyclerView anonTab = tab(a, 3);
        // The newest anonymous post is deleted first. After its removal 海豚币心情2 moves to the top,
        // which checks that the second delete hits the right row.
        delete(CommunityTab.row(anonTab, R.id.content, "海豚币心情3"));
        TestSupport.waitFor(() -> store.post(anon[3]) == null && CommunityTab.find(anonTab, R.id.content, "海豚币心情3") == null);
        delete(CommunityTab.row(anonTab, R.id.content, "海豚币心情2"));
        TestSupport.waitFor(() -> store.post(anon[2]) == null && CommunityTab.find(anonTab, R.id.content, "海豚币心情2") == null);
        // The two remaining rows are looked up to show they are still listed.
        CommunityTab.row(anonTab, R.id.content, "海豚币心情1");
        CommunityTab.row(anonTab, R.id.content, "海豚币心情0");

        // searched again, the 综合 tab lists the two named posts, then the two anonymous ones
        ((EditText) a.findViewById(R.id.toolbar_center_title)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView all = tab(a, 0);
        // The repeated search reloads the 综合 tab. Waiting for the deleted 海豚币心情3 to be absent
        // shows that the new results are in place.
        TestSupport.waitFor(() -> CommunityTab.find(all, R.id.content, "海豚币心情3") == null);
        String[] shown = {"海豚币动态1", "海豚币动态0", "海豚币心情1", "海豚币心情0"};
        for (int i = 0; i < shown.length; i++) {
            final String gone = shown[i];
            final boolean named = i < 2;
            // Maps the shown position to its id. For example, i = 0 gives media[1] for 海豚币动态1, and
            // i = 2 gives anon[1] for 海豚币心情1.
            final String id = named ? media[1 - i] : anon[3 - i];
            delete(CommunityTab.row(all, R.id.content, gone));
            // Named posts are checked through store.media, and anonymous ones through store.post.
            TestSupport.waitFor(() -> (named ? store.media(id) : store.post(id)) == null
                    && CommunityTab.find(all, R.id.content, gone) == null);
        }
        // After the four deletes the combined adapter holds no items.
        assertEquals(0, ((com.andview.refreshview.recyclerview.BaseRecyclerAdapter) all.getAdapter()).getAdapterItemCount());
    }

    /** The 综合 tab: a single tall picture that is shorter than the crop height shows whole. */
    @Test
    public void shortTallPictureShowsWhole() throws Exception {
        // The picture's height is 150, as the final assert reads it, which is shorter than the
        // crop height.
        as("13800181301", "service", "App.Media.Insert", "content", "山羊币的长图",
                "img", TestSupport.picture("short-tall.png", 20, 150));

        View row = CommunityTab.row(tab(search("山羊币"), 0), R.id.content, "山羊币的长图");
        ImageView image = (ImageView) ((LinearLayout) row.findViewById(R.id.image_layout)).getChildAt(0);
        TestSupport.waitFor(() -> image.getDrawable() != null);
        // The loaded bitmap keeps its full 150-pixel height, so nothing was cropped.
        assertEquals(150, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }
}
