/*
 * Builds a shareable card from whichever of the "anon", "flash" and "media" parcelable extras the
 * intent carries. A QR image comes from stored config, with a default when that fails. The scroll
 * view is then rendered into a bitmap that can be saved to the gallery or handed to the share SDK
 * for WeChat, WeChat Moments, QQ or Weibo. The rendered bitmap, its JPEG cache file and the share
 * image are each built once and reused by later taps. Static helpers offer the same platforms to
 * other activities through a bottom dialog, sharing a web link when a URL is given and an image
 * otherwise.
 */
package com.jallaria.quan.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.AnonBean;
import com.jallaria.quan.android.adapters.FlashBean;
import com.jallaria.quan.android.adapters.MediaBean;
import com.jallaria.quan.android.util.ConfigStore;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AvatarDisplayOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity {

    private ScrollView contentScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for storage access on API 23 and above. The screen keeps building without
            // waiting for the user's answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        }
        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        bindClickListeners();
        readIntentExtras();

        // Keeps the top area at a 1125:450 width-to-height ratio of the screen width. For example,
        // a 1080 px wide screen gives 1080 * 450 / 1125 = 432 px.
        final int topLayoutHeight = getResources().getDisplayMetrics().widthPixels * 450 / 1125;
        findViewById(R.id.topLayout).getLayoutParams().height = topLayoutHeight;
        final ImageView qrImage = findViewById(R.id.qrcode);
        // The "qr" config is JSON whose "QRcode" field holds an image URL. A missing config, an
        // empty URL or bad JSON all fall through to the bundled default image.
        String qrconfig = ConfigStore.getConfig(this, "qr");
        if (!StringChecks.isNullOrEmpty(qrconfig)) {
            try {
                String imgUrl = new JSONObject(qrconfig).getString("QRcode");
                if (!StringChecks.isNullOrEmpty(imgUrl)) {
                    ImageLoader.getInstance().displayImage(imgUrl, qrImage);
                    // Returning here skips the default image below, so the default must stay the
                    // last step of onCreate.
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        qrImage.setImageResource(R.drawable.default_qr);
    }

    private void bindClickListeners() {
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The same scroll view is later drawn into a bitmap for saving and sharing.
        contentScrollView = findViewById(R.id.scrollView);
        contentScrollView.setDrawingCacheEnabled(true);
        contentScrollView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Renders the card, or reuses an earlier render, and passes it with a name built
                // from the current milliseconds and the app name as the other text. The toast is
                // shown straight after the call.
                ContactActivity.saveImageToGallery(getContentResolver(), captureScrollView(), "vlian_" + System.currentTimeMillis(), getString(R.string.app_name), "image/jpeg");
                showToast(R.string.image_saved_2_gallery);
            }
        });
        findViewById(R.id.weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each platform button goes through shareTo, which builds the capture and share
                // image on first use.
                shareTo(SHARE_MEDIA.WEIXIN);
            }
        });
        findViewById(R.id.circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
            }
        });
        findViewById(R.id.qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTo(SHARE_MEDIA.QQ);
            }
        });
        findViewById(R.id.weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTo(SHARE_MEDIA.SINA);
            }
        });
    }

    private AnonBean anonData;
    private FlashBean flashData;
    private MediaBean mediaData;

    private void readIntentExtras() {
        // Any mix of extras may be present. Each one adds its own card to share_content, in the
        // order anon, flash, media. Each card also sets the shared title, so the last one added
        // decides the title.
        anonData = getIntent().getParcelableExtra("anon");
        flashData = getIntent().getParcelableExtra("flash");
        mediaData = getIntent().getParcelableExtra("media");
        if (anonData != null) {
            addAnonView();
        }
        if (flashData != null) {
            addFlashView();
        }
        if (mediaData != null) {
            addMediaView();
        }
    }

    /**
     * The media card reuses the share_anon layout but fills it from the real-name and real-avatar
     * fields.
     */
    private void addMediaView() {
        ((TextView) findViewById(R.id.title)).setText("圈子交流");
        final View view = LayoutInflater.from(this).inflate(R.layout.share_anon, null);
        ((TextView) view.findViewById(R.id.nick)).setText(mediaData.getRealName());
        ((TextView) view.findViewById(R.id.hot)).setText("热度：" + mediaData.getHot());
        ((TextView) view.findViewById(R.id.time)).setText(mediaData.getDate());
        ((TextView) view.findViewById(R.id.content)).setText(mediaData.getContent());
        final LinearLayout imageLayout = view.findViewById(R.id.image_layout);
        // The avatar is cached on disk and in memory, respects EXIF orientation and falls back to
        // the default avatar if loading fails.
        DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build();
        ImageLoader.getInstance().displayImage(mediaData.getRealAvatar(), (ImageView) view.findViewById(R.id.avatar), options);
        if (StringChecks.isNullOrEmpty(mediaData.getImg())) {
            imageLayout.setVisibility(View.GONE);
        } else {
            imageLayout.setVisibility(View.VISIBLE);
            // img holds comma-separated URLs. Each URL gets its own full-width ImageView, loaded
            // asynchronously, so a capture taken before loading finishes lacks those images.
            String[] images = mediaData.getImg().split(",");
            for (String imageUrl : images) {
                ImageView image = new ImageView(ShareActivity.this);
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Converts a 12 dp gap to pixels. At density 3.0 this gives (int) 36.0 = 36 px
                // below each image.
                params.bottomMargin = (int) (12.0F * getResources().getDisplayMetrics().density);
                imageLayout.addView(image, params);
                ImageLoader.getInstance().displayImage(imageUrl, image);
            }
        }
        ((ViewGroup) findViewById(R.id.share_content)).addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The flash card is text only. Its time line joins the date and time with a single space.
     */
    private void addFlashView() {
        ((TextView) findViewById(R.id.title)).setText("圈内快讯");
        final View view = LayoutInflater.from(this).inflate(R.layout.share_flash, null);
        ((TextView) view.findViewById(R.id.flash_title)).setText(flashData.getTitle());
        ((TextView) view.findViewById(R.id.flash_time)).setText(flashData.getDate() + " " + flashData.getTime());
        ((TextView) view.findViewById(R.id.flash_content)).setText(flashData.getContent());
        ((ViewGroup) findViewById(R.id.share_content)).addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Same structure as the media card, filled from the anonymous post's nickname and avatar
     * fields.
     */
    private void addAnonView() {
        final View view = LayoutInflater.from(this).inflate(R.layout.share_anon, null);
        ((TextView) findViewById(R.id.title)).setText("匿名交流");
        ((TextView) view.findViewById(R.id.nick)).setText(anonData.getNickname());
        ((TextView) view.findViewById(R.id.hot)).setText("热度：" + anonData.getHot());
        ((TextView) view.findViewById(R.id.time)).setText(anonData.getDate());
        ((TextView) view.findViewById(R.id.content)).setText(anonData.getContent());
        final LinearLayout imageLayout = view.findViewById(R.id.image_layout);
        DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build();
        ImageLoader.getInstance().displayImage(anonData.getAvatar(), (ImageView) view.findViewById(R.id.avatar), options);
        if (StringChecks.isNullOrEmpty(anonData.getImg())) {
            imageLayout.setVisibility(View.GONE);
        } else {
            imageLayout.setVisibility(View.VISIBLE);
            String[] images = anonData.getImg().split(",");
            for (String imageUrl : images) {
                ImageView image = new ImageView(ShareActivity.this);
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = (int) (12.0F * getResources().getDisplayMetrics().density);
                imageLayout.addView(image, params);
                ImageLoader.getInstance().displayImage(imageUrl, image);
            }
        }
        ((ViewGroup) findViewById(R.id.share_content)).addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Both are filled by captureScrollView and reused by every later save or share on this screen.
     */
    private Bitmap shareBitmap;
    private File shareImageFile;

    // Renders the scroll view content once and caches it as a JPEG file for sharing.
    private Bitmap captureScrollView() {
        // After the first capture, later calls return that same bitmap even if the content has
        // changed since.
        if (shareBitmap != null) {
            return shareBitmap;
        }
        // The height is summed from the children because the scroll view's own height covers only
        // the visible part.
        int totalHeight = 0;
        for (int i = 0; i < contentScrollView.getChildCount(); i++) {
            totalHeight += contentScrollView.getChildAt(i).getHeight();
            // A white background is needed because RGB_565 has no alpha, so areas the children
            // leave transparent would otherwise show as the blank bitmap's black.
            contentScrollView.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"));
        }
        // RGB_565 uses 2 bytes per pixel. A 1080 x 3000 capture takes 1080 * 3000 * 2 = 6,480,000
        // bytes.
        shareBitmap = Bitmap.createBitmap(contentScrollView.getWidth(), totalHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(shareBitmap);
        contentScrollView.draw(canvas);
        // Uses a fixed file name in the external cache directory, so each new capture overwrites
        // the previous file. shareTo builds the share image from this file.
        shareImageFile = new File(getExternalCacheDir().getPath() + "/share_cache");
        try {
            FileOutputStream outputStream = new FileOutputStream(shareImageFile);
            // Writes a full-quality JPEG. A write failure is only logged, and the bitmap is still
            // returned with the file path already set.
            shareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareBitmap;
    }

    private Bitmap compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.toByteArray().length / 1024 > 100) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(inputStream, null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the share SDK so platforms that return through an activity
        // result can finish and reach the listener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private UMImage shareImage;

    private void shareTo(SHARE_MEDIA media) {
        // Capturing first guarantees that shareBitmap and shareImageFile exist before the share
        // image is built from them.
        captureScrollView();
        // The share image and its thumbnail are created once and reused for every platform tapped
        // afterwards.
        if (shareImage == null) {
            shareImage = new UMImage(this, shareImageFile);
            // Makes a thumbnail 200 px wide whose height keeps the capture's aspect ratio. A 1080
            // x 3240 capture gives 3240 * 200 / 1080 = 600 px high.
            Bitmap thumbImage = ThumbnailUtils.extractThumbnail(shareBitmap, 200, shareBitmap.getHeight() * 200 / shareBitmap.getWidth());
            shareImage.setThumb(new UMImage(this, thumbImage));
        }
        // Only success and error show a toast; start and cancel are ignored.
        new ShareAction(this).withText("微链圈分享").withMedia(shareImage).setPlatform(media).setCallback(new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                showToast("分享成功");
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                showToast("分享失败");
                throwable.printStackTrace();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {

            }
        }).share();
    }

    /**
     * The title is always sent as the share text. A non-empty URL shares a web card with the
     * title, the description text and thumbBitmap as its thumbnail. Otherwise bitmap is shared as
     * an image with thumbBitmap as its thumbnail. Toasts on success or error use the passed
     * activity.
     */
    public static void shareWithPlatform(final Activity activity, SHARE_MEDIA platform, String title, String text, String url, Bitmap bitmap, Bitmap thumbBitmap) {
        final ShareAction action = new ShareAction(activity).withText(title).setPlatform(platform).setCallback(new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                Toast.makeText(activity, "分享成功", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                Toast.makeText(activity, "分享失败", Toast.LENGTH_LONG).show();
                throwable.printStackTrace();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {

            }
        });
        if (!StringChecks.isNullOrEmpty(url)) {
            UMWeb web = new UMWeb(url);
            web.setTitle(title);//标题
            web.setDescription(text);//描述
            UMImage image = new UMImage(activity, thumbBitmap);
            web.setThumb(image);  //缩略图
            action.withMedia(web);
        } else {
            UMImage image = new UMImage(activity, bitmap);
            image.setThumb(new UMImage(activity, thumbBitmap));
            action.withMedia(image);
        }
        action.share();
    }

    /**
     * Shows a cancelable dialog with four platform rows. Each row calls shareWithPlatform with the
     * same arguments, then dismisses the dialog.
     */
    public static void showShareDialog(Activity activity, String title, String text, String url, Bitmap image, Bitmap thumb) {
        final Dialog dlg = new Dialog(activity, R.style.custom_dialog);
        dlg.setContentView(R.layout.share_dialog);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full width, content height and bottom gravity make the dialog sit as a sheet along the
        // bottom edge. These attributes are applied before show.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        dlg.show();
        dlg.findViewById(R.id.qq_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWithPlatform(activity, SHARE_MEDIA.QQ, title, text, url, image, thumb);
                dlg.dismiss();
            }
        });
        dlg.findViewById(R.id.sina_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWithPlatform(activity, SHARE_MEDIA.SINA, title, text, url, image, thumb);
                dlg.dismiss();
            }
        });
        dlg.findViewById(R.id.wechatground_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWithPlatform(activity, SHARE_MEDIA.WEIXIN_CIRCLE, title, text, url, image, thumb);
                dlg.dismiss();
            }
        });
        dlg.findViewById(R.id.wx_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWithPlatform(activity, SHARE_MEDIA.WEIXIN, title, text, url, image, thumb);
                dlg.dismiss();
            }
        });
    }

    /**
     * Same four platform rows as showShareDialog, plus a save row that stores the image in the
     * gallery.
     */
    public static void showShareDialogWithSave(final Activity activity, final String title, final String text, final String url, final Bitmap image, final Bitmap thumb, DialogInterface.OnDismissListener dismissListener) {
        final Dialog dlg = new Dialog(activity, R.style.custom_dialog);
        dlg.setContentView(R.layout.share_dialog_with_save);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        // The listener runs on every close: after a share or save tap, on back press or on a touch
        // outside.
        dlg.setOnDismissListener(dismissListener);
        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        dlg.show();
        dlg.findViewById(R.id.qq_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWithPlatform(activity, SHARE_MEDIA.QQ, title, text, url, image, thumb);
                dlg.dismiss();
            }
        });
        dlg.findViewById(R.id.sina_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWithPlatform(activity, SHARE_MEDIA.SINA, title, text, url, image, thumb);
                dlg.dismiss();
            }
        });
        dlg.findViewById(R.id.wechatground_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWithPlatform(activity, SHARE_MEDIA.WEIXIN_CIRCLE, title, text, url, image, thumb);
                dlg.dismiss();
            }
        });
        dlg.findViewById(R.id.wx_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWithPlatform(activity, SHARE_MEDIA.WEIXIN, title, text, url, image, thumb);
                dlg.dismiss();
            }
        });
        dlg.findViewById(R.id.save_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the title for both text arguments and saves the given image, not the
                // thumbnail.
                ContactActivity.saveImageToGallery(activity.getContentResolver(), image, title, title, "image/jpeg");
                Toast.makeText(activity, R.string.image_saved_2_gallery, Toast.LENGTH_LONG).show();
                dlg.dismiss();
            }
        });
    }
}
