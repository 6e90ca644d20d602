/*
 * Binds the gallery header's text view by id into GalleryHeaderViewHolder, failing with the quoted
 * field name if the id is absent, and nulls the field again on reset.
 */
package com.zalbeVio;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class HomeScreenParentAdapter$GalleryHeaderViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HomeScreenParentAdapter.GalleryHeaderViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.home_gallery_header_textview, "field 'headerTextView'");
    target.headerTextView = (TextView) view;
  }

  public static void reset(HomeScreenParentAdapter.GalleryHeaderViewHolder target) {
    target.headerTextView = null;
  }
}
