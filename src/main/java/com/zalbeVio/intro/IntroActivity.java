/*
 * Shows the signed-out entry screen with two buttons, both of which open Registration; the
 * create-account button also passes true to it. The static start helper swaps the calling screen
 * for this one.
 */
package com.zalbeVio.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalbeVio.R;
import com.zalbeVio.Registration;
import com.zalbeVio.utils.GATrackingFragmentActivity;

/**
 * The entry screen while signed out: sign in, or create an account.
 */
public class IntroActivity extends GATrackingFragmentActivity implements View.OnClickListener {

    /**
     * Finishes the caller so back does not return to it.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, IntroActivity.class));
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        // Both buttons share this activity as their listener, so onClick tells them apart by view
        // id.
        findViewById(R.id.intro_sign_in).setOnClickListener(this);
        findViewById(R.id.intro_create_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the two ids registered in onCreate reach this switch; any other id matches no case
        // and does nothing.
        switch (view.getId()) {
            case R.id.intro_sign_in:
                Registration.start(this);
                break;
            case R.id.intro_create_account:
                Registration.start(this, true);
                break;
        }
    }
}
