/*
 * Shows a list of notification messages in a RecyclerView and sends a tap on each row to the
 * screen it refers to. bindHolder uses the bean's kind to pick the avatar and name, formats the
 * date, and loads the first image as a square thumbnail. A row tap starts MediaActivity for kinds
 * 1 and 2. For kinds 3 and 4 it fetches the circle post over HTTP in an AsyncTask and opens
 * ContentActivity with the result. Any other kind opens UserPageActivity. contentVisibility, set
 * through setContentVisibility, hides or shows each row's content block on the next bind.
 */
package com.jallaria.quan.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.ContentActivity;
import com.jallaria.quan.android.activity.MediaActivity;
import com.jallaria.quan.android.activity.UserPageActivity;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.util.DateFormatter;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AvatarDisplayOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageAdapter extends BaseRecyclerAdapter{
	
	private List<MessageBean> messages;
	private Context context;
	/**
	 * 0 hides the content block and any other value shows it. The int field defaults to 0, so the
	 * block stays hidden until the setter runs.
	 */
	private int contentVisibility;
	/**
	 * Built once with the full seconds pattern and reused on every bind.
	 */
	private DateFormatter dateFormatter;
	/**
	 * Shared by every avatar load: disk and memory caching, with default_avatar on failure.
	 */
	private DisplayImageOptions displayOptions;
	
	class MessageViewHolder extends RecyclerView.ViewHolder{
		
		private ImageView avatarView;
		private ImageView imageView;
		private TextView sourceView;
		private TextView nickView;
		private TextView contentView;
		private TextView timeView;
		private ImageView vIconView;
		private View contentLayout;
		public MessageViewHolder(View itemView) {
			super(itemView);
			avatarView=itemView.findViewById(R.id.avatar);
			imageView=itemView.findViewById(R.id.image);
			sourceView=itemView.findViewById(R.id.source);
			nickView=itemView.findViewById(R.id.nick);
			contentView=itemView.findViewById(R.id.content);
			timeView=itemView.findViewById(R.id.time);
			vIconView=itemView.findViewById(R.id.v);
			contentLayout=itemView.findViewById(R.id.content_layout);
		}
	}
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
		bindHolder((MessageViewHolder)holder,position,isItem);
	}
	public MessageAdapter(Context context,List<MessageBean> messages){
		this.context=context;
		this.messages=messages;
		dateFormatter=new DateFormatter().setContext(context).setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
		displayOptions=new DisplayImageOptions.Builder().displayer(
    					new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build();
	}

	public MessageViewHolder createHolder(View itemView){
		return new MessageViewHolder(itemView);
	}
	public MessageViewHolder inflateHolder(ViewGroup parent, int viewType,
			boolean isItem){


		LayoutInflater inflater=LayoutInflater.from(context);
		return createHolder(inflater.inflate(R.layout.message_item_layout, parent, false));
	}
	public void bindHolder(final MessageViewHolder holder,int position,boolean isItem){
		final MessageBean bean=messages.get(position);
		// Kinds below 3, including 0 and negatives, use the realavatar and realname fields; the
		// rest use the plain avatar and nickname fields.
		if(bean.getKind()<3){
			if(StringChecks.isNullOrEmpty(bean.getAvatar())){
				holder.avatarView.setImageResource(R.drawable.default_avatar);
			}else{
				ImageLoader.getInstance().displayImage(bean.getAvatar(), holder.avatarView,displayOptions);
			}
		}else{
			if(StringChecks.isNullOrEmpty(bean.getUserAvatar())){
				holder.avatarView.setImageResource(R.drawable.default_avatar);
			}else{
				ImageLoader.getInstance().displayImage(bean.getUserAvatar(), holder.avatarView,displayOptions);
			}
		}
		if(bean.getKind()<3){
			holder.nickView.setText(bean.getRealName());
		}else{
			holder.nickView.setText(bean.getNickname());
		}
		holder.contentView.setText(bean.getContent());
		holder.sourceView.setText(bean.getCircleTitle());
		// parseInt relies on MessageBean turning a missing, null or empty status into "0". 0 hides
		// the badge, 1 shows big_v1, and any other value shows big_v2.
		int userStatus=Integer.parseInt(bean.getUserStatus());
		if(userStatus==0){
			holder.vIconView.setVisibility(View.GONE);
		}else{
			holder.vIconView.setVisibility(View.VISIBLE);
			if(userStatus==1){
				holder.vIconView.setImageResource(R.drawable.big_v1);
			}else{
				holder.vIconView.setImageResource(R.drawable.big_v2);
			}
		}
		if(contentVisibility==0){
			holder.contentLayout.setVisibility(View.GONE);
		}else{
			holder.contentLayout.setVisibility(View.VISIBLE);
		}
		// A date that does not match the pattern is shown as received.
		try {
			Date date=(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(bean.getDate());
			holder.timeView.setText(dateFormatter.format(date));
		} catch (Exception e) {
			holder.timeView.setText(bean.getDate());
		}
		// With no image the circle title shows; with one, the thumbnail takes its place.
		if(StringChecks.isNullOrEmpty(bean.getImage())){
			holder.sourceView.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.GONE);
		}else{
			holder.sourceView.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.VISIBLE);
			// Only the first comma-separated URL is shown.
			String[] imageUrls=bean.getImage().split(",");
			final String url=imageUrls[0];
			// A recycled row drops the bitmap of the message it showed before, and a late load
			// for that message is not shown on this row.
			holder.imageView.setImageDrawable(null);
			holder.imageView.setTag(url);
			// Square thumbnail of 72dp, for example 144 px at density 2.
			final int size=(int) (72 * context.getResources().getDisplayMetrics().density);
			ImageLoader.getInstance().loadImage(url, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener(){
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if(!url.equals(holder.imageView.getTag())){
						return;
					}
					// extractThumbnail scales and center-crops the bitmap to exactly size by size.
					Bitmap thumb=ThumbnailUtils.extractThumbnail(loadedImage, size, size);
					holder.imageView.setImageBitmap(thumb);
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
		}
		((View)holder.avatarView.getParent().getParent()).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Uses the bean captured when this row was bound, so the target matches the
				// message shown.
				switch(bean.getKind()){
				case 1:
				case 2:
					Intent mediaIntent=new Intent(context,MediaActivity.class);
					mediaIntent.putExtra("id", bean.getMediaId());
					mediaIntent.putExtra("type", bean.getType());
					context.startActivity(mediaIntent);
					break;
				case 3:
				case 4:
					AsyncTask<String, Integer, String> circleTask=new AsyncTask<String, Integer, String>(){

						@Override
						protected String doInBackground(String... params) {
							
							return requestCircle(params);
						}

						@Override
						protected void onPostExecute(String result) {
							showResult(result);
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}
						
						// An empty response shows network_err. A ret other than SUCCESS_CODE shows
						// the server's msg. Otherwise the data object becomes an AnonBean passed
						// under "data", and any parse error also shows network_err.
						protected void showResult(String result) {
							super.onPostExecute(result);
							if(StringChecks.isNullOrEmpty(result)){
								showResToast(R.string.network_err);
								return;
							}else{
								try {
									JSONObject root=new JSONObject(result);
									if(root.getInt("ret")!=HttpUtil.SUCCESS_CODE){
										showToast(root.getString("msg"));
										return;
									}
									AnonBean data=new AnonBean(root.getJSONObject("data"));
									Intent intent=new Intent(context,ContentActivity.class);
									intent.putExtra("data", data);
									context.startActivity(intent);
									
								} catch (Exception e) {
									e.printStackTrace();
									showResToast(R.string.network_err);
									return;
								}
								
							}
						}
						// The params are ignored; the circle is requested by the bean's tid with
						// the App.Circle.Get service.
						protected String requestCircle(String... params){
							Map<String,String> valuePairs=new HashMap<String,String>();
							valuePairs.put("service", "App.Circle.Get");
							valuePairs.put("id", bean.getTid());
							return HttpUtil.httpPost(context, "http://api.circles.example", valuePairs);
						}
						
						
					};
					// The thread pool lets this request run alongside other AsyncTasks instead of
					// queuing behind them on the default serial executor.
					circleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					break;
				// Any kind other than 1 to 4 opens the sender's user page by uid.
				default:
					Intent intent=new Intent(context,UserPageActivity.class);
					intent.putExtra("uid", bean.getUid());
					context.startActivity(intent);

				}
			
				
			}
		});

	}
	
	private void showResToast(int stringId){
		Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
	}
	private void showToast(String msg){
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	@Override
	public int getAdapterItemCount() {
		
		return messages.size();
	}
	
	/**
	 * Does not notify the adapter, so rows already bound keep their state until rebound.
	 */
	public void setContentVisibility(int visibility){
		contentVisibility=visibility;
	}
}
