/*
 * Wraps FrameLayout, adding only log messages when the view is constructed, measured and drawn,
 * with all real work left to the superclass.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/*
 * Custom View to contain the main wallpaper and content
 */


public class MainWallpaper extends FrameLayout {

    private static String DTAG = "MainFrameLayout";

    public MainWallpaper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Log.i(DTAG, "Constructed");
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // A ViewGroup skips onDraw unless it has a background or drawing is enabled, so this
        // message may never appear.
        Log.i(DTAG, "onDraw()");
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Log.i(DTAG, "onMeasure()");

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
