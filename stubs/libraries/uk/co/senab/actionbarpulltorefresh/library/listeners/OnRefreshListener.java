// Stand-in for ActionBar-PullToRefresh (only 0.5 is served, without this API).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
