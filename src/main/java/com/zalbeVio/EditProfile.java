/*
 * Screen for editing the user profile. Callers build it through getStartIntent, which decides
 * whether an action bar is shown. onCreate reads that flag and applies the matching theme before
 * inflating the layout, and initUI then sets up the bar. The home button acts as back, and each
 * resume reports app activation to the Facebook events logger.
 */
package com.zalbeVio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.facebook.appevents.AppEventsLogger;
import com.zalbeVio.utils.GATrackingFragmentActivity;

public class EditProfile extends GATrackingFragmentActivity {

    /**
     * The key is prefixed with the canonical class name so it cannot collide with other extras.
     */
    private static final String KEY_IS_ACTION_BAR_VISIBLE = EditProfile.class.getCanonicalName() + ".key.actionbar.visible";
    private boolean isActionBarVisible;

    public static Intent getStartIntent(Activity startingActivity, boolean isActionBarVisible) {
        Intent intent = new Intent(startingActivity, EditProfile.class);
        intent.putExtra(KEY_IS_ACTION_BAR_VISIBLE, isActionBarVisible);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the screen is started without getStartIntent, which leaves the
        // default theme and skips the bar setup.
        isActionBarVisible = getIntent().getBooleanExtra(KEY_IS_ACTION_BAR_VISIBLE, false);
        if (isActionBarVisible) {
            // setTheme has to run before setContentView so the layout inflates with the action-bar
            // theme.
            setTheme(R.style.ActionBarTheme);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_profile_edit);
        initUI();
    }

    private void initUI() {
        // The null check guards themes that provide no action bar.
        if (isActionBarVisible && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.edit_profile));
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.default_header_bg)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(getApplication());
    }

    //(quick)actionbar button handling methods
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back, returning to the calling screen rather than to a declared
                // parent.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
