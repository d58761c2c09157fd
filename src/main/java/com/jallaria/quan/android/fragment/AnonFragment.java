/*
 * Hosts a three-page pager of feeds (follow feed, media list and anonymous list) under three tab
 * titles with a sliding indicator, plus search and publish buttons and a notification floater.
 * onCreateView builds the pages and wires the titles, then posts a click on the middle title so
 * the pager opens on page 1. The indicator's positions are computed once after the first layout,
 * and onPageScrolled then moves it. Outside callers can refresh the lists and drive the floater. A
 * floater click listener set before the view exists is stored and attached when the view is
 * created.
 */
package com.jallaria.quan.android.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.BaseActivity;
import com.jallaria.quan.android.activity.LoginActivity;
import com.jallaria.quan.android.activity.PublishActivity;
import com.jallaria.quan.android.activity.SearchActivity;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.views.AnonListView;
import com.jallaria.quan.android.views.MediaFeedView;
import com.jallaria.quan.android.views.MediaListView;

public class AnonFragment extends BaseFragment {


	private ImageView publishButton;
	private ImageView searchButton;


	private ViewPager pager;
	private AnonPagerAdapter pagerAdapter;

	private TextView floaterView;

	private MediaListView quanList;

	private View followTitle;

	private View mediaTitle;

	private View anonTitle;

	private AnonListView anonList;

	private MediaFeedView followList;

	private UserStorage accountManager;

	/**
	 * Kept so that a listener set before onCreateView can be attached once floaterView exists.
	 */
	View.OnClickListener floaterClickListener;


	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixel) {
			System.out.println("scroll " + position + " " + offsetPixel);
			// Scales the scroll offset from screen width to one indicator step, which assumes the
			// pager spans the full screen width. With a step of 120 and 540 px scrolled on a 1080
			// px screen, the indicator moves 60 px past the current page's slot. Before the first
			// layout indicatorStep is 0, so the indicator stays put.
			int scrolled = (indicatorStep * offsetPixel) / getResources().getDisplayMetrics().widthPixels;
			int x = indicatorStartX + (indicatorStep * position) + scrolled;
			indicator.setTranslationX(x);
		}

		@Override
		public void onPageSelected(int position) {
			// Exactly one title is marked selected, the one matching the page index.
			followTitle.setSelected(position == 0);
			mediaTitle.setSelected(position == 1);
			anonTitle.setSelected(position == 2);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	public void refreshMediaList(){
		if (quanList != null) {
			quanList.refresh();
		}
	}

	public void refreshFollowList(){
		if (followList != null) {
			followList.refresh();
		}
	}


	/**
	 * Refreshes all three lists and scrolls the anonymous list back to the top. Each list is
	 * skipped until onCreateView has created it.
	 */
	public void refreshAll(){
		if (anonList != null) {
			anonList.scrollToTopAndRefresh();
		}
		if (followList != null) {
			followList.refresh();
		}
		if (quanList != null) {
			quanList.refresh();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.anon_account, null);

		accountManager = new UserStorage(getActivity());
		pager = root.findViewById(R.id.pager);
		// With a limit of 3 and only 3 pages, no page is destroyed once created, so each list
		// keeps its state across tab switches.
		pager.setOffscreenPageLimit(3);
		pagerAdapter = new AnonPagerAdapter();
		pager.setAdapter(pagerAdapter);
		anonList = new AnonListView(getActivity());

		floaterView = root.findViewById(R.id.floater);
		if (floaterClickListener != null) {
			floaterView.setOnClickListener(floaterClickListener);
		}


		quanList = new MediaListView(getActivity()); 
		followList = new MediaFeedView(getActivity());
		pager.setOnPageChangeListener(pageChangeListener);

		followTitle = root.findViewById(R.id.follow_title);
		mediaTitle = root.findViewById(R.id.media_title);
		anonTitle = root.findViewById(R.id.anon_title);

		indicator = root.findViewById(R.id.indicator);
		// Once the titles are laid out, compute where the indicator sits under the first and last title.
		followTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Waits for a layout that gives the title a size, then removes itself, so the
				// positions are computed once. For example, a follow title at 0 with width 120, a
				// 40 px indicator and an anon title spanning 240 to 360 give start 40, end 320 and
				// step (320−40−40)/2 = 120. Page 2 then puts the indicator at 40+240 = 280,
				// centred under the anon title.
				if (followTitle.getWidth() > 0 && followTitle.getHeight() > 0) {
					indicatorStartX = followTitle.getLeft() + (followTitle.getWidth() - indicator.getWidth()) / 2;
					indicatorEndX = anonTitle.getRight() - (anonTitle.getWidth() - indicator.getWidth()) / 2;
					indicatorStep = (indicatorEndX - indicatorStartX - indicator.getWidth()) / 2;
					indicator.setTranslationX(indicatorStartX);
					// Shown here, once its position has been set.
					indicator.setVisibility(View.VISIBLE);
					followTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		followTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0, true);
				
			}
		});
		mediaTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1, true);
			
				
			}
		});
		anonTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(2, true);
				
			}
		});
		searchButton = root.findViewById(R.id.search);
		publishButton = root.findViewById(R.id.publish);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent =
						new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);

			}
		});
		publishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Logged-in users choose between a public and an anonymous post in a full-width
				// dialog; everyone else is sent to LoginActivity.
				if (accountManager.loadProfile().isLoggedIn()) {
					final Dialog dialog = new Dialog(getActivity(), R.style.custom_dialog);
					dialog.setContentView(R.layout.publish_choose);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);

					Window w = dialog.getWindow();
					WindowManager.LayoutParams lp = w.getAttributes();
					lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
					lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
					lp.gravity = Gravity.CENTER;
					w.setAttributes(lp);

					dialog.show();
					View left =
							dialog.findViewById(R.id.left);
					left.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v1) {

							Intent intent =
									new Intent(getActivity(), PublishActivity.class);
							// false opens a public post; the right button passes true for an
							// anonymous one.
							intent.putExtra("anon", false);
							startActivity(intent);
							dialog.dismiss();

						}
					});
					View right =
							dialog.findViewById(R.id.right);
					right.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v1) {

							Intent intent =
									new Intent(getActivity(), PublishActivity.class);
							intent.putExtra("anon", true);
							startActivity(intent);
							dialog.dismiss();

						}
					});
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		// Posted so that the click runs after this view has been returned. Clicking the middle
		// title makes page 1 the opening page and marks its title selected.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				AnonFragment.this.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mediaTitle.performClick();
					}
				});
				
			}
		});
		return root;
	}

	private int indicatorStartX;
	private int indicatorEndX;

	private int indicatorStep;

	private View indicator;


	private void showToast(String msg) {
		((BaseActivity) getActivity()).showToast(msg);
	}



	/**
	 * Serves the three list views as pages. Each page's key is the view itself, which is why
	 * isViewFromObject compares by identity.
	 */
	class AnonPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(@NonNull View v, @NonNull Object key) {
			return v == key;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			// Only detaches the view; the list object still holds it, so instantiateItem can add
			// the same view again.
			container.removeView((View) object);
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			View view = null;
			if (position == 0) {
				view = followList.getView();
			} else if (position == 1) {
				view = quanList.getView();
			} else {
				view = anonList.getView();
			}

			container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return view;
		}

		@Nullable
		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return "关注";
			} else if (position == 1) {
				return "圈子";
			} else {
				return "匿名";
			}
		}

	}


	/**
	 * A count of 0 hides the floater; otherwise the floater shows the count. The count is also
	 * stored as the view's tag. Before onCreateView the call does nothing.
	 */
	public void updateFloater(int count){
		if (floaterView == null) {
			return;
		}
		if (count == 0) {
			floaterView.setVisibility(View.GONE);
		} else{
			floaterView.setText(count + "条新通知" + "   >");
			floaterView.setVisibility(View.VISIBLE);
		}
		floaterView.setTag(count);
	}

	/**
	 * Attaches the listener at once when the view exists and resets its tag to 0; otherwise
	 * onCreateView attaches the stored listener later.
	 */
	public void setFloaterClickListener(View.OnClickListener listener){
		this.floaterClickListener = listener;
		if (floaterView != null) {
			floaterView.setOnClickListener(listener);
			floaterView.setTag(0);
			System.out.println("floater is not null");
		} else {
			System.out.println("floater null");
		}

	}
}
