/*
 * Binds the fourteen widgets of an EditProfileFragment view to that fragment's fields, and clears
 * them again. inject looks up each id in source through the finder and casts each found view to
 * the type its field declares. reset sets the same fields back to null. The ids and casts must
 * stay in step with the layout, because a missing id or a view of another type makes inject fail.
 */
package com.zalbeVio.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.zalbeVio.R;

public class EditProfileFragment$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, which fails when source holds no view with that id,
   * and the quoted field name labels that failure. Assignments run in order, so a failure part way
   * leaves the fields before it already set and the rest untouched.
   */
  public static void inject(ButterKnife.Finder finder, final com.zalbeVio.fragments.EditProfileFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_profile_userimage, "field 'editProfileUserImage'");
    target.editProfileUserImage = (com.makeramen.RoundedImageView) view;
    view = finder.findRequiredView(source, R.id.edit_profile_firstname, "field 'editProfileFirstname'");
    target.editProfileFirstname = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.edit_profile_lastname, "field 'editProfileLastname'");
    target.editProfileLastname = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.edit_profile_header, "field 'editProfileHeader'");
    target.editProfileHeader = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.edit_email, "field 'editEmail'");
    target.editEmail = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.edit_screenname, "field 'editScreenName'");
    target.editScreenName = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.edit_address, "field 'editAddress'");
    target.editAddress = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.edit_city, "field 'editCity'");
    target.editCity = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.edit_state, "field 'editState'");
    target.editState = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.edit_zip, "field 'editZip'");
    target.editZip = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.edit_phone, "field 'editPhone'");
    target.editPhone = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.edit_country, "field 'editCountry'");
    target.editCountry = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.edit_change_email, "field 'editChangeEmail'");
    target.editChangeEmail = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.edit_change_password, "field 'editChangePassword'");
    target.editChangePassword = (android.widget.TextView) view;
  }

  /**
   * Nulls every field that inject sets, so the fragment holds no widget references; any read of
   * these fields after this sees null until inject runs again.
   */
  public static void reset(com.zalbeVio.fragments.EditProfileFragment target) {
    target.editProfileUserImage = null;
    target.editProfileFirstname = null;
    target.editProfileLastname = null;
    target.editProfileHeader = null;
    target.editEmail = null;
    target.editScreenName = null;
    target.editAddress = null;
    target.editCity = null;
    target.editState = null;
    target.editZip = null;
    target.editPhone = null;
    target.editCountry = null;
    target.editChangeEmail = null;
    target.editChangePassword = null;
  }
}
