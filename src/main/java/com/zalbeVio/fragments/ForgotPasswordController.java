/*
 * Controls a forgot-password panel inside an activity: it shows the panel with the keyboard, hides
 * it, and sends a reset request for the typed email. The constructor wires the panel's send
 * button, the keyboard Done action and the back button. Send and Done both validate the trimmed
 * email before calling ZalbeVioAPI.forgotPassword, whose success callback hides the panel on the
 * UI thread. The visibility flag is only tracked here, and callers read it through
 * isForgotPasswordVisible.
 */
package com.zalbeVio.fragments;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbeVio.R;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.utils.Common;

/**
 * Shows and hides ForgotPassword controls and also handles it actions
 */
public class ForgotPasswordController
{
    private final Activity activity;
    private final View view;

    private boolean isForgotPasswordVisible;
    private EditText email;

    public ForgotPasswordController(Activity activity, View forgotPasswordView)
    {
        this.activity = activity;
        this.view = forgotPasswordView;

        // init must run before show or hide can be used, since it is what sets email.
        init();
        isForgotPasswordVisible = false;
    }

    public void show()
    {
        this.view.setVisibility(View.VISIBLE);

        // The always-visible soft input mode is set only when the email field actually took focus;
        // showKeyboard is called either way.
        if (this.email.requestFocus())
        {
            this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        Common.showKeyboard(this.activity, this.email);
        isForgotPasswordVisible = true;
    }

    public void hide()
    {
        isForgotPasswordVisible = false;
        this.view.setVisibility(View.GONE);
        Common.hideKeyboard(this.activity, this.email);
    }


    private void init()
    {
        this.email = (EditText) this.view.findViewById(R.id.reg_forgot_password_email);

        this.view.findViewById(R.id.reg_forgot_btn_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestNewPassword();
            }
        });

        this.email.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                switch (actionId)
                {
                case EditorInfo.IME_ACTION_DONE:
                    requestNewPassword();
                    break;
                default:
                    break;
                }

                // Returning false leaves the action unconsumed, so its default handling still runs
                // after the request is started.
                return false;
            }
        });

        this.view.findViewById(R.id.reg_forgot_btn_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back defers to the activity's own back handling and does not call hide here.
                ForgotPasswordController.this.activity.onBackPressed();
            }
        });
    }

    private void requestNewPassword()
    {
        if (this.isValidationSuccessful())
        {
            // The success Runnable may run off the main thread, so hiding the panel is posted to
            // the UI thread.
            ZalbeVioAPI.forgotPassword(this.email.getText().toString().trim(), this.activity, new Runnable()
            {
                @Override
                public void run()
                {
                    ForgotPasswordController.this.activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ForgotPasswordController.this.hide();
                        }
                    });
                }
            }, null);
        }
    }

    private boolean isValidationSuccessful()
    {
        boolean valid = false;
        String emailString = this.email.getText().toString().trim();
        // Checks run in order, empty first and then format, so input of only spaces shows the
        // empty-email toast; only a non-empty, well-formed address returns true.
        if(TextUtils.isEmpty(emailString))
        {
            Toast.makeText(this.activity, this.activity.getString(R.string.email_empty_error_toast), Toast.LENGTH_SHORT).show();
        }
        else if (!Common.isValidEmail(emailString))
        {
            Toast.makeText(this.activity, this.activity.getString(R.string.email_format_error_toast), Toast.LENGTH_SHORT).show();
        }
        else
        {
            valid = true;
        }

        return valid;

    }

    public boolean isForgotPasswordVisible()
    {
        return isForgotPasswordVisible;
    }
}
