/*
 * Backs a RecyclerView feed of MediaBean posts on top of a refreshable-list base adapter. Each
 * position's numeric type string picks the layout. Types 0 and 1 map to view type 2: the media
 * layout, filled by fillMediaItem with an image grid built by loadImages. Any other type maps to
 * view type 1: the other layout, filled by bindMediaViewHolder. Both paths share one holder class
 * and one set of click listeners, which the host assigns through setters. Views carry the
 * position, the bean or the user id as their tag, so a shared listener can tell which item was
 * tapped, and the stored user profile decides whether the follow and delete controls show.
 */
package com.jallaria.quan.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.PreviewActivity;
import com.jallaria.quan.android.activity.WebActivity;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.DateFormatter;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AvatarDisplayOptions;

import java.text.SimpleDateFormat;
import java.util.List;

public class MediaListAdapter extends BaseRecyclerAdapter {

    private List<MediaBean> medias;// 加载到界面的数据
    /**
     * Click handlers shared by every row. Binding reads these fields at bind time, so set them
     * before rows are bound; rows already on screen keep the old handler until they are bound
     * again.
     */
    View.OnClickListener shareClickListener;
    View.OnClickListener commentClickListener;
    View.OnClickListener likeClickListener;
    View.OnClickListener deleteClickListener;
    View.OnClickListener itemClickListener;
    View.OnClickListener followClickListener;
    View.OnClickListener avatarClickListener;
    private Context context;
    /**
     * The profile is reloaded from this storage on each bind, to compare the current user's uid
     * with each post's author uid.
     */
    private UserStorage userManager;
    /**
     * Used only by the second path of bindMediaViewHolder; fillMediaItem builds its own formatter
     * with the same minute-level pattern.
     */
    private DateFormatter dateFormatter;

    /**
     * Delegates to newViewHolder, so any view the base adapter hands over gets the same id
     * lookups.
     */
    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return newViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return inflateItemHolder(parent, viewType, isItem);
    }

    /**
     * Every holder this adapter creates comes from newViewHolder, so the cast to MediaViewHolder
     * holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
        bindMediaViewHolder((MediaViewHolder) holder, position, isItem);
    }

    /**
     * Keeps the caller's list reference, so item count and binding always read the current
     * contents of that list.
     */
    public MediaListAdapter(Context context, List<MediaBean> medias) {
        this.context = context;
        this.medias = medias;
        this.userManager = new UserStorage(context);
        this.dateFormatter = new DateFormatter().setContext(context).setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
    }

    public MediaViewHolder newViewHolder(View view) {
        return new MediaViewHolder(view);
    }

    /**
     * viewType comes from getAdapterItemViewType: 1 inflates the focus layout, and any other value
     * (2 in practice) inflates the media layout. Inflating with attachToRoot false lets
     * RecyclerView attach the view itself.
     */
    public MediaViewHolder inflateItemHolder(ViewGroup parent, int viewType, boolean isItem) {
        View view = null;
        if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.focus_item_layout, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.media_item_layout, parent, false);
        }
        return newViewHolder(view);
    }

    /**
     * Parses the type string with Integer.valueOf, so a non-numeric or null type throws
     * NumberFormatException. Types 0 and 1 yield 2 and everything else yields 1; for example, type
     * "3" gives 1 and is bound by the second half of bindMediaViewHolder.
     */
    @Override
    public int getAdapterItemViewType(int position) {
        int type = Integer.valueOf(medias.get(position).getType());
        return (type == 0 || type == 1) ? 2 : 1;
    }

    /**
     * Rebuilds the children of layout from a comma-separated URL list. One URL becomes a single
     * full-width image sized after it loads; two or more become rows of three square cells.
     */
    private void loadImages(final LinearLayout layout, final String images) {
        // The tag remembers which list this layout already shows, so a recycled holder rebound to
        // the same string skips rebuilding and reloading.
        if (layout.getTag() != null && layout.getTag().equals(images)) {
            return;
        }
        layout.setTag(images);
        // String.split drops trailing empty pieces, so "a.jpg," counts as one URL and takes the
        // single-image branch.
        final String[] imgUrls = images.split(",");
        layout.removeAllViews();
        if (imgUrls.length == 1) {
            final ImageView imageView = new ImageView(context);
            layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // loadImage is used instead of displayImage so the bitmap can be cropped or its
            // scaling chosen in onLoadingComplete before it reaches the view.
            ImageLoader.getInstance().loadImage(imgUrls[0], new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // tall images are cut to 200dp or limited to that height
                    int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                    // A height-to-width ratio above 2/3 counts as tall; for example, 600x900 gives
                    // 2700 > 1200. Wider images fall to FIT_XY, with view bounds adjusted to the
                    // bitmap's ratio.
                    if (loadedImage.getHeight() * 3 > loadedImage.getWidth() * 2) {
                        // Cross-multiplying compares the image's ratio with the screen's. A
                        // 300x1200 image on a 1080x1920 screen gives 1296000 > 576000, so the top
                        // strip is kept: at density 3 that is a 300x600 crop starting at row 0. A
                        // 600x900 image gives 972000 < 1152000 and is scaled down inside a 200dp
                        // max height instead.
                        if (loadedImage.getHeight() * screenWidth > loadedImage.getWidth() * screenHeight) {
                            imageView.setImageBitmap(Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(),
                                    Math.min(loadedImage.getHeight(), (int) (200 * context.getResources().getDisplayMetrics().density))));
                        } else {
                            imageView.setAdjustViewBounds(true);
                            imageView.setMaxHeight((int) (200 * context.getResources().getDisplayMetrics().density));
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageView.setImageBitmap(loadedImage);
                        }
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setAdjustViewBounds(true);
                        imageView.setImageBitmap(loadedImage);
                    }
                }
            });
            // The preview for a single image opens at index 0 with the whole URL array.
            PreviewActivity.bindPreview(context, 0, imageView, imgUrls);
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            int margin = (int) (8 * density);
            // The cell side leaves 56dp of the screen width for padding and gaps and splits the
            // rest in three; for example, 1080px wide at density 3 gives (1080 - 168) / 3 = 304px.
            int size = (context.getResources().getDisplayMetrics().widthPixels - (int) (56 * density)) / 3;
            // One row per three URLs: 5 URLs make one row for indexes 0-2 and one for indexes 3-5.
            for (int i = 0; i < imgUrls.length; i += 3) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                for (int j = 0; j < 3; j++) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                    // Only the middle cell gets side margins, giving an 8dp gap on each side of
                    // it.
                    if (j == 1) {
                        params.rightMargin = margin;
                        params.leftMargin = margin;
                    }
                    row.addView(imageView, params);
                    int index = i + j;
                    // Leftover cells become INVISIBLE, not GONE, so they still take up their width
                    // and the last row lines up with the rows above it; with 5 URLs, index 5 is
                    // such a cell.
                    if (index >= imgUrls.length) {
                        imageView.setVisibility(View.INVISIBLE);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(imgUrls[index], imageView);
                        // Each cell's preview starts at its own index within the same URL array.
                        PreviewActivity.bindPreview(context, index, imageView, imgUrls);
                    }
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The 8dp top margin separates rows from each other and from whatever sits above
                // the layout.
                params.topMargin = margin;
                layout.addView(row, params);
            }
        }
    }

    /**
     * Fills the media layout. position and isItem only reach tags here; the bean has already been
     * looked up by bindMediaViewHolder.
     */
    private void fillMediaItem(final MediaBean bean, MediaViewHolder holder, int position, boolean isItem) {
        if (StringChecks.isNullOrEmpty(bean.getContent())) {
            holder.content.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(bean.getContent());
        }

        // Posts without images hide the grid. Its old children and tag are left in place, so
        // showing the same list again later does not rebuild it.
        if (StringChecks.isNullOrEmpty(bean.getImg())) {
            holder.imageLayout.setVisibility(View.GONE);
        } else {
            holder.imageLayout.setVisibility(View.VISIBLE);
            loadImages(holder.imageLayout, bean.getImg());
        }
        holder.likeCount.setText(Integer.toString(bean.getApproval()));
        holder.commentCount.setText(Integer.toString(bean.getComment()));
        holder.follow.setOnClickListener(followClickListener);
        // Status 0 is a plain user. Status 1 shows big_v1 and any other number shows big_v2, both
        // with the VIP name color. A non-numeric status throws.
        int userStatus = Integer.valueOf(bean.getUserStatus());
        if (userStatus == 0) {
            holder.vipBadge.setVisibility(View.GONE);
            holder.nick.setTextColor(context.getResources().getColor(R.color.label_color));
        } else {
            holder.nick.setTextColor(context.getResources().getColor(R.color.vip_color));
            if (userStatus == 1) {
                holder.vipBadge.setImageResource(R.drawable.big_v1);
            } else {
                holder.vipBadge.setImageResource(R.drawable.big_v2);
            }
            holder.vipBadge.setVisibility(View.VISIBLE);
        }

        // Own posts hide follow. Other posts show follow when focus is "0" and unfollow for any
        // other value, with the bean as tag so followClickListener knows which author to act on.
        if (bean.getUid().equals(userManager.loadProfile().getUid())) {
            holder.follow.setVisibility(View.GONE);
        } else {
            holder.follow.setVisibility(View.VISIBLE);
            if (bean.getFocus().equals("0")) {
                holder.follow.setImageResource(R.drawable.follow);
            } else {
                holder.follow.setImageResource(R.drawable.unfollow);
            }
            holder.follow.setTag(bean);
        }

        // With no avatar URL the default drawable is set directly; a load that fails ends on the
        // same drawable through showImageOnFail.
        if (StringChecks.isNullOrEmpty(bean.getRealAvatar())) {
            holder.avatar.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(bean.getRealAvatar(), holder.avatar, new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().displayer(new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build());

        }

        // Dates are parsed with seconds and shown through DateFormatter. If parsing fails, the raw
        // string from the bean is shown unchanged, since date keeps its first value.
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormatter formatter = new DateFormatter().setContext(context).setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        String date = bean.getDate();
        try {
            date = formatter.format(parseFormat.parse(bean.getDate()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.time.setText(date);

        holder.nick.setText(bean.getRealName());
        // Like, comment, share and delete carry the adapter position as their tag, so their
        // listeners find the bean in the list by that index.
        holder.likeIcon.setTag(position);
        holder.likeIcon.setOnClickListener(likeClickListener);

        holder.commentIcon.setTag(position);
        holder.commentIcon.setOnClickListener(commentClickListener);

        holder.shareIcon.setOnClickListener(shareClickListener);
        holder.shareIcon.setTag(position);

        if (bean.getZstate() == 0) {
            holder.likeIcon.setImageResource(R.drawable.icon_like);
        } else {
            holder.likeIcon.setImageResource(R.drawable.icon_liked);
        }
        UserProfile profile = userManager.loadProfile();
        // Delete shows only when a logged-in user views their own post.
        if (profile.isLoggedIn() && bean.getUid().equals(profile.getUid())) {
            holder.delete.setTag(position);
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setOnClickListener(deleteClickListener);
        } else {
            holder.delete.setVisibility(View.GONE);
        }

        ((View) holder.content.getParent()).setTag(position);
        ((View) holder.content.getParent()).setOnClickListener(itemClickListener);
        // The avatar's tag is the author uid rather than the position.
        holder.avatar.setTag(bean.getUid());
        holder.avatar.setOnClickListener(avatarClickListener);
    }

    /**
     * Entry point for every bind. Media types are handed to fillMediaItem; other types fill the
     * focus layout here. The content's parent opens WebActivity directly, while its grandparent
     * gets itemClickListener with the position as tag.
     */
    public void bindMediaViewHolder(MediaViewHolder holder, int position, boolean isItem) {
        final MediaBean bean = medias.get(position);
        if (getAdapterItemViewType(position) == 2) {
            fillMediaItem(bean, holder, position, isItem);
            return;
        }
        // Same avatar options as in fillMediaItem: custom avatar displayer, memory and disk
        // caching, default drawable on failure.
        com.nostra13.universalimageloader.core.DisplayImageOptions avatarOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().displayer(new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build();
        com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().displayer(new com.nostra13.universalimageloader.core.display.BitmapDisplayer() {
            @Override
            public void display(Bitmap loadedImage, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom) {

                // A recycled view can receive a bitmap requested by an earlier bind. The bitmap is
                // drawn only if the view's tag still equals this bean's image URL, and the setTag
                // calls below keep that tag current.
                if (imageAware.getWrappedView().getTag().equals(bean.getImg())) {
                    imageAware.setImageBitmap(loadedImage);
                }
            }
        }).cacheOnDisk(true).cacheInMemory(true).considerExifParams(true).build();
        holder.commentCount.setText(String.valueOf(bean.getComment()));
        holder.likeCount.setText(String.valueOf(bean.getApproval()));
        holder.content.setText(bean.getTitle());
        if (StringChecks.isNullOrEmpty(bean.getImg())) {
            // The empty tag makes any late load for this view fail the check in the displayer
            // above.
            holder.image.setTag("");
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setTag(bean.getImg());
            holder.image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(bean.getImg(), holder.image, imageOptions);
        }
        if (StringChecks.isNullOrEmpty(bean.getRealAvatar())) {
            holder.avatar.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(bean.getRealAvatar(), holder.avatar, avatarOptions);
        }

        // The profile is loaded twice per bind here; delete shows only for the logged-in author.
        if (userManager.loadProfile().isLoggedIn() && userManager.loadProfile().getUid().equals(bean.getUid())) {
            holder.delete.setVisibility(View.VISIBLE);
        } else {
            holder.delete.setVisibility(View.GONE);
        }
        if (bean.getZstate() == 0) {
            holder.likeIcon.setImageResource(R.drawable.icon_like);
        } else {
            holder.likeIcon.setImageResource(R.drawable.icon_liked);
        }
        // Mirrors getAdapterItemViewType: only non-media types get the fixed tag text, and media
        // types clear it.
        int type = Integer.valueOf(bean.getType());
        if (type != 0 && type != 1) {
            holder.tagLabel.setText("#文章");
        } else {
            holder.tagLabel.setText("");
        }

        holder.nick.setText(bean.getRealName());
        try {
            // On a parse failure the raw date string from the bean is shown instead.
            holder.time.setText(dateFormatter.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(bean.getDate())));
        } catch (Exception e) {
            holder.time.setText(bean.getDate());
        }

        // Here only "1" shows unfollow; "0", an empty string or any other value shows follow.
        if (bean.getFocus().equals("1")) {
            holder.follow.setImageResource(R.drawable.unfollow);
        } else {
            holder.follow.setImageResource(R.drawable.follow);
        }
        int userStatus = Integer.valueOf(bean.getUserStatus());
        if (userStatus == 0) {
            holder.vipBadge.setVisibility(View.GONE);
            holder.nick.setTextColor(context.getResources().getColor(R.color.label_color));
        } else {
            holder.nick.setTextColor(context.getResources().getColor(R.color.vip_color));
            if (userStatus == 1) {
                holder.vipBadge.setImageResource(R.drawable.big_v1);
            } else {
                holder.vipBadge.setImageResource(R.drawable.big_v2);
            }
            holder.vipBadge.setVisibility(View.VISIBLE);
        }
        // Listeners and tags are set whatever the visibility, so visibility alone decides which
        // controls can be tapped.
        holder.follow.setOnClickListener(followClickListener);
        holder.follow.setTag(bean);
        holder.likeIcon.setOnClickListener(likeClickListener);
        holder.likeIcon.setTag(position);
        holder.commentIcon.setOnClickListener(commentClickListener);
        holder.commentIcon.setTag(position);
        holder.delete.setOnClickListener(deleteClickListener);
        holder.delete.setTag(position);

        holder.shareIcon.setOnClickListener(shareClickListener);
        holder.shareIcon.setTag(position);
        holder.avatar.setOnClickListener(avatarClickListener);
        holder.avatar.setTag(bean.getUid());
        ((View) holder.content.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts WebActivity with the bean, a share flag set to true and the post URL.
                // putExtra with the bean compiles only because MediaBean is Serializable or
                // Parcelable.
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("media", bean);
                intent.putExtra("share", true);
                intent.putExtra("url", bean.getUrl());
                context.startActivity(intent);
            }
        });

        ((View) holder.content.getParent().getParent()).setTag(position);
        ((View) holder.content.getParent().getParent()).setOnClickListener(itemClickListener);
    }

    @Override
    public int getAdapterItemCount() {
        // Counts the live list, so the adapter needs a notify call after the host changes that
        // list.
        return medias.size();
    }

    /**
     * One holder class for both layouts. Fields are looked up by id, and each bind path touches
     * only some of them: imageLayout only in fillMediaItem, image and tagLabel only in the other
     * path.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {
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
        TextView delete;
        ImageView follow;
        ImageView vipBadge;
        ImageView image;
        TextView tagLabel;

        public MediaViewHolder(View view) {
            super(view);

            // findViewById returns null for an id the inflated layout lacks, so a field used by
            // the other layout can be null here.
            avatar = view.findViewById(R.id.avatar);
            likeIcon = view.findViewById(R.id.like_icon);
            commentIcon = view.findViewById(R.id.comment_icon);
            shareIcon = view.findViewById(R.id.share_icon);
            nick = view.findViewById(R.id.nick);
            time = view.findViewById(R.id.time);
            content = view.findViewById(R.id.content);
            likeCount = view.findViewById(R.id.like_count);
            commentCount = view.findViewById(R.id.comment_count);
            imageLayout = view.findViewById(R.id.image_layout);
            delete = view.findViewById(R.id.delete);
            follow = view.findViewById(R.id.follow);
            vipBadge = view.findViewById(R.id.v);
            image = view.findViewById(R.id.img);
            tagLabel = view.findViewById(R.id.tag);
        }

    }

    /**
     * The setters only store the handler; the next bind of each row attaches it to that row's
     * views.
     */
    public void setShareClickListener(View.OnClickListener listener) {
        this.shareClickListener = listener;
    }

    public void setCommentClickListener(View.OnClickListener listener) {
        this.commentClickListener = listener;
    }

    public void setLikeClickListener(View.OnClickListener listener) {
        this.likeClickListener = listener;
    }

    public void setDeleteClickListener(View.OnClickListener listener) {
        this.deleteClickListener = listener;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setFollowClickListener(View.OnClickListener listener) {
        this.followClickListener = listener;
    }

    public void setAvatarClickListener(View.OnClickListener listener) {
        this.avatarClickListener = listener;
    }
}
