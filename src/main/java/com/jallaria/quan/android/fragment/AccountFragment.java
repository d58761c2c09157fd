/*
 * Shows the account screen: avatar, name, summary, follower, follow and post counts, a
 * verification badge, the countdown for changing the anonymous identity, an unread-message badge
 * and two global market figures. onCreateView binds the views once, then refreshUserInfo redraws
 * them from the profile that UserStorage loads. On resume, or on becoming visible, a logged-in
 * user's profile is fetched again by UserInfoTask, which saves the merged result, broadcasts a
 * profile change and redraws. MarketTask fetches the market figures separately. Most entries send
 * a logged-out user to LoginActivity, but only launches made with REQUEST_LOGIN come back through
 * onActivityResult to trigger a redraw.
 */
package com.jallaria.quan.android.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.AuthActivity;
import com.jallaria.quan.android.activity.BaseActivity;
import com.jallaria.quan.android.activity.ChangeActivity;
import com.jallaria.quan.android.activity.CollectActivity;
import com.jallaria.quan.android.activity.ContactActivity;
import com.jallaria.quan.android.activity.LoginActivity;
import com.jallaria.quan.android.activity.MessageActivity;
import com.jallaria.quan.android.activity.MyFanActivity;
import com.jallaria.quan.android.activity.MyFollowActivity;
import com.jallaria.quan.android.activity.MyPublishActivity;
import com.jallaria.quan.android.activity.ProfileActivity;
import com.jallaria.quan.android.activity.SettingActivity;
import com.jallaria.quan.android.activity.UserPageActivity;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AvatarDisplayOptions;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AccountFragment extends BaseFragment {

	/**
	 * Request code for login launches whose return should redraw the account views;
	 * onActivityResult redraws on it whatever the result code is.
	 */
	public static final int REQUEST_LOGIN = 6;

	static final String TAG = "AccountFragment";


	private TextView dotView;


	private ImageView avatarView;

	private TextView nickView;

	private TextView descView;

	private TextView timeView;

	private TextView quanCountView;
	private TextView followCountView;
	private TextView fansCountView;

	private TextView info1View;
	private TextView info2View;

	/**
	 * Source of the stored profile; every click handler and refresh calls loadProfile on it at
	 * that moment instead of holding a profile in a field.
	 */
	UserStorage accountManager;

	/**
	 * Set only by refreshAnonCountdown: true when the change interval has passed or the stored
	 * change time is 0.
	 */
	private boolean canChangeAnon;


	/**
	 * Opens AuthActivity. It is shown when the status is 0 or the user is logged out, and hidden
	 * whenever statusView shows a badge.
	 */
	private View bigVView;

	private ImageView statusView;

	/**
	 * A tap on the account header opens ProfileActivity when logged in. Otherwise login starts for
	 * a result, so the header redraws on return.
	 */
	View.OnClickListener accountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (accountManager.loadProfile().isLoggedIn()) {
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
		}
	};

	/**
	 * Looks up every view this fragment updates and attaches the click handlers. It must run
	 * before refreshUserInfo, which writes to these fields.
	 */
	private void bindViews(View root) {
		dotView = root.findViewById(R.id.dot);

		avatarView = root.findViewById(R.id.avatar);
		nickView = root.findViewById(R.id.nick);
		descView = root.findViewById(R.id.desc);
		timeView = root.findViewById(R.id.time_text);

		quanCountView = root.findViewById(R.id.quan_count);
		followCountView = root.findViewById(R.id.follow_count);
		fansCountView = root.findViewById(R.id.fans_count);

		info1View = root.findViewById(R.id.info1);
		info2View = root.findViewById(R.id.info2);

		root.findViewById(R.id.group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ContactActivity.class);
				startActivity(intent);
			}
		});
		root.findViewById(R.id.account_layout).setOnClickListener(accountClickListener);

		root.findViewById(R.id.change_anon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!accountManager.loadProfile().isLoggedIn()) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivityForResult(intent, REQUEST_LOGIN);
				} else {
					// Recomputes the countdown first, so canChangeAnon reflects the current time
					// rather than the value from the last redraw. If the interval has not passed,
					// the tap only updates the text.
					refreshAnonCountdown();
					if (canChangeAnon) {
						Intent intent = new Intent(getActivity(), ChangeActivity.class);
						startActivity(intent);
					}
				}
			}
		});

		root.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingActivity.class);
				startActivity(intent);
			}
		});
		root.findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (accountManager.loadProfile().isLoggedIn()) {
					Intent intent = new Intent(getActivity(), MessageActivity.class);
					startActivity(intent);
				} else {
					// Plain startActivity, so no onActivityResult redraw follows; after login the
					// views are refreshed by the onResume fetch instead.
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}

			}
		});
		root.findViewById(R.id.publish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (accountManager.loadProfile().isLoggedIn()) {
					Intent intent = new Intent(getActivity(), MyPublishActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}

			}
		});
		bigVView = root.findViewById(R.id.bigv);
		bigVView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (accountManager.loadProfile().isLoggedIn()) {
					Intent intent = new Intent(getActivity(), AuthActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		statusView = root.findViewById(R.id.status);
		root.findViewById(R.id.follow_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (accountManager.loadProfile().isLoggedIn()) {
					Intent intent = new Intent(getActivity(), MyFollowActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		root.findViewById(R.id.fan_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (accountManager.loadProfile().isLoggedIn()) {
					Intent intent = new Intent(getActivity(), MyFanActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		root.findViewById(R.id.quan_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!accountManager.loadProfile().isLoggedIn()) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					return;
				}
				Intent intent = new Intent(getActivity(), UserPageActivity.class);
				// The user page is opened for the stored uid, passed under the extra "uid".
				intent.putExtra("uid", accountManager.loadProfile().getUid());
				startActivity(intent);
			}
		});

		root.findViewById(R.id.collect_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!accountManager.loadProfile().isLoggedIn()) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					return;
				}
				Intent intent = new Intent(getActivity(), CollectActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Shows how long until the anonymous identity can be changed again, and sets canChangeAnon.
	 * The text is still computed when logged out, though timeView is then hidden.
	 */
	private void refreshAnonCountdown() {

		if (!accountManager.loadProfile().isLoggedIn()) {
			timeView.setVisibility(View.GONE);
		} else {
			timeView.setVisibility(View.VISIBLE);
		}

		long lastChange = ChangeActivity.getLastChangeTime(getActivity());
		long passed = System.currentTimeMillis() - lastChange;
		// A stored change time of 0 is treated as no change yet, so a change is allowed at once.
		if (lastChange == 0l || passed > ChangeActivity.CHANGE_INTERVAL_MILLIS) {
			timeView.setText("可以换一次匿名");
			canChangeAnon = true;
		} else {
			canChangeAnon = false;
			// Remaining milliseconds are cut to whole seconds, then split into hours and minutes,
			// and leftover seconds are dropped. For example, 5,430,000 ms gives 5430 s, which is 1
			// hour and 1830/60 = 30 minutes. Under one hour only minutes are shown, so the last 59
			// seconds read as 0 minutes.
			long remains = (ChangeActivity.CHANGE_INTERVAL_MILLIS - passed) / 1000;
			int remainHour = (int) (remains / 3600l);
			int remainMinute = (int) (remains % 3600l / 60);
			if (remainHour == 0) {
				timeView.setText("距下次换匿名还有" + remainMinute + "分");
			} else {
				timeView.setText("距下次换匿名还有" + remainHour + "小时" + remainMinute + "分");
			}
		}
	}

	/**
	 * Redraws the header, counts and badge from the stored profile. When logged out it shows the
	 * default avatar, a login prompt and zero counts.
	 */
	private void refreshUserInfo() {
		UserProfile profile = accountManager.loadProfile();

		if (!profile.isLoggedIn()) {
			avatarView.setImageResource(R.drawable.default_avatar);
			nickView.setText("未登录/注册");
			descView.setVisibility(View.GONE);
		} else {
			// An empty or missing avatar URL falls back to the bundled default. Otherwise
			// ImageLoader loads it with disk and memory caching and shows the same default on
			// failure.
			if (StringChecks.isNullOrEmpty(profile.getRealAvatar())) {
				avatarView.setImageResource(R.drawable.default_avatar);
			} else {
				ImageLoader.getInstance().displayImage(profile.getRealAvatar(), avatarView,
						new DisplayImageOptions.Builder().displayer(new AvatarDisplayOptions()).cacheOnDisk(true).cacheInMemory(true).showImageOnFail(R.drawable.default_avatar).considerExifParams(true).build());
			}
			nickView.setText(profile.getRealName());

			descView.setText(profile.getRealSummary());
			if (!StringChecks.isNullOrEmpty(profile.getRealSummary())) {
				descView.setVisibility(View.VISIBLE);
			} else {
				descView.setVisibility(View.GONE);
			}
		}
		// Runs on every redraw, so the countdown's visibility follows the current login state.
		refreshAnonCountdown();

		if (profile.isLoggedIn()) {
			fansCountView.setText(String.valueOf(profile.getFollower()));
			followCountView.setText(String.valueOf(profile.getFollow()));
			quanCountView.setText(String.valueOf(profile.getCertificationSum()));
			// Status 0 shows the verification entry, 1 shows the big_v1 badge, and any other value
			// shows big_v2; whenever a badge shows, the entry is hidden.
			int status = Integer.valueOf(profile.getUserStatus());
			if (status == 0) {
				bigVView.setVisibility(View.VISIBLE);
				statusView.setVisibility(View.GONE);
			} else {
				statusView.setVisibility(View.VISIBLE);
				if (status == 1) {
					statusView.setImageResource(R.drawable.big_v1);
				} else {
					statusView.setImageResource(R.drawable.big_v2);
				}
				bigVView.setVisibility(View.GONE);
			}
		} else {
			fansCountView.setText("0");
			followCountView.setText("0");
			quanCountView.setText("0");
			bigVView.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.GONE);
		}

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.layout_account, null);

		// UserStorage must exist before bindViews and refreshUserInfo, because their handlers and
		// redraw read it.
		accountManager = new UserStorage(getActivity());
		bindViews(root);
		refreshUserInfo();

		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Redraws on any result of a login request, including a cancelled one, so the header
		// matches whatever is stored.
		if (requestCode == REQUEST_LOGIN) {
			refreshUserInfo();
		}
	}

	@Override
	public void onResume() {
		// When isAdded() holds, the profile of a logged-in user is re-fetched in the background, and the
		// countdown and badge are redrawn. Market figures are fetched on every call, whether or
		// not isAdded() holds.
		super.onResume();
		if (isAdded()) {
			UserProfile profile = accountManager.loadProfile();
			if (profile.isLoggedIn()) {
				// Only a logged-in profile is fetched. The redraw happens later in applyUserInfo,
				// not here.
				new UserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			refreshAnonCountdown();
			System.out.println("check onresume");
			updateMessageBadge();
		}

		new MarketTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	// Expresses the amount in units of one hundred million (亿).
	private String formatYi(long amount) {

		// Integer division truncates: 250,000,000,000 gives 2500亿, and any amount under
		// 100,000,000 gives 0亿.
		return (amount / (100000000L)) + "亿";
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Same refresh as onResume() when becoming visible with isAdded() true, but without the market fetch.
		super.onHiddenChanged(hidden);
		if (!hidden && isAdded()) {
			UserProfile profile = accountManager.loadProfile();
			if (profile.isLoggedIn()) {
				new UserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			refreshAnonCountdown();
			System.out.println("check hiddenchanged");
			updateMessageBadge();
		}
	}

	/**
	 * Lets other components force a redraw from the stored profile without any network fetch.
	 */
	public void refresh() {

		refreshUserInfo();
	}

	public void updateMessageBadge() {
		if (!isAdded()) {
			return;
		}
		// The unread total is the sum of five stored counters read through
		// MessageActivity.getValue. A total of 0 hides the dot; otherwise the dot shows the
		// number.
		int number =
				MessageActivity.getValue(getActivity(), "App.Fansystems.Informationsum")
						+ MessageActivity.getValue(getActivity(), "App.Approval.Meapprovalsum")
						+ MessageActivity.getValue(getActivity(), "App.Comment.Mecommentsum")
						+ MessageActivity.getValue(getActivity(), "App.Mediaapproval.Meapprovalsum")
						+ MessageActivity.getValue(getActivity(), "App.Mediacomment.Mecommentsum");
		// dotView is null only until bindViews has run.
		if (dotView != null) {
			if (number == 0) {
				dotView.setVisibility(View.GONE);
			} else {
				dotView.setVisibility(View.VISIBLE);
				dotView.setText(String.valueOf(number));
			}
		}
	}

	private void showToast(String msg) {
		((BaseActivity) getActivity()).showToast(msg);
	}

	private void showToast(int resId) {
		((BaseActivity) getActivity()).showToast(resId);
	}

	/**
	 * Fetches the current user's profile with HttpUtil.httpPost on a pool thread and merges it
	 * into the stored profile on the main thread.
	 */
	class UserInfoTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return fetchUserInfo(params);
		}

		protected String fetchUserInfo(String... unused) {
			// TreeMap keeps the parameters ordered by key; only the service name is sent.
			Map<String, String> params = new TreeMap<String, String>();
			params.put("service", "App.User.Getuserinfo");

			return HttpUtil.httpPost(getActivity(), "https://api.circle.example", params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			applyUserInfo(result);

		};

		/**
		 * A null response does nothing, and a ret other than SUCCESS_CODE leaves the stored
		 * profile untouched. On success the data object is merged into the stored profile, saved,
		 * announced with a profileChangeAction broadcast, and the views are redrawn. Any parse
		 * error is printed and swallowed, leaving the views as they were.
		 */
		protected void applyUserInfo(String result) {
			super.onPostExecute(result);
			if (result == null) {
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				int ret = json.getInt("ret");

				if (ret == HttpUtil.SUCCESS_CODE) {

					JSONObject data = json.getJSONObject("data");
					UserProfile profile = accountManager.loadProfile();
					profile.updateFrom(data);
					profile.saveToPreferences(getActivity());

					final Intent intent = new Intent(BroadcastActions.profileChangeAction);
					getActivity().sendBroadcast(intent);
					refreshUserInfo();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches global market totals and fills the two info lines. It runs on every onResume,
	 * whether or not anyone is logged in.
	 */
	class MarketTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return fetchMarketData(params);
		}

		protected String fetchMarketData(String... unused) {
			Map<String, String> params = new TreeMap<String, String>();
			params.put("service", "App.News.Getglobal");

			return HttpUtil.httpPost(getActivity(), "https://api.circle.example", params);
		}

		@Override
		protected void onPostExecute(String result) {
			showMarketData(result);
		}

		protected void showMarketData(String result) {
			super.onPostExecute(result);

			// A null or empty response is skipped. Otherwise the figures are read from
			// data.data.quotes under USD and CNY, and any parse failure is printed and swallowed.
			if (!StringChecks.isNullOrEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					JSONObject data = json.getJSONObject("data").getJSONObject("data").getJSONObject("quotes");
					JSONObject usd = data.getJSONObject("USD");
					JSONObject cny = data.getJSONObject("CNY");

					info1View.setVisibility(View.VISIBLE);
					info2View.setVisibility(View.VISIBLE);
					// Each line pairs the USD total with the CNY total, both cut to whole 亿 by
					// formatYi.
					info1View.setText("24h成交量：$" + formatYi(usd.getLong("total_volume_24h")) + " ≈ "
							+ formatYi(cny.getLong("total_volume_24h")));
					info2View.setText("全球总市值：$" + formatYi(usd.getLong("total_market_cap")) + " ≈ "
							+ formatYi(cny.getLong("total_market_cap")));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

	}
}
