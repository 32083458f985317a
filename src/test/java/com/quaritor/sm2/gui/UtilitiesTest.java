/*
 * Checks three pieces directly, outside any screen flow. They are the complete-or-timeout report
 * of AntennaAsynchronousActionThread, the fling directions of SwipeGestureDetector, and the
 * drawing of the GIF view in the radio details layout. heard collects the callbacks in the order
 * they arrive.
 */
package com.quaritor.sm2.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.R;
import com.quaritor.sm2.communication.AntennaAsynchronousActionListener;
import com.quaritor.sm2.communication.AntennaAsynchronousActionThread;
import com.quaritor.sm2.communication.TimeoutDuration;
import com.quaritor.sm2.gui.swipe.OnSwipeListener;
import com.quaritor.sm2.gui.swipe.SwipeGestureDetector;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** The asynchronous action thread, the fling detector and the GIF view. */
public class UtilitiesTest extends AppTestCase {

	/**
	 * Callbacks may arrive on threads other than the test's, hence a list that tolerates
	 * concurrent adds.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<>();

	@Test
	public void actionReportsCompleteWhenItEndsInTimeAndTimeoutOtherwise() throws Exception {
		// Short's duration is set to 300 ms by reflection. The finally block sets it to 100000
		// even if the test fails, so later tests don't run with 300.
		setField(TimeoutDuration.Short, "durationMillis", 300);
		try {
			// The array lets the action's lambda reach the thread built from it. The action ends
			// that thread from a new thread after 50 ms, well inside 300 ms.
			AntennaAsynchronousActionThread[] ending = new AntennaAsynchronousActionThread[1];
			ending[0] = new AntennaAsynchronousActionThread("ends", () -> new Thread(() -> {
				SystemClock.sleep(50);
				ending[0].onActionEnded();
			}).start(), TimeoutDuration.Short, listener("ends"));
			// This action never calls onActionEnded, so it must report a timeout.
			AntennaAsynchronousActionThread hanging = new AntennaAsynchronousActionThread("hangs", () -> { },
					TimeoutDuration.Short, listener("hangs"));
			ending[0].start();
			hanging.start();
			// Each join waits up to 2 s. Since ends completes at about 50 ms and hangs times out
			// at about 300 ms, the order in heard is fixed.
			ending[0].join(2000);
			hanging.join(2000);
		} finally {
			setField(TimeoutDuration.Short, "durationMillis", 100000);
		}
		assertEquals("[ends complete, hangs timeout]", heard.toString());
	}

	@Test
	public void flingsReportTheirDirection() {
		SwipeGestureDetector detector = new SwipeGestureDetector(context, new OnSwipeListener() {
			public void onSwipeLeft() { heard.add("left"); }
			public void onSwipeRight() { heard.add("right"); }
			public void onSwipeUp() { heard.add("up"); }
			public void onSwipeDown() { heard.add("down"); }
		});
		// -200,10 reports left, 200,0 reports right and 20,-150 reports up. The short 0,40 and the
		// diagonal 150,150 report nothing, so three entries result.
		fling(detector, -200, 10);
		fling(detector, 200, 0);
		fling(detector, 20, -150);
		fling(detector, 0, 40);
		fling(detector, 150, 150);
		assertEquals("[left, right, up]", heard.toString());
	}

	@Test
	public void gifViewDrawsItsSource() throws Exception {
		// With the view laid out 100 pixels square, its corner at (5,5) stays transparent. The
		// reads at (12,12) and (42,22) take 10 pixels as the drawing's offset.
		View page = LayoutInflater.from(context).inflate(R.layout.fragment_radio_details, null);
		View gif = page.findViewById(R.id.station_loading);
		gif.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		gif.draw(new Canvas(bitmap));
		assertEquals(0, bitmap.getPixel(5, 5));
		assertEquals(0xFF3A4450, bitmap.getPixel(12, 12));
		assertEquals(0xFFFFFFFF, bitmap.getPixel(10 + 32, 10 + 12));

		// a still GIF, one frame long, is a movie of no length
		BufferedImage still = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		still.setRGB(0, 0, 0xFF0000);
		ByteArrayOutputStream gifFile = new ByteArrayOutputStream();
		ImageIO.write(still, "gif", gifFile);
		// The movie field is replaced by reflection with the 4×4 GIF whose top-left pixel is red.
		// The redraw must show red at (10,10), the same offset.
		setField(gif, "movie", Movie.decodeStream(new ByteArrayInputStream(gifFile.toByteArray())));
		gif.draw(new Canvas(bitmap));
		assertEquals(0xFFFF0000, bitmap.getPixel(10, 10));
	}

	private AntennaAsynchronousActionListener listener(String name) {
		return new AntennaAsynchronousActionListener() {
			public void onComplete() { heard.add(name + " complete"); }
			public void onTimeout() { heard.add(name + " timeout"); }
		};
	}

	private static void fling(SwipeGestureDetector detector, float dx, float dy) {
		// Each fling is a down at (300,300), a move halfway 20 ms later, and an up at the full
		// offset after 40 ms.
		long time = SystemClock.uptimeMillis();
		detector.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 300, 0));
		detector.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
		detector.onTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
	}
}
