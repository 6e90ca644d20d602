/*
 * Looks up a gallery row's name and owner text views and its top and bottom divider views,
 * assigning each to GalleryItemViewHolder; reset nulls all four. Every lookup is required, so a
 * row layout lacking any of these ids fails at injection rather than at bind time.
 */
package com.zalbeVio;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class HomeScreenParentAdapter$GalleryItemViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HomeScreenParentAdapter.GalleryItemViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.home_gallery_item_gallery_name, "field 'galleryName'");
    target.galleryName = (TextView) view;
    view = finder.findRequiredView(source, R.id.home_gallery_item_owner_name, "field 'ownerName'");
    target.ownerName = (TextView) view;
    view = finder.findRequiredView(source, R.id.home_gallery_item_top_divider, "field 'topDivider'");
    // Dividers are kept as plain View because the adapter only toggles their visibility.
    target.topDivider = (View) view;
    view = finder.findRequiredView(source, R.id.home_gallery_item_bottom_divider, "field 'bottomDivider'");
    target.bottomDivider = (View) view;
  }

  public static void reset(HomeScreenParentAdapter.GalleryItemViewHolder target) {
    target.galleryName = null;
    target.ownerName = null;
    target.topDivider = null;
    target.bottomDivider = null;
  }
}
