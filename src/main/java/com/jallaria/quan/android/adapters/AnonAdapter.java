/*
 * Shows a list of AnonBean posts in a RecyclerView through BaseRecyclerAdapter. The framework's
 * onCreateViewHolder inflates a row and wraps its views in an AnonViewHolder, and onBindViewHolder
 * hands each row to bind. bind fills the text, highlights the current search keyword, builds an
 * image grid through loadImages, formats the date and wires the click listeners. Each clickable
 * view carries its row position as its tag, so a listener set through the setters can look up the
 * bean. Share clicks are handled here by opening ShareActivity with the parcelled bean.
 */
package com.jallaria.quan.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.PreviewActivity;
import com.jallaria.quan.android.activity.ShareActivity;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.DateFormatter;
import com.jallaria.quan.android.util.StringChecks;

import java.text.SimpleDateFormat;
import java.util.List;

public class AnonAdapter extends BaseRecyclerAdapter {

    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list are what
     * getAdapterItemCount and bind see.
     */
    private List<AnonBean> beans;
    /**
     * Read on every bind to decide whether the delete button shows for a row.
     */
    private UserStorage sessionManager;
    /**
     * bind copies these listeners into the views, so a listener set after a row is bound reaches
     * that row only when it is bound again. A listener never set leaves the views with a null
     * listener.
     */
    OnClickListener likeListener;
    OnClickListener itemClickListener;
    OnClickListener deleteListener;
    private OnClickListener commentListener;
    /**
     * When null or empty, content is shown as plain text with no highlighting.
     */
    private String keyword;

    public AnonAdapter(Context context, List<AnonBean> beans) {
        this.context = context;
        this.beans = beans;
        sessionManager = new UserStorage(context);
    }

    public AnonViewHolder createHolder(View itemView) {
        return new AnonViewHolder(itemView);
    }

    public AnonViewHolder inflateHolder(ViewGroup parent, int viewType, boolean isItem) {
        View item = LayoutInflater.from(context).inflate(R.layout.anon_item_layout, parent, false);
        return createHolder(item);
    }
    /**
     * The URL string is kept as the layout's tag, so binding with an identical string returns
     * early and keeps the views already built. A different string clears them and rebuilds. One
     * URL gives a single full-width image, and more give a grid of three per row.
     */
    private void loadImages(final LinearLayout layout, String url){
        if(layout.getTag() != null && layout.getTag().equals(url)){
            return;
        }
        layout.setTag(url);
        final String[] imgs = url.split(",");
        layout.removeAllViews();
        // "a.jpg" splits to one element and takes this path, while "a.jpg,b.jpg" takes the grid
        // path; String.split drops trailing empty strings, so "a.jpg," also counts as one.
        if(imgs.length == 1){
            final ImageView img = new ImageView(context);
            layout.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// loadImage is used rather than displayImage, so the bitmap is sized and set only in
			// onLoadingComplete below. Until then the view stays empty, and on failure or cancel
			// nothing is shown.
			ImageLoader.getInstance().loadImage(imgs[0], new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					final int sHeight = context.getResources().getDisplayMetrics().heightPixels;
					final int sWidth = context.getResources().getDisplayMetrics().widthPixels;
					// A 300x200 bitmap gives 600 > 600, which is false, so it is stretched to the
					// view with FIT_XY. A 300x201 bitmap gives 603 > 600 and takes the tall
					// branch.
					if(loadedImage.getHeight() * 3 > loadedImage.getWidth() * 2){
						// A bitmap taller than the screen's own ratio keeps at most its top 200dp at
						// full width. On a 1080x1920 screen a 1000x2000 bitmap gives 2,160,000 >
						// 1,920,000, so it is cropped.
						if(loadedImage.getHeight() * sWidth > loadedImage.getWidth() * sHeight){
							// The crop height is counted in bitmap pixels, so at density 3 at most
							// the top 600 rows of the bitmap are kept.
							img.setImageBitmap(Bitmap.createBitmap(loadedImage, 0, 0,
									loadedImage.getWidth(),
									Math.min(loadedImage.getHeight(), (int)(200 * context.getResources().getDisplayMetrics().density))));
						} else{
							// A bitmap no taller than the screen ratio is shown whole, scaled down
							// to fit inside a view capped at 200dp high.
							img.setAdjustViewBounds(true);
							img.setMaxHeight((int)(200 * context.getResources().getDisplayMetrics().density));
							img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							img.setImageBitmap(loadedImage);
						}
					} else {
						img.setScaleType(ImageView.ScaleType.FIT_XY);
						img.setAdjustViewBounds(true);
						img.setImageBitmap(loadedImage);
					}

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});

            // The single image is bound as index 0 of the whole URL array.
            PreviewActivity.bindPreview(context, 0, img, imgs);
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        final int margin = (int) (8 * density);
        // Cell side is a third of the screen width less 56dp. On a 1080px-wide screen at density
        // 3: (1080 - 168) / 3 = 304px, and the middle cell's 8dp margins add 24px on each side.
        int itemWidth = (context.getResources().getDisplayMetrics().widthPixels - (int) (56 * density)) / 3;

        // Multiple images are laid out in rows of three
        for (int index = 0; index < imgs.length; index += 3) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 3; i++) {
                ImageView img = new ImageView(context);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(itemWidth, itemWidth);
                // Only the middle cell gets side margins, which space the three cells apart.
                if(i==1){
                    parm.rightMargin = margin;
                    parm.leftMargin = margin;
                }

                row.addView(img, parm);

                // The index into imgs is the row start plus the column.
                int imgID = index + i;
                if (imgID >= imgs.length) {
                    // INVISIBLE rather than GONE keeps the empty cell's space, so a short last row
                    // stays aligned with the columns above. Four images give a second row with one
                    // picture and two blank cells.
                    img.setVisibility(View.INVISIBLE);
                } else {
                    img.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(imgs[imgID], img);
                    // Each grid image is bound with its own index and the full array.
                    PreviewActivity.bindPreview(context, imgID, img, imgs);
                }
            }
            LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Every row, the first included, gets an 8dp gap above it.
            parm.topMargin = margin;
            layout.addView(row, parm);
        }
    }
    /**
     * Fills one row from the bean at position. The position is also stored as the tag on the like,
     * comment, share and delete views and on the content's parent, which is how the listeners
     * learn which bean was clicked.
     */
    public void bind(AnonViewHolder holder, int position, boolean isItem) {
        AnonBean anon = beans.get(position);
        System.out.println("the key is " + keyword);
        if(StringChecks.isNullOrEmpty(anon.getContent())){
            holder.content.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            if(!StringChecks.isNullOrEmpty(keyword)){
                // Highlight each occurrence of the search keyword in red
                String html = anon.getContent();
                int now = 0;
                final String markedKeyword = "<font color=\"#ff0000\">"+keyword+"</font>";
                while(true){
                    now = html.indexOf(keyword, now);
                    if(now == -1){
                        break;
                    }
                    html = html.substring(0, now) + markedKeyword + html.substring(now + keyword.length());
                    // Resuming after the inserted markup keeps the search from finding the keyword
                    // inside markedKeyword, which would otherwise loop forever. For content "abab"
                    // and keyword "b", the first match at 1 is wrapped, and the search resumes at
                    // 1 plus the markup length, which lands on the second "b". Matching is
                    // case-sensitive.
                    now = now + markedKeyword.length();
                }
                // Only the keyword path goes through Html.fromHtml.
                holder.content.setText(Html.fromHtml(html));
            } else {
                holder.content.setText(anon.getContent());
            }
        }
        
        // Null or empty img hides the image area and leaves the layout's cached tag as it is.
        if(StringChecks.isNullOrEmpty(anon.getImg())){
            holder.imageLayout.setVisibility(View.GONE);
        } else {
            holder.imageLayout.setVisibility(View.VISIBLE);
            loadImages(holder.imageLayout, anon.getImg());
        }
        holder.likeCount.setText(Integer.toString(anon.getApproval()));
        holder.commentCount.setText(Integer.toString(anon.getComment()));
		ImageLoader.getInstance().displayImage(anon.getAvatar(), holder.avatar);
        // Dates are parsed as "yyyy-MM-dd HH:mm:ss", and the parsed Date is rendered by
        // DateFormatter using the context and a "yyyy-MM-dd HH:mm" pattern.
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormatter dateFormatter = new DateFormatter().setContext(context).setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        try {
            String time = dateFormatter.format(parseFormat.parse(anon.getDate()));
            holder.time.setText(time);
        } catch (Exception e) {
            e.printStackTrace();
            holder.time.setText(anon.getDate());
        }
        holder.nick.setText(anon.getNickname());
        holder.likeIcon.setTag(position);
        holder.likeIcon.setOnClickListener(likeListener);
        holder.commentIcon.setTag(position);
        holder.commentIcon.setOnClickListener(commentListener);
        holder.shareIcon.setOnClickListener(shareListener);
        holder.shareIcon.setTag(position);
        // zstate 0 shows the unliked icon, and any other value shows the liked one.
        if (anon.getZstate() == 0) {
            holder.likeIcon.setImageResource(R.drawable.icon_like);
        } else {
            holder.likeIcon.setImageResource(R.drawable.icon_liked);
        }

        UserProfile profile = sessionManager.loadProfile();
        // The delete button shows only when a logged-in profile's aid matches the post's aid.
        // Otherwise it is hidden, so a recycled row never keeps another post's button.
        if(profile.isLoggedIn() && anon.getAid().equals(profile.getAid())){
            holder.deleteButton.setTag(position);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(deleteListener);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
        ((View)holder.content.getParent()).setTag(position);
        ((View)holder.content.getParent()).setOnClickListener(itemClickListener);
    }

    /**
     * Each framework entry point delegates to createHolder, inflateHolder or bind.
     */
    @Override
    public RecyclerView.ViewHolder getViewHolder(View itemView) {
        return createHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return inflateHolder(parent, viewType, isItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
        bind((AnonViewHolder) holder, position, isItem);
    }

    public void setItemClickListener(OnClickListener l) {
        itemClickListener = l;
    }

    public void setLikeListener(OnClickListener l) {
        likeListener = l;
    }

    public void setDeleteListener(OnClickListener l){
        deleteListener = l;
    }

    /**
     * Looks up each row's child views once, when the row is inflated, so bind can reuse them
     * whenever RecyclerView recycles the row.
     */
    class AnonViewHolder extends RecyclerView.ViewHolder {
        ImageView shareIcon;
        ImageView avatar;
        TextView nick;
        TextView time;
        TextView content;
        ImageView likeIcon;
        ImageView commentIcon;
        TextView likeCount;
        TextView commentCount;
        LinearLayout imageLayout;
        TextView deleteButton;

        public AnonViewHolder(View itemView) {
            super(itemView);
            avatar=itemView.findViewById(R.id.avatar);
            likeIcon = itemView.findViewById(R.id.like_icon);
            commentIcon = itemView.findViewById(R.id.comment_icon);
            shareIcon = itemView.findViewById(R.id.share_icon);
            nick = itemView.findViewById(R.id.nick);
            time = itemView.findViewById(R.id.time);
            content = itemView.findViewById(R.id.content);
            likeCount = itemView.findViewById(R.id.like_count);
            commentCount = itemView.findViewById(R.id.comment_count);
            imageLayout = itemView.findViewById(R.id.image_layout);
            deleteButton = itemView.findViewById(R.id.delete);
        }

    }
    /**
     * Unboxes the tag set in bind to an int and passes the matching bean under the "anon" extra,
     * so the tag must be the Integer position.
     */
    OnClickListener shareListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int position= (int) v.getTag();
            Intent intent=new Intent(context, ShareActivity.class);
            intent.putExtra("anon", beans.get(position));
            context.startActivity(intent);
        }
    };

    /**
     * Reads the live list size on each call.
     */
    @Override
    public int getAdapterItemCount() {
        return beans.size();
    }

    public void setCommentListener(OnClickListener commentListener) {
        this.commentListener = commentListener;
    }

    /**
     * A new keyword changes a row only when that row is next bound.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
