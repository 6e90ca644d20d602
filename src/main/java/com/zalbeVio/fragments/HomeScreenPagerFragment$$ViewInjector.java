/*
 * Fills HomeScreenPagerFragment's recyclerView from the view with id recyclerView, failing if that
 * view is missing; reset sets the field back to null.
 */
package com.zalbeVio.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.zalbeVio.R;

public class HomeScreenPagerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.zalbeVio.fragments.HomeScreenPagerFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
    target.recyclerView = (RecyclerView) view;
  }

  public static void reset(com.zalbeVio.fragments.HomeScreenPagerFragment target) {
    target.recyclerView = null;
  }
}
