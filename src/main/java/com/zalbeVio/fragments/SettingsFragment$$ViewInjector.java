/*
 * Binds the sync-related views of a SettingsFragment layout to its fields and clears them again.
 * Each lookup goes through ButterKnife's required-view finder, so an id missing from the layout
 * aborts the bind, and the quoted field name is used in the error.
 */
package com.zalbeVio.fragments;

import android.view.View;
import android.widget.Switch;

import butterknife.ButterKnife;

import com.zalbeVio.R;

public class SettingsFragment$$ViewInjector
{

 /**
  * Called by ButterKnife.inject from SettingsFragment.onViewCreated. All six fields must be set
  * before setSyncOptions runs, because it dereferences every one of them. The four row and divider
  * views stay plain View, while the two toggles are cast to Switch.
  */
 public static void inject(ButterKnife.Finder finder, final SettingsFragment target, Object source)
 {
   View view = (finder.findRequiredView(source, R.id.sync_my_gallery_divider, "field 'syncMyGalleryDivider'"));
   target.syncMyGalleryDivider = view;
   view = (finder.findRequiredView(source, R.id.sync_my_gallery_layout, "field 'syncMyGalleryLayout'"));
   target.syncMyGalleryLayout = view;
   view = (finder.findRequiredView(source, R.id.sync_only_wifi_layout, "field 'syncOnlyWifiLayout'"));
   target.syncOnlyWifiLayout = view;
   view = (finder.findRequiredView(source, R.id.sync_only_wifi_divider, "field 'syncOnlyWifiDivider'"));
   target.syncOnlyWifiDivider = view;
   Switch switchView = (Switch)finder.findRequiredView(source, R.id.sync_my_gallery_switch, "field 'syncMyGallerySwitch'");
   target.syncMyGallerySwitch = switchView;
   switchView = (Switch)finder.findRequiredView(source, R.id.sync_only_wifi_switch, "field 'syncOnlyWifiSwitch'");
   target.syncOnlyWifiSwitch = switchView;
 }

 /**
  * Nulls all six fields so a torn-down layout is no longer held by the fragment.
  */
 public static void reset(SettingsFragment target)
 {
   target.syncMyGalleryDivider = null;
   target.syncMyGalleryLayout = null;
   target.syncOnlyWifiLayout = null;
   target.syncOnlyWifiDivider = null;
   target.syncMyGallerySwitch = null;
   target.syncOnlyWifiSwitch = null;
 }
}
