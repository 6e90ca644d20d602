/*
 * Binds the views of the change-password layout into a ChangePasswordFragment's fields, and clears
 * them again. inject looks up each required view by id from the source through the ButterKnife
 * finder. It casts the three password inputs to EditText and keeps the row as a plain View. reset
 * nulls the same four fields so the fragment stops holding those views.
 */
package com.zalbeVio.fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.zalbeVio.R;

public class ChangePasswordFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.zalbeVio.fragments.ChangePasswordFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.current_password, "field 'currentPassword'");
    target.currentPassword = (EditText) view;
    view = finder.findRequiredView(source, R.id.new_password, "field 'password'");
    target.password = (EditText) view;
    view = finder.findRequiredView(source, R.id.confirm_password, "field 'confirmPassword'");
    target.confirmPassword = (EditText) view;
    view = finder.findRequiredView(source, R.id.change_password_row_1, "field 'currentPasswordView'");
    target.currentPasswordView = view;
  }

  public static void reset(com.zalbeVio.fragments.ChangePasswordFragment target) {
    target.currentPassword = null;
    target.password = null;
    target.confirmPassword = null;
    target.currentPasswordView = null;
  }
}
