/*
 * Binds the nested RecyclerView and its enclosing RelativeLayout into HorizontalListViewHolder,
 * and nulls both on reset. The casts require those ids to be a RecyclerView and a RelativeLayout
 * in the layout.
 */
package com.zalbeVio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

public class HomeScreenParentAdapter$HorizontalListViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HomeScreenParentAdapter.HorizontalListViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.home_horizontal_view_recyclerview, "field 'recyclerView'");
    target.recyclerView = (RecyclerView) view;
    view = finder.findRequiredView(source, R.id.home_horizontal_view_parentlayout, "field 'parentView'");
    target.parentView = (RelativeLayout) view;
  }

  public static void reset(HomeScreenParentAdapter.HorizontalListViewHolder target) {
    target.recyclerView = null;
    target.parentView = null;
  }
}
