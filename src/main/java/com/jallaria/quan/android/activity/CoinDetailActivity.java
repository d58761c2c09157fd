/*
 * Shows one coin's detail screen: a header with price and change figures, a price chart chosen by
 * period, an info tab that reveals a description block, and below them a paged list of tickers fed
 * to BourseAdapter. onCreate reads the coin's identifiers from the launching intent and builds the
 * views. It then calls loadCoinList, which on the first page or a pull also fetches the header
 * info and the day chart. Each fetch is a local AsyncTask that posts a form to the service and
 * parses its JSON on the main thread. The fields page, maxPage, isRefreshing and pulls are shared
 * by the list requests and the refresh control's callbacks, and they decide which list replies are
 * kept.
 */
package com.jallaria.quan.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.BourseAdapter;
import com.jallaria.quan.android.adapters.CoinTicker;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.ChartMarkerView;
import com.jallaria.quan.android.views.RefreshHeaderView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both chart listener interfaces so setupChart can register the activity itself with
 * the chart.
 */
public class CoinDetailActivity extends BaseActivity implements
		OnChartGestureListener, OnChartValueSelectedListener {
	
	/**
	 * These come from the intent extras. coinName titles the screen and goes to the info request
	 * and the search screen, while the list and chart requests send coinCode as their name
	 * parameter.
	 */
	private String coinName;
	private String coinCode;
	private String platform;
	private String market;

	private UserStorage userStorage;
	
	private XRefreshView refreshView;
	private RecyclerView recyclerView;
    private BourseAdapter adapter;
    private View headerView;
    private View contentView;
    /**
     * Holds the last capture of contentView taken by the share button; the same bitmap is shown in
     * the preview and handed to the share dialog.
     */
    private Bitmap drawingCache;

	/**
	 * True from the start of a pull-to-refresh until its list reply is handled. While it is set,
	 * the list request asks for page 1, no progress dialog is shown, and appendCoinList replaces
	 * the list instead of adding to it.
	 */
	private boolean isRefreshing = false;
	// pulls sent so far
	private int pulls = 0;
	/**
	 * The adapter was given this same list, so it is changed in place and the adapter notified
	 * rather than the field being reassigned.
	 */
	private List<CoinTicker> coinList = new ArrayList<>();
	/**
	 * Page count from the last accepted list reply; it is zero until one arrives.
	 */
	private int maxPage;
	/**
	 * Next page to request. appendCoinList advances it after each accepted reply, e.g. with
	 * maxPage 3 it becomes 4 after the third page and load-more is marked complete.
	 */
	private int page = 1;

	/**
	 * Switches to the info tab: highlights its label and underline, reveals desc_layout and turns
	 * off load-more and the footer, so the ticker list cannot grow while the description shows.
	 * bindCoinInfo attaches it once the info reply arrives.
	 */
	View.OnClickListener infoClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			((TextView)headerView.findViewById(R.id.price_btn)).setTextColor(getResources().getColor(R.color.label_color));
			headerView.findViewById(R.id.price_idc).setVisibility(View.INVISIBLE);
			((TextView)headerView.findViewById(R.id.info_btn)).setTextColor(getResources().getColor(R.color.app_color));
			headerView.findViewById(R.id.info_idc).setVisibility(View.VISIBLE);
			refreshView.setPullLoadEnable(false);
        	refreshView.setAutoLoadMore(false);
        	headerView.findViewById(R.id.desc_layout).setVisibility(View.VISIBLE);
        	refreshView.setLoadComplete(true);
        	adapter.insideEnableFooter(false);
		}
		
	};

	/**
	 * Switches back to the price tab and reverses the info tab's changes. Load-complete is
	 * recomputed from page and maxPage rather than cleared, so a list that was fully loaded stays
	 * complete.
	 */
	View.OnClickListener priceClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			((TextView)headerView.findViewById(R.id.price_btn)).setTextColor(getResources().getColor(R.color.app_color));
			headerView.findViewById(R.id.price_idc).setVisibility(View.VISIBLE);
			((TextView)headerView.findViewById(R.id.info_btn)).setTextColor(getResources().getColor(R.color.label_color));
			headerView.findViewById(R.id.info_idc).setVisibility(View.INVISIBLE);
			refreshView.setPullLoadEnable(true);
        	refreshView.setAutoLoadMore(true);
        	headerView.findViewById(R.id.desc_layout).setVisibility(View.GONE);
        	adapter.insideEnableFooter(true);
        	refreshView.setLoadComplete(page > maxPage);
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coin_detail);

		initToolbar();
		
		// The drawing cache is enabled up front, with a white background colour, so the share
		// button can capture this layout.
		contentView = findViewById(R.id.main_layout);
		contentView.setDrawingCacheEnabled(true);
		contentView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		contentView.setDrawingCacheBackgroundColor(Color.WHITE);
        
		coinName = this.getIntent().getStringExtra("name");
		coinCode = this.getIntent().getStringExtra("code");
		platform = this.getIntent().getStringExtra("platform");
		market = this.getIntent().getStringExtra("market");

		TextView title = findViewById(R.id.toolbar_center_title);
		title.setTextColor(getResources().getColor(R.color.text_color));
		title.setText(coinName+"（全网）");

		userStorage = new UserStorage(this);

		// initViews must run before loadCoinList, because the requests and selectPeriod use the
		// header, chart and adapter that it builds.
		initViews();

		loadCoinList();
	}

	/**
	 * Each period button carries its period code as a tag set in initHeader, and that tag is what
	 * selectPeriod receives.
	 */
	View.OnClickListener periodClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			selectPeriod((String) v.getTag());
		}
		
	};
	
	/**
	 * setupChart finds this in headerView; selectPeriod and setChartData both use it, so they
	 * depend on setupChart having run.
	 */
	private LineChart chart;
	/**
	 * Configures the header chart once: no description, touch on for the marker, dragging and
	 * scaling off, x labels as hour and minute, the left axis shown as dollar values and the right
	 * axis hidden.
	 */
	private void setupChart() {
		chart = headerView.findViewById(R.id.chart);
		chart.setOnChartGestureListener(this);
		chart.setOnChartValueSelectedListener(this);
		chart.setDrawGridBackground(false);

		// no description text
		chart.getDescription().setEnabled(false);

		// enable touch gestures
		chart.setTouchEnabled(true);

		chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(true);
        
        // One formatter serves every x label, and it prints only hours and minutes, so labels on
        // week or longer periods carry no date.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        
		ChartMarkerView marker = new ChartMarkerView(this, R.layout.custom_marker_view);
        marker.setChartView(chart);
        chart.setMarker(marker);
		
        LimitLine xLabel = new LimitLine(10f, "Index 10");
        xLabel.setLineWidth(4f);
        xLabel.enableDashedLine(10f, 10f, 0f);
        xLabel.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        xLabel.setTextSize(10f);

        XAxis xAxis = chart.getXAxis();
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // x values are timestamps in milliseconds
        xAxis.setValueFormatter(new IAxisValueFormatter() {

			@Override
			public String getFormattedValue(float value,
					com.github.mikephil.charting.components.AxisBase axis) {
				// Converts the axis float back to a whole millisecond count for Date.
				long time = BigDecimal.valueOf(value).longValue();
				return timeFormat.format(new Date(time));
			}
		});
        
        // create a custom UpperLimitLine, make sure to set LimitLabelPosition
        LimitLine upperLimit = new LimitLine(150f, "Upper Limit");
        upperLimit.setLineWidth(4f);
        upperLimit.enableDashedLine(10f, 10f, 0f);
        upperLimit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        upperLimit.setTextSize(10f);

        // create a custom LowerLimitLine, make sure to set LimitLabelPosition
        LimitLine lowerLimit = new LimitLine(-30f, "Lower Limit");
        lowerLimit.setLineWidth(4f);
        lowerLimit.enableDashedLine(10f, 10f, 0f);
        lowerLimit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        lowerLimit.setTextSize(10f);

        // the left YAxis scales to the prices, with no limit lines
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
			
			@Override
			public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
				// Left labels are the raw float with a dollar sign and no rounding, e.g. 6512.5
				// becomes $6512.5.
				return "$"+value;
			}
		});
        
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(true);

        // The variable is reused for the right axis, which is switched off so only the left scale
        // shows.
        leftAxis = chart.getAxisRight();
        leftAxis.setEnabled(false);

        com.github.mikephil.charting.components.Legend legend = chart.getLegend();
        // LegendForm.NONE drops the colour key, and setChartData gives the dataset an empty label.
        legend.setForm(com.github.mikephil.charting.components.Legend.LegendForm.NONE);

	}

	/**
	 * Fetches the header figures in the background and binds them on the main thread. loadCoinList
	 * calls it on the first page and on each pull.
	 */
	private void loadCoinInfo() {
		
		class RequestTask extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {
	    		return requestInfo(params);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResponse(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The progress dialog is shown only for the initial load: not during a pull, and
				// not once page has moved past 1.
				if(!isRefreshing)
				if(page == 1) {
					showProgress(R.string.loading);
				}
			}

			/**
			 * Runs on the main thread. An empty reply, unparsable JSON or any exception while
			 * binding falls through to the network error toast. A reply whose ret is not the
			 * success code shows its own msg instead.
			 */
			protected void handleResponse(String result) {
				super.onPostExecute(result);
				dismissProgress();

				if(!StringChecks.isNullOrEmpty(result)) {

					try {
						JSONObject respObj = new JSONObject(result);
						if(respObj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
							JSONObject dataObj = respObj.getJSONObject("data");
							// The figures sit one level deeper, under data.data. If that inner
							// object is missing, bindCoinInfo throws on it, and the catch below
							// ends in the network error toast.
							dataObj = dataObj.optJSONObject("data");
							bindCoinInfo(dataObj);
						} else {
							showToast(respObj.optString("msg"));
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				showToast(R.string.network_err);
			}

			/**
			 * Runs on the worker thread and sends name, code, market and platform exactly as read
			 * from the intent; any of them is null if the extra was absent.
			 */
			protected String requestInfo(String... params) {

				Map<String, String> paramMap = new HashMap<>();
				paramMap.put("service", "App.Coin.Coininfo");
				paramMap.put("name", coinName);
				paramMap.put("code", coinCode);
				paramMap.put("market", market);
				paramMap.put("platform", platform);

				return HttpUtil.httpPost(CoinDetailActivity.this, "http://api.coinapp.example", paramMap);
			}

		}

		// Running on the thread pool executor lets the info, chart and list requests be in flight
		// at once instead of queuing on AsyncTask's serial executor.
		new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Fills both header sections from one coin object. For absent keys optString yields an empty
	 * string and optDouble yields NaN, so missing figures print as a bare currency sign or as NaN
	 * instead of failing.
	 */
	private void bindCoinInfo(JSONObject coinObj) {
		ImageView logoView = headerView.findViewById(R.id.logo);
		ImageLoader.getInstance().displayImage(coinObj.optString("logo"), logoView);
		((TextView)headerView.findViewById(R.id.p_cny)).setText("￥"+coinObj.optString("price_cny"));
		((TextView)headerView.findViewById(R.id.p_usd)).setText("≈$"+coinObj.optString("price"));
		double changed = coinObj.optDouble("change");
		double changeRate = coinObj.optDouble("change_percent");
		((TextView)headerView.findViewById(R.id.c_cny)).setText("￥"+String.format("%.2f", changed));
		((TextView)headerView.findViewById(R.id.c_rate)).setText(String.format("%.2f", changeRate)+"%");
		// Only a negative percentage gets the down colour; zero and NaN get the up colour. The
		// absolute change is coloured by the rate's sign, not its own.
		if(changeRate < 0) {
			((TextView)headerView.findViewById(R.id.c_cny)).setTextColor(getResources().getColor(R.color.down_color));
			((TextView)headerView.findViewById(R.id.c_rate)).setTextColor(getResources().getColor(R.color.down_color));
		} else {
			((TextView)headerView.findViewById(R.id.c_cny)).setTextColor(getResources().getColor(R.color.up_color));
			((TextView)headerView.findViewById(R.id.c_rate)).setTextColor(getResources().getColor(R.color.up_color));
		}
		((TextView)headerView.findViewById(R.id.high)).setText("￥"+coinObj.optString("high"));
		((TextView)headerView.findViewById(R.id.low)).setText("￥"+coinObj.optString("low"));
		((TextView)headerView.findViewById(R.id.info1)).setText("(24h)成交额：￥"+String.format("%.2f", coinObj.optDouble("vol") / 100000000)+"亿");
		
		// This class sets no listener on the tab buttons before the info reply arrives.
		headerView.findViewById(R.id.info_btn).setOnClickListener(infoClickListener);
		headerView.findViewById(R.id.price_btn).setOnClickListener(priceClickListener);
		
		final String siteUrl = coinObj.optString("siteurl");
		((TextView)headerView.findViewById(R.id.desc_info1)).setText(coinObj.optString("rank"));
		((TextView)headerView.findViewById(R.id.desc_info2)).setText(String.format("￥%.2f亿", coinObj.optDouble("marketcap") / 100000000));
		((TextView)headerView.findViewById(R.id.desc_info3)).setText(String.format("%.2f亿", coinObj.optDouble("supply") / 100000000));
		((TextView)headerView.findViewById(R.id.desc_info4)).setText(String.format("%.2f亿", coinObj.optDouble("maxsupply") / 100000000));
		((TextView)headerView.findViewById(R.id.desc_info5)).setText(coinObj.optString("icoprice"));
		((TextView)headerView.findViewById(R.id.desc_info6)).setText(coinObj.optString("online_time"));
		ImageLoader.getInstance().displayImage(coinObj.optString("logo"), (ImageView) headerView.findViewById(R.id.desc_logo));
		((TextView)headerView.findViewById(R.id.name_n_code)).setText(coinObj.optString("name")+"/"+coinObj.optString("name_zh"));
		((TextView)headerView.findViewById(R.id.coindesc)).setText(coinObj.optString("coindesc"));
		// With no site URL a dash is shown in the plain text colour and no tap handler is set;
		// otherwise tapping the URL opens it in WebActivity.
		if(StringChecks.isNullOrEmpty(siteUrl)) {
			((TextView)headerView.findViewById(R.id.desc_info7)).setText("-");
			((TextView)headerView.findViewById(R.id.desc_info7)).setTextColor(getResources().getColor(R.color.text_color));
		} else {
			((TextView)headerView.findViewById(R.id.desc_info7)).setText(siteUrl);
			headerView.findViewById(R.id.desc_info7).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CoinDetailActivity.this, WebActivity.class);
					intent.putExtra("url", siteUrl);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Inflates the header once and hands it to the adapter to show above the ticker rows. It must
	 * run after the adapter exists and before setupChart, which looks for the chart inside this
	 * header.
	 */
	private void initHeader() {
		headerView = LayoutInflater.from(this).inflate(R.layout.coin_detail_header, null);
		adapter.setHeaderView(headerView, recyclerView);

		// The tags are the period codes that selectPeriod maps to a tab position and sends as the
		// chart request's type.
		headerView.findViewById(R.id.by_day).setTag("d");
		headerView.findViewById(R.id.by_week).setTag("w");
		headerView.findViewById(R.id.by_month).setTag("m");
		headerView.findViewById(R.id.by_year).setTag("y");
		headerView.findViewById(R.id.by_all).setTag("all");

		headerView.findViewById(R.id.by_day).setOnClickListener(periodClickListener);
		headerView.findViewById(R.id.by_week).setOnClickListener(periodClickListener);
		headerView.findViewById(R.id.by_month).setOnClickListener(periodClickListener);
		headerView.findViewById(R.id.by_year).setOnClickListener(periodClickListener);
		headerView.findViewById(R.id.by_all).setOnClickListener(periodClickListener);
		// The search button opens SearchActivity with the coin name as its key.
		headerView.findViewById(R.id.search).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CoinDetailActivity.this, SearchActivity.class);
				intent.putExtra("key", coinName);
				startActivity(intent);
			}
			
		});

	}

	/**
	 * This and the chart callbacks below have empty bodies; the chart's behaviour comes from what
	 * setupChart configures.
	 */
	@Override
	public void onNothingSelected() {

	}

	@Override
	public void onChartLongPressed(MotionEvent e) {

	}

	@Override
	public void onChartDoubleTapped(MotionEvent e) {

	}

	@Override
	public void onChartGestureStart(MotionEvent me,
			com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture lastPerformedGesture) {

	}

	@Override
	public void onChartGestureEnd(MotionEvent me,
			com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture lastPerformedGesture) {

	}

	@Override
	public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX,
			float velocityY) {

	}

	@Override
	public void onChartSingleTapped(MotionEvent me) {

	}

	@Override
	public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

	}

	@Override
	public void onChartTranslate(MotionEvent me, float dX, float dY) {

	}

	@Override
	public void onValueSelected(Entry e, com.github.mikephil.charting.highlight.Highlight h) {

	}

	/**
	 * Puts a new point list on the chart. On the first call it builds and styles a dataset. Later
	 * calls swap the values into the existing first dataset and tell the data and the chart to
	 * recompute, keeping the first call's styling.
	 */
	private void setChartData(ArrayList<Entry> values) {
		  
	      List<ILineDataSet> dataSets = new ArrayList<>();
	      
	      LineDataSet set1 = null;
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
			set1 = new LineDataSet(values, "");
			set1.setDrawIcons(false);

			set1.disableDashedLine();
			set1.setColor(Color.rgb(18, 171, 250));
			set1.setCircleColor(Color.BLACK);
			set1.setLineWidth(1f);
			set1.setDrawCircles(false);
			set1.setDrawCircleHole(false);
			set1.setValueTextSize(9f);
			set1.setDrawFilled(true);
			set1.setCircleRadius(0f);
			set1.setDrawValues(false);
			set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

			// The gradient drawable fill is used from API 18 on; older versions get a plain black
			// fill.
			if (com.github.mikephil.charting.utils.Utils.getSDKInt() >= 18) {
				set1.setFillDrawable(ContextCompat.getDrawable(this, R.drawable.fade_red));
			} else {
				set1.setFillColor(Color.BLACK);
			}
			
	      dataSets.add(set1); // add the datasets

	      // create a data object with the datasets
	      LineData data = new LineData(dataSets);
	      
	      // setData is reached only on the first call; later calls rely on the notify calls above
	      // and on the animation started afterwards to redraw.
	      chart.setData(data);
		  
			}
  }
  
  	/**
  	 * Turns the chart reply's value array into entries, with x in epoch milliseconds and y the
  	 * price, then animates them in. A null array or a non-array item throws here, and the caller's
  	 * catch turns that into the network error toast.
  	 */
  	private void loadChartEntries(JSONArray kList) {
  		
  		ArrayList<Entry> list = new ArrayList<>();
  		// The Calendar starts at the current time and is reused across points. If a timestamp
  		// fails to parse, the entry is still added with the previous point's time, or the current
  		// time for the first point.
  		Calendar calendar = Calendar.getInstance();
		// Timestamps are parsed in the device's default time zone, the same zone the x labels are
		// printed in.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  		Entry entry = null;
  		JSONArray point = null;
  		// each item is [time, value]
  		for(int i = 0; i < kList.length(); i++) {
  			point = kList.optJSONArray(i);
			try {
				calendar.setTime(format.parse(point.optString(0)));
			} catch (Exception e) {
				e.printStackTrace();
			}
  			entry = new Entry(calendar.getTimeInMillis(), (float) point.optDouble(1));
  			list.add(entry);
  		}
  		
  		setChartData(list);

        // Replays a 1.5 second x sweep one second after the data is set, posted to the main thread
        // since this runs from onPostExecute.
        new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				chart.animateX(1500);
			}
        	
        }, 1000);
        
  	}

	private String selectedPeriod = null;
	/**
	 * The tab label currently coloured as selected; its colour is reset before another tab is
	 * highlighted.
	 */
	private TextView selectedPeriodView = null;
	/**
	 * Highlights a period tab, slides the indicator under it and requests that period's chart.
	 * loadCoinList calls it with the day period on the first page and on each pull.
	 */
	private void selectPeriod(String period) {

		if(selectedPeriod != null && period.equals(selectedPeriod)) return;
		if(selectedPeriodView != null) selectedPeriodView.setTextColor(getResources().getColor(R.color.text_color));

		// Maps the tag to its tab position, 0 to 4 in on-screen order, which sets the indicator
		// offset.
		int index = 0;
		switch (period) {
			case "d":
				selectedPeriodView = headerView.findViewById(R.id.by_day);
				index = 0;
				break;
			case "w":
				selectedPeriodView = headerView.findViewById(R.id.by_week);
				index = 1;
				break;
			case "m":
				selectedPeriodView = headerView.findViewById(R.id.by_month);
				index = 2;
				break;
			case "y":
				selectedPeriodView = headerView.findViewById(R.id.by_year);
				index = 3;
				break;
			case "all":
				selectedPeriodView = headerView.findViewById(R.id.by_all);
				index = 4;
				break;
		}

		// move the indicator under the selected tab (five tabs across the screen)
		View selectedIndicator = headerView.findViewById(R.id.by_idc);
		// Centres a 30 dp indicator in one fifth of the screen width. Example: a 1080 px screen at
		// density 3 gives itemWidth 216 and a 90 px indicator, so padding is 63, and the month tab
		// at index 2 moves it to 63 + 432 = 495 px.
		int indicatorWidth = 30;
		int itemWidth = getResources().getDisplayMetrics().widthPixels / 5;
		int indicatorPadding = (itemWidth - (int)(indicatorWidth * getResources().getDisplayMetrics().density)) / 2;
		int location = indicatorPadding + index * itemWidth;
		// translationX is an absolute offset, so repeated taps do not add up.
		selectedIndicator.animate().setDuration(300).translationX(location).start();
		selectedIndicator.setVisibility(View.VISIBLE);
		selectedPeriodView.setTextColor(getResources().getColor(R.color.app_color));
		
		class RequestTask extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {
	    		return requestChart(params);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResponse(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			/**
			 * Replies are applied in the order they arrive, each one replacing the chart values.
			 * Parsing errors and errors from loadChartEntries end in the network error toast.
			 */
			protected void handleResponse(String result) {
				super.onPostExecute(result);
				if(!StringChecks.isNullOrEmpty(result)) {

					try {
						JSONObject respObj = new JSONObject(result);
						if (respObj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
							JSONObject dataObj = respObj.getJSONObject("data");
							loadChartEntries(dataObj.optJSONArray("value"));
						} else
							showToast(respObj.optString("msg"));
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				showToast(R.string.network_err);
			}

			protected String requestChart(String... params) {

				Map<String, String> paramMap = new HashMap<>();
				paramMap.put("service", "App.Coin.CoinK");
				paramMap.put("name", coinCode);
				paramMap.put("type", period);

				return HttpUtil.httpPost(CoinDetailActivity.this, "http://api.coinapp.example", paramMap);
			}

		}

		new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// This runs at once on the data already on the chart; loadChartEntries animates again when
		// the new points arrive.
		chart.animateX(2500);
		chart.invalidate();

	}

	/**
	 * Requests one page of tickers: page 1 during a pull, otherwise the next page. It runs on the
	 * main thread from onCreate and from posted refresh and load-more callbacks, and every write
	 * to the counters it uses happens there.
	 */
	private void loadCoinList() {

		// the header and the chart load with the first page and on a pull, not with each next page
		if(isRefreshing || page == 1) {
			loadCoinInfo();
			
			selectPeriod("d");
		}
		
		class RequestTask extends AsyncTask<String, Void, String> {

			// whether this request was sent for a pull, and the pulls sent up to it
			final boolean pull = isRefreshing;
			/**
			 * A pull takes the next pull number, and any other request records the count at the
			 * moment it starts. Example: pulls is 2 and a next page is sent, recording 2; a pull
			 * then goes out as 3; the next page's reply sees 3 and is dropped.
			 */
			final int pullsSent = pull ? ++pulls : pulls;

			@Override
			protected String doInBackground(String... params) {
	    		return requestList(params);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResponse(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(!isRefreshing)
				if(page == 1) {
					showProgress(R.string.loading);
				}
			}

			protected void handleResponse(String result) {
				super.onPostExecute(result);
				// The progress dialog is dismissed even when the reply is then dropped.
				dismissProgress();
				// a next page sent before a pull is dropped, whether it returns before or after the pull's reply, which replaces the list
				if(!pull && (isRefreshing || pullsSent != pulls)) return;

				if(!StringChecks.isNullOrEmpty(result)) {

					try {
						JSONObject respObj = new JSONObject(result);
						if (respObj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
							JSONObject dataObj = respObj.optJSONObject("data");
							// The page count from the latest accepted reply is the one
							// appendCoinList compares page against.
							maxPage = dataObj.optInt("maxpage");
							appendCoinList(dataObj.optJSONArray("data"));
						} else {
							// On a service error or a failed request the pull is ended here,
							// because appendCoinList, which normally ends it, is not reached. page
							// is left unchanged, so load-more asks for the same page again.
							showToast(respObj.optString("msg"));
							refreshView.stopRefresh();
							isRefreshing = false;
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				showToast(R.string.network_err);
				refreshView.stopRefresh();
				isRefreshing = false;
			}

			protected String requestList(String... params) {

				Map<String, String> paramMap = new HashMap<>();
				paramMap.put("service", "App.Coin.Get");
				paramMap.put("name", coinCode);
				// isRefreshing and page are read when the worker runs, not when the task was
				// created.
				paramMap.put("page", isRefreshing ? "1" : page+"");
				paramMap.put("update", "0");

				return HttpUtil.httpPost(CoinDetailActivity.this, "http://api.coinapp.example", paramMap);
			}

		}

		new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	/**
	 * Adds one page of tickers and updates the footer. On a pull it first clears the list and
	 * resets page, so this reply becomes page 1 and the old rows go in the same notify.
	 */
	private void appendCoinList(JSONArray coinArray) {
		if(isRefreshing) {
  			coinList.clear();
  			page = 1;
  		}
  		int oldCount = coinList.size();
		for(int i = 0; i < coinArray.length(); i++) {
			coinList.add(new CoinTicker(coinArray.optJSONObject(i)));
		}
		// A list that was empty before adding, which includes a list just cleared by a pull, gets
		// a full refresh. Otherwise only the new range is announced, e.g. 20 old rows and 20 new
		// ones give notifyItemRangeInserted(20, 20).
		if(oldCount == 0) {
			adapter.notifyDataSetChanged();
		} else {
			adapter.notifyItemRangeInserted(oldCount, coinArray.length());
		}
		// page now names the next page to fetch; once it passes maxPage the footer reports nothing
		// more, e.g. a maxPage of 1 or 0 completes loading on the first reply.
		page++;
		if(page > maxPage) {
			refreshView.setLoadComplete(true);
		} else {
			refreshView.setLoadComplete(false);
		}
		// The pull ends only after the new rows are in, so the refresh header closes over the
		// updated list.
		if(isRefreshing) {
        	refreshView.stopRefresh();
        	isRefreshing = false;
		}
	}

	/**
	 * Sets up the toolbar share button, the refresh control, and the list with its sticky-header
	 * decoration, then the header and chart. The last two calls keep their order because
	 * initHeader needs the adapter and setupChart needs the header.
	 */
	private void initViews() {
		
		View rightTitleView = findViewById(R.id.toolbar_right_title);
    	rightTitleView.setVisibility(View.VISIBLE);
    	rightTitleView.setBackgroundResource(R.drawable.menu_share);
    	rightTitleView.setOnClickListener(shareClickListener);
    	
		refreshView = findViewById(R.id.refresher);
		refreshView.setMoveForHorizontal(true);

		refreshView.setCustomHeaderView(new RefreshHeaderView(this));

		refreshView.setPinnedTime(1000);
		// The refresh header can be pulled at most a quarter of the screen height.
		refreshView.setHeadMoveLargestDistence(getResources().getDisplayMetrics().heightPixels / 4);

		recyclerView = findViewById(R.id.swipe_target);

		refreshView.setPullRefreshEnable(true);
		refreshView.setPullLoadEnable(true);
		refreshView.setAutoLoadMore(true);

		refreshView.setPinnedTime(1000);
		refreshView.setHeadMoveLargestDistence(getResources().getDisplayMetrics().heightPixels / 4);

		// A one-column grid lays the rows out as a plain vertical list.
		recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        
		adapter = new BourseAdapter(this, coinList);
		adapter.setCustomLoadMoreView(new XRefreshViewFooter(this));
		recyclerView.setAdapter(adapter);
		
		refreshView.setHideFooterWhenComplete(true);
		recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));

		refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener(){

			@Override
			public void onRefresh(boolean isPullDown) {
				super.onRefresh(isPullDown);
				isRefreshing = true;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						loadCoinList();
					}

				}, 10);
			}

			@Override
			public void onLoadMore(boolean isSilence) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						loadCoinList();
					}

				}, 10);
			}

		});

		initHeader();
		setupChart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Captures contentView through its drawing cache, shows the capture as a preview, and opens
	 * the share dialog with the full bitmap and a square thumbnail. The preview is hidden again
	 * when the dialog is dismissed.
	 */
	View.OnClickListener shareClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// capture the page as a bitmap for sharing
			contentView.buildDrawingCache();
			drawingCache = contentView.getDrawingCache();
			// The thumbnail is a square whose side is the capture's width, centre-cropped from the
			// capture by ThumbnailUtils.
			Bitmap thumb = ThumbnailUtils.extractThumbnail(drawingCache, drawingCache.getWidth(), drawingCache.getWidth());
			final ImageView preview = findViewById(R.id.share_preview);
	        preview.setImageBitmap(drawingCache);
	        preview.setVisibility(View.VISIBLE);
			ShareActivity.showShareDialogWithSave(CoinDetailActivity.this, coinCode, coinCode, "", drawingCache, thumb, new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					findViewById(R.id.share_preview).setVisibility(View.GONE);
				}
			});
		}
		
	};
	
}
