// Stand-in for the SlidingMenu library, with only what MainActivity calls: the menu layout is
// inflated with the activity as its context into the activity's own content view, so the
// activity finds its views and their android:onClick handlers. Open, it covers the screen's width
// less the behind offset; toggle() opens or closes it, showContent() closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private final Activity activity;
    private int behindOffset;

    public SlidingMenu(Activity activity) {
        super(activity);
        this.activity = activity;
        setVisibility(View.GONE);
    }

    /** Only LEFT is offered. */
    public void setMode(int mode) {
    }

    /** Touch gestures are not followed; toggle() and showContent() open and close the menu. */
    public void setTouchModeAbove(int mode) {
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    /** The content is not dimmed. */
    public void setFadeDegree(float degree) {
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored; SlidingMenu with SLIDING_CONTENT moves the content into itself,
        // while this stub lies over it.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        removeAllViews();
        View menu = LayoutInflater.from(activity).inflate(layoutRes, this, false);
        int width = getResources().getDisplayMetrics().widthPixels - behindOffset;
        addView(menu, new LayoutParams(width, LayoutParams.MATCH_PARENT));
    }

    /** Toggles the menu. */
    public void toggle() {
        // Opening and closing are instant here, unlike SlidingMenu, which animates the slide.
        if (getVisibility() == View.VISIBLE) {
            showContent();
        } else {
            setVisibility(View.VISIBLE);
            bringToFront();
        }
    }

    /** Closes the menu and shows the content. */
    public void showContent() {
        setVisibility(View.GONE);
    }
}
