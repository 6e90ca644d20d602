/*
 * Drives a create-account panel inside a given view. The constructor looks up its five fields and
 * wires the send and back buttons. Send checks the e-mail and password fields in order and, if
 * they pass, hands the trimmed values to ZalbeVioAPI.createAccount. show and hide switch the
 * panel's visibility and the keyboard and keep a flag that isCreateAccountVisible reports.
 */
package com.zalbeVio.fragments;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalbeVio.R;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.utils.Common;

/**
 * Shows and hides the create-account form and creates the account from it, as
 * ForgotPasswordController does for its panel.
 */
public class CreateAccountController
{
    private final Activity activity;
    private final View view;

    /**
     * True only between show and hide.
     */
    private boolean isCreateAccountVisible;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private EditText passwordConfirmation;

    public CreateAccountController(Activity activity, View createAccountView)
    {
        this.activity = activity;
        this.view = createAccountView;

        // Must run before show or hide, since both use firstName, which is found here.
        init();
        isCreateAccountVisible = false;
    }

    public void show()
    {
        this.view.setVisibility(View.VISIBLE);
        this.firstName.requestFocus();
        Common.showKeyboard(this.activity, this.firstName);
        isCreateAccountVisible = true;
    }

    public void hide()
    {
        // The flag is cleared before the view is hidden and the keyboard closed.
        isCreateAccountVisible = false;
        this.view.setVisibility(View.GONE);
        Common.hideKeyboard(this.activity, this.firstName);
    }

    private void init()
    {
        this.firstName = (EditText) this.view.findViewById(R.id.reg_create_first_name);
        this.lastName = (EditText) this.view.findViewById(R.id.reg_create_last_name);
        this.email = (EditText) this.view.findViewById(R.id.reg_create_email);
        this.password = (EditText) this.view.findViewById(R.id.reg_create_password);
        this.passwordConfirmation = (EditText) this.view.findViewById(R.id.reg_create_password_confirm);

        this.view.findViewById(R.id.reg_create_btn_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createAccount();
            }
        });

        this.view.findViewById(R.id.reg_create_btn_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back is left to the activity's own back handling.
                CreateAccountController.this.activity.onBackPressed();
            }
        });
    }

    private void createAccount()
    {
        if (this.isValidationSuccessful())
        {
            // No success callback is passed; ZalbeVioAPI's session code still stores the session
            // and opens Home on success. Passwords are trimmed, so leading or trailing spaces are
            // not part of what is sent or compared.
            ZalbeVioAPI.createAccount(text(this.firstName), text(this.lastName), text(this.email),
                    text(this.password), text(this.passwordConfirmation), this.activity, null);
        }
    }

    private static String text(EditText editText)
    {
        return editText.getText().toString().trim();
    }

    /**
     * Empty e-mail, then its format, then an empty password, then a confirmation that differs,
     * each with its own toast.
     */
    private boolean isValidationSuccessful()
    {
        // 0 is never a valid resource id, so it marks "no error"; any other value is the message
        // to show.
        int error = 0;
        if (TextUtils.isEmpty(text(this.email)))
        {
            error = R.string.email_empty_error_toast;
        }
        else if (!Common.isValidEmail(text(this.email)))
        {
            error = R.string.email_format_error_toast;
        }
        else if (TextUtils.isEmpty(text(this.password)))
        {
            error = R.string.password_empty_error_toast;
        }
        else if (!text(this.password).equals(text(this.passwordConfirmation)))
        {
            error = R.string.password_confirm_password_doesnot_match_error_message;
        }
        // Only the first failing check is reported. First and last names are not checked.
        if (error != 0)
        {
            Toast.makeText(this.activity, this.activity.getString(error), Toast.LENGTH_SHORT).show();
        }
        return error == 0;
    }

    public boolean isCreateAccountVisible()
    {
        return isCreateAccountVisible;
    }
}
