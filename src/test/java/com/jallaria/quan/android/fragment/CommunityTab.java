package com.jallaria.quan.android.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallaria.quan.android.R;
import com.jallaria.quan.android.TestSupport;
import com.jallaria.quan.android.activity.MainActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;

/** MainActivity on its community tab, and the rows of its three lists, as the community tests use them. */
public class CommunityTab {
    public static final int FOLLOW = 0, CIRCLE = 1, ANON = 2;

    public final MainActivity main;
    public final View root;

    public CommunityTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_anon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AnonFragment) {
                tab = f.getView();
            }
        }
        root = tab;
    }

    /** The list of a page; the pager lays its pages out left to right. */
    public RecyclerView list(int page) {
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(pager.getChildAt(i));
        }
        pages.sort(Comparator.comparingInt(View::getLeft));
        return (RecyclerView) pages.get(page).findViewById(R.id.swipe_target);
    }

    /** Waits for the row (or header) of the list holding a TextView with this id and text. */
    public static View row(RecyclerView list, int id, String text) {
        View[] found = new View[1];
        TestSupport.waitFor(() -> (found[0] = find(list, id, text)) != null);
        return found[0];
    }

    /** The row of the list holding a TextView with this id and text, or null. */
    public static View find(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textView(list.getChildAt(i), id, text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The TextView with this id and text under the view, or null. */
    public static TextView textView(View view, int id, String text) {
        if (view.getId() == id && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
