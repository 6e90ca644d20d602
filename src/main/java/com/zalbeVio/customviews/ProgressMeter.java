/*
 * A plain View that passes the three standard constructors to View and adds no drawing, measuring
 * or state of its own.
 */
package com.zalbeVio.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProgressMeter extends View
{

    public ProgressMeter(Context context)
    {
        super(context);
    }

    public ProgressMeter(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProgressMeter(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
