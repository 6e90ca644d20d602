// Stand-in for ActionBar-PullToRefresh (only 0.5 is served, without this API): the set-up
// builder for a PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    private OnRefreshListener listener;
    private boolean allChildrenArePullable;

    /**
     * The activity is ignored: no header or progress bar is shown over the action bar, as the
     * library shows there.
     */
    public static ActionBarPullToRefresh from(Activity activity) {
        return new ActionBarPullToRefresh();
    }

    public ActionBarPullToRefresh allChildrenArePullable() {
        allChildrenArePullable = true;
        return this;
    }

    public ActionBarPullToRefresh listener(OnRefreshListener listener) {
        this.listener = listener;
        return this;
    }

    public void setup(PullToRefreshLayout layout) {
        layout.setup(listener, allChildrenArePullable);
    }
}
