/*
 * Shows a mixed result list in a RecyclerView: posts (MediaBean), anonymous posts (AnonBean),
 * users (UserInfo), coins (Coin) and, for any other element, news articles (NewsItem), grouped
 * under sticky section headers. showData replaces the shared items list and notifies FeedAdapter,
 * which maps each element's class to a view type, inflates the matching layout and holder, and
 * routes binding to one bind method per type. The bind methods fill the views and attach click
 * handlers that either open other activities or post to the API on an AsyncTask, then update items
 * in place, remove them, or call refresh(). The keyword set through setHighlightKeyword is read at
 * bind time, so it only affects rows bound after it is set. Follow, like and delete actions first
 * check the login state from accountManager and send logged-out users to LoginActivity.
 */
package com.jallaria.quan.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andview.refreshview.XRefreshViewFooter;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.BaseActivity;
import com.jallaria.quan.android.activity.CoinDetailActivity;
import com.jallaria.quan.android.activity.CollectActivity;
import com.jallaria.quan.android.activity.ContentActivity;
import com.jallaria.quan.android.activity.LoginActivity;
import com.jallaria.quan.android.activity.MediaActivity;
import com.jallaria.quan.android.activity.PreviewActivity;
import com.jallaria.quan.android.activity.ShareActivity;
import com.jallaria.quan.android.activity.UserPageActivity;
import com.jallaria.quan.android.activity.WebActivity;
import com.jallaria.quan.android.adapters.AnonBean;
import com.jallaria.quan.android.adapters.Coin;
import com.jallaria.quan.android.adapters.MediaBean;
import com.jallaria.quan.android.adapters.NewsItem;
import com.jallaria.quan.android.adapters.UserInfo;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserProfile;
import com.jallaria.quan.android.util.BroadcastActions;
import com.jallaria.quan.android.util.DateFormatter;
import com.jallaria.quan.android.util.StringChecks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Builds on BaseListView, from which it uses context, recyclerView, refreshView, accountManager,
 * refresh(), showMessage() and getView().
 */
public class FeedListView extends BaseListView {
    /**
     * Section labels indexed by getHeaderId: 1 media, 2 anonymous, 3 user, 4 news, 5 coin; index 0
     * is never returned by that mapping.
     */
    private static final String SECTION_TITLES[] = {"", "圈子", "匿名", "用户", "文章", "币种"};
    /**
     * Single backing list shared by the adapter and all bind methods; showData replaces its
     * contents, and the delete handlers remove one element from it by position.
     */
    private List items = new ArrayList();
    private FeedAdapter adapter;
    /**
     * When non-empty, post content and news descriptions are rendered as HTML with each match
     * wrapped in red; null or empty means plain text.
     */
    private String keyword;
    /**
     * Built once here and used only by bindNewsItem; the media and anonymous binders create their
     * own formatter on each bind.
     */
    private DateFormatter dateFormatter;

    public FeedListView(Context context) {
        super(context);
        dateFormatter = new DateFormatter().setContext(context).setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        adapter = new FeedAdapter();
        // The load-more footer sits after the data rows, which is why getHeaderId has to handle
        // positions past the end of items.
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(context));
        recyclerView.setAdapter(adapter);
        // The decoration asks the adapter for header ids and header views; consecutive rows with
        // the same id share one sticky header, so the list shows one header per run of same-typed
        // items.
        recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));
    }

    /**
     * Adapter that delegates every callback to the helper methods below; it holds no state of its
     * own and reads the outer items list directly.
     */
    class FeedAdapter extends BaseRecyclerAdapter implements com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter {
        @Override
        public RecyclerView.ViewHolder getViewHolder(View itemView) {
            return holderFromView(itemView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return createHeaderHolder(parent);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
            return inflateItemHolder(parent, viewType, isItem);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHeaderView((HeaderViewHolder) holder, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
            bindItem((BaseViewHolder) holder, position, isItem);
        }

        /**
         * Rebuilds a holder from a view's tag, which inflateItemHolder sets to the view type; an
         * untagged view gets a plain BaseViewHolder, which bindItem cannot cast to any typed
         * holder.
         */
        public BaseViewHolder holderFromView(View itemView) {
            if (itemView.getTag() == null) {
                return new BaseViewHolder(itemView);
            }
            int viewType = (Integer) itemView.getTag();
            if (viewType == 0) {
                return new MediaViewHolder(itemView);
            } else if (viewType == 1) {
                return new AnonViewHolder(itemView);
            } else if (viewType == 2) {
                return new UserViewHolder(itemView);
            } else if (viewType == 4) {
                return new CoinViewHolder(itemView);
            } else {
                return new NewsViewHolder(itemView);
            }
        }

        /**
         * Inflates the layout for a view type and wraps it in the matching holder; the
         * type-to-layout branches must stay in step with getAdapterItemViewType and bindItem, or
         * the casts in bindItem fail.
         */
        public BaseViewHolder inflateItemHolder(ViewGroup parent, int viewType, boolean isItem) {
            View itemView;
            if (viewType == 0) {
                itemView = LayoutInflater.from(context).inflate(R.layout.media_item_layout, parent, false);
            } else if (viewType == 1) {
                itemView = LayoutInflater.from(context).inflate(R.layout.anon_item_layout, parent, false);
            } else if (viewType == 2) {
                itemView = LayoutInflater.from(context).inflate(R.layout.user_item_layout, parent, false);
            } else if (viewType == 4) {
                itemView = LayoutInflater.from(context).inflate(R.layout.search_coin_item_layout, parent, false);
            } else {
                itemView = LayoutInflater.from(context).inflate(R.layout.news_item_layout, parent, false);
            }
            // Tagging the view with its type is what lets holderFromView pick the same holder
            // class later.
            itemView.setTag(viewType);
            if (viewType == 0) {
                return new MediaViewHolder(itemView);
            } else if (viewType == 1) {
                return new AnonViewHolder(itemView);
            } else if (viewType == 2) {
                return new UserViewHolder(itemView);
            } else if (viewType == 4) {
                return new CoinViewHolder(itemView);
            } else {
                return new NewsViewHolder(itemView);
            }
        }

        public void bindItem(BaseViewHolder holder, int position, boolean isItem) {
            // The type is recomputed from the item, not read from the holder, so the cast below
            // only holds while the item at this position is of the same class as when the holder
            // was created; a type outside 0 to 4 binds nothing.
            int viewType = getAdapterItemViewType(position);
            switch (viewType) {
                case 0:
                    bindMediaItem((MediaViewHolder) holder, position);
                    break;
                case 1:
                    bindAnonItem((AnonViewHolder) holder, position);
                    break;
                case 2:
                    bindUserItem((UserViewHolder) holder, position);
                    break;
                case 3:
                    bindNewsItem((NewsViewHolder) holder, position);
                    break;
                case 4:
                    bindCoin((CoinViewHolder) holder, position);
                    break;
            }
        }

        private void bindCoin(CoinViewHolder holder, int position) {
            // Coin rows show name and full name, CNY and USD prices, and the platform name with
            // the volume.
            final Coin coin = (Coin) items.get(position);
            holder.name.setText(coin.getName());
            holder.code.setText(coin.getFullName());
            // Prices always show two decimals, e.g. 1234.5 becomes "1234.50" after the currency
            // sign.
            holder.price.setText("￥" + String.format("%.2f", coin.getPriceCny()));
            holder.priceTotal.setText("$" + String.format("%.2f", coin.getPriceUsd()));
            // Volume is divided by 1E08 before formatting, e.g. a volume of 2.5E9 prints as
            // "25.00" followed by the unit suffix.
            holder.volume.setText(coin.getPlatformName() + ",￥" + String.format("%.2f", coin.getVolume() / 1E08) + "亿");
            // A zero or positive change gets an explicit plus sign and the up background; negative
            // values already carry their minus sign and get the down background.
            if (coin.getChangePercent() >= 0) {
                holder.upDown.setText("+" + coin.getChangePercent() + "%");
                holder.upDown.setBackgroundResource(R.drawable.coin_up);
            } else {
                holder.upDown.setText(coin.getChangePercent() + "%");
                holder.upDown.setBackgroundResource(R.drawable.coin_down);
            }

            // The tag has to be set before displayImage so the displayer below can compare it;
            // when the holder is recycled for another coin the tag changes and a late bitmap for
            // this logo is dropped.
            holder.icon.setTag(coin.getLogo());
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(coin.getLogo(), holder.icon, new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .displayer(new com.nostra13.universalimageloader.core.display.BitmapDisplayer() {
                        @Override
                        public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom) {
                            // only show the bitmap if the view still belongs to this coin
                            if (imageAware.getWrappedView().getTag().equals(coin.getLogo())) {
                                imageAware.setImageBitmap(bitmap);
                            }
                        }
                    })
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .showImageOnFail(R.drawable.default_avatar)
                    .considerExifParams(true).build());

            ((View) holder.upDown.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click handler is attached to the parent of the change label and passes
                    // name, code, platform and market to the detail screen.
                    Intent intent = new Intent(context, CoinDetailActivity.class);
                    intent.putExtra("name", coin.getName());
                    intent.putExtra("code", coin.getCode());
                    intent.putExtra("platform", coin.getPlatform());
                    intent.putExtra("market", coin.getMarket());
                    context.startActivity(intent);
                }
            });

        }

        @Override
        public int getAdapterItemCount() {
            // Counts only data rows; the footer is handled by BaseRecyclerAdapter.
            return items.size();
        }

        @Override
        public long getHeaderId(int position) {
            // Positions at or past the end of items, such as the load-more footer, get -1 so they
            // are not grouped with any section.
            if (position >= items.size()) {
                return -1;
            }
            // Ids follow SECTION_TITLES, e.g. a Coin returns 5 and is labelled with
            // SECTION_TITLES[5]; anything not matched is treated as news with id 4.
            Object item = items.get(position);
            if (item instanceof MediaBean) {
                return 1;
            } else if (item instanceof AnonBean) {
                return 2;
            } else if (item instanceof UserInfo) {
                return 3;
            } else if (item instanceof Coin) {
                return 5;
            } else {
                return 4;
            }

        }

        @Override
        public int getAdapterItemViewType(int position) {
            Object item = items.get(position);
            // Same class tests as getHeaderId but with view-type numbers: media 0, anonymous 1,
            // user 2, coin 4, anything else 3; for example a Coin is view type 4 and header id 5.
            return item instanceof MediaBean ? 0 : (item instanceof AnonBean ? 1 : (item instanceof UserInfo ? 2 : (item instanceof Coin ? 4 : 3)));
        }

        public HeaderViewHolder createHeaderHolder(ViewGroup parent) {
            // Every section header uses the same layout; only its text differs.
            View headerView = LayoutInflater.from(context).inflate(R.layout.flash_header, parent, false);
            return new HeaderViewHolder(headerView);
        }

        public void bindHeaderView(HeaderViewHolder headerHolder, int position) {
            long headerId = getHeaderId(position);
            TextView textView = headerHolder.itemView.findViewById(R.id.header_text);
            // The header id is used directly as the array index, so it is only meaningful for ids
            // 1 to 5.
            textView.setText(SECTION_TITLES[(int) headerId]);
        }
    }

    /**
     * Header holder with no cached views; bindHeaderView looks up the text view on each bind.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Common base so onBindViewHolder can cast every item holder to one type before bindItem
     * narrows it.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for media posts; each child view is looked up once when the holder is created and
     * reused across binds.
     */
    class MediaViewHolder extends BaseViewHolder {
        ImageView avatar;
        ImageView likeIcon;
        ImageView commentIcon;
        ImageView shareIcon;
        ImageView followButton;
        TextView nick;
        TextView time;
        TextView content;
        TextView likeCount;
        TextView commentCount;
        LinearLayout imageLayout;
        TextView deleteButton;
        ImageView vipIcon;

        public MediaViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            likeIcon = itemView.findViewById(R.id.like_icon);
            commentIcon = itemView.findViewById(R.id.comment_icon);
            shareIcon = itemView.findViewById(R.id.share_icon);
            nick = itemView.findViewById(R.id.nick);
            time = itemView.findViewById(R.id.time);
            content = itemView.findViewById(R.id.content);
            likeCount = itemView.findViewById(R.id.like_count);
            commentCount = itemView.findViewById(R.id.comment_count);
            imageLayout = itemView.findViewById(R.id.image_layout);
            deleteButton = itemView.findViewById(R.id.delete);
            followButton = itemView.findViewById(R.id.follow);
            vipIcon = itemView.findViewById(R.id.v);
        }
    }

    /**
     * Holder for user rows: name, summary, avatar, follow button and the VIP badge.
     */
    class UserViewHolder extends BaseViewHolder {
        ImageView avatar;
        ImageView followButton;
        TextView name;
        TextView desc;
        ImageView vipIcon;

        public UserViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            avatar = itemView.findViewById(R.id.avatar);
            followButton = itemView.findViewById(R.id.follow_button);
            desc = itemView.findViewById(R.id.desc);
            vipIcon = itemView.findViewById(R.id.v);
        }
    }

    /**
     * Holder for coin rows; the view with id the_all shows the platform name and volume, the code
     * view shows the full name.
     */
    class CoinViewHolder extends BaseViewHolder {
        TextView name;
        TextView code;
        TextView volume;
        TextView price;
        TextView priceTotal;
        TextView upDown;
        ImageView icon;

        public CoinViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.the_name);
            code = itemView.findViewById(R.id.the_code);
            volume = itemView.findViewById(R.id.the_all);
            price = itemView.findViewById(R.id.price);
            priceTotal = itemView.findViewById(R.id.price_total);
            upDown = itemView.findViewById(R.id.updown);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Holder for anonymous posts; same layout fields as MediaViewHolder except that it has no
     * follow button or VIP badge.
     */
    class AnonViewHolder extends BaseViewHolder {
        ImageView avatar;
        ImageView likeIcon;
        ImageView commentIcon;
        ImageView shareIcon;
        TextView nick;
        TextView time;
        TextView content;
        TextView likeCount;
        TextView commentCount;
        LinearLayout imageLayout;
        TextView deleteButton;

        public AnonViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            likeIcon = itemView.findViewById(R.id.like_icon);
            commentIcon = itemView.findViewById(R.id.comment_icon);
            shareIcon = itemView.findViewById(R.id.share_icon);
            nick = itemView.findViewById(R.id.nick);
            time = itemView.findViewById(R.id.time);
            content = itemView.findViewById(R.id.content);
            likeCount = itemView.findViewById(R.id.like_count);
            commentCount = itemView.findViewById(R.id.comment_count);
            imageLayout = itemView.findViewById(R.id.image_layout);
            deleteButton = itemView.findViewById(R.id.delete);
        }
    }


    /**
     * Binds a user row: name, summary, follow state icon, avatar, VIP status, and handlers for
     * follow and for opening the user's page.
     */
    private void bindUserItem(UserViewHolder holder, int position) {
        final UserInfo user = (UserInfo) items.get(position);
        holder.name.setText(user.getRealname());
        String summary = user.getSummary();
        // An empty or null summary is replaced by a fixed placeholder text so the row never shows
        // blank.
        summary = StringChecks.isNullOrEmpty(summary) ? "介绍空空如也" : summary;
        holder.desc.setText(summary);
        // The listener is replaced on every bind, so it always captures the user currently shown
        // in this recycled holder.
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users are sent to the login screen and no dialog or request is made.
                if (!accountManager.loadProfile().isLoggedIn()) {
                    context.startActivity(new Intent(context, LoginActivity.class));
                    return;
                }

                // Every tap on the follow button first shows this confirmation dialog; the request
                // runs only from its positive button.
                new AlertDialog.Builder(context)
                        .setTitle("确认不关注此人？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                new AsyncTask<String, Void, String>() {
                                    @Override
                                    protected String doInBackground(String... params) {
                                        Map<String, String> postParams = new HashMap<>();
                                        postParams.put("service", "App.Fansystems.Focus");
                                        // The current user's uid comes from the stored profile,
                                        // the target uid from the bound user.
                                        postParams.put("uid", accountManager.loadProfile().getUid());
                                        postParams.put("focus_uid", user.getUid());
                                        // Any positive behavior value sends "0" and zero or
                                        // negative sends "1", e.g. a user with behavior 2 sends
                                        // "0".
                                        postParams.put("behavior", user.getBehavior() > 0 ? "0" : "1");
                                        return HttpUtil.httpPost(context, "http://api.app.example", postParams);
                                    }

                                    @Override
                                    protected void onPostExecute(String s) {
                                        handleResult(s);
                                    }

                                    protected void handleResult(String s) {
                                        super.onPostExecute(s);

                                        // An empty or null response shows the network error text
                                        // instead of being parsed.
                                        if (StringChecks.isNullOrEmpty(s)) {
                                            showMessage(context.getString(R.string.network_err));
                                        } else {
                                            try {
                                                JSONObject json = new JSONObject(s);
                                                if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                                    // On success the follow change is broadcast to other
                                                    // listeners and the list reloads through refresh(),
                                                    // which redraws the new icon.
                                                    context.sendBroadcast(new Intent(BroadcastActions.followChangeAction));
                                                    refresh();
                                                } else {
                                                    showMessage(json.getString("msg"));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).create().show();
            }
        });
        // Logged-out users always see the follow icon; otherwise behavior 0 shows follow, 1
        // unfollow, and any other value the mutual-follow icon.
        if (!accountManager.loadProfile().isLoggedIn()) {
            holder.followButton.setImageResource(R.drawable.follow);
        } else if (user.getBehavior() == 0) {
            holder.followButton.setImageResource(R.drawable.follow);
        } else if (user.getBehavior() == 1) {
            holder.followButton.setImageResource(R.drawable.unfollow);
        } else {
            holder.followButton.setImageResource(R.drawable.eachother);
        }
        // The button is set visible on each bind so a recycled holder cannot keep a hidden state.
        holder.followButton.setVisibility(View.VISIBLE);


        // A null or empty avatar URL shows the default image without starting a load.
        if (StringChecks.isNullOrEmpty(user.getRealavatar())) {
            holder.avatar.setImageResource(R.drawable.default_avatar);
        } else {
            com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer((int) (25.0F * context.getResources().getDisplayMetrics().density))).cacheOnDisk(true)
                    .cacheInMemory(true)
                    .showImageOnFail(R.drawable.default_avatar)
                    .considerExifParams(true)
                    .build();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(user.getRealavatar(), holder.avatar, options);
        }
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserPageActivity.class);
                intent.putExtra("uid", user.getUid());
                context.startActivity(intent);
            }
        });


        // Status 0 hides the badge and uses the normal label color; status 1 shows the first
        // badge, and any other value the second badge, both with the VIP color.
        int status = user.getUserStatus();
        if (status == 0) {
            holder.vipIcon.setVisibility(View.GONE);
            holder.name.setTextColor(context.getResources().getColor(R.color.label_color));
        } else {
            holder.name.setTextColor(context.getResources().getColor(R.color.vip_color));
            if (status == 1) {
                holder.vipIcon.setImageResource(R.drawable.big_v1);
            } else {
                holder.vipIcon.setImageResource(R.drawable.big_v2);
            }
            holder.vipIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Binds an anonymous post: text with optional highlighting, images, counters, date, like,
     * comment, share and delete handlers; position is final so the handlers can update or remove
     * this row.
     */
    private void bindAnonItem(AnonViewHolder holder, final int position) {

        final AnonBean anon = (AnonBean) items.get(position);
        if (StringChecks.isNullOrEmpty(anon.getContent())) {
            holder.content.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            // With a keyword set, the content is HTML-escaped and marked up by highlightKeyword,
            // then parsed back into styled text.
            if (!StringChecks.isNullOrEmpty(keyword)) {
                // wrap each occurrence of the search keyword in red
                String html = highlightKeyword(anon.getContent(), keyword);
                holder.content.setText(Html.fromHtml(html));
            } else {
                holder.content.setText(anon.getContent());
            }
        }

        // An empty image string hides the image area; otherwise bindImages fills it and skips the
        // rebuild when the same string is already shown.
        if (StringChecks.isNullOrEmpty(anon.getImg())) {
            holder.imageLayout.setVisibility(View.GONE);
        } else {
            holder.imageLayout.setVisibility(View.VISIBLE);
            bindImages(holder.imageLayout, anon.getImg());
        }

        holder.likeCount.setText(Integer.toString(anon.getApproval()));
        holder.commentCount.setText(Integer.toString(anon.getComment()));
        // The avatar is loaded without display options, so no rounding or fallback image is set
        // here.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(anon.getAvatar(), holder.avatar);

        // The post date is parsed as "yyyy-MM-dd HH:mm:ss" and re-formatted by DateFormatter; if
        // parsing or formatting throws, the raw date string is shown instead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormatter formatter = new DateFormatter().setContext(context).setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        try {
            String time = formatter.format(sdf.parse(anon.getDate()));
            holder.time.setText(time);
        } catch (Exception e) {
            e.printStackTrace();
            holder.time.setText(anon.getDate());
        }
        holder.nick.setText(anon.getNickname());
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Liking needs a login; logged-out users are redirected and no request is sent.
                if (!accountManager.loadProfile().isLoggedIn()) {
                    context.startActivity(new Intent(context, LoginActivity.class));
                    return;
                }
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        Map<String, String> postParams = new TreeMap<>();
                        postParams.put("service", "App.Approval.Approval");
                        postParams.put("tid", anon.getId());
                        // A zstate of 0 means not yet liked, so the request asks to like ("1");
                        // any other state asks to unlike ("0").
                        postParams.put("behavior", anon.getZstate() == 0 ? "1" : "0");
                        return HttpUtil.httpPost(context, "http://api.app.example", postParams);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        handleResult(s);
                    }

                    // The progress dialog needs context to be a BaseActivity; handleResult
                    // dismisses it before parsing so it closes on failure too.
                    @Override
                    protected void onPreExecute() {
                        ((BaseActivity) context).showProgress(R.string.loading);
                    }

                    protected void handleResult(String s) {
                        ((BaseActivity) context).dismissProgress();
                        try {
                            JSONObject json = new JSONObject(s);
                            if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                // On success the like state is flipped locally and the count
                                // follows it, e.g. zstate 0 with 5 likes becomes zstate 1 with 6.
                                anon.setZstate(anon.getZstate() == 0 ? 1 : 0);
                                if (anon.getZstate() == 1) {
                                    anon.setApproval(anon.getApproval() + 1);
                                } else {
                                    anon.setApproval(anon.getApproval() - 1);
                                }
                                // Only this row is rebound, which redraws the like icon and count
                                // from the updated bean.
                                adapter.notifyItemChanged(position);
                            } else {
                                showMessage(json.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        holder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ContentActivity.class);
                // The input flag is set only from the comment icon; tapping the content area opens
                // the same screen without it.
                intent.putExtra("data", anon);
                intent.putExtra("input", true);
                context.startActivity(intent);
            }
        });
        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ShareActivity.class);
                intent.putExtra("anon", anon);
                context.startActivity(intent);
            }
        });
        if (anon.getZstate() == 0) {
            holder.likeIcon.setImageResource(R.drawable.icon_like);
        } else {
            holder.likeIcon.setImageResource(R.drawable.icon_liked);
        }

        // The delete button appears only when the logged-in profile's aid matches the post's aid;
        // in every other case it is hidden.
        final UserProfile userProfile = accountManager.loadProfile();
        if (userProfile.isLoggedIn() && anon.getAid().equals(userProfile.getAid())) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is confirmed in a dialog; the request starts only after the
                    // positive button dismisses it.
                    new android.support.v7.app.AlertDialog.Builder(context)
                            .setMessage("确认删除您发布的内容？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    new AsyncTask<String, Void, String>() {
                                        @Override
                                        protected String doInBackground(String... params) {
                                            Map<String, String> postParams = new TreeMap<>();
                                            postParams.put("service", "App.Circle.Delete");
                                            postParams.put("id", anon.getId());
                                            return HttpUtil.httpPost(context, "http://api.app.example", postParams);
                                        }

                                        @Override
                                        protected void onPostExecute(String s) {
                                            handleResult(s);
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            ((BaseActivity) context).showProgress(R.string.loading);
                                        }

                                        protected void handleResult(String s) {
                                            ((BaseActivity) context).dismissProgress();
                                            try {
                                                JSONObject json = new JSONObject(s);
                                                if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                                    // The position captured at bind time is removed from
                                                    // items and the adapter is told about the removal.
                                                    FeedListView.this.items.remove(position);
                                                    adapter.notifyItemRemoved(position);
                                                    // The rows after the removed one are rebound so
                                                    // their handlers capture their new, lower positions;
                                                    // e.g. removing row 2 of 6 rebinds positions 2 to 4.
                                                    adapter.notifyItemRangeChanged(position, FeedListView.this.items.size() - position);
                                                    showMessage("删除成功");
                                                } else {
                                                    showMessage(json.getString("msg"));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        ((View) holder.content.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the content's container opens the post detail with the bean itself as
                // the data extra.
                Intent intent = new Intent(context, ContentActivity.class);
                intent.putExtra("data", anon);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Holder for news rows; note that bindNewsItem puts the title into the hits view and the
     * description into the title view.
     */
    class NewsViewHolder extends BaseViewHolder {
        ImageView thumb;
        TextView title;
        TextView fromAndTime;
        TextView hits;

        public NewsViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            fromAndTime = itemView.findViewById(R.id.from_n_time);
            hits = itemView.findViewById(R.id.hits);
        }
    }

    /**
     * Rounds the image corners and draws the bitmap only if the target view's tag still equals the
     * URL given at construction.
     */
    class TagCheckDisplayer extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {
        String expectedTag;

        public TagCheckDisplayer(int roundedPixels, String tag) {
            super(roundedPixels);
            expectedTag = tag;
        }

        @Override
        public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom) {
            // skip views that have been recycled for another item
            if (imageAware.getWrappedView().getTag().equals(expectedTag)) {
                // The rounded drawing itself is left to the parent displayer.
                super.display(bitmap, imageAware, loadedFrom);
            }
        }
    }

    /**
     * Binds a news row: title, description with optional highlighting, source plus time,
     * thumbnail, and a click that opens the article URL in WebActivity.
     */
    private void bindNewsItem(NewsViewHolder holder, int position) {
        final NewsItem news = (NewsItem) items.get(position);
        holder.hits.setText(news.getTitle());

        if (!StringChecks.isNullOrEmpty(keyword)) {
            String html = highlightKeyword(news.getDescription(), keyword);
            holder.title.setText(Html.fromHtml(html));
        } else {
            holder.title.setText(news.getDescription());
        }

        Date time = new Date();
        // The date is stored in seconds and multiplied to milliseconds, e.g. "1500000000" becomes
        // 1500000000000; a non-numeric value throws NumberFormatException, which is not caught
        // here.
        time.setTime(Long.parseLong(news.getDate()) * 1000);
        holder.fromAndTime.setText(news.getCopyfrom() + "   " + dateFormatter.format(time));

        ((View) holder.thumb.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is attached to the thumbnail's parent container so the whole row area
                // opens the page.
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", news.getUrl());
                context.startActivity(intent);
            }
        });

        // Options are built per bind because the displayer carries this item's thumbnail URL for
        // the tag comparison, and corners are rounded by 8 dp.
        com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .displayer(new TagCheckDisplayer((int) (8.0F * context.getResources().getDisplayMetrics().density), news.getThumb())).cacheOnDisk(true)
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.default_avatar)
                .considerExifParams(true).build();
        // The tag must equal the URL passed to TagCheckDisplayer before loading starts, otherwise
        // the finished bitmap would be discarded.
        holder.thumb.setTag(news.getThumb());
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(news.getThumb(), holder.thumb, options);
    }

    /**
     * Binds a media post: text and images, counters, follow button, VIP badge, avatar, date, and
     * handlers for like, comment, share, delete and opening the post.
     */
    private void bindMediaItem(MediaViewHolder holder, final int position) {
        final MediaBean media = (MediaBean) items.get(position);

        if (StringChecks.isNullOrEmpty(media.getContent())) {
            holder.content.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            if (!StringChecks.isNullOrEmpty(keyword)) {
                String html = highlightKeyword(media.getContent(), keyword);
                holder.content.setText(Html.fromHtml(html));
            } else {
                holder.content.setText(media.getContent());
            }
        }

        if (StringChecks.isNullOrEmpty(media.getImg())) {
            holder.imageLayout.setVisibility(View.GONE);
        } else {
            holder.imageLayout.setVisibility(View.VISIBLE);
            bindImages(holder.imageLayout, media.getImg());
        }

        holder.likeCount.setText(Integer.toString(media.getApproval()));
        holder.commentCount.setText(Integer.toString(media.getComment()));
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!accountManager.loadProfile().isLoggedIn()) {
                    context.startActivity(new Intent(context, LoginActivity.class));
                    return;
                }

                // A focus value of "0" means not followed, so tapping requests a follow (1)
                // directly; any other value requests an unfollow (0) and asks for confirmation
                // first.
                final int behavior = media.getFocus().equals("0") ? 1 : 0;
                if (behavior == 0) {
                    new AlertDialog.Builder(context)
                            .setTitle("确认不关注此人？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestFollow(media, behavior);
                                }
                            }).create().show();
                } else {
                    requestFollow(media, behavior);
                }
            }
        });


        // The status arrives as a string and is parsed here; a non-numeric value throws
        // NumberFormatException. Values follow the same badge rules as in bindUserItem.
        int status = Integer.valueOf(media.getUserStatus());
        if (status == 0) {
            holder.vipIcon.setVisibility(View.GONE);
            holder.nick.setTextColor(context.getResources().getColor(R.color.label_color));
        } else {
            holder.nick.setTextColor(context.getResources().getColor(R.color.vip_color));
            if (status == 1) {
                holder.vipIcon.setImageResource(R.drawable.big_v1);
            } else {
                holder.vipIcon.setImageResource(R.drawable.big_v2);
            }
            holder.vipIcon.setVisibility(View.VISIBLE);
        }

        // Logged-out users always see a follow button; logged-in users see none on their own posts
        // and otherwise follow or unfollow by focus.
        if (!accountManager.loadProfile().isLoggedIn()) {
            holder.followButton.setVisibility(View.VISIBLE);
            holder.followButton.setImageResource(R.drawable.follow);
        } else {
            if (media.getUid().equals(accountManager.loadProfile().getUid())) {
                holder.followButton.setVisibility(View.GONE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
                if (media.getFocus().equals("0")) {
                    holder.followButton.setImageResource(R.drawable.follow);
                } else {
                    holder.followButton.setImageResource(R.drawable.unfollow);
                }
            }
        }

        // An empty avatar URL shows the default image; otherwise the avatar is loaded with
        // AvatarDisplayOptions as the displayer.
        if (StringChecks.isNullOrEmpty(media.getRealAvatar())) {
            holder.avatar.setImageResource(R.drawable.default_avatar);
        } else {
            com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .displayer(new AvatarDisplayOptions()).cacheOnDisk(true)
                    .cacheInMemory(true)
                    .showImageOnFail(R.drawable.default_avatar)
                    .considerExifParams(true).build();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(media.getRealAvatar(), holder.avatar, options);
        }

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserPageActivity.class);
                intent.putExtra("uid", media.getUid());
                context.startActivity(intent);
            }
        });

        // time starts as the raw date, so if parsing fails the raw string is shown unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormatter formatter = new DateFormatter().setContext(context).setFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        String time = media.getDate();
        try {
            time = formatter.format(sdf.parse(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.time.setText(time);
        holder.nick.setText(media.getRealName());
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!accountManager.loadProfile().isLoggedIn()) {
                    context.startActivity(new Intent(context, LoginActivity.class));
                    return;
                }
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        Map<String, String> postParams = new TreeMap<>();
                        // The like request identifies the post by media id and type plus the
                        // current user's uid; the behavior flag is chosen as for anonymous posts.
                        postParams.put("service", "App.Mediaapproval.Approval");
                        postParams.put("media_id", media.getMediaId());
                        postParams.put("type", media.getType());
                        postParams.put("uid", accountManager.loadProfile().getUid());
                        postParams.put("behavior", media.getZstate() == 0 ? "1" : "0");
                        return HttpUtil.httpPost(context, "http://api.app.example", postParams);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        handleResult(s);
                    }

                    @Override
                    protected void onPreExecute() {
                        ((BaseActivity) context).showProgress(R.string.loading);
                    }

                    protected void handleResult(String s) {
                        ((BaseActivity) context).dismissProgress();
                        try {
                            JSONObject json = new JSONObject(s);
                            if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                // The like state is flipped and the approval count adjusted by one
                                // in the same direction, then only this row is rebound.
                                media.setZstate(media.getZstate() == 0 ? "1" : "0");
                                if (media.getZstate() == 1) {
                                    media.setApproval(media.getApproval() + 1);
                                } else {
                                    media.setApproval(media.getApproval() - 1);
                                }
                                adapter.notifyItemChanged(position);
                            } else {
                                showMessage(json.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        holder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment icon opens the post with the input flag set; the content click below
                // opens it without.
                Intent intent = new Intent(context, MediaActivity.class);
                intent.putExtra("id", media.getMediaId());
                intent.putExtra("type", media.getType());
                intent.putExtra("input", true);
                context.startActivity(intent);
            }
        });
        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ShareActivity.class);
                intent.putExtra("media", media);
                context.startActivity(intent);
            }
        });
        if (media.getZstate() == 0) {
            holder.likeIcon.setImageResource(R.drawable.icon_like);
        } else {
            holder.likeIcon.setImageResource(R.drawable.icon_liked);
        }

        UserProfile userProfile = accountManager.loadProfile();
        // For media posts ownership is decided by uid, not by aid as for anonymous posts.
        if (userProfile.isLoggedIn() && media.getUid().equals(userProfile.getUid())) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new android.support.v7.app.AlertDialog.Builder(context)
                            .setMessage("确认删除您发布的内容？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    new AsyncTask<String, Void, String>() {
                                        @Override
                                        protected String doInBackground(String... params) {
                                            Map<String, String> postParams = new TreeMap<>();
                                            postParams.put("service", "App.Media.Delete");
                                            postParams.put("media_id", media.getMediaId());
                                            postParams.put("uid", media.getUid());
                                            postParams.put("type", media.getType());
                                            return HttpUtil.httpPost(context, "http://api.app.example", postParams);
                                        }

                                        @Override
                                        protected void onPostExecute(String s) {
                                            handleResult(s);
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            ((BaseActivity) context).showProgress(R.string.loading);
                                        }

                                        protected void handleResult(String s) {
                                            ((BaseActivity) context).dismissProgress();
                                            try {
                                                JSONObject json = new JSONObject(s);
                                                if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                                                    // Same removal sequence as for anonymous posts: drop
                                                    // the captured position, notify, then rebind the
                                                    // rows that shifted up.
                                                    FeedListView.this.items.remove(position);
                                                    adapter.notifyItemRemoved(position);
                                                    adapter.notifyItemRangeChanged(position, FeedListView.this.items.size() - position);
                                                    showMessage("删除成功");
                                                } else {
                                                    showMessage(json.getString("msg"));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        ((View) holder.content.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MediaActivity.class);
                intent.putExtra("id", media.getMediaId());
                intent.putExtra("type", media.getType());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Posts a follow (1) or unfollow (0) for the post's author; on success the list reloads
     * through refresh(), so the new focus state comes from fresh data.
     */
    private void requestFollow(final MediaBean bean, final int behavior) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, String> postParams = new HashMap<>();
                postParams.put("service", "App.Fansystems.Focus");
                postParams.put("uid", accountManager.loadProfile().getUid());
                postParams.put("focus_uid", bean.getUid());
                postParams.put("behavior", String.valueOf(behavior));
                return HttpUtil.httpPost(context, "http://api.app.example", postParams);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected void handleResult(String s) {
                super.onPostExecute(s);
                // Only a non-empty response with a success ret returns early; an empty response,
                // an error ret or a parse failure all end with the network error message.
                if (!StringChecks.isNullOrEmpty(s)) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (json.getInt("ret") == HttpUtil.SUCCESS_CODE) {
                            refresh();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showMessage(context.getString(R.string.network_err));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns HTML in which every case-sensitive, non-overlapping occurrence of keyword is wrapped
     * in a red font tag and all other text is HTML-escaped. The keyword must be non-empty, which
     * the callers check, since an empty match would never advance idx. Example: text "a<b a" with
     * keyword "a" gives a red "a", then "&lt;b ", then a red "a".
     */
    private static String highlightKeyword(String text, String keyword) {
        StringBuilder html = new StringBuilder();
        int idx = 0;
        while (true) {
            int i = text.indexOf(keyword, idx);
            if (i == -1) {
                html.append(TextUtils.htmlEncode(text.substring(idx)));
                return html.toString();
            }
            html.append(TextUtils.htmlEncode(text.substring(idx, i)))
                    .append("<font color=\"#ff0000\">")
                    .append(TextUtils.htmlEncode(keyword))
                    .append("</font>");
            // Scanning continues right after the match, so "aaa" with keyword "aa" highlights only
            // the first two characters.
            idx = i + keyword.length();
        }
    }

    /**
     * Fills the image area from a comma-separated list of URLs: one URL gets a full-width image
     * with special sizing, more URLs get a grid of three square cells per row.
     */
    private void bindImages(final LinearLayout layout, final String image) {
        // The layout's tag remembers the string it was built from, so rebinding the same post does
        // not rebuild its views or restart loads.
        if (layout.getTag() != null && layout.getTag().equals(image)) {
            return;
        }
        layout.setTag(image);
        // Each comma-separated piece is treated as one URL; a string with no comma gives a single
        // image.
        final String[] images = image.split(",");

        // Views from the previous post are cleared, since recycled layouts would otherwise keep
        // their old images.
        layout.removeAllViews();
        // The single image is fetched with loadImage instead of displayImage so the bitmap's shape
        // can decide how it is shown once loaded.
        if (images.length == 1) {
            final ImageView imageView = new ImageView(context);
            layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(images[0], new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    final int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                    final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

                    // This branch covers images whose height is more than two thirds of their
                    // width, e.g. 600x500 (1500 > 1200); wider images are stretched to full width
                    // below.
                    if (loadedImage.getHeight() * 3 > loadedImage.getWidth() * 2) {
                        // Images taller than the screen's own ratio are cropped from the top.
                        // Example: a 1000x2000 bitmap on a 1080x1920 screen gives 2160000 >
                        // 1920000, so at density 3 it is cut to its top 600 rows.
                        if (loadedImage.getHeight() * screenWidth > loadedImage.getWidth() * screenHeight) {
                            Bitmap cropped = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), Math.min(loadedImage.getHeight(), (int) (200 * context.getResources().getDisplayMetrics().density)));
                            imageView.setImageBitmap(cropped);
                        } else {
                            // Images that are tall but not taller than the screen are shown whole,
                            // scaled to fit inside a maximum height of 200 dp.
                            imageView.setMaxHeight((int) (200 * context.getResources().getDisplayMetrics().density));
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageView.setImageBitmap(loadedImage);
                        }
                    } else {
                        // Wide images fill the width, and adjustViewBounds lets the view height
                        // follow the bitmap's aspect ratio.
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setAdjustViewBounds(true);
                        imageView.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            // The preview is bound with index 0 and the full URL array so tapping opens the image
            // viewer.
            PreviewActivity.bindPreview(context, 0, imageView, images);
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int margin = (int) (8 * density);
        // Cell size is the screen width minus 56 dp, split into three; e.g. 1080 px wide at
        // density 3 gives (1080 - 168) / 3 = 304 px per cell with 24 px margins.
        int size = (context.getResources().getDisplayMetrics().widthPixels - (int) (56 * density)) / 3;

        // Each pass builds one row of three cells, so 5 URLs give two rows starting at indices 0
        // and 3.
        for (int i = 0; i < images.length; i += 3) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            for (int j = 0; j < 3; j++) {
                final ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                // Only the middle cell gets side margins, which spaces the three cells evenly.
                if (j == 1) {
                    layoutParams.leftMargin = margin;
                    layoutParams.rightMargin = margin;
                }
                linearLayout.addView(imageView, layoutParams);
                int position = i + j;
                // Cells past the last URL stay INVISIBLE rather than GONE so they keep their space
                // and the row keeps the grid alignment; with 5 URLs the cell at index 5 is such a
                // placeholder.
                if (position >= images.length) {
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(images[i+j], imageView);
                    // Each preview gets its own index into the shared URL array so the viewer can
                    // open at the tapped image.
                    PreviewActivity.bindPreview(context, position, imageView, images);
                }
            }

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every row, including the first, gets a top margin equal to the cell spacing.
            rowParams.topMargin = margin;
            layout.addView(linearLayout, rowParams);
        }
    }

    /**
     * Left empty; rows arrive only through showData.
     */
    @Override
    public void load() {

    }

    @Override
    public void showData(List data) {
        // The list contents are replaced, not appended, and the whole adapter is redrawn.
        items.clear();
        items.addAll(data);
        adapter.notifyDataSetChanged();

        // An empty list hides the refresh view and shows the no-data text; any data reverses both.
        if (data.size() == 0) {
            refreshView.setVisibility(View.GONE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.VISIBLE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.no_data_text).setVisibility(View.GONE);
        }
    }

    @Override
    public void setHighlightKeyword(String keyword) {
        this.keyword = keyword;
    }
}
