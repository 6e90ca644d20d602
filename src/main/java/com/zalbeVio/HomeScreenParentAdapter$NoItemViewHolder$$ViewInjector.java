/*
 * Binds the empty-group message text view into NoItemViewHolder, failing with the quoted field
 * name if the id is missing, and clears it on reset.
 */
package com.zalbeVio;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class HomeScreenParentAdapter$NoItemViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HomeScreenParentAdapter.NoItemViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.home_no_gallery_item_textview, "field 'titleTextView'");
    target.titleTextView = (TextView) view;
  }

  public static void reset(HomeScreenParentAdapter.NoItemViewHolder target) {
    target.titleTextView = null;
  }
}
