/*
 * Collects static helpers for Android views, drawables, resources, logging and volume conversion,
 * plus keyed timer scheduling. The scheduling methods share three static fields: a per-id lock map
 * filled lazily by getScheduleLock, a map of each id's current TimerTask, and one Timer whose
 * background thread runs every task. Each scheduling call takes its id's lock before reading or
 * replacing that id's entry, so calls for one id are serialized. decibelToPercentage and
 * percentageToDecibel form a logarithmic pair mapping 0..max decibels onto 10..100 percent.
 */
package com.quaritor.sm2.gui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.Station;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Helper {
	
	static final String TAG = "SmartAntenna_DEBUG";

	/**
	 * Returns true after a full sleep and false if the thread was interrupted, which ends the wait
	 * early.
	 */
	public static boolean sleep(long milliseconds) {
		boolean ret = true;
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * The literal is on the left, so a null PRODUCT gives false instead of throwing.
	 */
	public static boolean isEmulator() {
		return "sdk".equals(Build.PRODUCT);
	}
	
	/**
	 * Looks names up only in the fixed app package; getIdentifier returns 0 when no such resource
	 * exists.
	 */
	public static int getResourceId(Resources resources, String resourceType, String resourceName) {
		return resources.getIdentifier(resourceName, resourceType, "com.quaritor.sm2");
	}
	
	public static Drawable getDrawable(Resources resources, String drawableName) {
		Drawable drawable = null;
		try {
			// An unknown name yields id 0, and getDrawable then throws NotFoundException, which
			// the catch turns into null.
			drawable = resources.getDrawable(getDrawableResourceId(resources, drawableName));
		} catch (Resources.NotFoundException e) {
			// missing drawable yields null
		}
		return drawable;
	}
	
	public static int getDrawableResourceId(Resources resources, String drawableName) {
		return getResourceId(resources, "drawable", drawableName);
	}
	
	/**
	 * Multiplying before dividing keeps precision that dividing densityDpi by the default first
	 * would lose.
	 */
	public static int dpiToPixels(int dpi, DisplayMetrics displayMetrics) {
		// Integer arithmetic truncates, e.g. 100 with densityDpi 240 gives 150 and 100 with
		// densityDpi 120 gives 75.
		return dpi * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
	}
	
	public static DisplayMetrics getDisplayMetrics(Context context) {
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    display.getMetrics(displaymetrics);
	    return displaymetrics;
	}

	public static void toggleVisibility(View view) {
		// Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE; hiding uses GONE, so
		// the view also gives up its layout space.
		view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	public static void setVisibility(View view, boolean show) {
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public static void dumpMotionEvent(MotionEvent motionEvent) {
		// Masking strips the pointer index, so secondary pointer down and up events reach the
		// default branch with their action code.
		int action = MotionEventCompat.getActionMasked(motionEvent);
		switch (action) {
        case MotionEvent.ACTION_DOWN:
            Log.i("Radio", "-- down");
            break;
        case MotionEvent.ACTION_MOVE:
            Log.i("Radio", "-- move");
            break;
        case MotionEvent.ACTION_UP:
            Log.i("Radio", "-- up");
            break;
        case MotionEvent.ACTION_CANCEL:
            Log.i("Radio", "-- cancel");
            break;
        case MotionEvent.ACTION_OUTSIDE:
            Log.i("Radio", "-- outside");
            break;
        default:
        	Log.i("Radio", "-- default" + action);
            break;
        }
	}

	public static void dumpStack(String tag) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		// The exception is created only to capture the current stack and is never thrown.
		new Exception().printStackTrace(printWriter);
		String stacktrace = result.toString();

		Log.e(tag, stacktrace);
	}

	public static String dimensionsToString(View v) {
		// Prints measured, laid-out and layout-param size per axis; getSize strips the mode bits,
		// so negative MATCH_PARENT or WRAP_CONTENT constants don't print as negatives. Layout
		// params must be set.
		return "width={" + v.getMeasuredWidth() + "/" + v.getWidth() + "/" + View.MeasureSpec.getSize(v.getLayoutParams().width) + "};height={" + v.getMeasuredHeight() + "/" + v.getHeight() + "/" + View.MeasureSpec.getSize(v.getLayoutParams().height) + "}"; 
	}

	public static String dimensionsToString(ImageView v) {
		// Also needs a drawable on the ImageView, since its intrinsic width is read.
		return v.getMeasuredWidth() + "--" + v.getWidth() + "--" + View.MeasureSpec.getSize(v.getLayoutParams().width) + "--" + v.getDrawable().getIntrinsicWidth(); 
	}

	public static Drawable fitIn(Context context, Drawable image, int targetWidth, int targetHeight) {
		// scales the bitmap to fit and centers it on a canvas of the target size
		Bitmap b = ((BitmapDrawable)image).getBitmap();
		float wRatio = (float) targetWidth / b.getWidth(); 
		float hRatio = (float) targetHeight / b.getHeight(); 
		// Taking the smaller ratio keeps the aspect ratio: a 200x100 bitmap into 100x100 gives
		// ratios 0.5 and 1, so it becomes 100x50 drawn at left 0, top 25. Ratios above 1 enlarge
		// the image.
		float finalRatio = Math.min(wRatio, hRatio);
		int resizedWidth = (int) (b.getWidth() * finalRatio);
		int resizedHeight = (int) (b.getHeight() * finalRatio);
		int resizedLeft = Math.max(0, (targetWidth - resizedWidth) / 2);
		int resizedTop = Math.max(0, (targetHeight - resizedHeight) / 2);
		// The new bitmap starts fully transparent, so the margins around the centered image stay
		// transparent.
		Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
		Canvas targetCanvas = new Canvas(target);
		targetCanvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(resizedLeft, resizedTop, resizedLeft + resizedWidth, resizedTop + resizedHeight), null);
		return new BitmapDrawable(context.getResources(), target);
	}

	public static Drawable resize(Context context, Drawable image, int targetWidth, int targetHeight) {
		Bitmap b = ((BitmapDrawable)image).getBitmap();
		// Stretches to the exact size without keeping the aspect ratio; filter is false, so no
		// smoothing is applied. The drawable must be a BitmapDrawable.
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, targetWidth, targetHeight, false);
		return new BitmapDrawable(context.getResources(), bitmapResized);
	}

	public static boolean isPointInsideView(float x, float y, View view) {
		// Comparisons are strict, so points on an edge count as outside; view bounds are in the
		// parent's coordinates, so x and y must be too.
		return x > view.getLeft() && x < view.getRight() && y > view.getTop() && y < view.getBottom();
	}

	public static String rectangleToString(View view) {
		return "[x1=" + view.getLeft() + ";x2=" + view.getRight() + ";y=" + view.getTop() + ";y2=" + view.getBottom() + "]"; 
	}

	public static String getCurrentCountryIsoCode(TelephonyManager telephonyManager) {
		String countryCode = telephonyManager.getNetworkCountryIso();
		if (countryCode == null) {
			countryCode = "";
		}
		Log.d(TAG, "country code: " + countryCode);
		return countryCode;
	}

	public static Station mockStation(int number) {
		// All fields derive from number; the byte cast wraps for values above 127.
		return new Station(number, number * 1000, (byte) number, "mock" + number, "Mock Station " + number) {
			// Every mock station shows the same drawable whatever its number.
			@Override
			public Drawable getItemDrawable(Context context) {
				return context.getResources().getDrawable(R.drawable.ado);
			}
		};
	}
	
	public static String getAttributesNamespace(Object o) {
		return "http://schemas.android.com/apk/lib/" + o.getClass().getPackage().getName();
	}

	/**
	 * Cancels and forgets the id's pending task; does nothing if none is stored.
	 */
	public static void cancelTask(String taskId) {
		Object lock = getScheduleLock(taskId);
		synchronized (lock) {
			TimerTask scheduledTask = scheduleTasks.get(taskId);
			if (scheduledTask != null) {
				scheduledTask.cancel();
				scheduleTasks.remove(taskId);
			}
		}
	}

	/**
	 * Schedules a single run after delay.
	 */
	public static void scheduleAndCancelPreviousIfNewer(String taskId, long delay, final Runnable task) {
		scheduleAndCancelPreviousIfNewer(taskId, delay, null, task);
	}

	public static void scheduleAndCancelPreviousIfNewer(String taskId, long delay, Long period, final Runnable task) {
		Object lock = getScheduleLock(taskId);
		synchronized (lock) {
			TimerTask scheduledTask = scheduleTasks.get(taskId);
			// The previous task is cancelled but left in the map until the put below overwrites
			// it.
			if (scheduledTask != null) {
				scheduledTask.cancel();
			}
			// A fresh TimerTask is needed on each call because a TimerTask can be scheduled only
			// once.
			scheduledTask = new TimerTask() {
				@Override
				public void run() {
					task.run();
				}
			};
			// With a period the task repeats at fixed delay; all tasks share one Timer thread, so
			// a slow task delays the others.
			if (period != null) {
				scheduleTimer.schedule(scheduledTask, delay, period);
			} else {
				scheduleTimer.schedule(scheduledTask, delay);
			}
			scheduleTasks.put(taskId, scheduledTask);
		}
	}

	/**
	 * Double-checked creation: the unlocked read skips synchronization once a lock exists, and the
	 * recheck under the map's monitor keeps two threads from storing different locks for one id.
	 * Locks are never removed.
	 */
	private static Object getScheduleLock(String taskId) {
		Object lock = scheduleLocks.get(taskId);
		if (lock == null) {
			synchronized (scheduleLocks) {
				lock = scheduleLocks.get(taskId);
				if (lock == null) {
					lock = new Object();
					scheduleLocks.put(taskId, lock);
				}
			}
		}
		return lock;
	}

	public static int decibelToPercentage(int decibel, int maxDecibels) {
		// 0 dB gives 10, max gives 100; with max 30, 20 dB gives 10 times 10 to the power 0.667,
		// which is 46 after truncation.
		return (int) (10 * Math.pow(10, decibel / (double) maxDecibels));
	}
	
	public static int percentageToDecibel(int percentage, int maxVolumeDecibel) {
		// Inverse of decibelToPercentage: with max 30, 50 percent gives 30 times log10 of 5, about
		// 20.97, truncated to 20. Percentages below 10, including 0 whose log is negative
		// infinity, clamp to 0.
		double decibels = maxVolumeDecibel * Math.log10(percentage / 10.0);
		return (int) Math.max(0, Math.min(maxVolumeDecibel, decibels));
	}

	/**
	 * One lock object per task id, created by getScheduleLock.
	 */
	private static final Map<String, Object> scheduleLocks = Collections.synchronizedMap(new HashMap<String, Object>()); 
	/**
	 * Holds the TimerTask most recently scheduled for each id.
	 */
	private static final Map<String, TimerTask> scheduleTasks = Collections.synchronizedMap(new HashMap<String, TimerTask>()); 
	/**
	 * Created at class initialization; its single thread runs every scheduled task.
	 */
	private static final Timer scheduleTimer = new Timer();
}
