/*
 * Looks up four views of a thumbnail tile by id and stores each in the matching SimpleViewHolder
 * field; reset nulls the same four fields so the holder no longer references them.
 */
package com.zalbeVio;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class HomeScreenHorizontalListAdapter$SimpleViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HomeScreenHorizontalListAdapter.SimpleViewHolder target, Object source) {
    View view;
    // Each lookup is required: a missing id fails with the quoted field name rather than leaving a
    // null for setup to dereference.
    view = finder.findRequiredView(source, R.id.share_item_thumbnail, "field 'thumbnailImage'");
    target.thumbnailImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.share_item_textview, "field 'thumbnailTextView'");
    target.thumbnailTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.video_duration, "field 'videoDurationTextView'");
    target.videoDurationTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.share_item_faded_bg, "field 'selectedBgColor'");
    // The faded background is kept as a plain View, so no narrower cast is applied.
    target.selectedBgColor = (View) view;
  }

  public static void reset(HomeScreenHorizontalListAdapter.SimpleViewHolder target) {
    target.thumbnailImage = null;
    target.thumbnailTextView = null;
    target.videoDurationTextView = null;
    target.selectedBgColor = null;
  }
}
