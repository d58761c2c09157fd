/*
 * Creates the four tab fragments once, adds them hidden, and switches tabs by showing one and
 * hiding the rest, so each fragment keeps its state. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, refreshes the account and post fragments after login, logout,
 * profile, publish and follow changes. Push extras on the starting or a new intent open the news
 * tab and possibly a post. On every resume with a logged-in user, CounterTask fetches message
 * totals, turns them into unread counts, and updates the account badge and the floater.
 */
package com.jallaria.quan.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.fragment.AccountFragment;
import com.jallaria.quan.android.fragment.AnonFragment;
import com.jallaria.quan.android.fragment.CoinListFragment;
import com.jallaria.quan.android.fragment.FlashFragment;
import com.jallaria.quan.android.network.HttpUtil;
import com.jallaria.quan.android.user.UserStorage;
import com.jallaria.quan.android.util.BroadcastActions;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 主页: four bottom tabs, switched by showing one fragment and hiding the others.
 */

public class MainActivity extends BaseActivity {
  /**
   * Each entry is both the service name posted in CounterTask and the key of that kind's stored
   * counters in MessageActivity.
   */
  static final String[] COUNTER_KEYS = {
      MessageActivity.followerCountKey, MessageActivity.commentCountKey, MessageActivity.zanCountKey,
      MessageActivity.anonCommentCountKey, MessageActivity.anonZanCountKey};

  /**
   * Index i here matches fragments[i]; showTab uses the same index for both arrays.
   */
  private final int[] tabIds = {R.id.tab_flash, R.id.tab_coin, R.id.tab_anon, R.id.tab_account};
  private Fragment[] fragments;
  private FlashFragment flashFragment;
  private AnonFragment anonFragment;
  private AccountFragment accountFragment;
  /**
   * -1 matches no tab, so the first showTab(0) is not skipped.
   */
  private int current = -1;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BroadcastActions.publishSuccessAction.equals(action)) {
        // Only the post lists need reloading after a publish.
        anonFragment.refreshAll();
      } else if (BroadcastActions.followChangeAction.equals(action)) {
        anonFragment.refreshFollowList();
        anonFragment.refreshMediaList();
      } else {
        // login, logout and profile changes: the account tab and the per-user state of the posts
        accountFragment.refresh();
        // Login and logout also reload every post list; a profile change refreshes only the
        // account tab.
        if (!BroadcastActions.profileChangeAction.equals(action)) {
          anonFragment.refreshAll();
        }
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    flashFragment = new FlashFragment();
    anonFragment = new AnonFragment();
    accountFragment = new AccountFragment();
    fragments = new Fragment[] {flashFragment, new CoinListFragment(), anonFragment, accountFragment};
    // All fragments are added and hidden in one transaction; commitNow attaches them before
    // showTab runs, so show and hide act on added fragments.
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    for (Fragment fragment : fragments) {
      transaction.add(R.id.main_container, fragment).hide(fragment);
    }
    transaction.commitNow();

    for (int i = 0; i < tabIds.length; i++) {
      // A final copy of the loop index for the listener below.
      final int index = i;
      findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          showTab(index);
        }
      });
    }
    anonFragment.setFloaterClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        startActivity(new Intent(MainActivity.this, MessageActivity.class));
      }
    });
    // Runs before readPushExtras, whose own showTab(0) then returns early because current is
    // already 0.
    showTab(0);

    IntentFilter filter = new IntentFilter();
    filter.addAction(BroadcastActions.profileChangeAction);
    filter.addAction(BroadcastActions.loginAction);
    filter.addAction(BroadcastActions.logoutAction);
    filter.addAction(BroadcastActions.publishSuccessAction);
    filter.addAction(BroadcastActions.followChangeAction);
    // Every action above reaches the receiver; the receiver's else branch covers login, logout and
    // profile_change.
    registerReceiver(receiver, filter);

    readPushExtras(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    readPushExtras(intent);
  }

  /**
   * A tapped push message arrives with its extras: the news tab shows and reloads its flashes (on a
   * cold start they load as the tab's view is made), and a message that names a post ("id") opens it.
   */
  private void readPushExtras(Intent intent) {
    Bundle extras = intent.getExtras();
    // Any non-empty extras count as a tapped push message.
    if (extras == null || extras.isEmpty()) {
      return;
    }
    showTab(0);
    // getView is null until the fragment's view is made; in that case the flashes load when it is
    // made.
    if (flashFragment.getView() != null) {
      flashFragment.refreshFlashList();
    }
    String id = extras.getString("id");
    if (id != null) {
      Intent to = new Intent(this, ContentActivity.class);
      to.putExtra("id", id);
      startActivity(to);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Counters are fetched only for a logged-in user, once per resume.
    if (new UserStorage(this).loadProfile().isLoggedIn()) {
      new CounterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  @Override protected void onDestroy() {
    unregisterReceiver(receiver);
    super.onDestroy();
  }

  void showTab(int index) {
    // A tap on the tab already shown does nothing.
    if (index == current) {
      return;
    }
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    for (int i = 0; i < fragments.length; i++) {
      if (i == index) {
        transaction.show(fragments[i]);
      } else {
        transaction.hide(fragments[i]);
      }
      // Marks only the chosen tab button as selected.
      findViewById(tabIds[i]).setSelected(i == index);
    }
    transaction.commitNow();
    current = index;
  }

  /**
   * Asks the server for the user's total of each message kind and adds what is new since the
   * total seen last to that kind's unread counter.
   */
  private class CounterTask extends AsyncTask<Void, Void, int[]> {
    @Override protected int[] doInBackground(Void... params) {
      int[] totals = new int[COUNTER_KEYS.length];
      for (int i = 0; i < COUNTER_KEYS.length; i++) {
        Map<String, String> kv = new TreeMap<>();
        kv.put("service", COUNTER_KEYS[i]);
        // -1 marks a kind whose total could not be read; onPostExecute adds nothing for it.
        totals[i] = -1;
        try {
          // One request per kind, made one after another on the same worker thread; any exception
          // while asking or parsing leaves that kind at -1.
          JSONObject resp = new JSONObject(HttpUtil.httpPost(MainActivity.this, "http://api.example", kv));
          if (resp.getInt("ret") == HttpUtil.SUCCESS_CODE) {
            // getInt throws on a missing "ret", which also leaves -1; a missing "total" reads as
            // 0.
            totals[i] = resp.getJSONObject("data").optInt("total");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return totals;
    }

    @Override protected void onPostExecute(int[] totals) {
      int unread = 0;
      for (int i = 0; i < COUNTER_KEYS.length; i++) {
        if (totals[i] >= 0) {
          addNewMessages(MainActivity.this, COUNTER_KEYS[i], totals[i]);
        }
        // The stored counter of every kind is summed, including kinds whose request failed, so
        // earlier unread messages still count.
        unread += MessageActivity.getValue(MainActivity.this, COUNTER_KEYS[i]);
      }
      // The badges are updated only after every stored counter has been written.
      accountFragment.updateMessageBadge();
      anonFragment.updateFloater(unread);
    }
  }

  /**
   * For example, a last total of 10 and a new total of 13 add 3 unread. A drop to 8 adds nothing
   * but stores 8, so a later 9 adds 1. The total is stored in every case.
   */
  static void addNewMessages(Context context, String key, int total) {
    int last = MessageActivity.getParam(context, key);
    if (total > last) {
      MessageActivity.addValue(context, key, total - last);
    }
    MessageActivity.setParam(context, key, total);
  }
}
