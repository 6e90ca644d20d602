/*
 * Shows a frameless dialog for changing a password in one of two modes. Without a reset token, the
 * user enters the current, new and confirmation passwords, and ZalbeVioAPI.changePassword is
 * called. With a token taken from the arguments, the current-password row is hidden and
 * changePasswordResetToken is called instead. Pressing the keyboard's Done action in any field
 * runs local validation and then the matching request. Its callbacks dismiss the dialog on success
 * or show an error alert. The token and the update-password flag are read from the arguments in
 * onViewCreated, so they must be set through the factory methods before the fragment is shown.
 */
package com.zalbeVio.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zalbeVio.Constants;
import com.zalbeVio.R;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends DialogFragment implements TextView.OnEditorActionListener {

	/**
	 * Argument key for the reset token. The two-argument factory writes it and onViewCreated reads
	 * it.
	 */
	private static final String INTENT_EXTRA_RESET_TOKEN = ".sp.password.resetToken";
	/**
	 * Row holding the current-password input. It is hidden in token mode, where no current
	 * password is sent.
	 */
	@InjectView(R.id.change_password_row_1) View currentPasswordView;
	@InjectView(R.id.current_password) EditText currentPassword;
	@InjectView(R.id.new_password) EditText password;
	@InjectView(R.id.confirm_password) EditText confirmPassword;
	private static final String INTENT_EXTRA_IS_FROM_UPDATE_PASSWORD = ".sp.password.is.from.update.password";
	/**
	 * Stays null unless a token argument was given. Whether it is empty selects the mode in both
	 * validation and submission.
	 */
	private String resetPasswordToken;
	/**
	 * When true, a successful token reset also removes the stored PREFS_SP_UID preference.
	 */
	private boolean isFromUpdatePassword;

	/**
	 * Applies the no-frame style with a light Holo dialog theme and sets no arguments, which
	 * leaves the fragment in current-password mode.
	 */
	public static ChangePasswordFragment getInstance() {
		ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
		changePasswordFragment.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		return changePasswordFragment;
	}
	
	/**
	 * The update-password flag defaults to false here.
	 */
	public static ChangePasswordFragment getInstance(String resetPasswordToken) {
		return getInstance(resetPasswordToken, false);
	}
	
	/**
	 * Starts from the base factory so the dialog style is still applied, then stores the token and
	 * the flag in the arguments Bundle.
	 */
	public static ChangePasswordFragment getInstance(String resetPasswordToken,
			boolean isFromUpdatePassword) {
		ChangePasswordFragment changePasswordFragment = getInstance();
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_EXTRA_RESET_TOKEN, resetPasswordToken);
		bundle.putBoolean(INTENT_EXTRA_IS_FROM_UPDATE_PASSWORD, isFromUpdatePassword);
		changePasswordFragment.setArguments(bundle);
		return changePasswordFragment;
	}

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Gives the dialog window a transparent background and keeps the soft keyboard visible
        // while the window is shown.
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return inflater.inflate(R.layout.change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields must be injected before the code below uses them.
        ButterKnife.inject(this, view);

		
		// The presence of the token key, not its value, selects token mode. In that mode the
		// current-password row is hidden and the token and flag are copied into fields.
		if(getArguments() != null && getArguments().containsKey(INTENT_EXTRA_RESET_TOKEN)) {
			currentPasswordView.setVisibility(View.GONE);
			resetPasswordToken = getArguments().getString(INTENT_EXTRA_RESET_TOKEN);
			isFromUpdatePassword = getArguments().getBoolean(INTENT_EXTRA_IS_FROM_UPDATE_PASSWORD, false);
		} else {
			currentPasswordView.setVisibility(View.VISIBLE);
		}
		
		// All three inputs share this listener, so pressing Done in any field submits the form.
		currentPassword.setOnEditorActionListener(this);
		password.setOnEditorActionListener(this);
		confirmPassword.setOnEditorActionListener(this);

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only IME_ACTION_DONE does any work. Every path returns false, leaving the action
		// unconsumed so the editor's default handling still runs.
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			if(isValidationSuccessful()) {
				// An empty token means an authenticated change that sends the current, new and
				// confirmation passwords.
				if(TextUtils.isEmpty(resetPasswordToken)) {
					ZalbeVioAPI.changePassword(currentPassword.getText().toString(), password.getText().toString(), confirmPassword.getText().toString(), getActivity(), new ZalbeVioAPI.OnResultListener() {
						
						@Override
						public void onSuccess(int statusCode, byte[] responseBody) {
							// The body is only logged. Success is decided by which callback runs,
							// not by the body's content.
							if(responseBody != null) {
								Log.d(new String(responseBody));
							}
							dismiss();
							AlertDialogHelper.showAlertDialog(getActivity(), getString(R.string.success), getString(R.string.change_password_success), false);
						}
						
						@Override
						public void onFinish() {
						}
						
						@Override
						public void onFailure(int statusCode, byte[] responseBody, Throwable e) {
							String response = null;
							if (responseBody != null) {
								response = new String(responseBody);
								Log.d(response);
							}
							
							// The generic message is the fallback. If the failure body parses as
							// JSON, getErrors supplies the text instead. A parse error keeps the
							// fallback.
							String errorString = getString(R.string.error_changing_password);
							if(!TextUtils.isEmpty(response)) {
								try {
									errorString = ZalbeVioAPI.getErrors(new JSONObject(response));
								} catch (JSONException e1) {
									Log.d(e1);
								}
							} 
							showError(errorString);
						}
						
						private void showError(String error) {
							AlertDialogHelper.showAlertDialog(getActivity(), getString(R.string.error), error, false);
						}
					});
				} else {
					// Token mode sends the token with the new and confirmation passwords and no
					// current password.
					ZalbeVioAPI.changePasswordResetToken(resetPasswordToken, 
							password.getText().toString(), confirmPassword.getText().toString(), getActivity(), new ZalbeVioAPI.OnResultListener() {
						
						@Override
						public void onSuccess(int statusCode, byte[] responseBody) {
							// The stored uid is removed only in the update-password flow, and only
							// if it exists. The dialog then closes without a success alert.
							if(isFromUpdatePassword  && SharedPreferencesHelper.getSharedPreferences().contains(Constants.PREFS_SP_UID)) {
								Log.d("Removing uid prefs");
								SharedPreferencesHelper.removeSharedPreference(Constants.PREFS_SP_UID);
							}
							dismiss();
						}
						
						@Override
						public void onFinish() {
						}
						
						@Override
						public void onFailure(int statusCode, byte[] responseBody, Throwable e) {
							// Unlike the other branch, this one ignores the response body and
							// shows only the generic error.
							AlertDialogHelper.showAlertDialog(getActivity(), getString(R.string.error), getString(R.string.error_changing_password), false);
						}
					});
				}
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Checks for empty fields according to the mode, then checks that the two new passwords are
	 * equal. Any failure shows a toast and returns false. Example: in token mode with new "abc"
	 * and confirm "abd", the empty check passes, the equality check fails and the long mismatch
	 * toast appears.
	 */
	private boolean isValidationSuccessful() {
		if(TextUtils.isEmpty(resetPasswordToken)) {
			if(TextUtils.isEmpty(currentPassword.getText().toString()) || 
					TextUtils.isEmpty(password.getText().toString()) ||
					TextUtils.isEmpty(confirmPassword.getText().toString())){
				Toast.makeText(getActivity(), getString(R.string.password_empty_error_toast), Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			if(TextUtils.isEmpty(password.getText().toString()) ||
					TextUtils.isEmpty(confirmPassword.getText().toString())){
				Toast.makeText(getActivity(), getString(R.string.password_empty_error_toast), Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		// The comparison is exact and case-sensitive. No length or strength rules are checked in
		// this method.
		if(!password.getText().toString().equals(confirmPassword.getText().toString())){
			Toast.makeText(getActivity(), getString(R.string.password_confirm_password_doesnot_match_error_message), Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

}
