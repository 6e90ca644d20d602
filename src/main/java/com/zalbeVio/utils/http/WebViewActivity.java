/*
 * Shows a web page inside the app. start() puts a title and a URL into the launching intent.
 * onCreate reads both back, sets the title, turns on the up arrow when there is an action bar, and
 * loads the URL into the layout's WebView. Tapping up only finishes the activity.
 */
package com.zalbeVio.utils.http;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalbeVio.R;
import com.zalbeVio.utils.GATrackingFragmentActivity;

/**
 * Shows a web page under a title, with links opening in the same view.
 */
public class WebViewActivity extends GATrackingFragmentActivity {

    /**
     * The keys are private, so start() is the one way to build an intent that carries them.
     */
    private static final String EXTRA_TITLE = ".extra_title";
    private static final String EXTRA_URL = ".extra_url";

    public static void start(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        WebView webView = (WebView) findViewById(R.id.web_view);
        // With a WebViewClient set, followed links load in this view instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
