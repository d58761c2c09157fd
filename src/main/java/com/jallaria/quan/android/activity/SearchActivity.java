/*
 * Drives a search screen: before a query it shows hot words from the server and a saved history as
 * clickable tags, and after a query it hides that guide and shows results in six swipeable tabs.
 * Tag clicks, the IME search action and a "key" intent extra save the word to history and then
 * call search, while the pages' refresh clicks rerun search with the current keyword. search makes
 * one POST whose JSON data object holds one array per category, and showResults parses them into
 * the shared item lists and hands each list to its own page, while the first page gets all of them
 * joined. History lives in one SharedPreferences string set whose entries carry an index prefix,
 * so their order survives the unordered set.
 */
package com.jallaria.quan.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.adapters.AnonBean;
import com.jallaria.quan.android.adapters.MediaBean;
import com.jallaria.quan.android.adapters.Coin;
import com.jallaria.quan.android.adapters.NewsItem;
import com.jallaria.quan.android.adapters.UserInfo;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.util.StringChecks;
import com.jallaria.quan.android.views.AnonMineView;
import com.jallaria.quan.android.views.BaseListView;
import com.jallaria.quan.android.views.CoinResultView;
import com.jallaria.quan.android.views.EmptyAwareListView;
import com.jallaria.quan.android.views.FeedListView;
import com.jallaria.quan.android.views.FollowListView;
import com.jallaria.quan.android.views.MediaFeedView2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

    /**
     * Tab labels; the array length sets the tab count for both the pager adapter and the indicator
     * adapter, and each index must match the page slot of the same index in resultPages.
     */
    private final static String[] TAB_TITLES = {"综合", "币种", "圈子", "匿名", "用户", "文章"};
    /**
     * Preferences file and key that hold the history string set; clearHistory wipes the whole
     * file, not just this key.
     */
    private final static String HISTORY_PREFS = "search_history";
    private final static String HISTORY_KEY = "his_key";

    private TagContainerLayout hotTagLayout, historyTagLayout;
    private View clearButton;
    private EditText keywordInput;
    private MagicIndicator indicator;
    private ViewPager viewPager;
    private String keyword;
    /**
     * Hot words in server order; loadHotWords fills it and the shown code never clears it, and its
     * first entry feeds the input hint.
     */
    private List<String> hotWords = new ArrayList<>();
    /**
     * History words, newest first, mirrored to the history tag layout and, through saveHistory, to
     * preferences.
     */
    private List<String> historyWords = new ArrayList<>();
    private SearchPagerAdapter pagerAdapter = new SearchPagerAdapter();

    /**
     * Shared by the hot and history tag layouts: a tap fills the input with the tag text, moves
     * the cursor to its end, moves the word to the front of history and runs a fresh search from
     * page 1.
     */
    TagView.OnTagClickListener tagClickListener = new TagView.OnTagClickListener() {
        @Override
        public void onTagClick(int position, String text) {
            keywordInput.setText(text);
            keywordInput.setSelection(text.length());
            saveHistory(text);
            keyword = text;
            search(true);
        }

        @Override
        public void onTagLongClick(int position, String text) {

        }
    };

    /**
     * Removes the tags from the screen and commits an empty preferences file; historyWords keeps
     * its entries, but the next saveHistory rebuilds it from the now-empty store plus the new
     * word.
     */
    private void clearHistory() {
        historyTagLayout.removeAllTags();
        getSharedPreferences(HISTORY_PREFS, MODE_PRIVATE).edit()
                .clear().commit();
    }

    private Set<String> getHistory() {
        SharedPreferences prefs = getSharedPreferences(HISTORY_PREFS, MODE_PRIVATE);
        // Returns null when nothing has been saved yet, which callers check. SharedPreferences
        // does not allow callers to modify the returned set, which is why saveHistory copies it
        // first.
        return prefs.getStringSet(HISTORY_KEY, null);
    }

    /**
     * Stored entries look like "index_word"; returns the words ordered by index.
     */
    private String[] parseHistory(Set<String> history) {
        if (history == null || history.isEmpty()) {
            return new String[0];
        } else {
            // Copies the unordered set into an array so it can be sorted by prefix.
            String[] array = new String[history.size()];
            int index = 0;
            for (String str : history) {
                array[index] = str;
                index++;
            }
            Arrays.sort(array, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return compareValues(lhs, rhs);
                }

                public int compareValues(String str1, String str2) {
                    // Parses only the digits before the first underscore, so the word itself may
                    // contain underscores. For example "10_btc" sorts after "2_eth" because 10 > 2
                    // numerically, where a plain string sort would put it first.
                    int key1 = Integer.parseInt(str1.substring(0, str1.indexOf('_')));
                    int key2 = Integer.parseInt(str2.substring(0, str2.indexOf('_')));
                    return key1 - key2;
                }
            });
            for (int i = 0; i < array.length; i++) {
                // Strips the prefix through the first underscore, e.g. "0_bitcoin" becomes
                // "bitcoin".
                array[i] = array[i].substring(array[i].indexOf('_') + 1);
            }
            return array;
        }
    }

    /**
     * Reads the stored entries in order, drops an existing copy of word, rebuilds historyWords as
     * word followed by the rest, redraws the tags and writes everything back with fresh indexes.
     * For example stored [0_a, 1_b, 2_c] with word b gives [b, a, c], saved as 0_b, 1_a, 2_c. No
     * size limit is applied, so each new word adds an entry.
     */
    private void saveHistory(String word) {
        Set<String> history = getHistory();
        // Working on a copy leaves the set owned by preferences untouched and gives this method a
        // set it can clear and refill.
        if (history == null) history = new HashSet<>();
        else history = new HashSet<>(history);
        String[] items = parseHistory(history);
        int index = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(word)) {
                index = i;
                break;
            }
        }
        historyWords.clear();
        historyWords.add(word);
        for (int i = 0; i < items.length; i++) {
            // Skips the word's earlier position so it appears once; index stays -1 when the word
            // is new, so nothing is skipped.
            if (index != i) {
                historyWords.add(items[i]);
            }
        }
        historyTagLayout.setTags(historyWords);
        SharedPreferences prefs = getSharedPreferences(HISTORY_PREFS, MODE_PRIVATE);
        history.clear();
        for (int i = 0; i < historyWords.size(); i++) {
            // Prefixes each word with its new position so parseHistory can restore this order.
            history.add(i + "_" + historyWords.get(i));
        }
        // commit writes synchronously on the calling thread, here the main thread.
        prefs.edit().putStringSet(HISTORY_KEY, history).commit();
    }

    /**
     * Result pages in the same order as TAB_TITLES; showResults fills slot 0 with everything, 1
     * with Coin, 2 with MediaBean, 3 with AnonBean, 4 with UserInfo and 5 with NewsItem items, and
     * search casts slot 1 to CoinResultView.
     */
    private BaseListView[] resultPages = new BaseListView[6];

    /**
     * Set as the refresh listener of each page; reruns search from page 1 with the current keyword
     * and leaves history alone.
     */
    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            search(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initToolbar();
        // Pages must exist before the adapter is set, since instantiateItem takes their views from
        // this array.
        resultPages[0] = new FeedListView(this);
        resultPages[1] = new CoinResultView(this);
        resultPages[2] = new MediaFeedView2(this);
        resultPages[3] = new AnonMineView(this);
        resultPages[4] = new FollowListView(this);
        resultPages[5] = new EmptyAwareListView(this);
        for (int i = 0; i < resultPages.length; i++) {
            resultPages[i].setRefreshClickListener(searchClickListener);
        }
        viewPager = findViewById(R.id.pager);
        // A limit of six keeps all six pages attached, so switching tabs does not destroy a page's
        // view or the data it shows.
        viewPager.setOffscreenPageLimit(TAB_TITLES.length);
        viewPager.setAdapter(pagerAdapter);
        indicator = findViewById(R.id.indicator);
        CommonNavigator navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView titleView = new ColorTransitionPagerTitleView(context);
                titleView.setText(TAB_TITLES[index]);
                titleView.setGravity(Gravity.CENTER);
                // Each title takes a sixth of the screen width, so the six titles together span
                // the screen.
                titleView.setWidth(getResources().getDisplayMetrics().widthPixels / 6);
                titleView.setNormalColor(getResources().getColor(R.color.label_color));
                titleView.setSelectedColor(getResources().getColor(R.color.app_color));
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a title switches the pager; ViewPagerHelper.bind below moves the
                        // indicator when the page changes.
                        viewPager.setCurrentItem(index);
                    }
                });
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(getResources().getColor(R.color.app_color));
                return indicator;
            }
        });
        indicator.setNavigator(navigator);
        ViewPagerHelper.bind(indicator, viewPager);
        viewPager.setCurrentItem(0);

        hotTagLayout = findViewById(R.id.hot_tag_container);
        hotTagLayout.setTagTextColor(getResources().getColor(R.color.label_color));
        hotTagLayout.setTagBackgroundColor(Color.parseColor("#f4f4f4"));
        hotTagLayout.setTagBorderColor(Color.parseColor("#f4f4f4"));
        hotTagLayout.setBackgroundColor(Color.TRANSPARENT);
        hotTagLayout.setBorderColor(Color.TRANSPARENT);
        hotTagLayout.setTagMaxLength(13);
        // Converts 12 dp to pixels; for example density 3.0 gives 36 px.
        hotTagLayout.setTagHorizontalPadding((int) (12 * getResources().getDisplayMetrics().density));
        hotTagLayout.setOnTagClickListener(tagClickListener);
        historyTagLayout = findViewById(R.id.his_tag_container);
        historyTagLayout.setTagTextColor(getResources().getColor(R.color.label_color));
        historyTagLayout.setTagBackgroundColor(Color.parseColor("#f4f4f4"));
        historyTagLayout.setTagBorderColor(Color.parseColor("#f4f4f4"));
        historyTagLayout.setBackgroundColor(Color.TRANSPARENT);
        historyTagLayout.setBorderColor(Color.TRANSPARENT);
        historyTagLayout.setTagHorizontalPadding((int) (12 * getResources().getDisplayMetrics().density));
        historyTagLayout.setOnTagClickListener(tagClickListener);
        historyTagLayout.setTagMaxLength(13);
        // Restores saved history in stored order before any query runs.
        Set<String> history = getHistory();
        if (history != null && !history.isEmpty()) {
            String[] items = parseHistory(history);
            for (final String item : items) {
                historyWords.add(item);
            }
        }
        historyTagLayout.setTags(historyWords);
        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistory();
            }
        });
        // Removes the toolbar's navigation icon and handler, leaving the cancel view to close the
        // screen.
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(null);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The toolbar's center title view serves as the search input on this screen.
        keywordInput = findViewById(R.id.toolbar_center_title);
        keywordInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = keywordInput.getText().toString();
                    // On empty text the method returns false, so nothing is saved or searched and
                    // the IME handles the action itself.
                    if (StringChecks.isNullOrEmpty(text)) return false;
                    saveHistory(text);
                    keyword = text;
                    search(true);
                    return true;
                }
                return false;
            }
        });
        // Hot words load on the thread pool alongside any initial search started below.
        loadHotWords();
        // A non-empty "key" extra opens the screen with a search already started for that word.
        String initKeyword = getIntent().getStringExtra("key");
        if (!StringChecks.isNullOrEmpty(initKeyword)) {
            keywordInput.setText(initKeyword);
            keywordInput.setSelection(initKeyword.length());
            saveHistory(initKeyword);
            this.keyword = initKeyword;
            search(true);
        }
    }

    /**
     * Fetches hot words off the main thread with a progress dialog shown; on success they fill
     * hotWords, the first becomes the input hint and all become tags, while a ret other than
     * SUCCESS_CODE shows the server's msg.
     */
    private void loadHotWords() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                return fetchHotWords(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleHotWords(result);
            }

            protected String fetchHotWords(String... params) {
                Map<String, String> map = new TreeMap<>();
                map.put("service", "App.Hotword.GetList");
                // Runs on a pool thread; the returned string reaches handleHotWords through
                // onPostExecute on the main thread.
                return HttpUtil.httpPost(SearchActivity.this, "https://api.service.example", map);
            }

            @Override
            protected void onPreExecute() {
                showProgress(R.string.loading);
            }

            protected void handleHotWords(String result) {
                dismissProgress();
                try {
                    JSONObject obj = new JSONObject(result);
                    // getInt throws when ret is missing or not a number, and the catch below only
                    // logs it.
                    if (obj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        JSONArray array = obj.optJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            hotWords.add(item.optString("keyword"));
                        }
                        keywordInput.setHint("大家都在搜“" + hotWords.get(0) + "”");/*搜索框里显示，进入没搜索前*/
                        hotTagLayout.setTags(hotWords);
                    } else {
                        showToast(obj.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * page is sent only when reset is false; showResults sets it back to 1 on each reset.
     */
    private int page = 1, perPage = 10;
    /**
     * Results gathered per category; a reset search clears them, otherwise new results are
     * appended after the old ones.
     */
    private List<MediaBean> mediaItems = new ArrayList<>();
    private List<AnonBean> anonItems = new ArrayList<>();
    private List<UserInfo> userItems = new ArrayList<>();
    private List<NewsItem> newsItems = new ArrayList<>();
    private List<Coin> coinItems = new ArrayList<>();

    /**
     * With reset true it asks for page 1 and makes showResults replace the lists instead of
     * appending. The coin page is handed the keyword and starts its own load before, and apart
     * from, the combined request made here.
     */
    private void search(final boolean reset) {
        ((CoinResultView) resultPages[1]).setSearchKeyword(keyword);
        resultPages[1].load();
        hideKeyboard();
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                return fetchResults(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected String fetchResults(String... params) {
                Map<String, String> map = new TreeMap<>();
                map.put("service", "App.Hotword.Search");
                // keyword is read when the pool thread runs, not when search was called, so a
                // later search can change it first.
                map.put("keyword", keyword);
                map.put("page", reset ? "1" : String.valueOf(page));
                map.put("perpage", String.valueOf(perPage));
                return HttpUtil.httpPost(SearchActivity.this, "https://api.service.example", map);
            }

            @Override
            protected void onPreExecute() {
                showProgress(R.string.loading);
            }

            protected void handleResponse(String result) {
                dismissProgress();
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                        // A response with SUCCESS_CODE swaps the guide layout for the result
                        // layout; nothing in this class shows the guide again.
                        findViewById(R.id.guide_layout).setVisibility(View.GONE);
                        findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
                        showResults(obj.getJSONObject("data"), reset);
                    } else {
                        showToast(obj.getString("msg"));
                    }
                } catch (Exception e) {
                    // Any exception while building or reading the JSON ends here and is reported
                    // as a network error.
                    e.printStackTrace();
                    showToast(R.string.network_err);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Builds the per-tab lists from the data object's media, circle, user, news and coins arrays,
     * where a missing array adds nothing. The combined page gets a list rebuilt on each call from
     * the stored lists: coins first, then media, AnonBean items, users and news. For example 2
     * coins and 3 users give a combined list of 5 with the coins first.
     */
    private void showResults(JSONObject obj, boolean reset) {
        if (reset) {
            userItems.clear();
            anonItems.clear();
            mediaItems.clear();
            newsItems.clear();
            coinItems.clear();
            page = 1;
        }
        JSONArray media = obj.optJSONArray("media");
        JSONArray anons = obj.optJSONArray("circle");
        JSONArray users = obj.optJSONArray("user");
        JSONArray news = obj.optJSONArray("news");
        JSONArray coins = obj.optJSONArray("coins");

        // Raw List because it mixes several item types for the combined page.
        List result = new ArrayList<>();

        if (media != null)
            for (int i = 0; i < media.length(); i++) {
                mediaItems.add(new MediaBean(media.optJSONObject(i)));
            }

        if (anons != null)
            for (int i = 0; i < anons.length(); i++) {
                anonItems.add(new AnonBean(anons.optJSONObject(i)));
            }
        if (users != null)
            for (int i = 0; i < users.length(); i++) {
                userItems.add(new UserInfo(users.optJSONObject(i)));
            }
        if (news != null)
            for (int i = 0; i < news.length(); i++) {
                newsItems.add(new NewsItem(news.optJSONObject(i)));
            }
        if (coins != null)
            for (int i = 0; i < coins.length(); i++) {
                coinItems.add(new Coin(coins.optJSONObject(i)));
            }
        result.addAll(coinItems);
        result.addAll(mediaItems);
        result.addAll(anonItems);
        result.addAll(userItems);
        result.addAll(newsItems);

        resultPages[0].setHighlightKeyword(keyword);
        resultPages[0].showData(result);
        resultPages[1].setHighlightKeyword(keyword);
        resultPages[1].showData(coinItems);
        resultPages[2].setHighlightKeyword(keyword);
        resultPages[2].showData(mediaItems);
        resultPages[3].setHighlightKeyword(keyword);
        resultPages[3].showData(anonItems);
        // The user page is the one page given no highlight keyword.
        resultPages[4].showData(userItems);
        resultPages[5].setHighlightKeyword(keyword);
        resultPages[5].showData(newsItems);
    }

    /**
     * Serves the prebuilt result page views; a position indexes resultPages directly, so page
     * order must match TAB_TITLES.
     */
    class SearchPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key object, so a page matches
            // when it is that same view.
            return view.equals(object);
        }

        @Override
        @Nullable
        public CharSequence getPageTitle(int position) {
            return TAB_TITLES[position];
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only detaches the view; the page object stays in resultPages and instantiateItem can
            // attach it again.
            container.removeView((View) object);
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = resultPages[position].getView();
            container.addView(view);
            return view;
        }

    }

}
