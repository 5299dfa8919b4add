/*
 * Extends ScrollView to tell an optional listener when scrolling reaches or leaves the bottom of
 * its content, and after each measure pass. Each scroll change compares the last child's bottom
 * edge with the bottom of the visible window, and mIsAtBottom keeps the last result so callbacks
 * fire only on a change.
 */
package com.altalin.altspacevr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class DetectBottomScrollView extends ScrollView {
    private boolean mIsAtBottom;
    private ScrollBottomListener mBottomListener;

    /**
     * Both shorter constructors delegate down to the four-argument one, using the platform scroll
     * view style and no default style resource.
     */
    public DetectBottomScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public DetectBottomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DetectBottomScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr) {
    }

    public void setBottomListener(ScrollBottomListener listener) {
        mBottomListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        checkIfAtBottom();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    // Notifies the listener only when the bottom state changes.
    private void checkIfAtBottom() {
        if (isAtBottom()) {
            if (!mIsAtBottom) {
                bottomReached();
            }
            mIsAtBottom = true;
        } else {
            if (mIsAtBottom) {
                bottomNotReached();
            }
            mIsAtBottom = false;
        }
    }

    private void bottomNotReached() {
        if (mBottomListener != null) {
            mBottomListener.scrollViewBottomNotReached();
        }
    }

    public boolean isAtBottom() {
        // Requires at least one child; with none, getChildAt(-1) returns null and the next line
        // throws NullPointerException.
        View lastChildInScrollview = getChildAt(getChildCount() - 1);

        // Example: child bottom 1500, view height 800 and scrollY 700 give 1500 - 1500 = 0, which
        // counts as at bottom; scrollY 650 gives 50, not yet.
        int scrollDiffBetweenViewAndScrollview = lastChildInScrollview.getBottom() - (getHeight() + getScrollY());

        return isBottomReached(scrollDiffBetweenViewAndScrollview);
    }

    private void bottomReached() {
        if (mBottomListener != null) {
            mBottomListener.scrollViewBottomReached();
        }
    }

    private boolean isBottomReached(int diff) {
        return diff <= 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calls measured only after the superclass has set this view's size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mBottomListener != null) {
            mBottomListener.measured();
        }
    }


    public interface ScrollBottomListener {
        void scrollViewBottomReached();

        void scrollViewBottomNotReached();

        void measured();
    }
}
