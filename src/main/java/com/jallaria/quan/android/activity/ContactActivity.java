/*
 * Lists the official contact entries from stored config and, when one is configured, a QR image
 * that can be saved to the gallery on long press. onCreate parses the stored official list. If
 * that fails, it fetches the configs from the server, stores them and then builds the list, or
 * closes the screen when the fetch fails. populateContacts inflates one row per valid entry, with
 * taps that copy the subtitle, then adds the QR view and leaves its URL in qrCodeUrl for the
 * long-press listener. saveImageToGallery and createThumbnail write the image and a small
 * thumbnail through the media content provider.
 */
package com.jallaria.quan.android.activity;

import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore.Images;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.util.ConfigStore;
import com.jallaria.quan.android.util.FileNameUtils;
import com.jallaria.quan.android.util.StringChecks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactActivity extends BaseActivity
{
    /**
     * Parsed official entries; stays null until the stored or fetched config parses, and
     * populateContacts needs it non-null.
     */
    private JSONArray officials;
    /**
     * Set by populateContacts and read by the long-press save dialog, which can only open once
     * addQrCodeView has run.
     */
    private String qrCodeUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        initToolbar();
        centerTitle.setText(R.string.title_activity_contact);

        String officialsConfig = ConfigStore.getConfig(ContactActivity.this, "officials");
        // If the stored value does not parse, the catch leaves officials null, and that null
        // starts the server fetch below.
        try
        {
            officials = new JSONArray(officialsConfig);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        if (officials == null)
        {
            new AsyncTask<String, Integer, String>()
            {
                @Override
                protected String doInBackground(String... params)
                {
                    return fetchConfig(params);
                }

                @Override
                protected void onPostExecute(String responseBody)
                {
                    handleResult(responseBody);
                }

                protected void handleResult(String result)
                {
                    super.onPostExecute(result);

                    // Every failure path (empty body, non-success ret or a parse error) falls
                    // through to the toast and closes the screen.
                    if (!StringChecks.isNullOrEmpty(result))
                    {
                        try
                        {
                            JSONObject response = new JSONObject(result);
                            if (response.getInt("ret") == HttpUtil.SUCCESS_CODE)
                            {
                                JSONObject configs = response.getJSONObject("data");

                                // Configs are saved before populateContacts runs because it reads
                                // the QR image URL back from ConfigStore.
                                ConfigStore.saveConfigs(ContactActivity.this, configs);
                                officials = configs.getJSONArray("officials");
                                populateContacts();

                                return;
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    showToast("加载失败");
                    finish();
                }

                protected String fetchConfig(String... params)
                {
                    Map<String, String> kv = new TreeMap<String, String>();
                    kv.put("service", "App.Config.GetList");
                    kv.put("version", getResources().getString(R.string.version_name));

                    return HttpUtil.httpPost(ContactActivity.this, "http://api.service.example", kv);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
        {
            populateContacts();
        }
    }

    private void populateContacts()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout container = findViewById(R.id.container);
        for (int i = 0; i < officials.length(); i++)
        {
            JSONObject official = officials.optJSONObject(i);

            // Entries that are not objects, or that lack a title or subtitle, get no row.
            if (official == null) continue;

            final String title = official.optString("title");
            final String subtitle = official.optString("subtitle");
            String icon = official.optString("icon");

            if (StringChecks.isNullOrEmpty(title) || StringChecks.isNullOrEmpty(subtitle))
                continue;

            View view = inflater.inflate(R.layout.contact_item, null);
            ((TextView) view.findViewById(R.id.title)).setText(title);
            ((TextView) view.findViewById(R.id.subtitle)).setText(subtitle);
            ImageView iconImage = view.findViewById(R.id.icon);
            if (StringChecks.isNullOrEmpty(icon))
            {
                iconImage.setVisibility(View.GONE);
            } else
            {
                // Loads the icon asynchronously into the row's image view; an empty icon URL hides
                // the image instead.
                ImageLoader.getInstance().displayImage(icon, iconImage);
            }

            // A subtitle equal to the placeholder text gets no arrow and no tap handler; any other
            // subtitle is copied on tap.
            if (subtitle.equals("暂无"))
            {
                view.findViewById(R.id.arrow).setVisibility(View.GONE);
            } else
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        copyToClipboard(title, subtitle);
                    }
                });
            }

            final float scale = getResources().getDisplayMetrics().density; // 获取像素比例
            // Rows are 56 dp tall, so density 3.0 gives 168 px; the 1 px bottom margin leaves a
            // thin gap between rows.
            int pixels = (int) (56 * scale); // 高度
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
            lp.bottomMargin = 1; // 间隔
            container.addView(view, lp);
        }

        qrCodeUrl = ConfigStore.getConfig(this, "weixinPic");
        // With no QR URL in config, the screen ends after the rows.
        if (StringChecks.isNullOrEmpty(qrCodeUrl)) return;
        addQrCodeView(container, qrCodeUrl);
    }

    View.OnLongClickListener saveImageListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            vibrate(ContactActivity.this);

            // Captures the URL at press time for use in the dialog callback.
            final String url = qrCodeUrl;
            new AlertDialog.Builder(ContactActivity.this).setItems(
                    new String[]{
                            "保存到相册",
                            "取消"
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Item 0 is the save entry; choosing the other item only closes the
                            // dialog.
                            if (which == 0)
                            {
                                // Decodes the copy that ImageLoader keeps in its disk cache for
                                // this URL. The name FileNameUtils derives from the URL becomes
                                // both title and description, and the image/jpeg type makes
                                // saveImageToGallery write JPEG at quality 60.
                                Bitmap bmp = BitmapFactory.decodeFile(ImageLoader.getInstance().getDiskCache().get(url).getPath());
                                String imageName = FileNameUtils.nameFromUrl(url);
                                saveImageToGallery(getContentResolver(), bmp, imageName, imageName, "image/jpeg");
                                showToast(R.string.image_saved_2_gallery);
                            }
                        }
                    })
                    .create()
                    .show();
            return true;
        }
    };

    /**
     * Shared by all instances and looked up once, from the first context that calls vibrate.
     */
    static Vibrator vibrator;

    private static void vibrate(Context context)
    {
        if (vibrator == null)
        {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator == null) return;

        // A 100 ms buzz as long-press feedback; nothing happens if the service is unavailable.
        vibrator.vibrate(100);
    }

    private void addQrCodeView(LinearLayout container, String url)
    {
        ImageView imageView = new ImageView(this);

        final float scale = getResources().getDisplayMetrics().density;
        // The QR view is 120 dp tall, so at density 2.0 it is 240 px, with a 40 px top margin and
        // a 26 px bottom margin (integer division).
        int pixels = (int) (120 * scale);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        lp.topMargin = pixels / 6;
        lp.bottomMargin = pixels / 9; // 间隔
        container.addView(imageView, lp);
        imageView.setOnLongClickListener(saveImageListener);

        // displayImage binds the URL to the view, and the loadImage listener also sets the decoded
        // bitmap on it once loading completes.
        ImageLoader.getInstance().displayImage(url, imageView);
        ImageLoader.getInstance().loadImage(url, new ImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String s, View view)
            {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason)
            {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap)
            {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view)
            {

            }
        });

        TextView qrTip = new TextView(this);
        // Caption placed under the QR image, in gray 14 dp text centered across the row.
        qrTip.setText("扫二维码添加客服拉你进群~");
        qrTip.setTextColor(Color.parseColor("#919191"));
        qrTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        qrTip.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        container.addView(qrTip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }

    private void copyToClipboard(String title, String data)
    {
        // The placeholder subtitle is never copied, which matches the rows that have no tap
        // handler.
        if (data.equals("暂无")) return;

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts plain text on the system clipboard, and the toast names the copied entry by its
        // title.
        clipboard.setText(data);
        showToast(title + "已复制到剪切板");
    }

    /**
     * Creates a gallery row with title, description, type and timestamps, writes the bitmap into
     * it and adds thumbnails. Returns the row's URI as a string, or null when bmp is null or any
     * step throws; in both cases the row already inserted is deleted.
     */
    public final static String saveImageToGallery(ContentResolver cr, Bitmap bmp, String title, String description, String mimeType)
    {
        ContentValues values = new ContentValues();
        Uri url = null;
        String stringUrl = null;    /* value to be returned */

        values.put(Images.Media.TITLE, title);
        values.put(Images.Media.DISPLAY_NAME, title);
        values.put(Images.Media.DESCRIPTION, description);
        values.put(Images.Media.MIME_TYPE, mimeType);
        values.put(Images.Media.DATE_ADDED, System.currentTimeMillis());
        values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());

        try
        {
            url = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);

            if (bmp != null)
            {
                OutputStream imageOut = cr.openOutputStream(url);
                try
                {
                    // A type containing png is written lossless, since PNG ignores the quality
                    // value; anything else is written as JPEG at quality 60.
                    if (mimeType.contains("png"))
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
                    else bmp.compress(Bitmap.CompressFormat.JPEG, 60, imageOut);
                } finally
                {
                    imageOut.close();
                }

                // The id parsed from the new row's URI ties both thumbnails to the image, and the
                // micro one is scaled from the mini one to 50 by 50 px.
                long id = ContentUris.parseId(url);
                // Wait until MINI_KIND thumbnail is generated.
                Bitmap miniThumb = Images.Thumbnails.getThumbnail(cr, id, Images.Thumbnails.MINI_KIND, null);
                createThumbnail(cr, miniThumb, id, 50F, 50F, Images.Thumbnails.MICRO_KIND);
            } else
            {
                // A null bitmap leaves nothing to store, so the empty row is removed and null is
                // returned.
                cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e)
        {
            // Any failure after the insert removes the partial row, and clearing url makes the
            // method return null.
            if (url != null)
            {
                cr.delete(url, null, null);
                url = null;
            }
        }

        if (url != null)
        {
            stringUrl = url.toString();
        }

        return stringUrl;
    }

    /**
     * Scales source to exactly scale_w by scale_h pixels and inserts a thumbnail row of the given
     * kind for origId. It writes the result there as JPEG at quality 100 and returns it, or null
     * if the stream cannot be opened or written.
     */
    private final static Bitmap createThumbnail(ContentResolver cr, Bitmap source, long origId, float scale_w, float scale_h, int kind)
    {
        Matrix matrix = new Matrix();
        // Separate x and y factors ignore aspect ratio: a 512×384 source gets factors of about
        // 0.098 and 0.130, both yielding 50 px.
        matrix.setScale(scale_w / source.getWidth(), scale_h / source.getHeight());

        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        ContentValues values = new ContentValues(4);

        values.put(Images.Thumbnails.KIND, kind);
        // The image id column is given an int, so the long row id is narrowed here.
        values.put(Images.Thumbnails.IMAGE_ID, (int) origId);
        values.put(Images.Thumbnails.HEIGHT, bitmap.getHeight());
        values.put(Images.Thumbnails.WIDTH, bitmap.getWidth());
        Uri url = cr.insert(Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
        try
        {
            OutputStream thumbOut = cr.openOutputStream(url);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
            thumbOut.close();
            return bitmap;
        } catch (FileNotFoundException ex)
        {
            return null;
        } catch (IOException ex)
        {
            return null;
        }
    }
}
