/*
 * Common Fragment base for the app's fragments; it adds no behaviour.
 */
package com.jallaria.quan.android.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {}
