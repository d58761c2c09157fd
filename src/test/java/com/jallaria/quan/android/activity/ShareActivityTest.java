/*
 * Robolectric tests of ShareActivity, which builds a share card for an anonymous post, a flash
 * news item or a named post, chosen by the intent extra the item is put under. Each activity is
 * started through one helper after the test server is set up, and the card's text views are
 * compared with the item's fields. A second test saves the card to the gallery through the content
 * resolver and shares it to a platform, checking the insert and the toasts shown.
 */
package com.jallaria.quan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.adapters.AnonBean;
import com.jallaria.quan.android.adapters.FlashBean;
import com.jallaria.quan.android.adapters.MediaBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The share card, saved to the gallery or shared to a platform. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Starts the test server before the activity so its requests have somewhere to go. The extra's
     * name, such as "anon", "flash" or "media", picks the card, and idling the main looper lets
     * posted work finish before the caller reads views.
     */
    private static ShareActivity start(String extra, Parcelable item) {
        TestSupport.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.putExtra(extra, item);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return share;
    }

    private static String text(ShareActivity share, int id) {
        return ((TextView) share.findViewById(id)).getText().toString();
    }

    /**
     * Fills only the four fields the flash card shows.
     */
    private static FlashBean flash(String headline, String content, String date, String time) {
        FlashBean bean = new FlashBean();
        bean.setTitle(headline);
        bean.setContent(content);
        bean.setDate(date);
        bean.setTime(time);
        return bean;
    }

    /** Each kind of item gets its card with its text. */
    @Test
    public void cardsShowTheirItem() throws Exception {
        // The anonymous card shows the fixed title 匿名交流, and its heat is shown with the 热度：
        // prefix, so "12" becomes 热度：12.
        ShareActivity anon = start("anon", new AnonBean(new JSONObject().put("nickname", "匿名小熊")
                .put("content", "今天行情怎么看？").put("hot", "12").put("date", "2024-05-31 10:00:00")));
        assertEquals("匿名交流", text(anon, R.id.title));
        assertEquals("匿名小熊", text(anon, R.id.nick));
        assertEquals("今天行情怎么看？", text(anon, R.id.content));
        assertEquals("热度：12", text(anon, R.id.hot));

        // Date and time are joined with one space: 2024-05-31 and 09:40 become 2024-05-31 09:40.
        ShareActivity flash = start("flash", flash("交易所公告", "某交易所将于今晚进行系统维护。", "2024-05-31", "09:40"));
        assertEquals("圈内快讯", text(flash, R.id.title));
        assertEquals("交易所公告", text(flash, R.id.flash_title));
        assertEquals("2024-05-31 09:40", text(flash, R.id.flash_time));
        assertEquals("某交易所将于今晚进行系统维护。", text(flash, R.id.flash_content));

        ShareActivity media = start("media", new MediaBean(new JSONObject().put("realname", "链上老王")
                .put("content", "长期持有才是正道。").put("hot", "30").put("date", "2024-05-30 08:00:00")));
        assertEquals("圈子交流", text(media, R.id.title));
        assertEquals("链上老王", text(media, R.id.nick));
        assertEquals("长期持有才是正道。", text(media, R.id.content));
    }

    /** Save puts the card into the gallery; a platform share reports success. */
    @Test
    public void savesAndShares() throws Exception {
        // An empty headline still gives a card that can be saved and shared.
        ShareActivity share = start("flash", flash("", "比特币短线拉升，站上整数关口。", "2024-05-31", "10:05"));

        // Saving makes exactly one insert, into MediaStore's external images, with a title
        // starting with vlian_.
        share.findViewById(R.id.save).performClick();
        ShadowContentResolver resolver = shadowOf(share.getContentResolver());
        assertEquals(1, resolver.getInsertStatements().size());
        ShadowContentResolver.InsertStatement saved = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
        assertTrue(saved.getContentValues().getAsString(MediaStore.Images.Media.TITLE).startsWith("vlian_"));
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());

        // Sharing to a platform ends with the 分享成功 toast.
        share.findViewById(R.id.weixin).performClick();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }
}
