/*
 * A GestureDetector wired to a private listener that turns fling gestures into up, down, left or
 * right callbacks on an OnSwipeListener. The axis with the larger travel decides vertical or
 * horizontal. The fling is rejected if it drifts more than 100 pixels across that axis, is slower
 * than 50 pixels per second along it, or travels under 50 pixels along it. As with any
 * GestureDetector, touch events must be passed to onTouchEvent for it to see anything.
 */
package com.quaritor.sm2.gui.swipe;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detects simple horizontal or vertical swipe (flinging). The user's finger must
 * not move more than SWIPE_MAX_OFF_PATH along the other axis and must move at least
 * SWIPE_MIN_DISTANCE along the swipe axis. The user can swipe with a speed which
 * does not go under SWIPE_THRESHOLD_VELOCITY.
 *
 */
public class SwipeGestureDetector extends GestureDetector {
    private static final String TAG = "SmartAntenna_SwipeGestureDetector";

    public SwipeGestureDetector(Context context, OnSwipeListener onSwipeListener) {
        super(context, new SwipeGestureListener(onSwipeListener));
    }

    private static class SwipeGestureListener extends SimpleOnGestureListener {
        /**
         * The minimum travel, in pixels, along the chosen axis.
         */
        private static final float SWIPE_MIN_DISTANCE = 50;
        /**
         * Max distance the user may move his finger along the axis other than
         * the swipe one. Used to detect intentional swipes.
         */
        private static final float SWIPE_MAX_OFF_PATH = 100;
        /**
         * The minimum speed along the chosen axis, in pixels per second as GestureDetector reports
         * velocity.
         */
        private static final float SWIPE_THRESHOLD_VELOCITY = 50;
        private OnSwipeListener onSwipeListener;
        public SwipeGestureListener(OnSwipeListener onSwipeListener) {
            this.onSwipeListener = onSwipeListener;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Only speed is used; the direction comes from the two event positions.
                velocityX=Math.abs(velocityX);
                velocityY=Math.abs(velocityY);

                Log.d(TAG, "e1x=" + e1.getX() + " e2x=" + e2.getX());
                float dx = Math.abs(e1.getX() - e2.getX());
                float dy = Math.abs(e1.getY() - e2.getY());
                Log.d(TAG, "flinge detected: dx=" + dx + " dy=" + dy + " vx=" + velocityX + " vy=" + velocityY);

                // Ties count as horizontal.
                boolean vertical = dy > dx;
                if (vertical && dx > SWIPE_MAX_OFF_PATH) {
                    Log.v(TAG, "swipe vertical too large > " + SWIPE_MAX_OFF_PATH + " was " + dx);
                } else if (!vertical && dy > SWIPE_MAX_OFF_PATH) {
                    Log.v(TAG, "swipe horizontal too high > " + SWIPE_MAX_OFF_PATH + " was " + dy);
                } else if (vertical && velocityY < SWIPE_THRESHOLD_VELOCITY) {
                    Log.v(TAG, "swipe too slow < " + SWIPE_THRESHOLD_VELOCITY + " was " + velocityY);
                } else if ((!vertical) && velocityX < SWIPE_THRESHOLD_VELOCITY) {
                    Log.v(TAG, "swipe too slow < " + SWIPE_THRESHOLD_VELOCITY + " was " + velocityX);
                } else {
                    // Example: dx 20, dy 120 and vy 300 pass every check, and since 120 ≥ 50, one
                    // vertical callback fires.
                    float targetAxisDistance = vertical ? dy : dx;
                    if (targetAxisDistance < SWIPE_MIN_DISTANCE) {
                        Log.v(TAG, "swipe too short < " + SWIPE_MIN_DISTANCE + " was " + targetAxisDistance);
                    } else {
                        if (vertical) {
                            // Screen y grows downward, so a start below the end means an upward
                            // swipe.
                            if (e1.getY() - e2.getY() > 0) {
                                Log.d(TAG, "swipe up");
                                onSwipeListener.onSwipeUp();
                            } else {
                                Log.d(TAG, "swipe down");
                                onSwipeListener.onSwipeDown();
                            }
                        } else {
                            if (e1.getX() - e2.getX() > 0) {
                                Log.d(TAG, "swipe left");
                                onSwipeListener.onSwipeLeft();
                            } else {
                                Log.d(TAG, "swipe right");
                                onSwipeListener.onSwipeRight();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns false whether or not a swipe was sent to the listener.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.i(TAG, "onDown");
            // Returning true makes the detector's onTouchEvent report the down as handled, so a
            // view that returns that result keeps receiving the moves that end in a fling.
            return true;
        }
    }
}
