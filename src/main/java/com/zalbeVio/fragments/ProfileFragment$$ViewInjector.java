/*
 * Binds the profile screen's view fields to its layout. inject looks up each required view by id
 * in the source, casts it to the field's type and assigns it to the target fragment. reset sets
 * every one of those fields back to null, so the target no longer holds the views.
 */
package com.zalbeVio.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zalbeVio.R;
import com.zalbeVio.utils.ui.CustomProgressBar;

public class ProfileFragment$$ViewInjector {
  /**
   * The quoted text names the target field and describes the lookup if a required view is missing.
   * Each cast must match the view class declared in the layout, or it fails at runtime.
   */
  public static void inject(ButterKnife.Finder finder, final com.zalbeVio.fragments.ProfileFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.profile_userimage, "field 'profileUserImage'");
    target.profileUserImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.profile_fullname, "field 'fullName'");
    target.fullName = (TextView) view;
    view = finder.findRequiredView(source, R.id.profile_contact_number, "field 'contactNumber'");
    target.contactNumber = (TextView) view;
    view = finder.findRequiredView(source, R.id.profile_email, "field 'email'");
    target.email = (TextView) view;
    view = finder.findRequiredView(source, R.id.profile_pro_user, "field 'profileProUser'");
    target.profileProUser = (TableLayout) view;
    view = finder.findRequiredView(source, R.id.profile_companyname, "field 'profileCompanyName'");
    target.profileCompanyName = (TextView) view;
    view = finder.findRequiredView(source, R.id.profile_companyurl, "field 'profileCompanyUrl'");
    target.profileCompanyUrl = (TextView) view;
    view = finder.findRequiredView(source, R.id.profile_galleryname, "field 'profileGalleryName'");
    target.profileGalleryName = (TextView) view;
    view = finder.findRequiredView(source, R.id.profile_personal_user, "field 'profilePersonalUser'");
    target.profilePersonalUser = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.personal_gallery_url, "field 'personalGalleryUrl'");
    target.personalGalleryUrl = (TextView) view;
    view = finder.findRequiredView(source, R.id.progress_text, "field 'progressText'");
    target.progressText = (TextView) view;
    view = finder.findRequiredView(source, R.id.profile_screen_name, "field 'profileScreenName'");
    target.profileScreenName = (TextView) view;
    // Cast to the custom progress bar class, so the layout must declare that class for this id.
    view = finder.findRequiredView(source, R.id.custom_progress_bar, "field 'customProgressBar'");
    target.customProgressBar = (CustomProgressBar) view;
  }

  /**
   * Clears the same thirteen fields that inject assigns, so after this the fragment must not touch
   * them until inject runs again.
   */
  public static void reset(com.zalbeVio.fragments.ProfileFragment target) {
    target.profileUserImage = null;
    target.fullName = null;
    target.contactNumber = null;
    target.email = null;
    target.profileProUser = null;
    target.profileCompanyName = null;
    target.profileCompanyUrl = null;
    target.profileGalleryName = null;
    target.profilePersonalUser = null;
    target.personalGalleryUrl = null;
    target.progressText = null;
    target.profileScreenName = null;
    target.customProgressBar = null;
  }
}
