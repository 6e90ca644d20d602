/*
 * Binds Home's views by id: the pager and its tab strip are fetched as required views and cast
 * into Home's fields, and the settings button gets a listener that forwards each click to
 * showSettings.
 */
package com.zalbeVio;

import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

public class Home$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final Home target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.home_pager, "field 'viewPager'");
    target.viewPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.home_pager_title_strip, "field 'pagerTitleStrip'");
    target.pagerTitleStrip = (PagerTabStrip) view;
    view = finder.findRequiredView(source, R.id.home_settings_button, "method 'showSettings'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.showSettings(p0);
        }
      });
  }

  /**
   * Nulls only the two view fields; the click listener set by inject stays on the settings button.
   */
  public static void reset(Home target) {
    target.viewPager = null;
    target.pagerTitleStrip = null;
  }
}
