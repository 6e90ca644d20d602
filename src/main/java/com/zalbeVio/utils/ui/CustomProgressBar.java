/*
 * Sizes a plain view so that its width equals a percentage of a dimension resource, and picks its
 * background from that same percentage. The value passed to setProgress is read only during
 * onMeasure, so it takes effect at the next measure pass.
 */
package com.zalbeVio.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zalbeVio.R;

public class  CustomProgressBar extends View {

    /**
     * Percentage, 0 until set; a negative value leaves the size from super.onMeasure as it is.
     */
    private double progress;

    public CustomProgressBar(Context context) {
        super(context);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For example, 33.3 percent of a 200 px bar gives ceil(66.6) = 67 px, and 0 clears it.
        if (progress >= 0) {
            setBackground();
            // Width is the given percentage of the full progress width, measured in this pass too
            getLayoutParams().width =
                    (int) Math.ceil((progress * getContext().getResources().getDimension(R.dimen.progress_width)) / 100);
            // Height stays as measured by super.onMeasure; only the width is replaced.
            setMeasuredDimension(getLayoutParams().width, getMeasuredHeight());
        }
    }

    /**
     * Only stores the value and triggers no relayout itself.
     */
    public void setProgress(double progress) {

        this.progress = progress;
    }

    private void setBackground() {

        // Ranges: 0 gives transparent, 2 through 99 the meter drawable, and the rest up to 100
        // (such as 1.5 or 99.5) the full drawable; above 100 nothing changes.
        if (progress == 0)
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
        else if (progress >= 2 && progress <= 99)
            setBackground(getResources().getDrawable(R.drawable.progress_meter_bg));
        else if (progress <= 100)
            setBackground(getResources().getDrawable(R.drawable.progress_100));

    }
}
