/*
 * Shows a coin ranking list with pull-to-refresh and automatic load-more, topped by a header with
 * global market totals, a sortable change column and a line chart. Every list load starts three
 * parallel background requests through HttpUtil.httpPost: global stats, chart points and one page
 * of coins. It runs on first display, pull-down, load-more and each sort tap, and each result is
 * applied on the UI thread. Paging and sorting live in shared fields (isRefresh, page, maxPage,
 * sortField, sortAsc) that are read when the coin request is built and advanced only when its
 * result is appended. Errors are shown as toasts through the hosting BaseActivity.
 */
package com.jallaria.quan.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.BaseActivity;
import com.jallaria.quan.android.activity.SearchActivity;
import com.jallaria.quan.android.adapters.Coin;
import com.jallaria.quan.android.adapters.CoinRankAdapter;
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
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the chart's gesture and selection listener; every one of those callbacks has an
 * empty body.
 */
public class CoinListFragment extends BaseFragment implements OnChartGestureListener, OnChartValueSelectedListener {

    private XRefreshView refresher;
    private RecyclerView coinList;
    private UserStorage accountManager;
    /**
     * Next page number to request; starts at 1 and is raised by appendCoinList after each page
     * that is below maxPage.
     */
    private int page = 1;
    /**
     * Page count from the last successful list response; it is 0 until one arrives, and optInt
     * also yields 0 if the key is absent.
     */
    private int maxPage;
    /**
     * Either 0 or 1, sent as the "asc" parameter; only sortClickListener changes it.
     */
    private int sortAsc = 0;
    /**
     * Either "marketcap" or "change", sent as "sortfield" and used by updateSortIcon.
     */
    private String sortField = "marketcap";
    /**
     * Sent as the "update" parameter; nothing in this class changes it from 0.
     */
    private int update = 0;
    private CoinRankAdapter coinAdapter;
    /**
     * Backing list handed to coinAdapter; it is changed in place so the adapter sees new rows
     * after the notify calls.
     */
    private List<Coin> coinItems = new ArrayList<>();
    private LineChart chart;
    /**
     * True while a pull-down or sort reload is pending: the request then asks for page 1, no
     * loading dialog appears, and appendCoinList replaces rows instead of appending.
     */
    private boolean isRefresh = false;
    private TextView changeLabel;
    private View headerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_info, null);

        accountManager = new UserStorage(getActivity());
        initViews(view);
        // The first load runs with isRefresh false and page 1, so it is the one that shows the
        // loading dialog.
        loadCoinList();

        return view;
    }

    private void initViews(View view) {
        Context ctx = getActivity();
        view.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });
        refresher = view.findViewById(R.id.refresher);
        refresher.setMoveForHorizontal(true);
        refresher.setCustomHeaderView(new RefreshHeaderView(ctx));
        refresher.setPinnedTime(1000);
        // Caps how far the header can be pulled at a quarter of the screen height, e.g. 480 px on
        // a 1920 px tall display.
        refresher.setHeadMoveLargestDistence(ctx.getResources().getDisplayMetrics().heightPixels / 4);
        coinList = view.findViewById(R.id.swipe_target);
        refresher.setPullRefreshEnable(true);
        refresher.setPullLoadEnable(true);
        refresher.setAutoLoadMore(true);
        refresher.setPinnedTime(1000);
        refresher.setHeadMoveLargestDistence(ctx.getResources().getDisplayMetrics().heightPixels / 4);
        // A span count of 1 makes the grid a single vertical column of rows.
        coinList.setLayoutManager(new GridLayoutManager(ctx, 1, LinearLayoutManager.VERTICAL, false));
        coinAdapter = new CoinRankAdapter(ctx, coinItems);
        coinAdapter.setCustomLoadMoreView(new XRefreshViewFooter(ctx));
        coinList.setAdapter(coinAdapter);
        refresher.setHideFooterWhenComplete(true);
        refresher.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                super.onRefresh(isPullDown);
                // Marks this as a reload so the request asks for page 1 and appendCoinList clears
                // the old rows first.
                isRefresh = true;
                // Defers the load to a later message on the main looper instead of running it
                // inside the refresh callback.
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
        // The header is attached as the adapter's header row, so totals, chart and sort control
        // scroll with the list.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.info_header, null);
        coinAdapter.setHeaderView(headerView, coinList);
        changeLabel = headerView.findViewById(R.id.change);
        ((View) changeLabel.getParent()).setOnClickListener(sortClickListener);

        setupChart();
    }

    /**
     * Configures the header chart once; points arrive later through showChartData and
     * setChartData.
     */
    private void setupChart() {
        //图表
        chart = headerView.findViewById(R.id.chart);
        chart.setOnChartGestureListener(this);
        chart.setOnChartValueSelectedListener(this);
        chart.setDrawGridBackground(false);
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);
        // scaling and dragging
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(true);

        // X values are epoch milliseconds, so the axis labels show hour and minute only.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        // The marker view is drawn at the highlighted entry when the chart is touched.
        ChartMarkerView mv = new ChartMarkerView(getActivity(), R.layout.custom_marker_view);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart

        // limit line
        LimitLine mylimit = new LimitLine(10f, "Index 10");
        mylimit.setLineWidth(4f);
        mylimit.enableDashedLine(10f, 10f, 0f);
        mylimit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        mylimit.setTextSize(10f);

        // x-axis
        XAxis xAxis = chart.getXAxis();
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float x value is turned into a long millisecond count through BigDecimal
                // before formatting.
                long time = BigDecimal.valueOf(value).longValue();
                return timeFormat.format(new Date(time));
            }
        });

        LimitLine upper_limit = new LimitLine(150f, "Upper Limit");
        upper_limit.setLineWidth(4f);
        upper_limit.enableDashedLine(10f, 10f, 0f);
        upper_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        upper_limit.setTextSize(10f);

        LimitLine lower_limit = new LimitLine(-30f, "Lower Limit");
        lower_limit.setLineWidth(4f);
        lower_limit.enableDashedLine(10f, 10f, 0f);
        lower_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        lower_limit.setTextSize(10f);

        YAxis leftAxis = chart.getAxisLeft();
        // The left axis is fixed to -50..200, with dashed limit lines at 150 and -30, whatever
        // range the data covers.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(upper_limit);
        leftAxis.addLimitLine(lower_limit);
        leftAxis.setAxisMaximum(200f);
        leftAxis.setAxisMinimum(-50f);
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Float concatenation gives labels such as "$150.0".
                return "$" + value;
            }
        });
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(true);

        YAxis rightAxis = chart.getAxisRight();
        // Only the left axis is drawn.
        rightAxis.setEnabled(false);

        Legend legend = chart.getLegend();
        legend.setForm(Legend.LegendForm.NONE);
    }

    /**
     * Fetches daily chart points for one fixed coin name and passes them to showChartData.
     */
    private class ChartDataTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same condition as the list task: the dialog appears only on a first, non-refresh
            // load.
            if (!isRefresh && page == 1) {
                ((BaseActivity) getActivity()).showProgress(R.string.loading);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            Map<String, String> params = new HashMap<>();
            params.put("service", "App.Coin.CoinK");
            params.put("name", "bitcoin");
            params.put("type", "d");

            return HttpUtil.httpPost(getActivity(), "http://api.sample.example", params);
        }

        @Override
        protected void onPostExecute(String jsonResult) {
            super.onPostExecute(jsonResult);
            ((BaseActivity) getActivity()).dismissProgress();
            if (!StringChecks.isNullOrEmpty(jsonResult)) {
                try {
                    JSONObject json = new JSONObject(jsonResult);
                    int ret = json.getInt("ret");
                    // On success the points come from data.value; any other ret shows the server's
                    // msg field as a toast.
                    if (ret == HttpUtil.SUCCESS_CODE) {
                        JSONArray valueArr = json.getJSONObject("data").optJSONArray("value");
                        showChartData(valueArr);
                    } else {
                        showErrorMessage(json.optString("msg"));
                    }
                    // Returning skips the generic network error toast; a JSON parse failure falls
                    // through to it instead.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Also reached when the response is null or empty.
            showErrorRes(R.string.network_err);
        }
    }

    /**
     * The thread pool executor lets this request run alongside the stats and list tasks instead of
     * waiting on the serial default executor.
     */
    private void loadChartData() {
        new ChartDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each element is an array of [time string, value]; the parsed time becomes the x value in
     * milliseconds and the value becomes y as an int.
     */
    private void showChartData(JSONArray valueArr) {
        ArrayList<Entry> values = new ArrayList<Entry>();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < valueArr.length(); i++) {
            JSONArray itemArr = valueArr.optJSONArray(i);
            try {
                // If parsing fails, the calendar keeps the previous item's time, or the current
                // time for the first item, and the entry is still added at that x.
                calendar.setTime(format.parse(itemArr.optString(0)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // optInt gives 0 when the second element is missing or not numeric, and a value such
            // as 12.9 becomes 12.
            values.add(new Entry(calendar.getTimeInMillis(), itemArr.optInt(1)));
        }

        setChartData(values);
        // One second after the data is set, the chart replays a 1.5 s left-to-right reveal.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                chart.animateX(1500);
            }
        }, 1000);
    }

    /**
     * Reuses the first dataset when the chart already has data, replacing its values and notifying
     * both the data and the chart so bounds are recomputed; otherwise it builds and styles one
     * dataset.
     */
    private void setChartData(ArrayList<Entry> values) {
        LineDataSet dataSet;
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            dataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            dataSet.setValues(values);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset
            dataSet = new LineDataSet(values, "");
            dataSet.setDrawIcons(false);
            dataSet.disableDashedLine();
            dataSet.setColor(Color.parseColor("#12ABFA"));

            dataSet.setCircleColor(Color.BLACK);
            dataSet.setLineWidth(1f);
            dataSet.setDrawCircles(false);
            dataSet.setDrawCircleHole(false);
            dataSet.setValueTextSize(9f);
            dataSet.setDrawFilled(true);
            dataSet.setCircleRadius(0f);
            dataSet.setDrawValues(false);
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            // A fill drawable needs API 18; older devices get a solid black fill instead.
            if (com.github.mikephil.charting.utils.Utils.getSDKInt() >= 18) {
                // drawables only supported on api level 18 and above
                dataSet.setFillDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.fade_red));
            } else {
                dataSet.setFillColor(Color.BLACK);
            }

            List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(dataSet);

            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // set data
            chart.setData(data);
        }
    }

    /**
     * Fetches total market cap and 24-hour volume in USD and CNY for the header; failures are only
     * printed, with no toast.
     */
    private void loadGlobalStats() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> params = new TreeMap<>();
                params.put("service", "App.News.Getglobal");

                return HttpUtil.httpPost(getActivity(), "http://api.sample.example", params);
            }

            @Override
            protected void onPostExecute(String jsonResult) {
                super.onPostExecute(jsonResult);
                if (!StringChecks.isNullOrEmpty(jsonResult)) {
                    try {
                        JSONObject json = new JSONObject(jsonResult);
                        // The payload sits at data.data.quotes; any missing key throws and leaves
                        // all four header texts as they were.
                        JSONObject data = json.getJSONObject("data").getJSONObject("data");
                        JSONObject quotes = data.getJSONObject("quotes");
                        JSONObject usd = quotes.getJSONObject("USD");
                        JSONObject cny = quotes.getJSONObject("CNY");
                        ((TextView) headerView.findViewById(R.id.global_usd)).setText("≈ $" + formatMarketCap(usd.getLong("total_market_cap")));
                        ((TextView) headerView.findViewById(R.id.global_cny)).setText("￥" + formatMarketCap(cny.getLong("total_market_cap")));
                        ((TextView) headerView.findViewById(R.id.day_usd)).setText("≈ $" + formatMarketCap(usd.getLong("total_volume_24h")));
                        ((TextView) headerView.findViewById(R.id.day_cny)).setText("￥" + formatMarketCap(cny.getLong("total_volume_24h")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Integer division by 100,000,000 drops the remainder before the suffix is added:
     * 250,000,000,000 gives 2500, and anything below 100,000,000 gives 0.
     */
    private String formatMarketCap(long n) {
        return (n / 100000000) + "亿";
    }

    /**
     * Each tap advances a three-state cycle (marketcap, then change with asc 0, then change with
     * asc 1, then back to marketcap with asc 0) and reloads from page 1 without the dialog.
     */
    View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isRefresh = true;
            if (sortField.equals("marketcap")) {
                sortField = "change";
                sortAsc = 0;
            } else if (sortAsc == 0){
                sortAsc = 1;
            } else {
                sortAsc = 0;
                sortField = "marketcap";
            }
            loadCoinList();
        }
    };

    /**
     * Maps the sort state to an icon: marketcap gives change_normal, change with asc 0 gives
     * change_up, and asc 1 gives change_down. It runs only after a successful list load.
     */
    private void updateSortIcon() {
        Drawable icon;
        if (sortField.equals("marketcap")){
            icon = getResources().getDrawable(R.drawable.change_normal);
        } else {
            if (sortAsc == 0) {
                icon = getResources().getDrawable(R.drawable.change_up);
            } else {
                icon = getResources().getDrawable(R.drawable.change_down);
            }
        }
        ((ImageView) headerView.findViewById(R.id.change_icon)).setImageDrawable(icon);
    }

    /**
     * Every call also re-requests global stats and chart data, so each load-more refreshes the
     * header as well.
     */
    private void loadCoinList() {
        loadGlobalStats();
        loadChartData();

        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (!isRefresh && page == 1) {
                    ((BaseActivity) getActivity()).showProgress(R.string.loading);
                }
            }

            @Override
            protected String doInBackground(String... strings) {

                Map<String, String> params = new HashMap<String, String>();
                params.put("service", "App.Coin.CoinList");
                // A reload asks for page 1 while page keeps its old value until appendCoinList
                // resets it.
                params.put("page", isRefresh ? "1" : String.valueOf(page));
                params.put("asc", String.valueOf(sortAsc));
                params.put("sortfield", sortField);
                params.put("update", String.valueOf(update));

                return HttpUtil.httpPost(getActivity(), "http://api.sample.example", params);
            }

            @Override
            protected void onPostExecute(String jsonResult) {
                super.onPostExecute(jsonResult);
                ((BaseActivity) getActivity()).dismissProgress();
                // Stopping the refresh on every outcome keeps the pull-down header from staying
                // pinned after an error.
                refresher.stopRefresh();
                if (!StringChecks.isNullOrEmpty(jsonResult)) {
                    try {
                        JSONObject json = new JSONObject(jsonResult);
                        int ret = json.getInt("ret");
                        if (ret == HttpUtil.SUCCESS_CODE) {
                            JSONObject dataJson = json.getJSONObject("data");
                            // If maxpage is missing it becomes 0, so appendCoinList marks loading
                            // complete after this page.
                            maxPage = dataJson.optInt("maxpage");
                            JSONArray dataArray = dataJson.optJSONArray("data");
                            appendCoinList(dataArray);
                            updateSortIcon();
                        } else {
                            showErrorMessage(json.optString("msg"));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showErrorRes(R.string.network_err);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Paging example with maxPage 3: the first load leaves page at 2, the second at 3, and the
     * third marks loading complete and leaves page at 3.
     */
    private void appendCoinList(JSONArray array) {
        if (isRefresh) {
            // A reload replaces the content and restarts page counting from 1 before the rows are
            // added.
            coinItems.clear();
            page = 1;
        }

        int startPos = coinItems.size();
        for (int i = 0; i < array.length(); i++) {
            Coin coin = new Coin(array.optJSONObject(i));
            coinItems.add(coin);
        }
        // The first batch goes through notifyDataSetChanged(). Later batches pass the start index
        // and count of the new rows: 20 existing plus 20 new gives (20, 20).
        if (startPos == 0) {
            coinAdapter.notifyDataSetChanged();
        } else {
            coinAdapter.notifyItemRangeInserted(startPos, array.length());
        }
        // Once the last page has arrived the footer stops offering more loads; otherwise page
        // moves to the next number to request.
        if (page >= maxPage) {
            refresher.setLoadComplete(true);
        } else {
            page++;
            refresher.setLoadComplete(false);
        }

        // isRefresh is cleared only here, after a successful append; after an error it stays true
        // for the next load.
        if (isRefresh) {
            refresher.stopRefresh();
            isRefresh = false;
        }
    }

    /**
     * Shows a string resource as a toast through the hosting BaseActivity.
     */
    private void showErrorRes(int resId) {
        ((BaseActivity) getActivity()).showToast(resId);
    }

    /**
     * Shows the server's message text as a toast.
     */
    private void showErrorMessage(String message) {
        ((BaseActivity) getActivity()).showToast(message);
    }

    /**
     * The gesture callbacks required by OnChartGestureListener; each body is empty.
     */
    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
    }

    /**
     * The selection callbacks required by OnChartValueSelectedListener; both bodies are empty.
     */
    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }
}
