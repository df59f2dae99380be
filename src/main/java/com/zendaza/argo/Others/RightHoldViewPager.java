package com.zendaza.argo.Others;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The call pager: swipes can be limited to one direction or none, and it knows whether a call is
 * connected. SwipeDirection.right lets the user move on to the page on the right only (the finger
 * moving left); left is the opposite.
 */
public class RightHoldViewPager extends ViewPager {

    public enum SwipeDirection { all, left, right, none }

    private SwipeDirection direction = SwipeDirection.all;
    private float initialX;
    private boolean connected;

    public RightHoldViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    public void setConnected() {
        connected = true;
    }

    public void setDisconnected() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if (direction == SwipeDirection.all) return true;
        if (direction == SwipeDirection.none) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialX = event.getX();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float diffX = event.getX() - initialX;
            if (diffX > 0 && direction == SwipeDirection.right) return false;
            if (diffX < 0 && direction == SwipeDirection.left) return false;
        }
        return true;
    }
}
