/*
 * Shows five message categories, each with a badge holding an unread count kept in private shared
 * preferences, and opens MsgDetailActivity for the tapped category. Counts live in the
 * "message_values" file under the five public keys. Any code with a Context can raise them through
 * addValue. A tap zeroes one count with clearValue before the detail screen starts, and onResume
 * redraws every badge from storage, so the cleared badge is hidden on return. A separate
 * "message_params" file is read and written through getParam and setParam, also defaulting to 0.
 */
package com.jallaria.quan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jallaria.quan.android.R;

public class MessageActivity extends BaseActivity {

    /**
     * Keys into "message_values". Each pairs with one badge in refreshDots and one type code sent
     * to MsgDetailActivity, so a new category needs all three.
     */
    public static final String followerCountKey = "App.Fansystems.Informationsum";
    public static final String commentCountKey = "App.Mediacomment.Mecommentsum";
    public static final String zanCountKey = "App.Mediaapproval.Meapprovalsum";
    public static final String anonCommentCountKey = "App.Comment.Mecommentsum";
    public static final String anonZanCountKey = "App.Approval.Meapprovalsum";

    /**
     * Badge views for the five counters, bound in onCreate before onResume can call refreshDots.
     */
    private TextView followerDot;
    private TextView commentDot;
    private TextView zanDot;
    private TextView anonCommentDot;
    private TextView anonZanDot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initToolbar();

        followerDot = findViewById(R.id.dot0);
        commentDot = findViewById(R.id.dot1);
        zanDot = findViewById(R.id.dot2);
        anonCommentDot = findViewById(R.id.dot3);
        anonZanDot = findViewById(R.id.dot4);

        TextView title = findViewById(R.id.toolbar_center_title);
        title.setTextColor(getResources().getColor(R.color.text_color));
        title.setText(R.string.title_activity_message);

        // The "type" extra picks the list in MsgDetailActivity: 0 here, then 1 to 4 for the next
        // four rows, in the same order as the keys. The counter is cleared before startActivity,
        // so the badge reads 0 once refreshDots runs in onResume.
        findViewById(R.id.my_follower).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageActivity.this, MsgDetailActivity.class);
                intent.putExtra("type", 0);
                clearValue(MessageActivity.this, followerCountKey);
                startActivity(intent);
            }
        });
        findViewById(R.id.my_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageActivity.this, MsgDetailActivity.class);
                intent.putExtra("type", 1);
                clearValue(MessageActivity.this, commentCountKey);
                startActivity(intent);
            }
        });
        findViewById(R.id.my_zan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageActivity.this, MsgDetailActivity.class);
                intent.putExtra("type", 2);
                clearValue(MessageActivity.this, zanCountKey);
                startActivity(intent);
            }
        });
        findViewById(R.id.my_anon_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageActivity.this, MsgDetailActivity.class);
                intent.putExtra("type", 3);
                clearValue(MessageActivity.this, anonCommentCountKey);
                startActivity(intent);
            }
        });
        findViewById(R.id.my_anon_zan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageActivity.this, MsgDetailActivity.class);
                intent.putExtra("type", 4);
                clearValue(MessageActivity.this, anonZanCountKey);
                startActivity(intent);
            }
        });
    }

    /**
     * Redraws on each return to the screen, picking up counters cleared by a tap or raised
     * elsewhere while away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshDots();
    }

    /**
     * Unset keys read as 0. This file is separate from the counters stored in "message_values".
     */
    public static int getParam(Context context, String key) {
        return context.getSharedPreferences("message_params", Context.MODE_PRIVATE)
                .getInt(key, 0);
    }

    /**
     * commit writes synchronously on the calling thread, so the value is stored before this
     * returns.
     */
    public static void setParam(Context context, String key, int value) {
        context.getSharedPreferences("message_params", Context.MODE_PRIVATE)
                .edit().putInt(key, value).commit();
    }

    public static int getValue(Context context, String key) {
        return context.getSharedPreferences("message_values", Context.MODE_PRIVATE)
                .getInt(key, 0);
    }

    /**
     * Reads the stored count and adds to it, with a missing key counting as 0. For example,
     * addValue(ctx, k, 3) on a fresh install stores 3, and a second call with 2 stores 5.
     */
    public static void addValue(Context context, String key, int add) {
        SharedPreferences sp = context.getSharedPreferences("message_values", Context.MODE_PRIVATE);
        int value = getValue(context, key);
        sp.edit().putInt(key, value + add).commit();
    }

    /**
     * Stores zero rather than removing the key, so getValue returns 0 either way and refreshDots
     * hides the badge.
     */
    public static void clearValue(Context context, String key) {
        context.getSharedPreferences("message_values", Context.MODE_PRIVATE)
                .edit().putInt(key, 0).commit();
    }

    /**
     * Each of the five badges follows the same rule. A stored 0 hides it with GONE, so it takes no
     * space. Any other value shows it with the number as text, so 12 displays "12".
     */
    private void refreshDots() {
        int count = getValue(this, followerCountKey);
        if (count == 0) {
            followerDot.setVisibility(View.GONE);
        } else {
            followerDot.setVisibility(View.VISIBLE);
            followerDot.setText(String.valueOf(count));
        }
        count = getValue(this, commentCountKey);
        if (count == 0) {
            commentDot.setVisibility(View.GONE);
        } else {
            commentDot.setVisibility(View.VISIBLE);
            commentDot.setText(String.valueOf(count));
        }
        count = getValue(this, zanCountKey);
        if (count == 0) {
            zanDot.setVisibility(View.GONE);
        } else {
            zanDot.setVisibility(View.VISIBLE);
            zanDot.setText(String.valueOf(count));
        }
        count = getValue(this, anonCommentCountKey);
        if (count == 0) {
            anonCommentDot.setVisibility(View.GONE);
        } else {
            anonCommentDot.setVisibility(View.VISIBLE);
            anonCommentDot.setText(String.valueOf(count));
        }
        count = getValue(this, anonZanCountKey);
        if (count == 0) {
            anonZanDot.setVisibility(View.GONE);
        } else {
            anonZanDot.setVisibility(View.VISIBLE);
            anonZanDot.setText(String.valueOf(count));
        }
    }
}
