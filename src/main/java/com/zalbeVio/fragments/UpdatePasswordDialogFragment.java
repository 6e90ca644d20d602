/*
 * Shows a frameless dialog where the user enters an email address or Twitter handle to request a
 * password reset. Once the view exists, ButterKnife binds the input field and the button, and both
 * the button and the keyboard's Done action call updatePassword. That method validates and
 * normalises the input, then sends it with the deprecated user id through ZalbeVioAPI. A response
 * that carries a reset token dismisses the dialog and adds a ChangePasswordFragment in its place,
 * and failures appear in an alert dialog.
 */
package com.zalbeVio.fragments;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import butterknife.OnClick;

import com.zalbeVio.R;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordDialogFragment extends DialogFragment {

    @InjectView(R.id.email_twitter_handle)
    EditText emailOrTwitterHandle;

    /**
     * The frameless Holo light style is set here at construction, so it is already in place when
     * the dialog window is created.
     */
    public static UpdatePasswordDialogFragment getInstance() {
        UpdatePasswordDialogFragment fragment = new UpdatePasswordDialogFragment();
        fragment.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the dialog window's background and asks for the soft keyboard to be shown
        // whenever the window takes input focus.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return inflater.inflate(R.layout.reset_password_uid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection must run before initUI, because emailOrTwitterHandle stays null until
        // ButterKnife assigns it.
        ButterKnife.inject(this, view);
        initUI();
    }

    private void initUI() {
        emailOrTwitterHandle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        updatePassword();
                        break;
                    default:
                        break;
                }
                // Returning false leaves the action unconsumed, so the TextView still runs its
                // default Done handling, which hides the keyboard.
                return false;
            }
        });
    }

    @OnClick(R.id.reg_email_sign_in)
    void updatePassword() {
        if (isValidationSuccessful()) {
            String uid = ZalbeVioAPI.getDeprecatedUserId();
            // The text is trimmed the same way isValidationSuccessful trims it, so input made only
            // of whitespace was already rejected before this point.
            String emailTwitterText = emailOrTwitterHandle.getText().toString().trim();
            // Anything that is not an email is treated as a Twitter handle
            if (!Common.isValidEmail(emailTwitterText) && !emailTwitterText.startsWith("@")) {
                // Example: "example" becomes "@example", while "@example" and a valid email
                // address are sent unchanged.
                emailTwitterText = "@" + emailTwitterText;
            }

            ZalbeVioAPI.updatePassword(uid, emailTwitterText, getActivity(), new ZalbeVioAPI.OnResultListener() {
                @Override
                public void onSuccess(int statusCode, byte[] response) {
                    // Only a success body that parses as JSON and contains reset_password_token
                    // moves the flow on; any other success response leaves the dialog open with no
                    // message.
                    if (response != null) {
                        String responseString = new String(response);
                        if (!TextUtils.isEmpty(responseString)) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                if (jsonObject.has("reset_password_token")) {
                                    String resetPasswordToken = jsonObject.getString("reset_password_token");
                                    // The dialog is dismissed before the change-password fragment
                                    // is added, so it does not stay behind it; the transaction
                                    // goes on the back stack, so Back pops the added fragment.
                                    dismiss();
                                    getFragmentManager().beginTransaction().
                                            add(ChangePasswordFragment.getInstance(resetPasswordToken, true), ChangePasswordFragment.class.getSimpleName()).
                                            addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                                }
                            } catch (JSONException e) {
                                Log.d("Error parsing json", e);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, byte[] errorResponse, Throwable t) {
                    // errorText starts as the generic message and is replaced with
                    // ZalbeVioAPI.getErrors only when the error body is non-empty and valid JSON;
                    // a parse failure keeps the generic text.
                    String errorResponseString = null;
                    if (errorResponse != null) {
                        errorResponseString = new String(errorResponse);
                        Log.d(errorResponseString);
                    }
                    String errorText = getString(R.string.error_updating_password);
                    if (!TextUtils.isEmpty(errorResponseString)) {
                        try {
                            JSONObject jsonObject = new JSONObject(errorResponseString);
                            errorText = ZalbeVioAPI.getErrors(jsonObject);
                        } catch (JSONException je) {
                            Log.d(je);
                        }
                    }

                    showError(errorText);
                }

                @Override
                public void onFinish() {

                }

                private void showError(String errorText) {
                    AlertDialogHelper.showAlertDialog(getActivity(), getString(R.string.error), errorText, false);
                }
            });
        }
    }

    /**
     * Checks only that the trimmed text is present, not its format; empty input shows a toast and
     * returns false, so no request is sent.
     */
    private boolean isValidationSuccessful() {
        boolean isSuccessful = true;
        String emailText = emailOrTwitterHandle.getText().toString().trim();
        if (TextUtils.isEmpty(emailText)) {
            isSuccessful = false;
            Toast.makeText(getActivity(), getString(R.string.email_twitter_handle_empty_error_toast), Toast.LENGTH_SHORT).show();
        }
        return isSuccessful;
    }
}
