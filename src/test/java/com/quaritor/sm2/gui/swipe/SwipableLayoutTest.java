/*
 * Inflates activity_devices_list as a SwipableLayout and replays down, move and up gestures,
 * recording which listener callbacks each one gives. refuse makes onMoveProgress turn moves down.
 */
package com.quaritor.sm2.gui.swipe;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Which moves a vertical SwipableLayout takes for a swipe. */
public class SwipableLayoutTest extends AppTestCase {

	private final List<String> heard = new ArrayList<>();
	/**
	 * When refuse is set, onMoveProgress returns false, and the swipe then ends with no up, down
	 * or cancelled callback.
	 */
	private boolean refuse;

	@Test
	public void verticalLayoutTakesLongStraightVerticalMovesOnly() {
		SwipableLayout layout = (SwipableLayout) LayoutInflater.from(context).inflate(R.layout.activity_devices_list, null);
		layout.setOnSwipeListener(new OnSwipeListener() {
			public boolean onMoveProgress(PointF start, SwipableLayout.Direction direction, double amount) {
				heard.add("move " + direction);
				return !refuse;
			}
			public void onSwipeUp() { heard.add("up"); }
			public void onSwipeDown() { heard.add("down"); }
			public void onSwipeCancelled() { heard.add("cancelled"); }
		});
		// 250 down is taken as a move and ends in down, and 250 up ends in up. 150 down is
		// reported as a move but cancelled, and so is 250 down with 210 sideways. Purely
		// horizontal 250, or only 15 down, gives no move at all.
		assertEquals("[move Vertical, down]", swipe(layout, 0, 250));
		assertEquals("[move Vertical, up]", swipe(layout, 0, -250));
		assertEquals("[move Vertical, cancelled]", swipe(layout, 0, 150));
		assertEquals("[move Vertical, cancelled]", swipe(layout, 210, 250));
		assertEquals("[cancelled]", swipe(layout, 250, 0));
		assertEquals("[cancelled]", swipe(layout, 0, 15));
		refuse = true;
		assertEquals("[move Vertical]", swipe(layout, 0, 250));
	}

	private String swipe(SwipableLayout layout, float dx, float dy) {
		heard.clear();
		// Every gesture starts at (100,300). The move and the up share the final point, so the
		// release adds no motion.
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 300 + dy, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 300 + dy, 0));
		return heard.toString();
	}
}
