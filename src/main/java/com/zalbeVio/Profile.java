/*
 * Shows the profile screen from activity_profile, with an optional styled action bar. The caller
 * chooses this through start, which stores the choice as an intent extra. onCreate reads the extra
 * back and switches theme before the layout is inflated, then initUI configures the bar. The up
 * arrow acts like the back key.
 */
package com.zalbeVio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import com.facebook.appevents.AppEventsLogger;
import com.zalbeVio.utils.GATrackingFragmentActivity;

public class Profile extends GATrackingFragmentActivity {
    /**
     * The key is prefixed with the class's canonical name, so it is unlikely to clash with extras
     * from other classes on the same intent.
     */
    private static final String KEY_IS_ACTION_BAR_VISIBLE = Profile.class
            .getCanonicalName() + ".key.actionbar.visible";

    public static void start(Activity activity, boolean isActionBarVisible) {
        Intent intent = new Intent(activity, Profile.class);
        intent.putExtra(KEY_IS_ACTION_BAR_VISIBLE, isActionBarVisible);
        activity.startActivity(intent);
    }

    private boolean isActionBarVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as false, so the default theme is kept.
        isActionBarVisible = getIntent().getBooleanExtra(
                KEY_IS_ACTION_BAR_VISIBLE, false);

        // setTheme has to run before setContentView, because a theme set after the views are
        // inflated would not style them.
        if (isActionBarVisible) {
            setTheme(R.style.ActionBarTheme);
        }
        setContentView(R.layout.activity_profile);
        initUI();
    }

    private void initUI() {
        // Also checked against null because the theme in use may provide no action bar.
        if (isActionBarVisible && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.profile));
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(
                            R.color.default_header_bg)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Up goes through onBackPressed, so it returns to the previous screen rather than a
            // fixed parent; result stays true to mark the item handled.
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
