/*
 * Feeds a RecyclerView list of media posts. Each row shows the author, an avatar, text with an
 * optional keyword highlight, an image grid, counts and action icons. The base adapter's
 * onCreateViewHolder and onBindViewHolder forward to inflateHolder and bindHolder. bindHolder
 * reads the MediaBean at the row position and stores that position, the bean or the uid in view
 * tags, so the listeners given through the setters can find the item again. bindHolder attaches
 * whatever each listener field holds at bind time, so the setters need to run before rows are
 * bound. The share listener is built in and opens ShareActivity itself.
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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.PreviewActivity;
import com.jallaria.quan.android.activity.ShareActivity;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.DateFormatter;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AvatarDisplayOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MediaAdapter extends BaseRecyclerAdapter{
	
	
	private Context context;
	/**
	 * Kept by reference, not copied, so the caller's changes to it show up after a notify call.
	 * Positions stored in view tags index into this list, so it has to match what the RecyclerView
	 * shows.
	 */
	private List<MediaBean> mediaList;
	/**
	 * A null or empty keyword turns highlighting off.
	 */
	private String keyword;
	/**
	 * Its stored profile is loaded during each bind and compared by uid to hide the follow icon
	 * and show the delete button.
	 */
	private UserStorage sessionManager;
	/**
	 * Gets the like icon, whose tag is the row position as an Integer.
	 */
	OnClickListener likeListener;
	/**
	 * Gets the follow icon, whose tag is the whole MediaBean; the tag is set only on other users'
	 * posts.
	 */
	OnClickListener followListener;
	/**
	 * Attached to the parent of the content view, with the row position as its tag.
	 */
	OnClickListener itemClickListener;
	/**
	 * Gets the avatar view, whose tag is the poster's uid string.
	 */
	OnClickListener avatarListener;
	/**
	 * Attached only on rows the logged-in user posted, with the row position as the tag.
	 */
	OnClickListener deleteListener;
	private OnClickListener commentListener;
	
	/**
	 * The position comes from the share icon's tag, set in bindHolder.
	 */
	OnClickListener shareListener=new OnClickListener(){

		@Override
		public void onClick(View v) {
			int pos=(Integer)v.getTag();
			Intent intent=new Intent(context,ShareActivity.class);
			// putExtra accepts the bean only because MediaBean is Serializable or Parcelable;
			// ShareActivity reads it under the "media" key.
			intent.putExtra("media", mediaList.get(pos));
			context.startActivity(intent);			
		}
		
	};

	public MediaAdapter(Context context,List<MediaBean> mediaList){
		this.context=context;
		this.mediaList=mediaList;
		sessionManager=new UserStorage(context);
	}

	/**
	 * Looks up each child view once per inflated row, so binding does no findViewById calls.
	 */
	class MediaViewHolder extends RecyclerView.ViewHolder{

		ImageView avatarView;
		ImageView likeIcon;
		ImageView commentIcon;
		ImageView shareIcon;
		TextView nickView;
		TextView timeView;
		TextView contentView;
		TextView likeCountView;
		TextView commentCountView;
		LinearLayout imageLayout;
		TextView deleteView;
		ImageView followIcon;
		ImageView vIcon;

		public MediaViewHolder(View itemView) {
			super(itemView);
			avatarView=itemView.findViewById(R.id.avatar);
			likeIcon=itemView.findViewById(R.id.like_icon);
			commentIcon=itemView.findViewById(R.id.comment_icon);
			shareIcon=itemView.findViewById(R.id.share_icon);
			nickView=itemView.findViewById(R.id.nick);
			timeView=itemView.findViewById(R.id.time);
			contentView=itemView.findViewById(R.id.content);
			likeCountView=itemView.findViewById(R.id.like_count);
			commentCountView=itemView.findViewById(R.id.comment_count);
			imageLayout=itemView.findViewById(R.id.image_layout);
			deleteView=itemView.findViewById(R.id.delete);
			followIcon=itemView.findViewById(R.id.follow);
			vIcon=itemView.findViewById(R.id.v);
		}
	}
	/**
	 * Called by the base adapter with a view it already built, so the view is wrapped without
	 * inflating anything.
	 */
	@Override
	public RecyclerView.ViewHolder getViewHolder(
			View itemView) {
		
		return createHolder(itemView);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(
			ViewGroup parent, int viewType,boolean isItem) {
		return inflateHolder(parent, viewType,isItem);
	}
	
	@Override
	public void onBindViewHolder(
			RecyclerView.ViewHolder holder,
			int position,boolean isItem) {
		bindHolder((MediaViewHolder)holder,position,isItem);
	}

	public MediaViewHolder createHolder(View itemView){
		return new MediaViewHolder(itemView);
	}
	/**
	 * viewType and isItem are ignored, so every row uses media_item_layout. attachToRoot false
	 * gives the row the parent's layout params but leaves attaching to the RecyclerView.
	 */
	public MediaViewHolder inflateHolder(ViewGroup parent, int viewType,
			boolean isItem){


		LayoutInflater inflater=LayoutInflater.from(context);
		return createHolder(inflater.inflate(R.layout.media_item_layout, parent, false));
	}

	/**
	 * The joined URL string is kept as the layout's tag. Rebinding a recycled row to the same post
	 * keeps the views already built, while a different string clears and rebuilds them.
	 */
	private void loadImages(LinearLayout imageLayout,String joinedUrls){
		if(imageLayout.getTag()!=null&&imageLayout.getTag().equals(joinedUrls)){
			return;
		}
		imageLayout.setTag(joinedUrls);
		// Comma separated, so "a,b,c,d" yields four URLs and takes the grid path below.
		String[] imageUrls=joinedUrls.split(",");

		imageLayout.removeAllViews();
		if(imageUrls.length==1){
			final ImageView imageView=new ImageView(context);
			
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			imageLayout.addView(imageView, params);
			
			// loadImage with a listener is used instead of displayImage because the loaded
			// bitmap's shape decides how it is scaled.
			ImageLoader.getInstance().loadImage(imageUrls[0], new com.nostra13.universalimageloader.core.listener.ImageLoadingListener(){
			
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					int screenHeight=context.getResources().getDisplayMetrics().heightPixels;
					int screenWidth=context.getResources().getDisplayMetrics().widthPixels;
					// Cross-multiplied aspect test: height/width above 2/3. A 600 wide by 1000
					// high bitmap gives 3000 > 1200 and goes on; a 1200 by 600 one gives 1800 >
					// 2400, false, and is stretched to full width.
					if(loadedImage.getHeight()*3>loadedImage.getWidth()*2){
						// Compares the bitmap's height/width with the screen's. On a 1080x1920
						// screen, a 600x1200 bitmap gives 1200*1080 = 1296000 > 600*1920 =
						// 1152000, so it counts as taller.
						if(loadedImage.getHeight()*screenWidth>loadedImage.getWidth()*screenHeight){
							// taller than the screen: show only the top part
							int height=(int) (200 * context.getResources().getDisplayMetrics().density);
							// Keeps the full width and at most 200dp from the top, which is 600 px
							// at density 3.0. Math.min stops createBitmap from reading past a
							// bitmap shorter than that.
							Bitmap croppedBitmap=Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), Math.min(height, loadedImage.getHeight()));
							imageView.setImageBitmap(croppedBitmap);
						}else{
							// Not taller than the screen: the whole image stays visible, shrunk
							// inside a view capped at 200dp high.
							int height=(int) (200 * context.getResources().getDisplayMetrics().density);
							imageView.setAdjustViewBounds(true);
							imageView.setMaxHeight(height);
							imageView.setScaleType(ScaleType.CENTER_INSIDE);
							imageView.setImageBitmap(loadedImage);
						}
					}else{
						// Wide images fill the row width, and adjustViewBounds lets the height
						// follow.
						imageView.setScaleType(ScaleType.FIT_XY);
						imageView.setAdjustViewBounds(true);
						imageView.setImageBitmap(loadedImage);
					}
				}

				@Override
				public void onLoadingStarted(String imageUri,
						View view) {				
				}

				@Override
				public void onLoadingFailed(String imageUri,
						View view,
						com.nostra13.universalimageloader.core.assist.FailReason failReason) {				
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {				
				}
				
			});
			// Index 0 with the one-element array, so tapping opens the preview at this image.
			PreviewActivity.bindPreview(context, 0, imageView, imageUrls);
			return;
		}
		float density=context.getResources().getDisplayMetrics().density;
		int margin=(int) (8*density);
		int padding=(int) (56*density);
		// Three square cells share the screen width minus 56dp. At 1080 px and density 3 that is
		// (1080 - 168) / 3 = 304 px each.
		int imgWidth=(context.getResources().getDisplayMetrics().widthPixels-padding)/3;
		// One row per three URLs: four URLs make two rows, and the second has one visible cell and
		// two invisible ones. INVISIBLE rather than GONE keeps the empty cells' space, so a short
		// last row lines up with the rows above.
		for(int i=0;i<imageUrls.length;i+=3){
			LinearLayout row=new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			for(int k=0;k<3;k++){
				ImageView iv=new ImageView(context);
				iv.setScaleType(ScaleType.CENTER_CROP);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(imgWidth,imgWidth);
				// Only the middle cell has margins, which puts an 8dp gap between neighbouring
				// cells.
				if(k==1){
					params.leftMargin=margin;
					params.rightMargin=margin;
				}
				row.addView(iv, params);
				int index=i+k;
				if(index>=imageUrls.length){
					iv.setVisibility(View.INVISIBLE);
				}else{
					iv.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(imageUrls[index],iv);
					// Passing index i+k lets the preview open at the tapped image, not at the
					// first one.
					PreviewActivity.bindPreview(context, index, iv, imageUrls);
				}
			}
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin=margin;
			imageLayout.addView(row, params);
		}


	}

	/**
	 * A recycled holder keeps whatever the previous post set, so each branch here sets visibility
	 * both ways, and every view is rewritten on each bind.
	 */
	public void bindHolder(MediaViewHolder holder,int position,boolean isItem){
		MediaBean bean=mediaList.get(position);
		System.out.println("the key is "+keyword);
		if(StringChecks.isNullOrEmpty(bean.getContent())){
			holder.contentView.setVisibility(View.GONE);
		}else{
			holder.contentView.setVisibility(View.VISIBLE);
			if(!StringChecks.isNullOrEmpty(keyword)){
				// highlight every occurrence of the keyword in red
				String content=bean.getContent();
				int lastIndex=0;
				String replaceKey="<font color=\"#ff0000\">"+keyword+"</font>";
				// lastIndex jumps past the inserted markup so the next search starts after the
				// highlighted copy. For keyword "ab" in "xabyab", the second search starts at
				// "yab", and the keyword inside the new tag is never matched again. Matching is
				// case-sensitive.
				while((lastIndex=content.indexOf(keyword, lastIndex))!=-1){
					String front=content.substring(0,lastIndex);
					String back=replaceKey+content.substring(lastIndex+keyword.length());
					content=front+back;
					lastIndex+=replaceKey.length();
				}
				holder.contentView.setText(Html.fromHtml(content));
			}else{
				holder.contentView.setText(bean.getContent());
			}
		}
		// A null or empty img string hides the image block; any other value goes to loadImages,
		// whose tag check avoids reloading.
		if(StringChecks.isNullOrEmpty(bean.getImg())){
			holder.imageLayout.setVisibility(View.GONE);
		}else{
			holder.imageLayout.setVisibility(View.VISIBLE);
			loadImages(holder.imageLayout, bean.getImg());
		}
		holder.likeCountView.setText(Integer.toString(bean.getApproval()));
		holder.commentCountView.setText(Integer.toString(bean.getComment()));
		// Set on every row; on the poster's own rows the icon is hidden below, so it cannot be
		// tapped.
		holder.followIcon.setOnClickListener(followListener);
		// A status of 0 keeps the label color and hides the badge, 1 shows big_v1, and any other
		// value shows big_v2.
		int userStatus=Integer.valueOf(bean.getUserStatus());
		if(userStatus==0){
			holder.vIcon.setVisibility(View.GONE);
			holder.nickView.setTextColor(context.getResources().getColor(R.color.label_color));
		}else{
			holder.nickView.setTextColor(context.getResources().getColor(R.color.vip_color));
			if(userStatus==1){
				holder.vIcon.setImageResource(R.drawable.big_v1);
			}else{
				holder.vIcon.setImageResource(R.drawable.big_v2);
			}
			holder.vIcon.setVisibility(View.VISIBLE);
			
		}
		// Own posts hide the follow icon. On other posts a focus of "0" shows the follow image and
		// any other value shows unfollow.
		if(bean.getUid().equals(sessionManager.loadProfile().getUid())){
			holder.followIcon.setVisibility(View.GONE);
		}else{
			holder.followIcon.setVisibility(View.VISIBLE);
			if(bean.getFocus().equals("0")){
				holder.followIcon.setImageResource(R.drawable.follow);
			}else{
				holder.followIcon.setImageResource(R.drawable.unfollow);
			}
			holder.followIcon.setTag(bean);
		}
		if(StringChecks.isNullOrEmpty(bean.getRealAvatar())){
			holder.avatarView.setImageResource(R.drawable.default_avatar);
		}else{
			// The options are built on each bind; the image is cached on disk and in memory and
			// falls back to default_avatar on failure.
			ImageLoader.getInstance().displayImage(bean.getRealAvatar(), holder.avatarView,
	    			new DisplayImageOptions.Builder().displayer(
	    					new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build());
		}      
		holder.avatarView.setTag(bean.getUid());
		holder.avatarView.setOnClickListener(avatarListener);
		// The input pattern must match the bean's date string. If parsing fails, the exception is
		// printed and dateStr keeps the raw value, so the row still shows a time.
		SimpleDateFormat inputDateFormatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DateFormatter dateFormatter=new DateFormatter().setContext(context).
				setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
		String dateStr=bean.getDate();
		try {
			Date date=inputDateFormatter.parse(dateStr);
			dateStr=dateFormatter.format(date);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		holder.timeView.setText(dateStr);
		holder.nickView.setText(bean.getRealName());
		// The like, comment, share and delete views carry the row position as an Integer, which
		// their listeners cast back.
		holder.likeIcon.setTag(Integer.valueOf(position));
		holder.likeIcon.setOnClickListener(likeListener);
		holder.commentIcon.setTag(Integer.valueOf(position));
		holder.commentIcon.setOnClickListener(commentListener);
		holder.shareIcon.setOnClickListener(shareListener);
		holder.shareIcon.setTag(Integer.valueOf(position));
		// A zstate of 0 shows the empty like icon; any other value shows the liked one.
		if(bean.getZstate()==0){
			holder.likeIcon.setImageResource(R.drawable.icon_like);
		}else{
			holder.likeIcon.setImageResource(R.drawable.icon_liked);
		}
		UserProfile sessionUser=sessionManager.loadProfile();
		// Delete appears only when a user is logged in and the post's uid equals theirs.
		if(!sessionUser.isLoggedIn()||!bean.getUid().equals(sessionUser.getUid())){
			holder.deleteView.setVisibility(View.GONE);
		}else{
			holder.deleteView.setTag(Integer.valueOf(position));
			
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.deleteView.setOnClickListener(deleteListener);
		}
		((View)holder.contentView.getParent()).setTag(Integer.valueOf(position));
		((View)holder.contentView.getParent()).setOnClickListener(itemClickListener);

	}

	public void setAvatarListener(OnClickListener listener){
		avatarListener=listener;
	}
	public void setFollowListener(OnClickListener listener){
		followListener=listener;
	}
	public void setItemClickListener(OnClickListener listener){
		itemClickListener=listener;
	}
	public void setLikeListener(OnClickListener listener){
		likeListener=listener;
	}
	public void setDeleteListener(OnClickListener listener){
		deleteListener=listener;
	}
	@Override
	public int getAdapterItemCount() {
		return mediaList.size();
	}

	
	public void setCommentListener(OnClickListener listener) {
		commentListener=listener;		
		
	}

	/**
	 * Takes effect on the next bind, so visible rows keep their old highlight until they are
	 * rebound.
	 */
	public void setKeyword(String keyword){
		this.keyword=keyword;
	}

	/**
	 * Sends notifications only and does not change mediaList, so the bean must already be gone
	 * from the list. The range change rebinds the later rows so their position tags shift:
	 * removing position 2 from a list now of size 5 rebinds positions 2 to 4.
	 */
	public void removeItem(int position){
		notifyItemRemoved(position);
		notifyItemRangeChanged(position, mediaList.size() - position);
	}
}
