/*
 * Shows one post with its images, like and comment counts and a paged list of hot and ordinary
 * comments, and lets the user like, comment, reply, delete, collect or report. onCreate fetches
 * the post with "App.Circle.Get", stores it in anonBean, then calls showPost and loadComments.
 * Every other network action posts a service map through HttpUtil.httpPost on AsyncTask's thread
 * pool and reacts to the JSON "ret" code in onPostExecute. anonBean, page, replyTarget and the two
 * comment lists are shared state: loadComments reads page, showComments advances or resets it, and
 * replyTarget is set by tapping a comment and cleared after a send or when the layout grows.
 * Successful changes broadcast publishSuccessAction.
 */
package com.jallaria.quan.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.AnonBean;
import com.jallaria.quan.android.adapters.Comment;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.DateFormatter;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AvatarDisplayOptions;
import com.jallaria.quan.android.views.RefreshHeaderView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentActivity extends BaseActivity {

	/**
	 * Header views for the post. findViews binds them in onCreate before the post request starts,
	 * so showPost and showComments can use them.
	 */
	ImageView avatar;
	ImageView likeIcon;
	ImageView commentIcon;
	ImageView shareIcon;
	TextView nickName;
	TextView postTime;
	TextView contentText;
	TextView likeCount;
	TextView commentCount;
	LinearLayout imageLayout;
	TextView deleteButton;

	/**
	 * hotLayout and normalLayout sit inside commentLayout. addComments appends one inflated row
	 * per comment to them.
	 */
	private LinearLayout commentLayout;
	private LinearLayout hotLayout;
	private LinearLayout normalLayout;
	private XRefreshView refresher;
	private EditText editText;
	private View sendButton;

	/**
	 * Comments parsed so far, in the same order as their rows in hotLayout and normalLayout.
	 * showComments adds their sizes and compares the sum with the server's "total" to decide
	 * whether more pages remain.
	 */
	private List<Comment> hotComments = new ArrayList<>();
	private List<Comment> normalComments = new ArrayList<>();

	/**
	 * Shared by the post avatar and every comment avatar. It caches on disk and in memory and
	 * shows default_avatar when loading fails.
	 */
	private DisplayImageOptions imageOptions;

	/**
	 * loadProfile is called again at each check, so login state and aid are read when the click
	 * happens.
	 */
	private UserStorage accountManager;
	/**
	 * Starts as the "data" intent extra, which may be absent. A successful fetch replaces it with
	 * the server's copy. Most handlers read it later, so they see whichever copy is current.
	 */
	private AnonBean anonBean;

	/**
	 * Refresher height at the previous layout pass. 0 means no pass has been recorded, so the
	 * first layout is never treated as growth.
	 */
	int lastHeight;

	/**
	 * Next page to request when loading without reset. showComments sets it to 1 on reset and
	 * increments it after each non-empty page. Example: a reset load shows page 1 and leaves page
	 * at 2, so the next load-more asks for page 2.
	 */
	int page = 1;
	int perPage = 20;
	/**
	 * Comes from the "input" extra. The first showComments call clears it, so the keyboard opens
	 * only once.
	 */
	private boolean focusInputOnLoad;

	/**
	 * Trims the input and stops with a toast if nothing is left. Otherwise sendComment takes over,
	 * and it checks login itself.
	 */
	private View.OnClickListener sendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String content = editText.getText().toString().trim();
			if (StringChecks.isNullOrEmpty(content)) {
				showToast("请输入评论内容");
				return;
			}
			sendComment(content);
		}
	};

	/**
	 * The row's tag is the Comment set in addComments. A guest is sent to login. If the comment's
	 * getArticleId equals the current user's aid, a confirm dialog offers deletion. Otherwise the
	 * comment becomes the reply target.
	 */
	View.OnClickListener commentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Comment comment = (Comment) v.getTag();
			if (!accountManager.loadProfile().isLoggedIn()) {
				startActivity(new Intent(ContentActivity.this,
						LoginActivity.class));
			} else if (comment.getArticleId().equals(
					accountManager.loadProfile().getAid())) {
				new AlertDialog.Builder(ContentActivity.this)
				.setMessage("确认删除自己发的评论吗？")
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("确认",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteComment(comment);
						dialog.dismiss();
					}
				}).create().show();
			} else {
				setReplyTarget(comment);
			}
		}
	};

	/**
	 * null means a top-level comment. sendComment sends this comment's nickname as "replyname", or
	 * an empty string when null.
	 */
	private Comment replyTarget = null;

	/**
	 * Toggles the like on one comment. The like icon's tag holds the Comment.
	 */
	View.OnClickListener likeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!accountManager.loadProfile().isLoggedIn()) {
				startActivity(new Intent(ContentActivity.this,
						LoginActivity.class));
			} else {
				final Comment comment = (Comment) v.getTag();
				new AsyncTask<String, Integer, String>() {

					@Override
					protected String doInBackground(String... v) {
						Map<String, String> data = new TreeMap<String, String>();
						data.put("service", "App.Commentapproval.Approval");
						data.put("tid", comment.getTopicId());
						data.put("comment_id", comment.getCommentId());
						// behavior is 1 - state, so state 0 sends 1 and state 1 sends 0.
						data.put("behavior", Integer.toString(1 - comment.getState()));
						return HttpUtil.httpPost(ContentActivity.this, "http://api.example", data);
					}

					@Override
					protected void onPreExecute() {
						showProgress(R.string.loading);
					}

					@Override
					protected void onPostExecute(String result) {
						dismissProgress();
						try {
							JSONObject jobj = new JSONObject(result);
							if (jobj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
								// The Comment itself is not changed. Reloading from page 1 redraws
								// the new count and icon from the server.
								loadComments(true);
								showToast("操作成功");
							} else {
								showToast(jobj.getString("msg"));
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
	 * Asks for confirmation. The positive button dismisses the dialog, then deletePost runs.
	 */
	View.OnClickListener deleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(ContentActivity.this)
					.setMessage("确认删除您发布的内容？")
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deletePost();
						}
						
					})
					.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	};

	/**
	 * Toggles the like on the post itself, using zstate as its 0/1 liked flag.
	 */
	View.OnClickListener postLikeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!accountManager.loadProfile().isLoggedIn()) {
				startActivity(new Intent(ContentActivity.this,
						LoginActivity.class));
			} else {
				// Captured at click time, so the background request and the result handler work on
				// the same object even if the field is replaced meanwhile.
				final AnonBean anon = anonBean;
				new AsyncTask<String, Integer, String>() {

					@Override
					protected String doInBackground(String... v) {
						Map<String, String> data = new TreeMap<String, String>();
						data.put("service", "App.Approval.Approval");
						data.put("tid", anon.getId());
						data.put("behavior", Integer.toString(1 - anon.getZstate()));
						return HttpUtil.httpPost(ContentActivity.this, "http://api.example", data);
					}

					@Override
					protected void onPreExecute() {
						showProgress(R.string.loading);
					}

					@Override
					protected void onPostExecute(String result) {
						dismissProgress();
						try {
							JSONObject jobj = new JSONObject(result);
							if (jobj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
								// On success the flag is flipped and the count adjusted locally.
								// Example: zstate 0 and approval 5 become zstate 1 and approval 6.
								// showPost then redraws the header.
								anon.setZstate(1 - anon.getZstate());
								if (anon.getZstate() == 1) {
									anon.setApproval(anon.getApproval() + 1);
								} else {
									anon.setApproval(anon.getApproval() - 1);
								}
								showPost();
								sendBroadcast(new Intent(BroadcastActions.publishSuccessAction));
							} else {
								showToast(jobj.getString("msg"));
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
	 * Sets up the input bar, the refresher and the layout listener, resolves the post id from the
	 * intent, binds the header views and starts the post fetch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		initToolbar();

		sendButton = findViewById(R.id.send);
		editText = findViewById(R.id.edit);

		sendButton.setOnClickListener(sendClickListener);

		imageOptions = new DisplayImageOptions.Builder().displayer(new AvatarDisplayOptions())
				.cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build();

		commentLayout = findViewById(R.id.comment_layout);
		hotLayout = findViewById(R.id.hot_layout);
		normalLayout = findViewById(R.id.normal_layout);
		refresher = findViewById(R.id.refresher);

		// Pull-to-refresh is off and load-more is on. The header drag is capped at a quarter of
		// the screen height, for example 480 px on a 1920 px screen.
		refresher.setPinnedTime(1000);
		refresher.setHeadMoveLargestDistence(
				getResources().getDisplayMetrics().heightPixels / 4);
		refresher.setCustomHeaderView(new RefreshHeaderView(this));
		refresher.setPullRefreshEnable(false);
		refresher.setPullLoadEnable(true);
		refresher.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

			@Override
			public void onLoadMore(boolean isSilence) {
				// Until the post has loaded there is no id to page its comments by.
				if (anonBean != null) {
					loadComments(false);
				}
			}
		});
		// This listener is never removed, so it runs on every layout pass. lastHeight is updated
		// after the comparison, so each pass is compared with the one before it.
		refresher.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// When the layout grows, drop the reply target and restore the hint
				if (lastHeight != 0 && refresher.getHeight() > lastHeight) {
					replyTarget = null;
					editText.setHint("发表您的匿名评论");
				}
				lastHeight = refresher.getHeight();
			}

		});

		((TextView) findViewById(R.id.toolbar_center_title)).setText(R.string.title_activity_content);

		accountManager = new UserStorage(this);

		anonBean = getIntent().getParcelableExtra("data");
		String extraId = getIntent().getStringExtra("id");
		// The "id" extra wins. If it is null or empty, the id of the "data" extra is used.
		final String id = StringChecks.isNullOrEmpty(extraId) ? anonBean.getId() : extraId;
		focusInputOnLoad = getIntent().getBooleanExtra("input", false);

		findViews();

		// Loads the post. An empty result shows a toast only, and the page stays hidden because
		// all_layout is made visible only in showPost. A non-success ret shows the message and
		// closes the activity.
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... v) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("service", "App.Circle.Get");
				data.put("id", id);
				return HttpUtil.httpPost(ContentActivity.this,
						"http://api.example", data);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgress(R.string.loading);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dismissProgress();
				if (StringChecks.isNullOrEmpty(result)) {
					showToast(R.string.network_err);
					return;
				}
				try {
					JSONObject jobj = new JSONObject(result);
					if (jobj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
						anonBean = new AnonBean(jobj.getJSONObject("data"));
						// showPost runs before loadComments, so the header is drawn before
						// showComments overwrites commentCount and the comment total.
						showPost();
						loadComments(false);
					} else {
						showToast(jobj.getString("msg"));
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.network_err);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A guest is sent to login. Otherwise the comment goes to the captured post: "tid" is its id
	 * and "bid" its aid. The avatar comes from the current profile.
	 */
	private void sendComment(final String content) {
		if (!accountManager.loadProfile().isLoggedIn()) {
			startActivity(new Intent(ContentActivity.this,
					LoginActivity.class));
			return;
		}
		final AnonBean anon = anonBean;
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... v) {
				Map<String, String> data = new TreeMap<String, String>();
				data.put("service", "App.Comment.Insert");
				data.put("tid", anon.getId());
				data.put("bid", anon.getAid());

				data.put("content", content);
				// replyTarget is read on the background thread when the request is built, not when
				// the button was pressed.
				data.put("replyname",
						replyTarget == null ? "" : replyTarget.getNickname());
				data.put("avatar",
						accountManager.loadProfile().getAvatar());

				return HttpUtil.httpPost(ContentActivity.this, "http://api.example", data);
			}

			@Override
			protected void onPreExecute() {
				showProgress(R.string.loading);
			}

			@Override
			protected void onPostExecute(String result) {
				dismissProgress();
				try {
					JSONObject jobj = new JSONObject(result);
					if (jobj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
						// The list reloads from page 1, then the reply target, keyboard and input
						// text are cleared.
						loadComments(true);
						showToast("操作成功");
						replyTarget = null;
						hideKeyboard();
						editText.setText("");
						// A one-shot listener: after the next layout, if the top of the comment
						// section lies below the screen's bottom, it scrolls by that gap plus 200
						// dp. Example: top 2100, screen 1920, density 3 gives 180 + 600 = 780 px.
						commentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								// Scrolls once, after the layout that follows this comment.
								commentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								int[] loc = new int[2];
								commentLayout.getLocationOnScreen(loc);
								int screenH = getResources().getDisplayMetrics().heightPixels;
								System.out.println("okokok " + loc[0] + " " + loc[1] + " " + screenH);
								if (loc[1] > screenH) {
									int dis = loc[1] - screenH + 
											(int) (200 * getResources().getDisplayMetrics().density);
									((XScrollView) findViewById(R.id.swipe_target))
									.smoothScrollBy(0, dis);
								}
							}
						});
						sendBroadcast(new Intent(BroadcastActions.publishSuccessAction));
					} else {
						showToast(jobj.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.network_err);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * reset asks for page 1 whatever page holds. onPreExecute shows no progress, so load-more and
	 * reloads after an action run without a dialog. Failures are only logged. anonBean is read on
	 * the background thread.
	 */
	private void loadComments(final boolean reset) {
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... v) {
				Map<String, String> data = new TreeMap<String, String>();
				data.put("service", "App.Comment.GetList");
				data.put("tid", anonBean.getId());
				data.put("page", reset?"1":String.valueOf(page));
				data.put("perpage", String.valueOf(perPage));

				return HttpUtil.httpPost(ContentActivity.this, "http://api.example", data);
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject jobj = new JSONObject(result);
					if (jobj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
						showComments(jobj.getJSONObject("data"), reset);
					} else {
						showToast(jobj.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void showComments(JSONObject result, boolean reset) {
		JSONArray hots = result.optJSONArray("hot");
		JSONArray normals = result.optJSONArray("ordinary");

		// The server's "total" updates both the visible count and the post's stored comment count.
		commentCount.setText(String.valueOf(result.optInt("total")));
		if (anonBean != null) {
			anonBean.setComment(result.optInt("total"));
		}

		// Views, lists and page are cleared before appending, so a reset load replaces the list
		// instead of adding to it.
		if (reset) {
			hotLayout.removeAllViews();
			normalLayout.removeAllViews();

			hotComments.clear();
			normalComments.clear();
			page = 1;
		}

		if (focusInputOnLoad) {
			focusInputOnLoad = false;
			// Posting to a Handler delays the keyboard toggle until the current message has
			// finished.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					toggleKeyboard(editText);
				}
			});
		}

		// no_comment is hidden first and shown again only when page 1 comes back empty.
		findViewById(R.id.no_comment).setVisibility(View.GONE);

		// An empty page hides the section only when it is page 1. Either way the refresher is told
		// nothing more remains, and page is not incremented.
		if (hots.length() == 0 && normals.length() == 0) {
			if (page == 1) {
				commentLayout.setVisibility(View.GONE);
				findViewById(R.id.no_comment).setVisibility(View.VISIBLE);
			}
			refresher.setLoadComplete(true);
			return;
		} else {
			commentLayout.setVisibility(View.VISIBLE);
		}

		if (hots.length() > 0) {
			addComments(hotLayout, hots, hotComments);
			hotLayout.setVisibility(View.VISIBLE);
		} else {
			hotLayout.setVisibility(View.GONE);
		}
		if (normals.length() > 0) {
			addComments(normalLayout, normals, normalComments);
			normalLayout.setVisibility(View.VISIBLE);
		} else {
			normalLayout.setVisibility(View.GONE);
		}

		// Load-more stays enabled while fewer comments are held than "total". Example: total 45
		// with 20 per page gives 20, then 40, both below 45, then 45, which marks loading
		// complete.
		if (hotComments.size() + normalComments.size() >= result.optInt("total")) {
			refresher.setLoadComplete(true);
		} else {
			refresher.setLoadComplete(false);
		}

		// Trim the trailing child view of the last comment item
		if (normalComments.size() > 0) {
			// Takes the last row of the ordinary list when it has comments, otherwise the last row
			// of the hot list. From that row it removes the last child view.
			ViewGroup vg = (ViewGroup) normalLayout.getChildAt(normalLayout.getChildCount()-1);
			vg.removeViewAt(vg.getChildCount()-1);
		} else {
			ViewGroup vg = (ViewGroup) hotLayout.getChildAt(hotLayout.getChildCount()-1);
			vg.removeViewAt(vg.getChildCount()-1);
		}

		// Runs only after a non-empty page, so page always names the next page to fetch.
		page++;
	}

	/**
	 * Each JSON item becomes a Comment that is added to the given list, plus an inflated row
	 * appended to the container. The row and its like icon are tagged with the Comment so the
	 * shared listeners can recover it.
	 */
	private void addComments(LinearLayout container, JSONArray items,
			List<Comment> comments) {
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i=0;i<items.length();i++) {
			Comment comment = new Comment(items.optJSONObject(i));
			comments.add(comment);

			View v = inflater.inflate(R.layout.comment_item_layout, null);
			ImageView avatarView = v.findViewById(R.id.avatar);
			ImageLoader.getInstance().displayImage(comment.getAvatar(), avatarView, imageOptions);

			((TextView) v.findViewById(R.id.nick)).setText(comment.getNickname());
			if (StringChecks.isNullOrEmpty(comment.getReplyName())) {
				((TextView) v.findViewById(R.id.content)).setText(comment.getContent());
			} else {
				// A reply shows "回复", the replied-to name and a full-width colon before the
				// content.
				String prefix = "回复" + comment.getReplyName() + "：";
				((TextView) v.findViewById(R.id.content)).setText(prefix + comment.getContent());
			}
			// The date is parsed as "yyyy-MM-dd HH:mm:ss" and reformatted by DateFormatter with
			// "yyyy-MM-dd HH:mm". If parsing fails, the raw string is shown.
			SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DateFormatter formatter = new DateFormatter().setContext(this).setFormat(
					new SimpleDateFormat("yyyy-MM-dd HH:mm"));
			String dateString = comment.getDate();
			try {
				dateString = formatter.format(inFormat.parse(dateString));
			} catch (Exception e) {
				e.printStackTrace();
			}
			((TextView) v.findViewById(R.id.comment_time)).setText(dateString);

			ImageView likeView = v.findViewById(R.id.like);
			likeView.setTag(comment);
			// State 0 shows the unliked icon. Any other value shows the liked icon.
			if (comment.getState() == 0) {
				likeView.setImageResource(R.drawable.icon_like);
			} else {
				likeView.setImageResource(R.drawable.icon_liked);
			}
			likeView.setOnClickListener(likeClickListener);

			((TextView) v.findViewById(R.id.count))
			.setText(String.valueOf(comment.getApproval()));

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			container.addView(v, lp);

			v.setOnClickListener(commentClickListener);
			v.setTag(comment);
		}
		container.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the target, shows its nickname in the hint, focuses the input and toggles the keyboard.
	 * sendComment's success or the layout listener clears the target again.
	 */
	private void setReplyTarget(Comment target) {
		replyTarget = target;
		editText.setHint("回复" + target.getNickname() + "：");
		editText.requestFocus();
		toggleKeyboard(editText);
	}

	/**
	 * Sends the comment id with its topic id. On success the list reloads from page 1 and the
	 * change is broadcast.
	 */
	private void deleteComment(final Comment comment) {
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... v) {
				Map<String, String> data = new TreeMap<String, String>();
				data.put("service", "App.Comment.Delete");
				data.put("id", comment.getCommentId());
				data.put("tid", comment.getTopicId());

				return HttpUtil.httpPost(ContentActivity.this, "http://api.example", data);
			}

			@Override
			protected void onPreExecute() {
				showProgress(R.string.loading);
			}

			@Override
			protected void onPostExecute(String result) {
				dismissProgress();
				try {
					JSONObject jobj = new JSONObject(result);
					if (jobj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
						showToast("删除成功");
						loadComments(true);
						sendBroadcast(new Intent(BroadcastActions.publishSuccessAction));
					} else {
						showToast(jobj.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void findViews() {
		avatar = findViewById(R.id.avatar);
		likeIcon = findViewById(R.id.like_icon);
		commentIcon = findViewById(R.id.comment_icon);
		shareIcon = findViewById(R.id.share_icon);

		nickName = findViewById(R.id.nick);
		postTime = findViewById(R.id.time);
		contentText = findViewById(R.id.content);
		likeCount = findViewById(R.id.like_count);
		commentCount = findViewById(R.id.comment_count);

		imageLayout = findViewById(R.id.image_layout);
		deleteButton = findViewById(R.id.delete);
	}

	/**
	 * Called after the fetch and after each post like toggle, so it sets every value and listener
	 * again on each call.
	 */
	private void showPost() {
		shareIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContentActivity.this, ShareActivity.class);
				intent.putExtra("anon", anonBean);
				startActivity(intent);
			}
		});

		// An empty content text hides the view, but the text is still set.
		if (StringChecks.isNullOrEmpty(anonBean.getContent())) {
			contentText.setVisibility(View.GONE);
		} else {
			contentText.setVisibility(View.VISIBLE);
		}
		contentText.setText(anonBean.getContent());

		if (StringChecks.isNullOrEmpty(anonBean.getImg())) {
			imageLayout.setVisibility(View.GONE);
		} else {
			imageLayout.setVisibility(View.VISIBLE);
			showImages(imageLayout, anonBean.getImg());
		}

		likeCount.setText(Integer.toString(anonBean.getApproval()));
		commentCount.setText(Integer.toString(anonBean.getComment()));

		ImageLoader.getInstance().displayImage(anonBean.getAvatar(), avatar, imageOptions);
		postTime.setText(anonBean.getDate());
		nickName.setText(anonBean.getNickname());

		likeIcon.setOnClickListener(postLikeClickListener);
		commentIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.requestFocus();
				toggleKeyboard(editText);
			}
		});

		if (anonBean.getZstate() == 0) {
			likeIcon.setImageResource(R.drawable.icon_like);
		} else {
			likeIcon.setImageResource(R.drawable.icon_liked);
		}

		UserProfile profile = accountManager.loadProfile();
		// The delete button appears only when the user is logged in and the post's aid matches the
		// profile's aid.
		if (profile.isLoggedIn() && anonBean.getAid().equals(profile.getAid())) {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(deleteClickListener);
		} else {
			deleteButton.setVisibility(View.GONE);
		}

		// The only place all_layout is made visible, so the page stays hidden until a post is
		// shown.
		findViewById(R.id.all_layout).setVisibility(View.VISIBLE);
		// Sets the collect title here in case the menu was created before the post arrived.
		updateCollectMenu();
	}

	/**
	 * The layout's tag holds the last image string. The same string returns early, so redrawing
	 * after a like does not rebuild the images.
	 */
	private void showImages(LinearLayout linearLayout, String img) {
		Context context = getApplicationContext();
		if (linearLayout.getTag() != null && linearLayout.getTag().equals(img))
			return;
		linearLayout.setTag(img);

		final String[] parts = img.split(",");
		linearLayout.removeAllViews();

		// One URL fills the width at its own aspect ratio. More than one URL builds rows of three
		// square cells.
		if (parts.length == 1) {
			final ImageView imageView = new ImageView(context);
			linearLayout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			ImageLoader.getInstance().displayImage(parts[0], imageView);
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			PreviewActivity.bindPreview(this, 0, imageView, parts);

		} else {
			float density = context.getResources().getDisplayMetrics().density;
			int border = (int) (8*density);
			// Cell size is (screen width - 56 dp) / 3. Example: 1080 px wide at density 3 gives
			// (1080 - 168) / 3 = 304 px, and the middle cell gets 24 px margins on both sides.
			int size = (context.getResources().getDisplayMetrics().widthPixels - 
					(int) (56 * density))/3;
			for (int i=0;i<parts.length;i+=3) {
				LinearLayout imgLayout = new LinearLayout(context);
				imgLayout.setOrientation(LinearLayout.HORIZONTAL);
				for (int j=0;j<3;j++) {
					final ImageView imageView = new ImageView(context);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size,
							size);
					if (j == 1) {
						lp.rightMargin = border;
						lp.leftMargin = border;
					}
					imgLayout.addView(imageView, lp);

					int index = i + j;
					// Cells past the end are INVISIBLE, not GONE, so a short last row keeps the
					// grid's spacing. Example: 5 images make rows at i = 0 and 3, and the sixth
					// cell is hidden.
					if (index >= parts.length) {
						imageView.setVisibility(View.INVISIBLE);
					} else {
						imageView.setVisibility(View.VISIBLE);
						PreviewActivity.bindPreview(this, index, imageView, parts);
						ImageLoader.getInstance().displayImage(parts[index], imageView);
					}
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = border;
				linearLayout.addView(imgLayout, lp);
			}
		}
	}

	/**
	 * Deletes the captured post by id. On success it broadcasts the change and closes the
	 * activity.
	 */
	private void deletePost() {
		final AnonBean anon = anonBean;
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... v) {
				Map<String, String> data = new TreeMap<String, String>();
				data.put("service", "App.Circle.Delete");
				data.put("id", anon.getId());

				return HttpUtil.httpPost(ContentActivity.this, "http://api.example", data);
			}

			@Override
			protected void onPreExecute() {
				showProgress(R.string.loading);
			}

			@Override
			protected void onPostExecute(String result) {
				dismissProgress();
				try {
					JSONObject jobj = new JSONObject(result);
					if (jobj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
						sendBroadcast(new Intent(BroadcastActions.publishSuccessAction));
						finish();
						showToast("删除成功");
					} else {
						showToast(jobj.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Expects the first menu item to have a submenu with collect at index 0 and another entry
		// at index 1. Both use the same listener.
		getMenuInflater().inflate(R.menu.menu_base, menu);
		menu.getItem(0).getSubMenu().getItem(0).setOnMenuItemClickListener(menuClickListener);
		menu.getItem(0).getSubMenu().getItem(1).setOnMenuItemClickListener(menuClickListener);
		updateCollectMenu();
		return true;
	}

	/**
	 * Returning false does not consume the click, so normal menu handling can continue.
	 */
	MenuItem.OnMenuItemClickListener menuClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Until the post has loaded there is nothing to collect or report.
			if (anonBean == null) {
				return false;
			}
			if (item.getItemId() == R.id.collect) {
				collect(null);
			} else {
				report(null);
			}
			return false;
		}

	};

	/**
	 * A guest is sent to login. behavior is "1" when the post is not collected and "0" when it is.
	 * The request also sends the post's type, content and images.
	 */
	public void collect(View view) {
		if (!accountManager.loadProfile().isLoggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... v) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("service", "App.Listed.Listed");
				data.put("tid", anonBean.getId());
				data.put("type", String.valueOf(anonBean.getType()));
				data.put("behavior", anonBean.getCollect()==0?"1":"0");
				data.put("content", anonBean.getContent());
				data.put("img", anonBean.getImg());
				return HttpUtil.httpPost(ContentActivity.this,
						"http://api.example", data);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (StringChecks.isNullOrEmpty(result)) {
					showToast(R.string.network_err);
					return;
				}
				try {
					JSONObject jobj = new JSONObject(result);
					if (jobj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
						// On success the local collect flag is flipped and the menu title updated
						// to match.
						if (anonBean.getCollect() == 0) {
							showToast("收藏成功");
							anonBean.setCollect(1);
						} else {
							anonBean.setCollect(0);
							showToast("取消收藏成功");
						}
						updateCollectMenu();
					} else {
						showToast(jobj.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.network_err);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * The collect entry shows "收藏" when the flag is 0 and "取消收藏" otherwise.
	 */
	private void updateCollectMenu() {
		// Whichever of the menu and the post comes second sets the title.
		if (anonBean == null || toolbar.getMenu().size() == 0) {
			return;
		}
		if (anonBean.getCollect() == 0) {
			toolbar.getMenu().getItem(0).getSubMenu().getItem(0).setTitle("收藏");
		} else {
			toolbar.getMenu().getItem(0).getSubMenu().getItem(0).setTitle("取消收藏");
		}
	}

	/**
	 * Asks for confirmation. The positive button starts the report request and dismisses the
	 * dialog at once, with no progress shown.
	 */
	public void report(View view) {
		new AlertDialog.Builder(this)
		.setTitle("确认举报这个帖子吗？")
		.setNegativeButton("取消",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton("确认",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<String, Integer, String>() {

					@Override
					protected String doInBackground(String... v) {
						Map<String, String> data = new HashMap<String, String>();
						data.put("service", "App.Report.Report");
						data.put("tid", anonBean.getId());
						return HttpUtil.httpPost(ContentActivity.this,
								"http://api.example", data);
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						if (StringChecks.isNullOrEmpty(result)) {
							showToast(R.string.network_err);
							return;
						}
						try {
							JSONObject jobj = new JSONObject(result);
							if (jobj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
								showToast("举报成功，我们会在24小时内做处理");
							} else {
								showToast(jobj.getString("msg"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							showToast(R.string.network_err);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				dialog.dismiss();

			}
		}).create().show();
	}

}
