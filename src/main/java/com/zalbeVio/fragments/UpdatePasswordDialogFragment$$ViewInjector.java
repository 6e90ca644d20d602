/*
 * Binds the password dialog's views: inject finds the text field and the button in the source
 * through the finder, stores the field on the target and makes button clicks call updatePassword,
 * while reset clears the stored field reference.
 */
package com.zalbeVio.fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.zalbeVio.R;

public class UpdatePasswordDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final UpdatePasswordDialogFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.email_twitter_handle, "field 'emailOrTwitterHandle'");
    target.emailOrTwitterHandle = (EditText) view;
    view = finder.findRequiredView(source, R.id.reg_email_sign_in, "method 'updatePassword'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.updatePassword();
        }
      });
  }

  public static void reset(UpdatePasswordDialogFragment target) {
    target.emailOrTwitterHandle = null;
  }
}
