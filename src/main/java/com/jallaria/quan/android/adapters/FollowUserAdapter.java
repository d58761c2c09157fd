/*
 * Lists users as rows with a name, a summary, an avatar, a follow button and a verification badge.
 * Clicking the follow button calls the listener set through setFollowListener, with the row's
 * UserInfo on the button's tag. Clicking the avatar opens UserPageActivity for that uid. The
 * follow icon depends on three things: whether the stored profile is logged in, the user's
 * behavior code, and listType. setListType and setFollowListener are read at bind time, so they
 * take effect only for rows bound afterwards.
 */
package com.jallaria.quan.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallaria.quan.android.R;
import com.jallaria.quan.android.activity.UserPageActivity;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.StringChecks;

import java.util.List;

public class FollowUserAdapter extends BaseRecyclerAdapter {
    private Context context;

    private List<UserInfo> users;
    private View.OnClickListener followListener;
    /**
     * Defaults to "follow". Only the value "fan" changes any icon, and only for behavior 1.
     */
    private String listType = "follow";

    /**
     * Built once in the constructor and shared by every avatar load.
     */
    private DisplayImageOptions displayOptions;

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return newHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return inflateItem(parent, viewType, isItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position, boolean isItem) {
        bindItem((FollowUserViewHolder) baseHolder, position, isItem);
    }

    class FollowUserViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView avatarView;
        ImageView followButton;
        TextView descView;
        ImageView verifiedView;


        public FollowUserViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.name);
            avatarView = v.findViewById(R.id.avatar);
            followButton = v.findViewById(R.id.follow_button);
            descView = v.findViewById(R.id.desc);
            verifiedView = v.findViewById(R.id.v);
        }
    }

    public FollowUserAdapter(Context context, List<UserInfo> users) {
        this.context = context;
        this.users = users;

        // The corner radius is 25dp converted to pixels; at density 2.0 this is (int)(25*2.0) =
        // 50px.
        this.displayOptions = new DisplayImageOptions.Builder()
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer((int)(25 * context.getResources().getDisplayMetrics().density)))
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.default_avatar)
                .considerExifParams(true)
                .build();
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public FollowUserViewHolder newHolder(View itemView) {
        return new FollowUserViewHolder(itemView);
    }

    public FollowUserViewHolder inflateItem(ViewGroup parent, int viewType, boolean isItem) {
        // Passing the parent with attach=false applies the layout's params without adding the
        // view, which RecyclerView does itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.user_item_layout, parent, false);
        return newHolder(itemView);
    }

    public void bindItem(FollowUserViewHolder holder, int position, boolean isItem) {
        final UserInfo user = users.get(position);

        holder.nameView.setText(user.getRealname());
        String desc = user.getSummary();
        // A null or empty summary is replaced by a placeholder, so the description view never
        // shows blank text.
        if(StringChecks.isNullOrEmpty(desc)) desc = "介绍空空如也";
        holder.descView.setText(desc);

        // The listener receives the button itself; the UserInfo tag set next lets it find which
        // user was tapped.
        holder.followButton.setOnClickListener(followListener);
        holder.followButton.setTag(user);
        // A new UserStorage is created and the profile reloaded on every bind, so a login change
        // shows up as soon as rows rebind.
        UserStorage userStorage = new UserStorage(context);

        // When logged out, the follow icon is always shown, whatever the behavior code.
        if(!userStorage.loadProfile().isLoggedIn()) {
            holder.followButton.setImageResource(R.drawable.follow);
        } else {
            // Behavior 0 shows follow. Behavior 1 shows the mutual icon in a "fan" list and
            // unfollow otherwise. Any other value shows the mutual icon.
            if(user.getBehavior() == 0) {
                holder.followButton.setImageResource(R.drawable.follow);
            } else if(user.getBehavior() == 1) {
                if(listType.equals("fan")) {
                    holder.followButton.setImageResource(R.drawable.eachother);
                } else {
                    holder.followButton.setImageResource(R.drawable.unfollow);
                }
            } else {
                holder.followButton.setImageResource(R.drawable.eachother);
            }
        }

        holder.followButton.setVisibility(View.VISIBLE);

        // An empty avatar URL skips the loader and shows the default drawable directly.
        if(StringChecks.isNullOrEmpty(user.getRealavatar())) {
            holder.avatarView.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(user.getRealavatar(), holder.avatarView, displayOptions);
        }

        // avatarClickListener casts this tag to String to get the uid.
        holder.avatarView.setTag(user.getUid());
        holder.avatarView.setOnClickListener(avatarClickListener);

        // Status 0 hides the badge and uses the plain colour. Any nonzero status uses the VIP
        // colour, with big_v1 for 1 and big_v2 for every other value. Visibility is set on both
        // paths, so a recycled row never keeps the previous user's badge.
        int userStatus = user.getUserStatus();
        if(userStatus == 0) {
            holder.verifiedView.setVisibility(View.GONE);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.label_color));
        } else {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.vip_color));
            if(userStatus == 1) {
                holder.verifiedView.setImageResource(R.drawable.big_v1);
            } else {
                holder.verifiedView.setImageResource(R.drawable.big_v2);
            }

            holder.verifiedView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getAdapterItemCount() {
        return users.size();
    }

    public void setFollowListener(View.OnClickListener listener) {
        this.followListener = listener;
    }

    /**
     * One instance is shared by every row; the uid comes from the clicked view's tag, not from a
     * captured user.
     */
    View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("uid", (String) v.getTag());
            context.startActivity(intent);
        }
    };
}
