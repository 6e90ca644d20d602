// Stand-in for ActionBar-PullToRefresh (only 0.5 is served, without this API): a small working
// pull-to-refresh layout. Pulling down from the top of a pullable child by more than a third of
// the layout's height starts a refresh; setRefreshComplete ends it.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private OnRefreshListener listener;
    private boolean allChildrenArePullable;
    private boolean refreshing;
    private float downY = -1;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(OnRefreshListener listener, boolean allChildrenArePullable) {
        this.listener = listener;
        this.allChildrenArePullable = allChildrenArePullable;
    }

    /**
     * This only lets a later pull start a new refresh. No header or progress bar is shown during a
     * refresh, so there is nothing to hide.
     */
    public void setRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = isPullable() ? event.getY() : -1;
        }
        return downY >= 0 && event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getY() > downY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && downY >= 0) {
            boolean pulledFarEnough = event.getY() - downY > getHeight() / 3f;
            downY = -1;
            if (pulledFarEnough && !refreshing && listener != null) {
                refreshing = true;
                listener.onRefreshStarted(this);
            }
        }
        return true;
    }

    private boolean isPullable() {
        // Only allChildrenArePullable makes anything pullable, and only the first child is checked
        // for being scrolled to its top.
        if (!allChildrenArePullable || getChildCount() == 0) {
            return false;
        }
        View child = getChildAt(0);
        return !child.canScrollVertically(-1);
    }
}
