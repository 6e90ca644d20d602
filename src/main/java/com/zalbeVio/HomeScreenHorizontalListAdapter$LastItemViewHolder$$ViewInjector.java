/*
 * Binds the see-all tile's info text view by id into LastItemViewHolder, and reset sets that field
 * back to null so the holder no longer holds the view.
 */
package com.zalbeVio;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class HomeScreenHorizontalListAdapter$LastItemViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HomeScreenHorizontalListAdapter.LastItemViewHolder target, Object source) {
    View view;
    // The lookup is required: a missing id fails with the "field 'info'" description instead of
    // leaving a null field.
    view = finder.findRequiredView(source, R.id.home_horizontal_list_item_info, "field 'info'");
    target.info = (TextView) view;
  }

  public static void reset(HomeScreenHorizontalListAdapter.LastItemViewHolder target) {
    target.info = null;
  }
}
