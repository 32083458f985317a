/*
 * A RelativeLayout that turns finger drags into swipe callbacks on an OnSwipeListener. The XML
 * attribute "direction" limits which axis counts. A touch down seen in onInterceptTouchEvent
 * records the start point and resets the swipe state. Moves report progress to the listener, which
 * may refuse the swipe. Lifting the finger lets onMoveFinished decide whether a swipe happened;
 * otherwise the swipe is cancelled. The intercept path and the layout's own touch listener call
 * the same handlers, so gestures over children and over the layout itself are both tracked.
 */
package com.quaritor.sm2.gui.swipe;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class SwipableLayout extends RelativeLayout {
    /**
     * The tag carries this instance's id, so logs from several layouts on screen can be told
     * apart.
     */
    public final String TAG;
    private static final float SWIPE_MAX_OFF_PATH = 200;
    /**
     * Count layout instances to add meaningful logs when several layouts are
     * displayed at the same time.
     */
    private static int instanceCount = 0;
    /**
     * By default, the minimum travel along the swipe axis equals the off-axis limit of 200 pixels.
     */
    private float minimumDistanceToSwipe = SWIPE_MAX_OFF_PATH;

    /**
     * Ids are assigned at construction, starting at 1 for the first layout.
     */
    private final int id = ++instanceCount;
    private OnSwipeListener onSwipeListener;
    private PointF startSwipingPoint;

    /**
     * Direction in which we started swiping.
     */
    private Direction currentSwipingDirection;
    /**
     * Both accepts either axis; the detected direction itself is only ever Vertical or Horizontal.
     */
    public static enum Direction {
        Both, Vertical, Horizontal
    }
    /**
     * Direction which is supported by this layout.
     */
    private Direction supportedDirections;
    /**
     * Set when the listener refuses a move. It blocks further progress reports and the fling check
     * until the next ACTION_DOWN.
     */
    private boolean currentSwipeRefused;

    public SwipableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TAG = "SmartAntenna_SwipableLayout#" + id;

        // attrs is dereferenced, so this layout must be inflated from XML. A missing attribute
        // means Both.
        String directionString = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.quaritor.sm2.gui.swipe", "direction");
        if (directionString == null) {
            directionString = Direction.Both.name();
        }
        // "house" -> "House"
        supportedDirections = Direction.valueOf(Character.toUpperCase(directionString.charAt(0)) + directionString.substring(1));
        Log.d(TAG, "swipe direction: " + supportedDirections);

        // This default listener is used until setOnSwipeListener replaces it.
        onSwipeListener = new OnSwipeListener();

        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean isEventHandled = false;
                int action = MotionEventCompat.getActionMasked(event);
                if (action == MotionEvent.ACTION_MOVE) {
                    onTouchMove(event);
                } else if (action == MotionEvent.ACTION_UP) {
                    isEventHandled = onTouchUp(event);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // Claiming the down event makes later moves and the lift on the layout itself
                    // come to this listener.
                    isEventHandled = true;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    onSwipeCancelled();
                }
                return isEventHandled;
            }
        });

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean isEventIntercepted = false;
        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                // onTouchUp always returns false, so this layout never steals the gesture from its
                // children; it only observes it.
                isEventIntercepted = onTouchUp(event);
                break;
            case MotionEvent.ACTION_DOWN:
                Log.v(TAG, "touch down");
                currentSwipeRefused = false;
                currentSwipingDirection = null;
                // The start point is set only here and in onTouchMove when the direction changes.
                startSwipingPoint = new PointF(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                onSwipeCancelled();
                break;
        }
        return isEventIntercepted;
    }

    private void onTouchMove(MotionEvent event) {
        if (!currentSwipeRefused) {
            PointF currentMovePos = new PointF(event.getX(), event.getY());
            double distanceMoved = distance(currentMovePos, startSwipingPoint);
            // A 20-pixel dead zone must be passed before a direction is worked out or reported.
            if (distanceMoved > 20) {
                Direction newSwipingDirection = getSwipeDirection(startSwipingPoint, currentMovePos);
                // swipe direction changed compared to move or start ? update startPoint
                if (currentSwipingDirection != null && currentSwipingDirection != newSwipingDirection) {
                    Log.v(TAG, "swipe direction changed ! updating startPoint");
                    startSwipingPoint = currentMovePos;
                    currentSwipingDirection = newSwipingDirection;
                } else {
                    currentSwipingDirection = newSwipingDirection;
                    // only report moves in a supported direction; the listener may refuse the swipe
                    if ((currentSwipingDirection == supportedDirections || supportedDirections == Direction.Both) && !onSwipeListener.onMoveProgress(startSwipingPoint, currentSwipingDirection, distanceMoved)) {
                        currentSwipeRefused = true;
                    }
                }
            }
        }
    }

    private void onSwipeCancelled() {
        Log.i(TAG, "swipe cancelled");
        // Clearing the start point makes a later lift do nothing.
        startSwipingPoint = null;
        currentSwipingDirection = null;
        onSwipeListener.onSwipeCancelled();
    }

    private double distance(PointF p1, PointF p2) {
        return Math.abs(Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2)));
    }

    /**
     * Returns false in every case, so callers never consume the event because of a swipe.
     */
    private boolean onTouchUp(MotionEvent event) {
        if (startSwipingPoint != null) {
            PointF oldSwipingPoint = startSwipingPoint;
            PointF currentPoint = new PointF(event.getX(), event.getY());
            startSwipingPoint = null;
            if (currentSwipeRefused) {
                // do nothing, it was refused so we were not moving
                Log.d(TAG, "was refused, doesnt check flinges");
            } else {
                Log.i(TAG, "touch up - moved from " + oldSwipingPoint + " to " + currentPoint);
                // Lifts within 80 pixels of the start point, which may have moved on a turn, count
                // as cancelled, as do moves that onMoveFinished rejects.
                if (distance(oldSwipingPoint, currentPoint) <= 80 || !onMoveFinished(oldSwipingPoint, currentPoint)) {
                    onSwipeCancelled();
                }
            }
        }
        return false;
    }


    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    private Direction getSwipeDirection(PointF p1, PointF p2) {
        float dx = Math.abs(p1.x - p2.x);
        float dy = Math.abs(p1.y - p2.y);
        // Ties count as horizontal; for example, dx = 30 and dy = 30 gives Horizontal.
        return dy > dx ? Direction.Vertical : Direction.Horizontal;
    }
    
    /**
     * Returns true only when it fires a callback. The axis is forced by the supported direction,
     * or chosen by the dominant movement under Both. Example under Both: a drag from (100, 500) to
     * (120, 200) gives dx 20 and dy 300, so it is vertical. The drift of 20 is within 200, the
     * travel of 300 is at least 200, and 500 − 200 > 0, so onSwipeUp fires.
     */
    private boolean onMoveFinished(PointF p1, PointF p2) {
        boolean flingedEnough = false;
        float dx = Math.abs(p1.x - p2.x);
        float dy = Math.abs(p1.y - p2.y);
        Log.d(TAG, "flinge detected: dx=" + dx + " dy=" + dy);

        boolean vertical = supportedDirections == Direction.Vertical || (supportedDirections == Direction.Both && getSwipeDirection(p1, p2) == Direction.Vertical);
        if (vertical && dx > SWIPE_MAX_OFF_PATH) {
            Log.v(TAG, "swipe vertical too large > " + SWIPE_MAX_OFF_PATH + " was " + dx);
        } else if (!vertical && dy > SWIPE_MAX_OFF_PATH) {
            Log.v(TAG, "swipe horizontal too high > " + SWIPE_MAX_OFF_PATH + " was " + dy);
        } else {
            Log.d(TAG, "flinge detected: dx=" + dx + " dy=" + dy);
            float targetAxisDistance = vertical ? dy : dx;
            if (targetAxisDistance < getMinimumDistanceToSwipe()) {
                Log.v(TAG, "swipe too short < " + getMinimumDistanceToSwipe() + " was " + targetAxisDistance);
            } else {
                flingedEnough = true;
                if (vertical) {
                    // Screen y grows downward, so a start below the end means the finger moved up.
                    if (p1.y - p2.y > 0) {
                        Log.d(TAG, "swipe up");
                        onSwipeListener.onSwipeUp();
                    } else {
                        Log.d(TAG, "swipe down");
                        onSwipeListener.onSwipeDown();
                    }
                } else {
                    if (p1.x - p2.x > 0) {
                        Log.d(TAG, "swipe left");
                        onSwipeListener.onSwipeLeft();
                    } else {
                        Log.d(TAG, "swipe right");
                        onSwipeListener.onSwipeRight();
                    }
                }
            }
        }
        return flingedEnough;
    }

    public float getMinimumDistanceToSwipe() {
        return minimumDistanceToSwipe;
    }

    public void setMinimumDistanceToSwipe(float minimumDistanceToSwipe) {
        // The value is stored as given; onMoveFinished compares travel along the swipe axis
        // against it on each lift.
        this.minimumDistanceToSwipe = minimumDistanceToSwipe;
    }
}
