/*
 * Shows one user's profile page: a header with cover picture, avatars, name, summary, follow and
 * fan counts, a badge, and below it that user's posts built as plain child views of a container.
 * Each onResume posts a request for the user's posts; the reply reaches bindUser, which fills the
 * header, loads the background and hands the post array to bindPublishList, which calls
 * addMediaItem once per post. The page's owner can tap the cover to change or clear it, which runs
 * through checkPermissions, the image picker, onActivityResult and uploadCover before
 * loadBackground runs again. Post buttons and the follow button open other screens or start
 * background requests whose replies update the affected views in place, while scrolling fades the
 * title bar in across scrollRange.
 */
package com.jallaria.quan.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.MediaBean;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.DateFormatter;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AvatarDisplayOptions;
import com.jallaria.quan.android.views.CustomScrollView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPageActivity extends BaseActivity {

    /**
     * Back arrow in the title bar; the scroll listener swaps its drawable and alpha as the bar
     * fades in.
     */
    View backButton;
    private CustomScrollView scrollView;
    private TextView titleCenterView;
    /**
     * Header height derived from the screen width in onCreate, e.g. a 1080 px wide screen gives
     * 1080 * 450 / 1125 = 432 px.
     */
    private int backgroundHeight;
    private int screenWidth;
    private DisplayImageOptions avatarOptions;
    private TextView nickView;
    private TextView descView;
    private ImageView avatarView;
    private ImageView avatarView2;
    private ImageView vipIcon;

    private TextView followButton;
    private TextView followCountView;
    private TextView fansCountView;
    private View titleLayout;
    /**
     * Source of the signed-in profile; it is queried again at each use rather than cached, so a
     * login or logout in another screen is seen on the next call.
     */
    private UserStorage accountManager;

    /**
     * Scroll distance over which the title bar goes from transparent to opaque; it stays 0 until
     * the first scroll event measures it.
     */
    private int scrollRange;
    /**
     * Uid of the profile being shown, read from the "uid" extra; it is compared with the signed-in
     * uid to decide owner-only controls.
     */
    private String userId;

    /**
     * Request codes passed to the permission and activity-result callbacks, which branch on them.
     */
    private static final int REQUEST_STORAGE = 669;

    private static final int REQUEST_PICK = 99;
    private static final int REQUEST_CROP = 888;
    private static final int REQUEST_CAMERA = 996;
    /**
     * Cover picture URL from the server; empty or null means the bundled default picture is shown
     * and the cover dialog omits its clear option.
     */
    private String backgroundUrl;

    /**
     * Page number and page size sent to the posts request; the shown code keeps page at 1, so
     * every reload replaces the whole list.
     */
    private int page = 1;
    private int perPage = 20;

    /**
     * Measures the range as the distance from the title bar's bottom to the header's bottom, e.g.
     * 750 - 150 = 600 px, so the bar is fully opaque once the header has slid under it.
     */
    private void updateScrollRange() {
        int titleBottom = titleLayout.getBottom();
        int topBottom = findViewById(R.id.top_layout).getBottom();
        scrollRange = topBottom - titleBottom;
        System.out.println("lalala " + titleBottom + " " + topBottom + " " + scrollRange);
    }

    /**
     * Ties the title bar's background, text colour, back icon and the inherited
     * onTitleBarColorChanged hook to the current vertical scroll position.
     */
    CustomScrollView.OnScrollListener scrollListener = new CustomScrollView.OnScrollListener() {
        @Override
        public void onScroll(int x, int y, int oldX, int oldY) {
            // The range is taken on the first scroll, when the title bar and header have been laid
            // out and their bottoms are known.
            if (scrollRange == 0) {
                updateScrollRange();
            }
            // Fade the title bar in while the header scrolls out of view
            int alpha = y * 255 / scrollRange;
            System.out.println("lalala " + y + " " + scrollRange);
            // With a range of 600, y = 300 gives alpha 300 * 255 / 600 = 127; positions above the
            // top or past the range leave the bar at the last value set inside the range.
            if (y < 0) {
                return;
            }
            if (y > scrollRange) {
                return;
            }
            if (alpha > 255) {
                alpha = 255;
            }
            titleLayout.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
            // Title text moves from transparent white toward opaque black; at alpha 127 its grey
            // channel is 255 - 127 = 128 at about half opacity.
            titleCenterView.setTextColor(Color.argb(alpha, 255 - alpha, 255 - alpha, 255 - alpha));
            onTitleBarColorChanged(Color.argb(alpha, 255, 255, 255));
            // At full transparency the white back icon is shown fully opaque over the cover; any
            // non-zero alpha switches to the dark icon faded by the same factor, e.g. 127 / 255 ≈
            // 0.5.
            if (alpha == 0) {
                backButton.setBackgroundResource(R.drawable.icon_back_w);
                backButton.setAlpha(1);
            } else {
                backButton.setBackgroundResource(R.drawable.icon_back);
                backButton.setAlpha(alpha / 255f);
            }
        }
    };

    /**
     * Offers a cover menu whose items depend on whether a cover is set; only the first item, or
     * the clear item when present, does anything beyond closing the dialog.
     */
    private void showCoverDialog() {
        if (StringChecks.isNullOrEmpty(backgroundUrl)) {
            new android.support.v7.app.AlertDialog.Builder(this).setItems(new String[]{"更改封面", "取消"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case 0:
                            // Changing the cover goes through the permission checks, which open
                            // the picker only once camera and storage access are in place.
                            checkPermissions();
                            break;
                    }
                }
            }).create().show();
        } else {
            new android.support.v7.app.AlertDialog.Builder(this).setItems(new String[]{"更改封面", "清除封面", "取消"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case 0:
                            checkPermissions();
                            break;
                        case 1:
                            // An empty path makes uploadCover skip the image upload and send an
                            // empty cover URL, which clears the cover.
                            uploadCover("");
                            break;
                    }
                }
            }).create().show();
        }
    }

    /**
     * Checks camera first and storage second, returning after any request so that
     * onRequestPermissionsResult can call this method again and move on to the next check; only
     * when both pass does it open the picker.
     */
    private void checkPermissions() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a flag is stored so that a later call where no
            // rationale is offered is taken as a permanent denial and answered with a dialog
            // pointing to the app's settings instead of another request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                getSharedPreferences("camera_permission", MODE_PRIVATE).edit().putBoolean("show", true).commit();
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA
                }, REQUEST_CAMERA);
            } else {
                boolean show = getSharedPreferences("camera_permission", MODE_PRIVATE).getBoolean("show", false);
                if (show) {
                    showPermissionDialog("在设置-应用-" + getApplicationContext().getString(R.string.app_name) + "-权限中开启相机权限，以正常使用发布内容，上传头像等功能", false);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.CAMERA,
                    }, REQUEST_CAMERA);
                }
            }
            return;
        }
        // Storage is requested only when read and write are both missing; if either one is
        // granted, the code falls through to the picker.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                getSharedPreferences("storage_permission", MODE_PRIVATE).edit().putBoolean("show", true).commit();
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQUEST_STORAGE);
            } else {
                boolean show = getSharedPreferences("storage_permission", MODE_PRIVATE).getBoolean("show", false);
                if (show) {
                    showPermissionDialog("在设置-应用-" + getApplicationContext().getString(R.string.app_name) + "-权限中开存储权限，以正常使用发布内容，上传头像等功能", false);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, REQUEST_STORAGE);
                }
            }
            return;
        }
        openImagePicker();
    }

    /**
     * Reloading on every resume refreshes the header and post list after returning from publish,
     * post or login screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadPublish();
    }

    /**
     * Scales the bitmap to the screen width while keeping its aspect ratio, e.g. a 750 x 500 image
     * on a 1080 px screen becomes 1080 x 720.
     */
    private void applyBackground(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int newHeight = screenWidth * height / width;
        // Gives the post container a minimum height of the screen height minus its current bottom
        // edge, so a short or empty list still fills the area below the header.
        findViewById(R.id.container).setMinimumHeight(getResources().getDisplayMetrics().heightPixels - findViewById(R.id.container).getBottom());

        ((ImageView) findViewById(R.id.bg)).setImageBitmap(Bitmap.createScaledBitmap(bitmap, screenWidth, newHeight, false));
    }

    /**
     * An empty URL shows the bundled picture at once; otherwise the image is fetched
     * asynchronously, and a failed or cancelled load leaves whatever picture was already shown.
     */
    private void loadBackground() {
        if (StringChecks.isNullOrEmpty(backgroundUrl)) {
            Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.personal_bg)).getBitmap();
            applyBackground(bitmap);
        } else {
            ImageLoader.getInstance().loadImage(backgroundUrl, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason reason) {
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // The scaling code needs a real bitmap, so a null result is ignored.
                            if (bitmap != null) {
                                applyBackground(bitmap);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    }
            );
        }
    }

    private void openImagePicker() {
        // Opens the picker for a single picture with a camera tile; the result arrives in
        // onActivityResult under REQUEST_PICK.
        MultiImageSelector.create().showCamera(true).count(1).multi().start(UserPageActivity.this, REQUEST_PICK);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both request codes are handled the same way: a grant re-runs the whole check, so a
        // camera grant leads straight on to the storage check and a storage grant opens the
        // picker. A denial or an empty result does nothing.
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissions();
            }
        } else {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissions();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE_SECONDARY is not declared in this class; returning from that request opens
        // the picker only if camera, read and write storage are all granted at that point.
        if (requestCode == REQUEST_CODE_SECONDARY) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED) {
                MultiImageSelector.create().showCamera(true).count(9).single().start(UserPageActivity.this, REQUEST_PICK);
            }
        } else if (requestCode == REQUEST_PICK) {
            if (resultCode == RESULT_OK) {
                // The picker returns its selection under "select_result"; only the first path is
                // used as the new cover.
                List<String> paths = data.getStringArrayListExtra("select_result");
                String path = paths.get(0);
                uploadCover(path);
            }
        } else if (requestCode == REQUEST_CROP) {
            // The crop result carries a single file path in its "path" extra and is ignored unless
            // the result is RESULT_OK.
            if (resultCode != RESULT_OK) return;
            String path = data.getStringExtra("path");
            uploadCover(path);
        }
    }

    /**
     * Runs the cover change off the main thread; the background step returns null on success or a
     * message to show, and the main-thread step shows that message or reloads the background.
     */
    private void uploadCover(final String path) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String bgUrl = "";
                // A non-empty path is uploaded first and its returned URL becomes the new cover;
                // an empty path leaves bgUrl empty so the request clears the cover.
                if (!StringChecks.isNullOrEmpty(path)) {
                    bgUrl = uploadImage(path);
                    if (StringChecks.isNullOrEmpty(bgUrl)) {
                        return "上传图片失败";
                    }
                }
                Map<String, String> map = new HashMap<>();
                map.put("service", "App.User.Upuser");

                // The profile update carries the stored avatar, name and summary next to the new
                // cover, so those fields are sent with their current saved values.
                UserProfile profile = accountManager.loadProfile();
                map.put("realavatar", profile.getRealAvatar());
                map.put("realname", profile.getRealName());
                map.put("bgwall", bgUrl);
                map.put("realsummary", profile.getRealSummary());

                String response = HttpUtil.httpPost(UserPageActivity.this, "http://api.example", map);
                if (!StringChecks.isNullOrEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            // backgroundUrl is written on the worker thread and read afterwards in
                            // loadBackground on the main thread.
                            backgroundUrl = bgUrl;
                        } else {
                            // A server refusal returns the server's own "msg" text as the toast
                            // message.
                            return object.getString("msg");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "更换封面失败";
                    }
                } else {
                    return "更换封面失败";
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // Delegates to handleResponse, which closes the progress dialog opened in
                // onPreExecute.
                handleResponse(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress(R.string.commiting);
            }

            protected void handleResponse(String s) {
                super.onPostExecute(s);
                dismissProgress();
                // A null or empty result means success, so the cover is reloaded from the URL just
                // stored.
                if (StringChecks.isNullOrEmpty(s)) {
                    loadBackground();
                } else {
                    showToast(s);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Files of 2 MB or more are compressed before upload
    private File compressFile(File file) {
        // Files under 2 * 1024 * 1024 = 2,097,152 bytes are returned unchanged.
        if (file.length() < 2 * 1024 * 1024) {
            return file;
        }
        File newFile = null;
        try {
            // Re-encodes at quality 75; if compression throws, the method returns null instead of
            // the original file.
            newFile = new id.zelory.compressor.Compressor(this).setQuality(75).compressToFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newFile;
    }

    /**
     * Returns the uploaded image's URL only when the file exists, the reply parses, its "ret"
     * equals the success code and its "data.code" is 1; every other case returns null, which
     * uploadCover reports as an upload failure.
     */
    private String uploadImage(String path) {
        File file = new File(path);
        if (file.exists()) {
            String response = HttpUtil.uploadImage(this, "http://api.example/?service=App.Uservia.Go&sign=YOUR_SIGN", compressFile(file));
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        object = object.getJSONObject("data");

                        if (object.getInt("code") == 1) {
                            return object.getString("url");
                        } else {
                            return null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_page);

        // Only the signed-in owner of this profile gets the cover dialog; taps by anyone else are
        // ignored.
        findViewById(R.id.fakebg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (accountManager.loadProfile().isLoggedIn() && accountManager.loadProfile().getUid().equals(userId)) {
                    showCoverDialog();
                }
            }
        });

        scrollView = findViewById(R.id.scrollView);
        scrollView.setOnScrollListener(scrollListener);

        userId = getIntent().getStringExtra("uid");

        accountManager = new UserStorage(this);
        followButton = findViewById(R.id.follow);
        followCountView = findViewById(R.id.follow_count);
        fansCountView = findViewById(R.id.fans_count);

        // Starts the title bar fully transparent so the header shows through until the user
        // scrolls.
        onTitleBarColorChanged(0);

        backButton = findViewById(R.id.toolbar_left_title);
        backButton.setBackgroundResource(R.drawable.icon_back_w);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        backButton.setVisibility(View.VISIBLE);

        titleLayout = findViewById(R.id.title_layout);
        titleCenterView = findViewById(R.id.toolbar_center_title);
        titleCenterView.setVisibility(View.VISIBLE);
        // The title bar starts clear; the scroll listener later raises its alpha.
        titleLayout.setBackgroundColor(Color.TRANSPARENT);

        backgroundHeight = getResources().getDisplayMetrics().widthPixels * 450 / 1125;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The tappable header area gets the derived header height, while the background image view
        // gets a square of the screen width so the scaled cover has room below the header.
        findViewById(R.id.fakebg).getLayoutParams().height = backgroundHeight;
        findViewById(R.id.bg).getLayoutParams().height = screenWidth;

        // Shared display options for both header avatars, with disk and memory caching and the
        // default avatar shown on failure.
        avatarOptions = new DisplayImageOptions.Builder().displayer(new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build();

        avatarView = findViewById(R.id.avatar);
        avatarView2 = findViewById(R.id.avatar2);
        vipIcon = findViewById(R.id.v);
        nickView = findViewById(R.id.nick);
        descView = findViewById(R.id.desc);

    }

    /**
     * Requests this user's profile and posts for the current page with a sorted parameter map,
     * then passes the reply's "data" object to bindUser on the main thread.
     */
    private void loadPublish() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, String> map = new TreeMap<>();
                map.put("service", "App.User.Hisdynamic");
                map.put("hisuid", userId);
                map.put("page", String.valueOf(page));
                map.put("perpage", String.valueOf(perPage));
                return HttpUtil.httpPost(UserPageActivity.this, "http://api.example", map);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResponse(s);
            }

            @Override
            protected void onPreExecute() {
                showProgress(R.string.loading);
            }

            // A null or unparsable reply ends in the catch block, so the progress dialog closes
            // and the page keeps its previous content without a message.
            protected void handleResponse(String s) {
                dismissProgress();
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        object = object.getJSONObject("data");
                        bindUser(object);
                    } else {
                        showToast(object.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the header from the reply's "user" object and the list from its "publish" array;
     * optString and optInt return empty strings and 0 for missing keys, so absent fields show as
     * blanks or default states.
     */
    private void bindUser(JSONObject object) {
        JSONObject user = object.optJSONObject("user");
        backgroundUrl = user.optString("bgwall");
        loadBackground();

        // The title text starts transparent; the scroll listener gives it colour as the bar fades
        // in.
        titleCenterView.setTextColor(Color.TRANSPARENT);
        titleCenterView.setText(user.optString("realname"));

        // Both avatar views receive the same image, or the default avatar when no URL is given.
        String avatar = user.optString("realavatar");
        if (StringChecks.isNullOrEmpty(avatar)) {
            avatarView.setImageResource(R.drawable.default_avatar);
            avatarView2.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(avatar, avatarView, avatarOptions);
            ImageLoader.getInstance().displayImage(avatar, avatarView2, avatarOptions);
        }
        nickView.setText(user.optString("realname"));
        String desc = user.optString("realsummary");

        // The "behavior" value sets the follow button's label and is stored in its tag, where the
        // click listener reads it back.
        updateFollowButton(user.optInt("behavior"));
        followButton.setOnClickListener(followClickListener);
        descView.setText(StringChecks.isNullOrEmpty(desc) ? "介绍空空如也" : desc);
        // On one's own page the follow button is hidden and the empty-list text plus a publish
        // shortcut are shown; on anyone else's page the shortcut is hidden and the follow button
        // is shown.
        if (userId.equals(accountManager.loadProfile().getUid())) {
            followButton.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.no_publish_text)).setText("您还没发布过圈子哦~");
            findViewById(R.id.go_publish).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.no_publish_text)).setText("TA还没发布过圈子哦~");
            findViewById(R.id.go_publish).setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }

        followCountView.setText(user.optString("follow"));
        fansCountView.setText(user.optString("follower"));

        // Status 0 hides the badge, 1 shows the first badge drawable, and any other value shows
        // the second.
        int userStatus = user.optInt("userstatus");
        if (userStatus == 0) {
            vipIcon.setVisibility(View.GONE);
        } else if (userStatus == 1) {
            vipIcon.setVisibility(View.VISIBLE);
            vipIcon.setImageResource(R.drawable.big_v1);
        } else {
            vipIcon.setVisibility(View.VISIBLE);
            vipIcon.setImageResource(R.drawable.big_v2);
        }

        bindPublishList(object.optJSONArray("publish"));

        findViewById(R.id.go_publish).setOnClickListener(publishClickListener);
    }

    View.OnClickListener publishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UserPageActivity.this, PublishActivity.class);
            intent.putExtra("anon", false);
            startActivity(intent);
        }
    };

    private void bindPublishList(final JSONArray array) {
        // The first page replaces all existing post views; an empty first page shows the
        // placeholder instead of items.
        if (page == 1) {
            ((ViewGroup) findViewById(R.id.container)).removeAllViews();
        }
        if (page == 1 && array.length() == 0) {
            findViewById(R.id.no_publish).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_publish).setVisibility(View.GONE);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (object != null) {
                    addMediaItem(object);
                }
            }
        }
    }

    /**
     * Rebuilds the image area for a comma-separated URL list; the URL string is kept in the
     * layout's tag, so binding the same string again returns early without recreating views.
     */
    private void bindImages(LinearLayout imageLayout, final String url) {
        if (imageLayout.getTag() != null && imageLayout.getTag().equals(url)) {
            return;
        } else {
            imageLayout.setTag(url);
        }
        final String[] urls = url.split(",");

        imageLayout.removeAllViews();
        final UserPageActivity activity = this;
        // A single image gets one full-width view whose size depends on the bitmap's shape once it
        // loads; two or more URLs go into a three-column grid.
        if (urls.length == 1) {
            final ImageView imageView = new ImageView(activity);
            imageLayout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ImageLoader.getInstance().loadImage(urls[0], new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason reason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    int height = activity.getResources().getDisplayMetrics().heightPixels;
                    int width = activity.getResources().getDisplayMetrics().widthPixels;
                    // Images taller than 2:3 are limited in height: for 600 x 800, 800 * 3 = 2400
                    // > 600 * 2 = 1200. Wider ones, e.g. 1200 x 600 (1800 is not above 2400), are
                    // stretched to the view's bounds.
                    if (bitmap.getHeight() * 3 > bitmap.getWidth() * 2) {
                        // An image taller than the screen's aspect is cut to its top strip of at
                        // most 200 dp, e.g. 600 px at density 3; a shorter tall image is shown
                        // whole, fitted inside a 200 dp maximum height.
                        if (bitmap.getHeight() * width > bitmap.getWidth() * height) {
                            imageView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.min(bitmap.getHeight(), (int) (200 * activity.getResources().getDisplayMetrics().density))));
                        } else {
                            imageView.setMaxHeight((int) (200 * activity.getResources().getDisplayMetrics().density));
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageView.setImageBitmap(bitmap);
                        }
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setAdjustViewBounds(true);
                        imageView.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
            // Tapping the image opens the preview at index 0 of the URL list.
            PreviewActivity.bindPreview(this, 0, imageView, urls);
        } else {
            final float density = getResources().getDisplayMetrics().density;
            final int margin = (int) (8 * density);
            // Each cell is a third of the screen width less 56 dp, e.g. (1080 - 168) / 3 = 304 px
            // at density 3 on a 1080 px screen.
            final int width = (getResources().getDisplayMetrics().widthPixels - (int) (28 * 2 * density)) / 3;
            // Rows hold three cells each, e.g. 4 URLs give two rows, the second with one visible
            // cell.
            for (int i = 0; i < urls.length; i += 3) {
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                for (int j = 0; j < 3; j++) {
                    final ImageView imageView = new ImageView(this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                    // Only the middle cell has side margins, which puts an 8 dp gap between the
                    // three columns.
                    if (j == 1) {
                        params.rightMargin = margin;
                        params.leftMargin = margin;
                    }
                    layout.addView(imageView, params);
                    int index = i + j;
                    // Slots past the last URL are INVISIBLE rather than GONE, so they keep their
                    // space and the remaining cells stay aligned with the columns above.
                    if (index >= urls.length) {
                        imageView.setVisibility(View.INVISIBLE);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(urls[index], imageView);
                        // Each cell opens the preview at its own index within the full URL list.
                        PreviewActivity.bindPreview(this, index, imageView, urls);
                    }
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = margin;
                imageLayout.addView(layout, params);
            }
        }
    }

    /**
     * Inflates one post view, appends it to the container and binds the post's fields; the inflate
     * uses no parent, so the layout parameters are supplied when the view is added.
     */
    private void addMediaItem(JSONObject object) {
        LinearLayout container = findViewById(R.id.container);
        View itemView = LayoutInflater.from(this).inflate(R.layout.user_media_item_layout, null);
        container.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final MediaBean bean = new MediaBean(object);
        // The holder here only looks up the item's child views once; no RecyclerView is involved.
        MediaViewHolder viewHolder = new MediaViewHolder(itemView);

        if (StringChecks.isNullOrEmpty(bean.getContent())) {
            viewHolder.contentView.setVisibility(View.GONE);
        } else {
            viewHolder.contentView.setVisibility(View.VISIBLE);
            // Highlights a keyword in red; no keyword is set on this page
            if (StringChecks.isNullOrEmpty(null)) {
                viewHolder.contentView.setText(bean.getContent());
            } else {
                String content = bean.getContent();
                String keyword = null;
                String subWrapped = "<font color=\"#ff0000\">" + keyword + "</font>";
                int offset = 0;
                while (true) {
                    offset = content.indexOf(keyword, offset);
                    if (offset == -1) break;
                    content = content.substring(0, offset) + content.substring(offset).replace(keyword, subWrapped);
                    offset += subWrapped.length();
                }
                viewHolder.contentView.setText(Html.fromHtml(content));
            }
        }

        // Posts without images hide the image area; otherwise bindImages builds it from the
        // comma-separated list.
        if (StringChecks.isNullOrEmpty(bean.getImg())) {
            viewHolder.imageLayout.setVisibility(View.GONE);
        } else {
            viewHolder.imageLayout.setVisibility(View.VISIBLE);
            bindImages(viewHolder.imageLayout, bean.getImg());
        }
        viewHolder.likeCountView.setText(Integer.toString(bean.getApproval()));
        viewHolder.commentCountView.setText(Integer.toString(bean.getComment()));

        // Same badge rule as the header: 0 hides it, 1 uses the first drawable, any other value
        // the second.
        int userStatus = Integer.valueOf(bean.getUserStatus());
        if (userStatus == 0) {
            viewHolder.vipIcon.setVisibility(View.GONE);
        } else {
            if (userStatus == 1) {
                viewHolder.vipIcon.setImageResource(R.drawable.big_v1);
            } else {
                viewHolder.vipIcon.setImageResource(R.drawable.big_v2);
            }
            viewHolder.vipIcon.setVisibility(View.VISIBLE);
        }

        if (StringChecks.isNullOrEmpty(bean.getRealAvatar())) {
            viewHolder.avatarView.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(bean.getRealAvatar(), viewHolder.avatarView, new DisplayImageOptions.Builder().displayer(new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build());
        }

        // The server date is parsed as "yyyy-MM-dd HH:mm:ss" and re-rendered by DateFormatter with
        // a minute-precision fallback format; if parsing fails, the raw string is shown unchanged.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormatter formatter = new DateFormatter().setContext(this).setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        String dateStr = bean.getDate();
        try {
            dateStr = formatter.format(format.parse(dateStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewHolder.timeView.setText(dateStr);
        viewHolder.nickView.setText(bean.getRealName());
        // Each clickable view carries the post object in its tag, so one shared listener per
        // action can tell which post was tapped.
        viewHolder.likeIcon.setTag(bean);
        viewHolder.likeIcon.setOnClickListener(likeClickListener);
        viewHolder.commentIcon.setTag(bean);
        viewHolder.commentIcon.setOnClickListener(mediaInputClickListener);
        viewHolder.shareIcon.setOnClickListener(shareClickListener);
        viewHolder.shareIcon.setTag(bean);

        // zstate 0 means the signed-in user has not liked the post; any other value shows the
        // liked icon.
        if (bean.getZstate() == 0) {
            viewHolder.likeIcon.setImageResource(R.drawable.icon_like);
        } else {
            viewHolder.likeIcon.setImageResource(R.drawable.icon_liked);
        }
        UserProfile profile = accountManager.loadProfile();
        // The delete action appears only on the signed-in user's own posts.
        if (profile.isLoggedIn() && bean.getUid().equals(profile.getUid())) {
            viewHolder.deleteView.setTag(bean);
            viewHolder.deleteView.setVisibility(View.VISIBLE);
            viewHolder.deleteView.setOnClickListener(deleteClickListener);
        } else {
            viewHolder.deleteView.setVisibility(View.GONE);
        }
        ((View) viewHolder.contentView.getParent()).setTag(bean);
        ((View) viewHolder.contentView.getParent()).setOnClickListener(mediaClickListener);
    }

    /**
     * Passes the whole post to the share screen as an extra, which this putExtra overload requires
     * to be Serializable or Parcelable.
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaBean bean = (MediaBean) v.getTag();
            Intent intent = new Intent(UserPageActivity.this, ShareActivity.class);
            intent.putExtra("media", bean);
            startActivity(intent);
        }
    };

    /**
     * Asks for confirmation before deleting; only the positive button calls deleteMedia.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final MediaBean mediaBean = (MediaBean) v.getTag();
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(UserPageActivity.this);
            builder.setMessage("确认删除您发布的内容？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteMedia(mediaBean);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    };

    /**
     * Opens the post screen with the post id and type taken from the tapped view's tag.
     */
    View.OnClickListener mediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaBean mediaBean = (MediaBean) v.getTag();
            Intent intent = new Intent(UserPageActivity.this, MediaActivity.class);
            intent.putExtra("id", mediaBean.getMediaId());
            intent.putExtra("type", mediaBean.getType());
            startActivity(intent);
        }
    };
    /**
     * Same as opening the post, plus an "input" flag for the comment button.
     */
    View.OnClickListener mediaInputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaBean mediaBean = (MediaBean) v.getTag();
            Intent intent = new Intent(UserPageActivity.this, MediaActivity.class);
            intent.putExtra("id", mediaBean.getMediaId());
            intent.putExtra("type", mediaBean.getType());
            intent.putExtra("input", true);
            startActivity(intent);
        }
    };

    /**
     * Sends the delete request for the post; on success it shows a toast and calls loadPublish,
     * which rebuilds the list from page 1. A null or unparsable reply is only logged.
     */
    private void deleteMedia(final MediaBean bean) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, String> map = new TreeMap<>();
                map.put("service", "App.Media.Delete");
                map.put("media_id", bean.getMediaId());
                map.put("uid", bean.getUid());
                map.put("type", bean.getType());

                return HttpUtil.httpPost(UserPageActivity.this, "http://api.example", map);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResponse(s);
            }

            @Override
            protected void onPreExecute() {
                showProgress(R.string.loading);
            }

            protected void handleResponse(String s) {
                dismissProgress();
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        showToast("删除成功");
                        loadPublish();
                    } else {
                        showToast(object.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Signed-out users are sent to the login screen; signed-in users toggle the like with a
     * request whose reply updates the icon and count in place.
     */
    View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (!accountManager.loadProfile().isLoggedIn()) {
                startActivity(new Intent(UserPageActivity.this, LoginActivity.class));
                return;
            } else {
                final MediaBean mediaBean = (MediaBean) v.getTag();
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        Map<String, String> map = new TreeMap<>();
                        map.put("service", "App.Mediaapproval.Approval");
                        map.put("media_id", mediaBean.getMediaId());
                        map.put("type", mediaBean.getType());
                        map.put("uid", accountManager.loadProfile().getUid());
                        // 1 - zstate turns 0 into 1 (like) and 1 into 0 (unlike); zstate is only
                        // changed after a successful reply, so reading it again there gives the
                        // same value.
                        map.put("behavior", Integer.toString(1 - mediaBean.getZstate()));
                        return HttpUtil.httpPost(UserPageActivity.this, "http://api.example", map);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        handleResponse(s);
                    }

                    @Override
                    protected void onPreExecute() {
                        showProgress(R.string.loading);
                    }

                    protected void handleResponse(String s) {
                        dismissProgress();
                        try {
                            JSONObject object = new JSONObject(s);
                            if (object.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                updateLikeState(v, mediaBean.getZstate() == 0);
                            } else {
                                showToast(object.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Adjusts the count shown beside the icon and the post object in the tag, e.g. "12" becomes 13
     * when liking, so the next tap sends the opposite action and shows the right count.
     */
    private void updateLikeState(View v, boolean likeState) {
        ImageView view = (ImageView) v;
        ViewGroup parent = (ViewGroup) view.getParent();
        // The count view is looked up in the icon's own parent, so it must be a sibling of the
        // like icon in the item layout.
        TextView textView = parent.findViewById(R.id.like_count);
        String countString = textView.getText().toString();
        int count = Integer.valueOf(countString);

        MediaBean bean = (MediaBean) v.getTag();
        if (likeState) {
            view.setImageResource(R.drawable.icon_liked);
            count += 1;
            textView.setText(String.valueOf(count));
            bean.setZstate("1");
            bean.setApproval(count);
        } else {
            view.setImageResource(R.drawable.icon_like);
            count -= 1;
            textView.setText(String.valueOf(count));
            bean.setZstate("0");
            bean.setApproval(count);
        }
        v.setTag(bean);
    }

    /**
     * Climbs from a view up through its parents until it reaches the post container, then removes
     * the container's direct child on that path, which is the whole post item.
     */
    private void removeItemView(View v) {
        View item = null;
        while (v.getId() != R.id.container) {
            item = v;
            v = (View) v.getParent();
        }
        ((ViewGroup) v).removeView(item);
    }

    /**
     * 0 shows the active follow style; 2 and any other non-zero value show a disabled style with a
     * mutual or already-following label. The value is kept in the tag for the click listener.
     */
    private void updateFollowButton(int behavior) {
        if (behavior == 0) {
            followButton.setText("关注");
            followButton.setTextColor(Color.WHITE);
            followButton.setBackgroundResource(R.drawable.send_bg);
        } else {
            if(behavior == 2) {
                followButton.setText("相互关注");
            }else{
                followButton.setText("已关注");
            }
            followButton.setTextColor(getResources().getColor(R.color.label_color));
            followButton.setBackgroundResource(R.drawable.send_bg_disable);
        }
        followButton.setTag(behavior);
    }

    /**
     * Signed-out users go to login; for signed-in users a non-zero tag means already following, so
     * an unfollow confirmation appears first, while 0 follows at once.
     */
    View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (!accountManager.loadProfile().isLoggedIn()) {
                startActivity(new Intent(UserPageActivity.this, LoginActivity.class));
                return;
            } else {
                // The tag holds the boxed int set by updateFollowButton; casting unboxes it.
                final int status = (int) v.getTag();
                if (status > 0) {
                    new AlertDialog.Builder(UserPageActivity.this)
                            .setTitle("确认不关注此人？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    toggleFollow(status);
                                }
                            }).create().show();
                } else {
                    toggleFollow(status);
                }
            }
        }
    };

    /**
     * Sends a follow request ("1") when status is 0 and an unfollow ("0") otherwise, without a
     * progress dialog, then updates the button only on a successful reply.
     */
    private void toggleFollow(final int status) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, String> map = new HashMap<>();
                map.put("service", "App.Fansystems.Focus");
                map.put("uid", accountManager.loadProfile().getUid());
                map.put("focus_uid", userId);
                map.put("behavior", status == 0 ? "1" : "0");
                return HttpUtil.httpPost(UserPageActivity.this, "http://api.example", map);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResponse(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected void handleResponse(String s) {
                super.onPostExecute(s);
                boolean success = false;
                if (!StringChecks.isNullOrEmpty(s)) {
                    try {
                        JSONObject object = new JSONObject(s);
                        if (object.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            // After a follow the button shows plain following (1), not mutual,
                            // until the next reload; other screens hear about it through the
                            // broadcast.
                            updateFollowButton(status == 0 ? 1 : 0);

                            sendBroadcast(new Intent(BroadcastActions.followChangeAction));
                            success = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A null reply, a parse error and a non-success "ret" all end in the same
                // network-error toast.
                if (!success) {
                    showToast(R.string.network_err);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds the lookups of one post item's child views; it extends the RecyclerView holder only to
     * reuse its constructor and itemView field.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {

        public MediaViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar);
            likeIcon = itemView.findViewById(R.id.like_icon);
            commentIcon = itemView.findViewById(R.id.comment_icon);
            shareIcon = itemView.findViewById(R.id.share_icon);
            nickView = itemView.findViewById(R.id.nick);
            timeView = itemView.findViewById(R.id.time);
            contentView = itemView.findViewById(R.id.content);
            likeCountView = itemView.findViewById(R.id.like_count);
            commentCountView = itemView.findViewById(R.id.comment_count);
            imageLayout = itemView.findViewById(R.id.image_layout);
            deleteView = itemView.findViewById(R.id.delete);
            vipIcon = itemView.findViewById(R.id.v);
        }

        ImageView avatarView;
        ImageView likeIcon;
        ImageView commentIcon;
        ImageView shareIcon;
        TextView nickView;
        TextView timeView;
        TextView contentView;
        TextView deleteView;
        TextView likeCountView;
        TextView commentCountView;
        LinearLayout imageLayout;
        ImageView vipIcon;
    }
}
