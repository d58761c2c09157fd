/*
 * Lists the user's own published posts with pull-to-refresh and auto load-more, and lets the user
 * delete, like, open or comment on each one. The paging works as in MyFollowActivity, using page,
 * refreshing and pulls with the same rule for dropping stale load-more replies. loadPublishList
 * fetches on a pool thread, and appendPublishItems replaces or appends items in publishList, which
 * the adapter draws from. The item listeners read a position from the clicked view's tag and use
 * it to index publishList. A delete removes the item locally and broadcasts a publish change.
 */
package com.jallaria.quan.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.AnonAdapter;
import com.jallaria.quan.android.adapters.AnonBean;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.views.RefreshHeaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPublishActivity extends BaseActivity {

	private XRefreshView refreshView;
	private RecyclerView recyclerView;
	private AnonAdapter adapter;

	private UserStorage sessionManager;

	private boolean refreshing = false;
	// pulls sent so far
	private int pulls = 0;
	private List<AnonBean> publishList = new ArrayList<AnonBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypublish);
		initToolbar();
		sessionManager = new UserStorage(this);

		initViews();
		// The first load runs with refreshing false and page 1, so it shows the progress spinner.
		loadPublishList();

		findViewById(R.id.publish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyPublishActivity.this, PublishActivity.class));
				// finish takes this screen off the back stack, so going back from PublishActivity
				// does not return here.
				finish();
			}
		});
	}

	private void initViews() {
		TextView title = findViewById(R.id.toolbar_center_title);
		title.setText(R.string.title_activity_mypublish);

		refreshView = findViewById(R.id.refresher);
		refreshView.setPinnedTime(1000);
		refreshView.setHeadMoveLargestDistence(getResources().getDisplayMetrics().heightPixels / 4);
		refreshView.setCustomHeaderView(new RefreshHeaderView(this));

		recyclerView = findViewById(R.id.swipe_target);

		refreshView.setPullRefreshEnable(true);
		refreshView.setPullLoadEnable(true);
		refreshView.setAutoLoadMore(true);

		recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
		adapter = new AnonAdapter(this, publishList);
		adapter.setLikeListener(likeClickListener);
		adapter.setCustomLoadMoreView(new XRefreshViewFooter(this));
		adapter.setDeleteListener(deleteClickListener);
		adapter.setItemClickListener(contentClickListener);
		adapter.setCommentListener(editClickListener);
		recyclerView.setAdapter(adapter);
		refreshView.setHideFooterWhenComplete(true);
		refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

			@Override
			public void onRefresh(boolean isPullDown) {
				super.onRefresh(isPullDown);
				// Set before the 10 ms delay so the posted load asks for page 1 and replaces the
				// list.
				refreshing = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadPublishList();
					}
				}, 10);
			}

			@Override
			public void onLoadMore(boolean isSilence) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadPublishList();
					}
				}, 10);
			}
		});
	}

	/**
	 * Next page for load-more to request. It goes up only on a full page and goes back to 1 on a
	 * pull.
	 */
	int page = 1;
	int perPage = 20;

	private void loadPublishList() {
		new AsyncTask<String, Integer, String>() {
			// whether this request was sent for a pull, and the pulls sent up to it
			final boolean pull = refreshing;
			// A pull bumps pulls and keeps the new count, and a load-more keeps the current one.
			// Any pull sent after a load-more therefore makes that load-more's reply be dropped.
			final int pullsSent = pull ? ++pulls : pulls;

			@Override
			protected void onPreExecute() {
				if (!refreshing && page == 1) {
					showProgress(R.string.loading);
				}
			}

			@Override
			protected String doInBackground(String... params) {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("service", "App.Circle.MeList");
				// This reads refreshing at run time, so a pull started while the task is queued
				// also turns this request into a page-1 fetch.
				map.put("page", refreshing ? "1" : String.valueOf(page));
				map.put("perpage", String.valueOf(perPage));

				return HttpUtil.httpPost(MyPublishActivity.this, "http://api.circleapp.example", map);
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
						// getJSONArray throws when items is missing, and the catch below then
						// shows a network error.
						appendPublishItems(data.getJSONArray("items"));
					} else {
						showToast(obj.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.network_err);
				}
				// Runs after success, a server error or a parse failure, but not after a dropped
				// reply.
				refreshView.stopRefresh();
				refreshing = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Unlike the follow list, this always redraws the whole adapter, even when it only appends.
	 */
	private void appendPublishItems(JSONArray items) {
		if (refreshing) {
			publishList.clear();
			page = 1;
		}

		// An empty first page, including right after a pull clears the list, shows the no-data
		// view and turns load-more off.
		if (page == 1 && items.length() == 0) {
			refreshView.setLoadComplete(true);
			adapter.notifyDataSetChanged();
			findViewById(R.id.no_data).setVisibility(View.VISIBLE);
			return;
		}
		findViewById(R.id.no_data).setVisibility(View.GONE);

		if (refreshing) {
			refreshView.stopRefresh();
		}

		for (int i = 0; i < items.length(); i++) {
			publishList.add(new AnonBean(items.optJSONObject(i)));
		}

		// With perPage 20, a reply of 20 items moves page to 2, and 12 items marks loading as
		// complete.
		if (items.length() < perPage) {
			refreshView.setLoadComplete(true);
		} else {
			page++;
			refreshView.setLoadComplete(false);
		}

		adapter.notifyDataSetChanged();

	}

	/**
	 * The tag holds the row's position in publishList, as an Integer.
	 */
	View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int position = (Integer) v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(MyPublishActivity.this);
			builder.setMessage("确认删除您发布的内容？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					deletePublish(position);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
	};

	View.OnClickListener contentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			Intent intent = new Intent(MyPublishActivity.this, ContentActivity.class);
			intent.putExtra("data", publishList.get(position));
			startActivity(intent);
		}
	};

	View.OnClickListener editClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			Intent intent = new Intent(MyPublishActivity.this, ContentActivity.class);
			intent.putExtra("data", publishList.get(position));
			// Opens the same ContentActivity as a plain item click, but adds the input flag set to
			// true.
			intent.putExtra("input", true);
			startActivity(intent);
		}
	};

	View.OnClickListener likeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A user who is not logged in is sent to LoginActivity and no request is made.
			boolean isLogin = sessionManager.loadProfile().isLoggedIn();
			if (!isLogin) {
				startActivity(new Intent(MyPublishActivity.this, LoginActivity.class));
				return;
			}

			final int position = (Integer) v.getTag();
			final AnonBean bean = publishList.get(position);

			new AsyncTask<String, Integer, String>() {
				@Override
				protected void onPreExecute() {
					showProgress(R.string.loading);
				}

				@Override
				protected String doInBackground(String... params) {
					Map<String, String> map = new TreeMap<String, String>();
					map.put("service", "App.Approval.Approval");
					map.put("tid", bean.getId());
					// The like state is 0 or 1, so 1 minus it sends the opposite: a state of 0
					// sends "1" and a state of 1 sends "0".
					map.put("behavior", Integer.toString(1 - bean.getZstate()));

					return HttpUtil.httpPost(MyPublishActivity.this, "http://api.circleapp.example", map);
				}

				@Override
				protected void onPostExecute(String result) {
					handleResult(result);
				}

				protected void handleResult(String result) {
					dismissProgress();
					try {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
							// flip the like state and adjust the like count to match
							bean.setZstate(1 - bean.getZstate());
							// For example, approval 5 with state 0 becomes state 1 and approval 6
							// after success.
							if (bean.getZstate() == 1) {
								bean.setApproval(bean.getApproval() + 1);
							} else {
								bean.setApproval(bean.getApproval() - 1);
							}
							// Uses the position captured at click time to redraw only that row.
							adapter.notifyItemChanged(position);
						} else {
							showToast(obj.getString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					refreshing = false;
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	/**
	 * The bean is read at call time, but on success the item is removed by position.
	 */
	private void deletePublish(final int position) {
		final AnonBean bean = publishList.get(position);
		new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				showProgress(R.string.loading);
			}

			@Override
			protected String doInBackground(String... params) {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("service", "App.Circle.Delete");
				map.put("id", bean.getId());

				return HttpUtil.httpPost(MyPublishActivity.this, "http://api.circleapp.example", map);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			protected void handleResult(String result) {
				dismissProgress();
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
						publishList.remove(position);
						adapter.notifyItemRemoved(position);
						// Rows after the removed one have moved up by one, so they are rebound to
						// match the position tags the listeners read. Removing position 2 of 10
						// leaves 9 items and rebinds 7 rows starting at 2.
						adapter.notifyItemRangeChanged(position, publishList.size() - position);
						showToast("删除成功");
						// Tells broadcast receivers that the set of published posts has changed.
						sendBroadcast(new Intent(BroadcastActions.publishSuccessAction));
					} else {
						showToast(obj.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				refreshing = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
