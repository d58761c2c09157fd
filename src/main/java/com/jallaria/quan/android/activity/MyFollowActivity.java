/*
 * Shows the signed-in user's followed users in a paged list with pull-to-refresh and auto
 * load-more, and lets the user unfollow someone after a confirmation dialog. loadFollowList sends
 * the request on a pool thread and appendFollowItems merges the reply into followList, the same
 * list the adapter draws from. The fields page, refreshing and pulls are shared by the pull,
 * load-more and reload paths. A pull asks for page 1 and replaces the list, while load-more asks
 * for page and appends to it. A successful unfollow sends a broadcast and reloads the list as a
 * pull.
 */
package com.jallaria.quan.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.FollowUserAdapter;
import com.jallaria.quan.android.adapters.UserInfo;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.RefreshHeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFollowActivity extends BaseActivity {
	private RecyclerView recyclerView;

	private FollowUserAdapter adapter;
	private List<UserInfo> followList = new ArrayList<UserInfo>();

	private UserStorage sessionManager;

	private XRefreshView refreshView;

	/**
	 * Next page for load-more to request. It starts at 1, goes up only when a full page arrives,
	 * and goes back to 1 on a pull.
	 */
	private int page = 1;
	private int perPage = 20;

	/**
	 * True while a pull or reload is pending. It makes the request ask for page 1 and makes
	 * appendFollowItems replace the list instead of appending. It is cleared once a reply is
	 * handled.
	 */
	private boolean refreshing = false;
	// pulls sent so far
	private int pulls = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfollow);
		initToolbar();

		sessionManager = new UserStorage(this);

		TextView title = findViewById(R.id.toolbar_center_title);
		title.setText(R.string.title_activity_my_follow);

		refreshView = findViewById(R.id.refresher);
		refreshView.setCustomHeaderView(new RefreshHeaderView(this));
		refreshView.setPinnedTime(1000);
		// Caps how far the header can be dragged to a quarter of the screen height, for example
		// 480 px on a 1920 px screen.
		refreshView.setHeadMoveLargestDistence(getResources().getDisplayMetrics().heightPixels / 4);
		recyclerView = findViewById(R.id.swipe_target);

		refreshView.setPullRefreshEnable(true);
		refreshView.setPullLoadEnable(true);
		refreshView.setAutoLoadMore(true);
		refreshView.setPinnedTime(1000);
		refreshView.setHeadMoveLargestDistence(getResources().getDisplayMetrics().heightPixels / 4);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
		adapter = new FollowUserAdapter(this, followList);
		adapter.setCustomLoadMoreView(new XRefreshViewFooter(this));
		adapter.setFollowListener(unfollowClickListener);
		recyclerView.setAdapter(adapter);
		refreshView.setHideFooterWhenComplete(true);
		refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

			@Override
			public void onRefresh(boolean isPullDown) {
				super.onRefresh(isPullDown);
				// Set right away rather than inside the delayed task, so the 10 ms later load
				// already runs in page-1 replace mode.
				refreshing = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshing = true;
						loadFollowList();
					}
				}, 10);
			}

			@Override
			public void onLoadMore(boolean isSilence) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadFollowList();
					}
				}, 10);
			}
		});

		loadFollowList();
	}

	/**
	 * The adapter puts this on each row's button, and the clicked view's tag must hold that row's
	 * UserInfo.
	 */
	View.OnClickListener unfollowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final UserInfo user = (UserInfo) v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(MyFollowActivity.this);
			builder.setTitle("确认不关注此人？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					toggleFollow(user);
				}
			});
			builder.create().show();
		}
	};

	/**
	 * Sends the opposite of the user's current follow state. On success it broadcasts the change
	 * and reloads. A server failure shows the server's message, and an empty reply shows a network
	 * error.
	 */
	private void toggleFollow(final UserInfo user) {
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("service", "App.Fansystems.Focus");
				map.put("uid", sessionManager.loadProfile().getUid());
				map.put("focus_uid", user.getUid());
				// A behavior of 1 (or any positive value) sends "0", and 0 sends "1".
				map.put("behavior", user.getBehavior() > 0 ? "0" : "1");

				return HttpUtil.httpPost(MyFollowActivity.this, "http://api.circleapp.example", map);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			protected void handleResult(String result) {
				super.onPostExecute(result);
				if (StringChecks.isNullOrEmpty(result)) {
					showToast(R.string.network_err);
					return;
				}
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
						sendBroadcast(new Intent(BroadcastActions.followChangeAction));
						// Reloading as a pull clears the list and fetches it again from page 1, so
						// the unfollowed user drops out.
						reload();
					} else {
						showToast(obj.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void reload() {
		refreshing = true;
		loadFollowList();
	}

	private void loadFollowList() {
		new AsyncTask<String, Integer, String>() {
			// whether this request was sent for a pull, and the pulls sent up to it
			final boolean pull = refreshing;
			// A pull bumps pulls and keeps the new count, while a load-more keeps the current
			// count. For example, with pulls at 2, a load-more records 2; a later pull makes pulls
			// 3, so the load-more's reply sees 2 != 3 and is dropped.
			final int pullsSent = pull ? ++pulls : pulls;

			@Override
			protected void onPreExecute() {
				// The blocking spinner shows only on the first load that is not a pull.
				if (!refreshing && page == 1) {
					showProgress(R.string.loading);
				}
			}

			@Override
			protected String doInBackground(String... params) {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("service", "App.Fansystems.FocusList");
				map.put("uid", sessionManager.loadProfile().getUid());
				// This reads refreshing at run time on the worker thread, not the captured pull
				// value.
				map.put("page", refreshing ? "1" : String.valueOf(page));
				map.put("perpage", String.valueOf(perPage));

				return HttpUtil.httpPost(MyFollowActivity.this, "http://api.circleapp.example", map);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			protected void handleResult(String result) {
				dismissProgress();
				// a next page sent before a pull is dropped, whether it returns before or after the pull's reply, which replaces the list
				if (!pull && (refreshing || pullsSent != pulls)) return;
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
						JSONObject data = obj.getJSONObject("data");
						appendFollowItems(data);
					} else {
						showToast(obj.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.network_err);
				}
				// Stopping the header and clearing refreshing happen after success, a server error
				// and a parse failure alike, but not for a dropped reply.
				refreshView.stopRefresh();
				refreshing = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * If items is missing it is null, and that counts as empty only on page 1.
	 */
	private void appendFollowItems(JSONObject data) {
		JSONArray items = data.optJSONArray("items");

		if (refreshing) {
			followList.clear();
			page = 1;
		}

		if (refreshing) {
			refreshView.stopRefresh();
		}

		// An empty first page marks loading as complete and shows the no-follow view instead of
		// the list.
		if (page == 1 && (items == null || items.length() == 0)) {
			refreshView.setLoadComplete(true);
			adapter.notifyDataSetChanged();
			findViewById(R.id.no_follow).setVisibility(View.VISIBLE);
			return;
		} else {
			findViewById(R.id.no_follow).setVisibility(View.GONE);
		}

		int oldSize = followList.size();

		for (int i = 0; i < items.length(); i++) {
			followList.add(new UserInfo(items.optJSONObject(i)));
		}

		// a full page means more items may follow
		if (items.length() < perPage) {
			refreshView.setLoadComplete(true);
		} else {
			// With perPage 20, a reply of 20 items moves page to 2 and keeps load-more on, while 7
			// items marks loading as complete.
			page++;
			refreshView.setLoadComplete(false);
		}

		// A first batch, after a clear, gets a full redraw. Later batches only announce the new
		// range, for example oldSize 20 plus 20 items inserts positions 20 to 39.
		if (oldSize == 0) {
			adapter.notifyDataSetChanged();
		} else {
			adapter.notifyItemRangeInserted(oldSize, items.length());
		}
	}
}
