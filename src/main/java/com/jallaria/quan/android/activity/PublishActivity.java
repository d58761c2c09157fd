/*
 * Lets the user write a post, attach up to nine pictures and publish it. The pictures are picked
 * through a multi-image selector once the camera and storage permissions are granted, and they are
 * shown in a three-column grid that ends with an add tile. Publishing runs a background task that
 * first uploads any picture not yet uploaded and then posts the text, the comma-joined image URLs
 * and the stored profile avatar to a service chosen by the anonymous flag. selectedImages drives
 * the grid, the selector's preselection, the upload loop and the URL join. uploadedUrls keeps
 * earlier upload results, so a retry only uploads what is still missing.
 */
package com.jallaria.quan.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.StringChecks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 发表Activity
 */
public class PublishActivity extends BaseActivity
{
    // 请求选图片
    private static final int REQUEST_PICK_IMAGE = 99;
    /**
     * Codes for the two permission requests; onRequestPermissionsResult compares only against the
     * camera code and treats any other code as the storage request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 996;
    private static final int REQUEST_STORAGE_PERMISSION = 669;

    private TextView rightTitleView;
    private LinearLayout imageLayout;               // 图片容器
    private EditText inputEdit;                     // 输入框
    private TextView wordCountView;

    /**
     * Local file paths in the order picked; grid position j shows element j, and size() is the
     * grid position of the add tile.
     */
    private ArrayList<String> selectedImages = new ArrayList<>();   // 选择的图片列表
    /**
     * Keyed by local path and never cleared when the selection changes; joinUploadedUrls reads it
     * in selection order.
     */
    private Map<String, String> uploadedUrls = new HashMap<>();     // 上传的图片URL地址

    /**
     * Reset in onPreExecute and counted on the background thread; any non-zero value stops the
     * post.
     */
    private int failedUploadCount;          // 上传失败的图片数量
    /**
     * Taken from the "anon" extra and true when the extra is absent; it selects the title, the
     * hint and the service name sent on publish.
     */
    private boolean anonymous;              // 匿名发帖
    /**
     * Set by the publish click just before the task starts and read by doInBackground on the
     * worker thread.
     */
    private String content;                 // 用户输入内容

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);

        initToolbar();
        anonymous = getIntent().getBooleanExtra("anon", true);

        inputEdit = findViewById(R.id.input);
        inputEdit.requestFocus();
        inputEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Shows 400 minus the current length, so 25 characters gives "375"; wordCountView
                // is assigned further down, which must happen before the first text change fires
                // this.
                wordCountView.setText("还可以输入" + (400 - editable.length()) + "字");
            }
        });

        // 匿名or实名
        if(anonymous) {
            centerTitle.setText(R.string.title_activity_publish);
            inputEdit.setHint("匿名来爆个料吧~你就是“币圈”大佬");
        } else {
            centerTitle.setText("圈子交流");
            inputEdit.setHint("分享你知道的~");
        }

        // 顶部的发表按钮
        rightTitleView = findViewById(R.id.toolbar_right_title);
        rightTitleView.setVisibility(View.VISIBLE);
        rightTitleView.setText("发表");
        rightTitleView.setOnClickListener(publishClickListener);
        // 字数
        wordCountView = findViewById(R.id.count);
        wordCountView.setText("还可以输入400字");

        imageLayout = findViewById(R.id.image_layout);
        // With nothing selected this builds a single row that shows only the add tile.
        refreshImages();
    }

    // 构建一行图片
    private LinearLayout createImageRow()
    {
        // 构建一行
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Side padding and gap are converted from density-independent units to pixels; e.g.
        // density 2 gives 32 px and 28 px.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        int editPadding = (int) (16 * density);
        int imagePadding = (int) (14 * density);

        // 去掉横向间距和图片间隔后剩余的宽度
        int remain = getResources().getDisplayMetrics().widthPixels - 2 * editPadding - 2 * imagePadding;
        int imageWidth = remain / 3;
        int leftover = remain % 3;
        // 宽度不是3的倍数时，尽量左右或者上下等分
        if(leftover == 1) {
            editPadding -= 1;
            imageWidth += 1;
        } else if(leftover == 2) {
            imagePadding += 1;
        }

        // The row height equals the image width, which keeps the previews square; the bottom
        // margin gives the same gap between rows as between columns.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageWidth);
        rowParams.bottomMargin = imagePadding;
        // 给row设定间距
        row.setPadding(editPadding, 0, editPadding, 0);
        row.setLayoutParams(rowParams);

        for(int j=0; j<3; j++)  // 构建三个图片view
        {
            ImageView preview = new ImageView(this);
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
            row.addView(preview, previewParams);
            // Only the middle image gets margins, which produces the two gaps; the params object
            // is already attached, so changing it after addView still takes effect at layout time.
            if(j == 1) { // 中间的图片
                previewParams.leftMargin = imagePadding;
                previewParams.rightMargin = imagePadding;
            }
        }

        return row;
    }

    // 更新图片预览
    private void refreshImages()
    {
        // count includes the add tile, and index is its position; with 4 pictures count is 5,
        // index is 4 and rowCount is 2.
        int count = selectedImages.size() + 1;  // +1是加号
        int index = count -1;
        int rowCount = (index / 3) + 1;

        // 删除对应情况的行数
        while(imageLayout.getChildCount() > rowCount) {
            imageLayout.removeViewAt(imageLayout.getChildCount()-1);
        }

        // 增加对应的行数
        while(imageLayout.getChildCount() < rowCount) {
            imageLayout.addView(createImageRow());
        }

        for(int i=0; i<count; i+=3)
        {
            // i is the absolute index of the row's first cell, so i/3 is the row and j - i the
            // column.
            LinearLayout row = (LinearLayout) imageLayout.getChildAt(i/3);
            for(int j=i; j<i+3; j++)
            {
                ImageView preview = (ImageView) row.getChildAt(j - i);
                // The absolute grid index is kept on the view, so imageClickListener can tell the
                // add tile from a preview.
                preview.setTag(j);

                if(j >= count) { // 这部分是空的图片view
                    // INVISIBLE rather than GONE keeps the empty cells' space, so the last row
                    // keeps three equal columns.
                    preview.setVisibility(View.INVISIBLE);
                } else {
                    preview.setVisibility(View.VISIBLE);
                    if(j == index) { // 加号
                        preview.setImageResource(R.drawable.add_image);
                        preview.setScaleType(ImageView.ScaleType.FIT_XY);
                    } else {
                        ImageLoader.getInstance().displayImage("file://" + selectedImages.get(j), preview);
                        preview.setScaleType(ImageView.ScaleType.MATRIX);
                    }
                }
                preview.setOnClickListener(imageClickListener);
            }
        }
    }

    /**
     * 跳转至 选图页面检查权限，保证相机等权限都正常
     */
    private void checkPermissionsAndPick()
    {
        // Camera is checked first and storage second; each missing permission triggers a request
        // and an early return, and a grant re-enters this method through
        // onRequestPermissionsResult, so the picker opens only once both checks pass.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if(permission != PackageManager.PERMISSION_GRANTED) // 未打开相机访问权限
        {
            // 检测是否应该显示
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
            {
                SharedPreferences preferences = getSharedPreferences("camera_permission", MODE_PRIVATE);
                preferences.edit().putBoolean("show", true).commit();

                String[] requestPermissions = new String[]{Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(this, requestPermissions, REQUEST_CAMERA_PERMISSION);   // 发起请求
            }
            else // 不是第一次请求
            {
                SharedPreferences preferences = getSharedPreferences("camera_permission", MODE_PRIVATE);
                // A false rationale combined with the stored flag is treated as a permanent
                // denial, so a dialog pointing to the system settings is shown instead of a
                // request that would not appear.
                if(preferences.getBoolean("show", false)) { // 已经请求过，但是用户点了禁止
                    showPermissionDialog("在设置-应用-" + getApplicationContext().getString(R.string.app_name) + "-权限中开启相机权限，以正常使用发布内容，上传头像等功能", false);
                } else { // 第一次请求
                    String[] requestPermissions = new String[]{Manifest.permission.CAMERA};
                    ActivityCompat.requestPermissions(this, requestPermissions, REQUEST_CAMERA_PERMISSION);   // 发起请求
                }
            }

            return;
        }

        // 打开图库的权限
        permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This branch runs only when both read and write are missing; if either one is granted,
        // the picker opens.
        if(permission != PackageManager.PERMISSION_GRANTED && writePermission != PackageManager.PERMISSION_GRANTED)
        {
            // 检测是否应该显示
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                SharedPreferences preferences = getSharedPreferences("storage_permission", MODE_PRIVATE);
                preferences.edit().putBoolean("show", true).commit();

                String[] requestPermissions = new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this, requestPermissions, REQUEST_STORAGE_PERMISSION);
            }
            else
            {
                SharedPreferences preferences = getSharedPreferences("storage_permission", MODE_PRIVATE);
                if(preferences.getBoolean("show", false))  {    // 已经请求过，但是用户点了禁止
                    showPermissionDialog("在设置-应用-" + getApplicationContext().getString(R.string.app_name) + "-权限中开存储权限，以正常使用发布内容，上传头像等功能", false);
                } else {
                    String[] requestPermissions = new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    ActivityCompat.requestPermissions(this, requestPermissions, REQUEST_STORAGE_PERMISSION);
                }
            }

            return;
        }

        openImagePicker();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the first grant result is checked; a denial does nothing, and the user must tap the
        // add tile again.
        if(requestCode == REQUEST_CAMERA_PERMISSION) // 相机权限
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionsAndPick();
            }
        }
        else // 存储权限
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionsAndPick();
            }
        }
    }

    // 打开选择图片窗口
    private void openImagePicker()
    {
        // At most nine pictures, the camera offered inside the selector, and the current list
        // passed as preselection so the returned list can replace it.
        me.nereo.multi_image_selector.MultiImageSelector.create()
                .showCamera(true)
                .count(9)
                .multi()
                .origin(selectedImages)
                .start(this, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE_SECONDARY is not declared in this class; on that return, if all three
        // permissions are held, a single-picture selector opens without preselection, and its
        // result, arriving as REQUEST_PICK_IMAGE, replaces the whole list.
        if(requestCode == REQUEST_CODE_SECONDARY)
        {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                me.nereo.multi_image_selector.MultiImageSelector.create()
                        .showCamera(true)
                        .count(9)
                        .single()
                        .start(this, REQUEST_PICK_IMAGE);
            }

            return;
        }

        // The returned list replaces the selection rather than adding to it, because the selector
        // already started from the previous choice.
        if(requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK)
        {
            List<String> paths = data.getStringArrayListExtra("select_result");
            selectedImages.clear();
            selectedImages.addAll(paths);  // 设置选中列表

            // Debug output of the new selection to standard output.
            System.out.println("totalimage " + paths.size());
            for(String path : selectedImages) {
                System.out.println(path);
            }

            refreshImages();
        }
    }

    // 上传图片
    private String uploadImage(String path)
    {
        // Returns the server URL only when the file exists, a response arrives, ret equals
        // SUCCESS_CODE and data.code is 1; every other outcome, including a JSON parse error,
        // gives null.
        File file = new File(path);
        if(file.exists())
        {
            String result = HttpUtil.uploadImage(this, "http://api.community.example/?service=App.Upload.Go&sign=YOUR_UPLOAD_SIGN", compressImage(file));
            if(result != null)
            {
                try {
                    JSONObject obj = new JSONObject(result);
                    if(obj.getInt("ret") == HttpUtil.SUCCESS_CODE)
                    {
                        JSONObject data = obj.getJSONObject("data");
                        if(data.getInt("code") != 1) {
                            return null;
                        }

                        return data.getString("url");
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 压缩图片
     * @param file 要压缩的图片
     * @return 不用压缩就返回本身
     */
    private File compressImage(File file)
    {
        // Files under 2 MiB (2,097,152 bytes) are sent unchanged; larger ones are re-encoded at
        // quality 75, and a compression error yields null.
        if(file.length() < 1024 * 1024 * 2) {
            return file;
        }

        File compressed;
        try {
            compressed = new id.zelory.compressor.Compressor(this).setQuality(75).compressToFile(file);
        } catch(Exception e) {
            e.printStackTrace();
            compressed = null;
        }

        return compressed;
    }

    // 用,格式化图片URL
    private String joinUploadedUrls()
    {
        // Joins the URLs in selection order, e.g. two pictures give "u1,u2"; it runs only after a
        // pass with no failed uploads, so every selected path has an entry.
        StringBuilder sb = new StringBuilder();
        for(String uri : selectedImages)
        {
            if(sb.length() > 0) {
                sb.append(",");
            }

            sb.append(uploadedUrls.get(uri));
        }

        return sb.toString();
    }

    // 点击图片
    View.OnClickListener imageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Only a tap on the add tile reacts; tapping a preview does nothing.
            int index = (int) v.getTag();
            if(index == selectedImages.size()) // 加号图片
            {
                checkPermissionsAndPick();  // 跳转选图片之前检测相机等权限
            }
        }
    };

    // 点击发布内容
    View.OnClickListener publishClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Trimmed text is stored in the field for the background task; a post needs non-blank
            // text or at least one picture.
            content = inputEdit.getText().toString().trim();
            if(StringChecks.isNullOrEmpty(content) && selectedImages.size() == 0) {
                showToast("您填写发布内容或者上传图片");
                return;
            }

            new PublishTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * 发布任务
     */
    class PublishTask extends AsyncTask<String, String, String>
    {
        // 发布内容并上传图片
        @Override
        protected String doInBackground(String... strings)
        {
            // Uploads run one after another on the worker thread; each progress message carries
            // "upload", a 1-based position and a status, and paths already in uploadedUrls are
            // skipped but still counted.
            if(!selectedImages.isEmpty())
            {
                int index = 1;
                for(String path : selectedImages)
                {
                    publishProgress("upload", String.valueOf(index), "");
                    if(!uploadedUrls.containsKey(path)) // 该图片还没上传过
                    {
                        String uploadedUrl = uploadImage(path);
                        if(StringChecks.isNullOrEmpty(uploadedUrl)) { // 上传失败
                            failedUploadCount ++;
                            publishProgress("upload", String.valueOf(index), "fail");
                        } else {  // 上传成功
                            uploadedUrls.put(path, uploadedUrl);
                            publishProgress("upload", String.valueOf(index), "succ");
                        }
                    }

                    index ++;
                }

                // A single failed picture aborts the post and returns the sentinel that
                // handlePublishResult turns into a retry message; successful uploads stay cached
                // for the next attempt.
                if(failedUploadCount > 0) {
                    return "img-error";
                }
            }

            // A TreeMap sends the parameters in key order; content and img are added only when
            // present, while service and avatar are always sent.
            Map<String, String> params = new TreeMap<String, String>();
            if(anonymous) { // 匿名
                params.put("service", "App.Circle.Insert");
            } else {    // 实名
                params.put("service", "App.Media.Insert");
            }

            if(!StringChecks.isNullOrEmpty(content)) {
                params.put("content", content);
            }

            if(!selectedImages.isEmpty()) {
                params.put("img", joinUploadedUrls());
            }

            UserStorage userStorage = new UserStorage(PublishActivity.this);
            params.put("avatar", userStorage.loadProfile().getAvatar());

            // Whatever HttpUtil.httpPost returns, the raw response or an empty value, goes
            // straight to onPostExecute.
            return HttpUtil.httpPost(PublishActivity.this, "http://api.community.example", params);
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            showUploadProgress(values);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so each attempt starts with no failures
            // counted.
            failedUploadCount = 0;
            showProgress(R.string.commiting);
        }

        @Override
        protected void onPostExecute(String s)
        {
            handlePublishResult(s);
        }

        // 显示上传进度
        protected void showUploadProgress(String... values)
        {
            // Only the position is shown; the success or failure status in values[2] is not
            // displayed.
            if(values[0].equals("upload"))
            {
                showProgress("正在上传第" + values[1] + "张图片");
            }
        }

        // 处理最后结果
        protected void handlePublishResult(String result)
        {
            super.onPostExecute(result);
            dismissProgress();

            // An empty result is reported as a network error; "img-error" means no post was made.
            if(StringChecks.isNullOrEmpty(result)) {
                showToast(R.string.network_err);
                return;
            }

            if(result.equals("img-error")) {
                showToast("上传图片失败，请重试");
                return;
            }

            try
            {
                JSONObject obj = new JSONObject(result);
                // On success the publish broadcast goes out before finish, so listeners can
                // refresh; otherwise the server's msg is shown, and unparsable JSON is reported as
                // a network error.
                if(obj.getInt("ret") == HttpUtil.SUCCESS_CODE)
                {
                    showToast("发布成功");
                    sendBroadcast(new Intent(BroadcastActions.publishSuccessAction));   // 发送发布成功广播
                    finish();
                }
                else
                {
                    showToast(obj.getString("msg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.network_err);
            }
        }
    }
}
