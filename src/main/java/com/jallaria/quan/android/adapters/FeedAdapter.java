/*
 * Turns a mixed list of feed entries, AnonBean and MediaBean objects, into rows of a
 * pull-to-refresh RecyclerView. getAdapterItemViewType sorts each entry into one of three view
 * types, inflateItemView inflates the matching layout, and bindItem sends each row to the binder
 * for its type: anonymous posts are bound inline, type "1" media go to bindMediaItem and other
 * media go to bindMediaItemDetails. Every binder fills the one shared ItemViewHolder, loads
 * pictures through the ImageLoader singleton, and wires clicks that start activities or send
 * AsyncTask POSTs through HttpUtil. Successful like and delete replies change the beans and the
 * items list in place, then notify the adapter so the rows rebind.
 */
package com.jallaria.quan.android.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.BaseActivity;
import com.jallaria.quan.android.activity.CollectActivity;
import com.jallaria.quan.android.activity.ContentActivity;
import com.jallaria.quan.android.activity.MediaActivity;
import com.jallaria.quan.android.activity.PreviewActivity;
import com.jallaria.quan.android.activity.ShareActivity;
import com.jallaria.quan.android.activity.UserPageActivity;
import com.jallaria.quan.android.activity.WebActivity;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.DateFormatter;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AvatarDisplayOptions;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Each hook the base class calls (getViewHolder, onCreateViewHolder, onBindViewHolder,
 * getAdapterItemViewType, getAdapterItemCount) hands off to a method further down, so changes to
 * row behavior belong in those methods.
 */
public class FeedAdapter extends BaseRecyclerAdapter {

    /**
     * Built once in the constructor and used only by bindMediaItemDetails; the other two binders
     * build an equivalent formatter on every bind.
     */
    private DateFormatter dateFormatter;
    /**
     * Every bind and request body calls loadProfile on it, so the login state and uid are read at
     * that moment and never cached in the adapter.
     */
    private UserStorage userManager;
    /**
     * Used as a plain Context for inflating, resources and intents, but the request callbacks also
     * cast it to BaseActivity, and a successful follow change casts it to CollectActivity, so the
     * hosting activity must satisfy those casts.
     */
    private Context context;
    /**
     * The list reference passed in is stored as it is, so the caller and the adapter share it;
     * delete callbacks remove entries from it directly and every binder indexes into it by
     * position.
     */
    private List<Object> items;

    @Override
    public RecyclerView.ViewHolder getViewHolder(View itemView) {
        // Used when the library needs a holder for a view that already exists; it only wraps the
        // view and never inflates one.
        return wrapViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // The layout choice depends only on viewType, which the library gets from
        // getAdapterItemViewType.
        return inflateItemView(parent, viewType, isItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
        // The cast always holds, because wrapViewHolder is the only place this adapter creates
        // holders.
        bindItem((ItemViewHolder) holder, position, isItem);
    }

    public FeedAdapter(Context context, List<Object> items) {
        // The context must be set before the two helpers below are built, since both are given it.
        this.context = context;
        this.items = items;
        userManager = new UserStorage(context);
        // The output pattern stops at minutes, while the binders parse server dates that include
        // seconds.
        dateFormatter = new DateFormatter().setContext(context).setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
    }

    public FeedAdapter.ItemViewHolder wrapViewHolder(final View v) {
        // Every layout is wrapped in the same holder class, whatever the view type.
        return new FeedAdapter.ItemViewHolder(v);
    }

    // 0: anonymous post, 1: media post, 2: article from a followed user
    @Override
    public int getAdapterItemViewType(int position) {
        // Any entry that is not an AnonBean is cast to MediaBean, so the list may hold only these
        // two bean kinds.
        Object item = items.get(position);
        if (item instanceof AnonBean) {
            return 0;
        } else {
            MediaBean bean = (MediaBean) item;
            // Example: a MediaBean with type "1" gives 1, while type "0", "2" or any other string
            // gives 2, which bindItem sends to bindMediaItemDetails.
            if (bean.getType().equals("1")) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * isItem does not affect the layout; the view type alone decides it.
     */
    public FeedAdapter.ItemViewHolder inflateItemView(final ViewGroup parent, int viewType, boolean isItem) {
        View v;
        if (viewType == 0) {
            // attachToRoot is false because RecyclerView attaches the row to the parent itself;
            // the parent is passed only so the layout params resolve.
            v = LayoutInflater.from(context).inflate(R.layout.anon_item_layout, parent, false);
        } else if (viewType == 1) {
            v = LayoutInflater.from(context).inflate(R.layout.media_item_layout, parent, false);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.focus_item_layout, parent, false);
        }
        // Views that a layout does not contain stay null in the holder, so each binder may touch
        // only the fields its own layout provides.
        return wrapViewHolder(v);
    }


    /**
     * One holder class serves all three layouts, so every view is looked up here once and reused
     * each time the row is recycled.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        ImageView likeIcon;
        ImageView commentIcon;
        ImageView shareIcon;
        TextView nick;
        TextView time;
        TextView content;
        TextView likeCount;
        TextView commentCount;
        LinearLayout imageLayout;

        /**
         * Shown only on rows whose author is the logged-in viewer; the binders decide this on each
         * bind.
         */
        TextView delete;

        /**
         * The follow toggle and the badge next to the nickname are used only by the two media
         * binders.
         */
        ImageView follow;
        ImageView vipIcon;
        ImageView image;
        TextView tag;

        public ItemViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            likeIcon = itemView.findViewById(R.id.like_icon);
            commentIcon = itemView.findViewById(R.id.comment_icon);
            shareIcon = itemView.findViewById(R.id.share_icon);
            nick = itemView.findViewById(R.id.nick);
            time = itemView.findViewById(R.id.time);
            content = itemView.findViewById(R.id.content);
            likeCount = itemView.findViewById(R.id.like_count);
            commentCount = itemView.findViewById(R.id.comment_count);
            imageLayout = itemView.findViewById(R.id.image_layout);

            delete = itemView.findViewById(R.id.delete);

            follow = itemView.findViewById(R.id.follow);
            vipIcon = itemView.findViewById(R.id.v);

            // The single picture and the label text are used only by bindMediaItemDetails.
            image = itemView.findViewById(R.id.img);
            tag = itemView.findViewById(R.id.tag);
        }
    }

    /**
     * imgStr is a comma-separated list of image addresses. The string already drawn is kept as the
     * layout's tag, so rebinding the same post (for example after notifyItemChanged from a like)
     * returns at once and does not rebuild the views or reload the images.
     */
    private void loadImages(LinearLayout root, String imgStr) {
        if (root.getTag() != null && root.getTag().equals(imgStr)) {
            return;
        }
        // The tag is stored before the views are rebuilt, so any later bind with an equal string
        // takes the early return.
        root.setTag(imgStr);
        // String.split drops trailing empty parts, so "a,b" gives two cells and "a," gives one
        // entry and takes the single-image path.
        String[] imgs = imgStr.split(",");
        root.removeAllViews();
        // A single picture is shown at full width, with its height chosen from the bitmap's shape
        // once it has loaded.
        if (imgs.length == 1) {
            ImageView iv = new ImageView(context);
            root.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // loadImage is used here instead of displayImage because the bitmap comes back in the
            // callback, where its aspect ratio decides the cropping and scaling before it is put
            // on iv.
            ImageLoader.getInstance().loadImage(imgs[0], new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The screen size is needed only for the tall-image test below.
                    int height = context.getResources().getDisplayMetrics().heightPixels;
                    int width = context.getResources().getDisplayMetrics().widthPixels;
                    // Tall images are cropped or limited in height, others fill the width
                    if (loadedImage.getHeight() * 3 > loadedImage.getWidth() * 2) {
                        // Example on a 1080x1920 screen: a 600x1200 bitmap is tall (3600 > 1200),
                        // and 1200*1080 = 1,296,000 > 600*1920 = 1,152,000, so it is taller than
                        // the screen's shape and takes this crop branch.
                        if (loadedImage.getHeight() * width > loadedImage.getWidth() * height) {
                            // The crop keeps the full width and only the top rows; at density 3
                            // the cap is 600 pixels, and Math.min keeps it from going past the
                            // bitmap's own height.
                            iv.setImageBitmap(Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(),
                                    Math.min(loadedImage.getHeight(), (int) (200 * context.getResources().getDisplayMetrics().density))));
                        } else {
                            // A tall bitmap that is not taller than the screen's shape is kept
                            // whole: adjustViewBounds and the 200dp maximum height shrink the
                            // view, and CENTER_INSIDE scales the picture down without cropping.
                            iv.setAdjustViewBounds(true);
                            iv.setMaxHeight((int) (200 * context.getResources().getDisplayMetrics().density));
                            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            iv.setImageBitmap(loadedImage);
                        }
                    } else {
                        // Example: a 900x600 bitmap gives 1800, which is not greater than 1800, so
                        // it lands here, stretches to the full width, and adjustViewBounds sets
                        // the height from its aspect ratio.
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                        iv.setAdjustViewBounds(true);
                        iv.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
            // Tapping the single image opens the preview at index 0 with the whole array.
            PreviewActivity.bindPreview(context, 0, iv, imgs);
            return;
        }
        // From here on there are at least two images, laid out as square cells.
        float density = context.getResources().getDisplayMetrics().density;
        int margin = (int) (8 * density);
        // Example: a 1080-pixel-wide screen at density 3 gives (1080 - 168) / 3 = 304-pixel cells;
        // the middle cell's two 8dp margins take 16dp of the reserved 56dp, and the cells never
        // fill the remaining 40dp.
        int cellSize = (context.getResources().getDisplayMetrics().widthPixels
                - (int) (56 * density)) / 3;
        // Grid of three images per row
        for (int row = 0; row < imgs.length; row += 3) {
            // row steps by three, so it is the index of the first image in this row.
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            // Each row always gets three cells, so partial rows line up with full ones; for 5
            // images the rows start at 0 and 3, and the second row shows indices 3 and 4 with cell
            // 5 hidden.
            for (int i = 0; i < 3; i++) {
                ImageView iv = new ImageView(context);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(cellSize, cellSize);
                // Only the middle cell gets margins, which puts one 8dp gap between each pair of
                // neighbouring cells.
                if (i == 1) {
                    ivParams.rightMargin = ivParams.leftMargin = margin;
                }
                line.addView(iv, ivParams);
                int index = row + i;
                if (index >= imgs.length) {
                    // INVISIBLE instead of GONE keeps the empty cell's space, so the cells of a
                    // partial row stay in the same columns as the rows above.
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(imgs[index], iv);
                    // Each cell opens the preview at its own index inside the full image array.
                    PreviewActivity.bindPreview(context, index, iv, imgs);
                }
            }
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // This margin also falls above the first row, separating the grid from the content
            // above it.
            lineParams.topMargin = margin;
            root.addView(line, lineParams);
        }
    }

    /**
     * behavior 1 asks to follow the post's author and 0 asks to unfollow; the callers work it out
     * from getFocus. On success it asks the hosting activity to refresh instead of updating the
     * bean, so the follow icon changes only when the activity reloads its data. An empty reply, a
     * ret other than success, or a JSON error all end at the network-error toast.
     */
    private void toggleFollow(final MediaBean media, final int behavior) {

        // Running on THREAD_POOL_EXECUTOR lets this request run alongside other adapter requests
        // instead of queueing on AsyncTask's default serial executor.
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String data) {
                super.onPostExecute(data);
                // An empty or null reply skips parsing and goes straight to the error toast.
                if (!StringChecks.isNullOrEmpty(data)) {
                    try {
                        if (new JSONObject(data).getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            ((CollectActivity) context).refresh();
                            // Returning here is what keeps the error toast from showing after a
                            // successful change.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached on every path except a success ret, including caught parse exceptions.
                showToast(context.getString(R.string.network_err));
            }

            // Runs on a pool thread through doInBackground, so loadProfile and the POST both stay
            // off the main thread.
            protected String doRequest(String... params) {
                Map<String, String> args = new HashMap<>();
                args.put("service", "App.Fansystems.Focus");
                // uid is the viewer, and focus_uid is the author whose follow state changes.
                args.put("uid", userManager.loadProfile().getUid());
                args.put("focus_uid", media.getUid());
                args.put("behavior", String.valueOf(behavior));
                // The reply body string becomes onPostExecute's data.
                return HttpUtil.httpPost(context, "http://api.feedhub.example", args);
            }

            @Override
            protected String doInBackground(String... params) {
                return doRequest(params);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Binds view type 1. Every view is set in both branches of each check because holders are
     * recycled: content hidden for one post must be shown again when the same holder binds the
     * next post. Listeners capture the bean and position of this bind, so they act on whatever
     * post the row showed when it was last bound.
     */
    public void bindMediaItem(final ItemViewHolder holder, final int position, boolean isItem) {
        final MediaBean media = (MediaBean) items.get(position);
        // Content that is null or empty removes the text view from the layout instead of leaving a
        // blank line.
        if (StringChecks.isNullOrEmpty(media.getContent())) {
            holder.content.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(media.getContent());
        }

        if (StringChecks.isNullOrEmpty(media.getImg())) {
            holder.imageLayout.setVisibility(View.GONE);
        } else {
            holder.imageLayout.setVisibility(View.VISIBLE);
            // loadImages skips its work when the layout already shows this same image string.
            loadImages(holder.imageLayout, media.getImg());
        }

        // These counts come straight from the bean, which the like callback changes before it asks
        // for a rebind.
        holder.likeCount.setText(Integer.toString(media.getApproval()));
        holder.commentCount.setText(Integer.toString(media.getComment()));

        holder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getFocus is read at click time: "0" means not followed, so the click follows
                // (behavior 1); any other value unfollows (behavior 0).
                final int behavior = media.getFocus().equals("0") ? 1 : 0;
                // Unfollowing needs confirmation in a dialog, while following is sent at once.
                if (behavior == 0) {
                    new AlertDialog.Builder(context)
                            .setTitle("确认不关注此人？")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton("确认",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The request runs only from the positive button; the
                                            // negative button just dismisses.
                                            toggleFollow(media, behavior);
                                        }
                                    }).create().show();
                    return;
                } else {
                    toggleFollow(media, behavior);
                }
            }
        });
        // The user status must be a numeric string, since Integer.valueOf throws otherwise. 0
        // gives the plain label color and no badge; 1 gives the vip color with big_v1; any other
        // number gives the vip color with big_v2.
        int userStatus = Integer.valueOf(media.getUserStatus());
        if (userStatus == 0) {
            holder.vipIcon.setVisibility(View.GONE);
            holder.nick.setTextColor(context.getResources()
                    .getColor(R.color.label_color));
        } else {
            holder.nick.setTextColor(context.getResources()
                    .getColor(R.color.vip_color));
            if (userStatus == 1) {
                holder.vipIcon.setImageResource(R.drawable.big_v1);
            } else {
                holder.vipIcon.setImageResource(R.drawable.big_v2);
            }
            holder.vipIcon.setVisibility(View.VISIBLE);
        }

        // The viewer's own posts hide the follow toggle; on other posts a focus of "0" shows the
        // follow icon and any other value shows unfollow.
        if (media.getUid().equals(userManager.loadProfile().getUid())) {
            holder.follow.setVisibility(View.GONE);
        } else {
            holder.follow.setVisibility(View.VISIBLE);
            if (media.getFocus().equals("0")) {
                holder.follow.setImageResource(R.drawable.follow);
            } else {
                holder.follow.setImageResource(R.drawable.unfollow);
            }
        }

        // Without an avatar address the default drawable is set directly; with one, the same
        // drawable is used if loading fails, and the image is cached on disk and in memory.
        if (StringChecks.isNullOrEmpty(media.getRealAvatar())) {
            holder.avatar.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(media.getRealAvatar(),
                    holder.avatar, new DisplayImageOptions.Builder()
                            .displayer(new AvatarDisplayOptions())
                            .cacheOnDisk(true).cacheInMemory(true)
                            .showImageOnFail(R.drawable.default_avatar)
                            .considerExifParams(true).build());
        }
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar opens the author's page, keyed by the author's uid.
                Intent intent = new Intent(context, UserPageActivity.class);
                intent.putExtra("uid", media.getUid());
                context.startActivity(intent);
            }
        });
        // Server dates carry seconds; if parsing fails, date keeps the raw server string and that
        // is shown unchanged.
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormatter formatter = new DateFormatter().setContext(context)
                .setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        String date = media.getDate();
        try {
            date = formatter.format(parseFormat.parse(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.time.setText(date);
        holder.nick.setText(media.getRealName());
        // The bean's like state is read when the request is built, not at bind time: zstate 0
        // sends behavior "1" (like) and any other value sends "0" (unlike).
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AsyncTask<String, String, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        return doRequest(params);
                    }

                    // The progress indicator opens before the request and is closed first thing in
                    // onResult, whatever the reply.
                    @Override
                    protected void onPreExecute() {
                        ((BaseActivity) context)
                                .showProgress(R.string.loading);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        onResult(result);
                    }

                    protected String doRequest(String... params) {
                        // TreeMap sends the parameters in key order.
                        Map<String, String> args = new TreeMap<>();
                        args.put("service", "App.Mediaapproval.Approval");
                        args.put("media_id", media.getMediaId());
                        args.put("type", media.getType());
                        args.put("uid", userManager.loadProfile().getUid());
                        args.put("behavior", media.getZstate() == 0 ? "1" : "0");
                        return HttpUtil.httpPost(context, "http://api.feedhub.example",
                                args);
                    }

                    // Progress is dismissed before parsing, so it closes even when parsing throws;
                    // a parse exception is only logged, and no toast or state change follows.
                    protected void onResult(String result) {
                        ((BaseActivity) context).dismissProgress();
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                // setZstate takes a string here while getZstate returns an int.
                                // Example: zstate 0 with 5 approvals becomes 1 and 6; zstate 1
                                // with 6 becomes 0 and 5.
                                media.setZstate(media.getZstate() == 0 ? "1" : "0");
                                if (media.getZstate() == 1) {
                                    media.setApproval(media.getApproval() + 1);
                                } else {
                                    media.setApproval(media.getApproval() - 1);
                                }
                                // The rebind redraws the icon and counts from the changed bean;
                                // the image string is unchanged, so loadImages returns early and
                                // the pictures stay.
                                notifyItemChanged(position);
                            } else {
                                showToast(json.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        holder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment icon opens the detail screen with input true; tapping the content
                // area opens the same screen without that extra.
                Intent intent = new Intent(context, MediaActivity.class);
                intent.putExtra("id", media.getMediaId());
                intent.putExtra("type", media.getType());
                intent.putExtra("input", true);
                context.startActivity(intent);
            }
        });

        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ShareActivity.class);
                // The whole bean is sent as an extra, so MediaBean must be a type putExtra
                // accepts.
                intent.putExtra("media", media);
                context.startActivity(intent);
            }
        });

        // The icon follows zstate: 0 shows not-liked, any other value shows liked.
        if (media.getZstate() == 0) {
            holder.likeIcon.setImageResource(R.drawable.icon_like);
        } else {
            holder.likeIcon.setImageResource(R.drawable.icon_liked);
        }

        // Delete is offered only when the viewer is logged in and is the post's author, matched by
        // uid.
        UserProfile profile = userManager.loadProfile();
        if (profile.isLoggedIn() && media.getUid().equals(profile.getUid())) {
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The delete request runs only from the positive button of this confirmation
                    // dialog.
                    new android.support.v7.app.AlertDialog.Builder(context)
                            .setMessage("确认删除您发布的内容？")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            new AsyncTask<String, String, String>() {

                                                @Override
                                                protected String doInBackground(String... params) {
                                                    return doRequest(params);
                                                }

                                                @Override
                                                protected void onPreExecute() {
                                                    ((BaseActivity) context)
                                                            .showProgress(R.string.loading);
                                                }

                                                @Override
                                                protected void onPostExecute(String result) {
                                                    onResult(result);
                                                }

                                                protected String doRequest(String... params) {
                                                    Map<String, String> args = new TreeMap<>();
                                                    args.put("service", "App.Media.Delete");
                                                    args.put("media_id", media.getMediaId());
                                                    // The author's uid comes from the bean, which the
                                                    // check above matched against the viewer.
                                                    args.put("uid", media.getUid());
                                                    args.put("type", media.getType());

                                                    return HttpUtil.httpPost(context, "http://api.feedhub.example",
                                                            args);
                                                }

                                                protected void onResult(String result) {
                                                    ((BaseActivity) context).dismissProgress();
                                                    try {
                                                        JSONObject json = new JSONObject(result);
                                                        if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                                            // Listeners capture position at bind time, so after
                                                            // removal every later row's captured index is one
                                                            // too high until it rebinds; notifyItemRangeChanged
                                                            // rebinds them. Example: with 10 items, deleting 3
                                                            // leaves 9 and rebinds 6 rows starting at 3.
                                                            items.remove(position);
                                                            notifyItemRemoved(position);
                                                            notifyItemRangeChanged(position, items.size() - position);
                                                            showToast("删除成功");
                                                        } else {
                                                            showToast(json.getString("msg"));
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }).setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                }
            });
        } else {
            // On rows the viewer does not own, the delete view is hidden.
            holder.delete.setVisibility(View.GONE);
        }

        ((View) holder.content.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content's parent container is the tap target for opening the post.
                Intent intent = new Intent(context, MediaActivity.class);
                intent.putExtra("id", media.getMediaId());
                intent.putExtra("type", media.getType());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Binds view type 2: one picture, a title, and a label that depends on the type. Both image
     * option sets are built on every bind, and the image view's tag records which picture the
     * holder expects, so a late bitmap from a recycled holder's earlier post is dropped.
     */
    private void bindMediaItemDetails(ItemViewHolder holder, final int position, boolean isItem) {
        final MediaBean media = (MediaBean) items.get(position);
        // Same avatar settings as in bindMediaItem: custom displayer, disk and memory cache, and
        // the default drawable on failure.
        DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new AvatarDisplayOptions())
                .cacheOnDisk(true).cacheInMemory(true)
                .showImageOnFail(R.drawable.default_avatar)
                .considerExifParams(true).build();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new com.nostra13.universalimageloader.core.display.BitmapDisplayer() {
                    @Override
                    public void display(Bitmap loadedBitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware,
                                  com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom) {
                        // Only show the bitmap if the recycled view still expects this image
                        Object expectedImg = imageAware.getWrappedView().getTag();
                        // Example: a holder bound to post A starts loading A's picture, then is
                        // recycled for post B and its tag becomes B's address; when A's bitmap
                        // arrives the tag differs, so nothing is drawn. The tag is set before
                        // displayImage below, so it is never null here.
                        if (expectedImg.equals(media.getImg())) {
                            imageAware.setImageBitmap(loadedBitmap);
                        }
                    }
                }).cacheOnDisk(true).cacheInMemory(true)
                .considerExifParams(true).build();

        holder.commentCount.setText(String.valueOf(media.getComment()));
        holder.likeCount.setText(String.valueOf(media.getApproval()));
        // This layout shows the title, not the content text.
        holder.content.setText(media.getTitle());
        if (StringChecks.isNullOrEmpty(media.getImg())) {
            // The empty tag makes any bitmap still loading for an earlier post fail the
            // displayer's comparison.
            holder.image.setTag("");
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setTag(media.getImg());
            holder.image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(media.getImg(), holder.image, options);
        }

        if (StringChecks.isNullOrEmpty(media.getRealAvatar())) {
            holder.avatar.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(media.getRealAvatar(), holder.avatar, avatarOptions);
        }

        // Delete visibility uses the same owner rule as bindMediaItem, while the delete listener
        // further down is attached on every bind.
        if (userManager.loadProfile().isLoggedIn()
                && userManager.loadProfile().getUid().equals(media.getUid())) {
            holder.delete.setVisibility(View.VISIBLE);
        } else {
            holder.delete.setVisibility(View.GONE);
        }

        if (media.getZstate() == 0) {
            holder.likeIcon.setImageResource(R.drawable.icon_like);
        } else {
            holder.likeIcon.setImageResource(R.drawable.icon_liked);
        }
        // The type must be a numeric string; 0 or 1 clears the label, and any other number shows
        // the article label.
        int type = Integer.valueOf(media.getType());
        if (type == 0 || type == 1) {
            holder.tag.setText("");
        } else {
            holder.tag.setText("#文章");
        }
        holder.nick.setText(media.getRealName());
        try {
            SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Uses the shared formatter; if parsing fails, the raw server date is shown instead.
            holder.time.setText(dateFormatter.format(parseFormat.parse(media.getDate())));
        } catch (Exception e) {
            holder.time.setText(media.getDate());
        }
        // Here a focus of "1" shows the unfollow icon and any other value shows follow; the click
        // handler below chooses its action from whether focus is "0".
        if (media.getFocus().equals("1")) {
            holder.follow.setImageResource(R.drawable.unfollow);
        } else {
            holder.follow.setImageResource(R.drawable.follow);
        }

        int userStatus = Integer.valueOf(media.getUserStatus());
        if (userStatus == 0) {
            holder.vipIcon.setVisibility(View.GONE);
            holder.nick.setTextColor(context.getResources()
                    .getColor(R.color.label_color));
        } else {
            holder.nick.setTextColor(context.getResources()
                    .getColor(R.color.vip_color));
            if (userStatus == 1) {
                holder.vipIcon.setImageResource(R.drawable.big_v1);
            } else {
                holder.vipIcon.setImageResource(R.drawable.big_v2);
            }
            holder.vipIcon.setVisibility(View.VISIBLE);
        }

        // Same follow flow as bindMediaItem: unfollowing asks for confirmation, following is sent
        // at once, and success refreshes the host activity.
        holder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int behavior = media.getFocus().equals("0") ? 1 : 0;
                if (behavior == 0) {
                    new AlertDialog.Builder(context)
                            .setTitle("确认不关注此人？")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton("确认",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            toggleFollow(media, behavior);
                                        }
                                    }).create().show();
                    return;
                } else {
                    toggleFollow(media, behavior);
                }
            }
        });
        // Same like flow as bindMediaItem: the behavior comes from zstate at click time, and on
        // success the bean flips and the row rebinds.
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AsyncTask<String, String, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        return doRequest(params);
                    }

                    @Override
                    protected void onPreExecute() {
                        ((BaseActivity) context)
                                .showProgress(R.string.loading);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        onResult(result);
                    }

                    protected String doRequest(String... params) {
                        Map<String, String> args = new TreeMap<>();
                        args.put("service", "App.Mediaapproval.Approval");
                        args.put("media_id", media.getMediaId());
                        args.put("type", media.getType());
                        args.put("uid", userManager.loadProfile().getUid());
                        args.put("behavior", media.getZstate() == 0 ? "1" : "0");
                        return HttpUtil.httpPost(context, "http://api.feedhub.example",
                                args);
                    }

                    protected void onResult(String result) {
                        ((BaseActivity) context).dismissProgress();
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                media.setZstate(media.getZstate() == 0 ? "1" : "0");
                                if (media.getZstate() == 1) {
                                    media.setApproval(media.getApproval() + 1);
                                } else {
                                    media.setApproval(media.getApproval() - 1);
                                }
                                notifyItemChanged(position);
                            } else {
                                showToast(json.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // The comment icon opens the detail screen with the input flag set.
        holder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MediaActivity.class);
                intent.putExtra("id", media.getMediaId());
                intent.putExtra("type", media.getType());
                intent.putExtra("input", true);
                context.startActivity(intent);
            }
        });
        // The delete flow matches bindMediaItem: confirm, POST the delete, then remove the row and
        // rebind the rows after it.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new android.support.v7.app.AlertDialog.Builder(context)
                        .setMessage("确认删除您发布的内容？")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        new AsyncTask<String, String, String>() {

                                            @Override
                                            protected String doInBackground(String... params) {
                                                return doRequest(params);
                                            }

                                            @Override
                                            protected void onPreExecute() {
                                                ((BaseActivity) context)
                                                        .showProgress(R.string.loading);
                                            }

                                            @Override
                                            protected void onPostExecute(String result) {
                                                onResult(result);
                                            }

                                            protected String doRequest(String... params) {
                                                Map<String, String> args = new TreeMap<>();
                                                args.put("service", "App.Media.Delete");
                                                args.put("media_id", media.getMediaId());
                                                args.put("uid", media.getUid());
                                                args.put("type", media.getType());

                                                return HttpUtil.httpPost(context, "http://api.feedhub.example",
                                                        args);
                                            }

                                            protected void onResult(String result) {
                                                ((BaseActivity) context).dismissProgress();
                                                try {
                                                    JSONObject json = new JSONObject(result);
                                                    if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                                        items.remove(position);
                                                        notifyItemRemoved(position);
                                                        notifyItemRangeChanged(position, items.size() - position);
                                                        showToast("删除成功");
                                                    } else {
                                                        showToast(json.getString("msg"));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        });
        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ShareActivity.class);
                intent.putExtra("media", media);
                context.startActivity(intent);
            }
        });
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserPageActivity.class);
                intent.putExtra("uid", media.getUid());
                context.startActivity(intent);
            }
        });
        ((View) holder.content.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the content's parent opens the article's URL in the web screen, with
                // sharing enabled and the bean attached.
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("media", media);
                intent.putExtra("share", true);
                intent.putExtra("url", media.getUrl());
                context.startActivity(intent);
            }
        });
        ((View) holder.content.getParent().getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grandparent handles taps outside the content container and opens the detail
                // screen, so the two nested areas lead to different screens.
                Intent intent = new Intent(context, MediaActivity.class);
                intent.putExtra("id", media.getMediaId());
                intent.putExtra("type", media.getType());
                context.startActivity(intent);
            }
        });
    }

    private void showToast(String msg) {
        // Callers run on the main thread, in click handlers and onPostExecute, as Toast requires.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public void bindItem(ItemViewHolder holder, final int position, boolean isItem) {
        // Types 1 and 2 return after their binders, so the rest of this method runs only for view
        // type 0, the anonymous posts.
        int t = getAdapterItemViewType(position);
        if (t == 1) {
            bindMediaItem(holder, position, isItem);
            return;
        } else if (t == 2) {
            bindMediaItemDetails(holder, position, isItem);
            return;
        }
        // The cast holds, because getAdapterItemViewType returns 0 only for AnonBean entries.
        final AnonBean anon = (AnonBean) items.get(position);
        if (StringChecks.isNullOrEmpty(anon.getContent())) {
            holder.content.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(anon.getContent());
        }

        if (StringChecks.isNullOrEmpty(anon.getImg())) {
            holder.imageLayout.setVisibility(View.GONE);
        } else {
            holder.imageLayout.setVisibility(View.VISIBLE);
            loadImages(holder.imageLayout, anon.getImg());
        }

        holder.likeCount.setText(Integer.toString(anon.getApproval()));
        holder.commentCount.setText(Integer.toString(anon.getComment()));

        // The avatar uses the loader's default options, with no default drawable on failure as the
        // media rows have.
        ImageLoader.getInstance().displayImage(anon.getAvatar(), holder.avatar);
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormatter formatter = new DateFormatter().setContext(context)
                .setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        try {
            // On a parse failure the exception is logged and the raw date string is shown.
            holder.time.setText(formatter.format(parseFormat.parse(anon.getDate())));
        } catch (Exception e) {
            e.printStackTrace();
            holder.time.setText(anon.getDate());
        }
        holder.nick.setText(anon.getNickname());
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AsyncTask<String, String, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        return doRequest(params);
                    }

                    @Override
                    protected void onPreExecute() {
                        ((BaseActivity) context)
                                .showProgress(R.string.loading);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        onResult(result);
                    }

                    // Anonymous likes use their own service, send the post id as tid, and send no
                    // viewer uid.
                    protected String doRequest(String... params) {
                        Map<String, String> args = new TreeMap<>();
                        args.put("service", "App.Approval.Approval");
                        args.put("tid", anon.getId());
                        args.put("behavior", anon.getZstate() == 0 ? "1" : "0");
                        return HttpUtil.httpPost(context, "http://api.feedhub.example",
                                args);
                    }

                    protected void onResult(String result) {
                        ((BaseActivity) context).dismissProgress();
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                // Here setZstate takes an int; the flip and the count change match
                                // the media rows, such as 0 with 3 approvals becoming 1 with 4.
                                anon.setZstate(anon.getZstate() == 0 ? 1 : 0);
                                if (anon.getZstate() == 1) {
                                    anon.setApproval(anon.getApproval() + 1);
                                } else {
                                    anon.setApproval(anon.getApproval() - 1);
                                }
                                notifyItemChanged(position);
                            } else {
                                showToast(json.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        holder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment icon opens the content screen with the whole bean and the input
                // flag; tapping the content area opens it without that flag.
                Intent intent = new Intent(context, ContentActivity.class);
                intent.putExtra("data", anon);
                intent.putExtra("input", true);
                context.startActivity(intent);
            }
        });

        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ShareActivity.class);
                // The share screen gets the bean under the "anon" key, while media rows use
                // "media".
                intent.putExtra("anon", anon);
                context.startActivity(intent);
            }
        });

        if (anon.getZstate() == 0) {
            holder.likeIcon.setImageResource(R.drawable.icon_like);
        } else {
            holder.likeIcon.setImageResource(R.drawable.icon_liked);
        }

        UserProfile profile = userManager.loadProfile();
        // Ownership of anonymous posts is matched by aid, not uid, so the delete view appears only
        // when the viewer's aid equals the post's.
        if (profile.isLoggedIn() && anon.getAid().equals(profile.getAid())) {
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new android.support.v7.app.AlertDialog.Builder(context)
                            .setMessage("确认删除您发布的内容？")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            new AsyncTask<String, String, String>() {

                                                @Override
                                                protected String doInBackground(String... params) {
                                                    return doRequest(params);
                                                }

                                                @Override
                                                protected void onPreExecute() {
                                                    ((BaseActivity) context)
                                                            .showProgress(R.string.loading);
                                                }

                                                @Override
                                                protected void onPostExecute(String result) {
                                                    onResult(result);
                                                }

                                                protected String doRequest(String... params) {
                                                    Map<String, String> args = new TreeMap<>();
                                                    // The delete request sends only the post id; on
                                                    // success the row is removed and the later rows
                                                    // rebind, as in the media binders.
                                                    args.put("service", "App.Circle.Delete");
                                                    args.put("id", anon.getId());
                                                    return HttpUtil.httpPost(context, "http://api.feedhub.example",
                                                            args);
                                                }

                                                protected void onResult(String result) {
                                                    ((BaseActivity) context).dismissProgress();
                                                    try {
                                                        JSONObject json = new JSONObject(result);
                                                        if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                                            items.remove(position);
                                                            notifyItemRemoved(position);
                                                            notifyItemRangeChanged(position, items.size() - position);
                                                            showToast("删除成功");
                                                        } else {
                                                            showToast(json.getString("msg"));
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                        }
                                    }).setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                }
            });
        } else {
            holder.delete.setVisibility(View.GONE);
        }

        ((View) holder.content.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the content container opens the content screen for this bean, without
                // the input flag.
                Intent intent = new Intent(context, ContentActivity.class);
                intent.putExtra("data", anon);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getAdapterItemCount() {
        // The count reads the shared list live, so it matches the size after a delete callback
        // removes an entry and sends its notify calls.
        return items.size();
    }
}
