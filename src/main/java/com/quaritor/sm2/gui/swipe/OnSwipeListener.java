/*
 * Callbacks a swipe recogniser calls while a gesture moves, when it ends in one of four
 * directions, and when it is cancelled.
 */
package com.quaritor.sm2.gui.swipe;

import android.graphics.PointF;

/**
 * Receives the swipes that SwipableLayout and SwipeGestureDetector recognise. Every callback does
 * nothing by default, so subclasses override only the ones they need.
 */
public class OnSwipeListener {

    /**
     * Called while a finger moves in a supported direction, amount being the distance from the
     * start point. Returning false refuses the swipe until the next touch down.
     */
    public boolean onMoveProgress(PointF startSwipingPoint, SwipableLayout.Direction direction, double amount) {
        // Accepting by default lets every swipe go on unless a subclass refuses it.
        return true;
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeCancelled() {
    }
}
