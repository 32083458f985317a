/*
 * Steps Robolectric's main looper 10 ms at a time and starts, pauses, stops and destroys
 * activities on a single list, in place of Android's activity manager and its tasks.
 */
package com.quaritor.sm2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN for the Android system around the app under Robolectric, playing its part and no more:
 * it starts each activity and service the app asks for, pauses, stops and destroys activities as
 * Android does (bringing an open one to the front for FLAG_ACTIVITY_REORDER_TO_FRONT), and runs the
 * main looper with its clock following real time. Each screen reached and each toast shown is
 * printed when a stream is given.
 */
public class AndroidHost {

	private final Application application = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final PrintStream out;
	private Activity printed;
	private int toastsPrinted;

	public AndroidHost(PrintStream out) {
		this.out = out;
	}

	/** Starts the app from its launcher activity, as the home screen does. */
	public Activity launch(Class<? extends Activity> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(application, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_ACTIVITY_NEW_TASK opens no separate task here; every activity goes on the same
		// list.
		start(intent);
		step();
		return current();
	}

	/** The activity in front, or null when none is open. */
	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs until the condition holds; false when it still does not after the given time. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
	}

	public void run(long millis) throws InterruptedException {
		runUntil(() -> false, millis);
	}

	/** What the app asked for before the looper runs, so a screen change comes before the answers to it. */
	private void step() {
		startRequested();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		startRequested();
		closeFinished();
		printChanges();
	}

	private void startRequested() {
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			startService(intent);
		}
		while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
			// An intent without a component is dropped silently. Android would resolve such an
			// implicit intent to a matching activity or throw ActivityNotFoundException.
			if (intent.getComponent() != null) {
				start(intent);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Every request builds and creates a new service with start id 1. Android creates a
			// running service only once, hands later starts to onStartCommand alone, and counts
			// start ids up.
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		ActivityController<? extends Activity> reordered = null;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			for (ActivityController<? extends Activity> open : stack) {
				if (open.get().getClass().getName().equals(intent.getComponent().getClassName()) && !open.get().isFinishing()) {
					reordered = open;
				}
			}
		}
		if (reordered == previous && reordered != null) {
			reordered.newIntent(intent);
			return;
		}
		if (previous != null) {
			previous.pause();
		}
		if (reordered != null) {
			stack.remove(reordered);
			stack.add(reordered);
			reordered.newIntent(intent).restart().resume();
		} else {
			try {
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				stack.add(Robolectric.buildActivity(type, intent).setup());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		if (previous != null) {
			previous.stop();
			if (previous.get().isFinishing()) {
				stack.remove(previous);
				previous.destroy();
			}
		}
	}

	/** Destroys finished activities; when the front one goes, the one below comes back. */
	private void closeFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing()) {
				boolean front = i == stack.size() - 1;
				stack.remove(i);
				if (front) {
					controller.pause().stop();
				}
				controller.destroy();
				if (front && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().resume();
				}
			}
		}
	}

	private void printChanges() {
		if (out == null) {
			return;
		}
		if (current() != printed) {
			printed = current();
			printScreen();
		}
		while (toastsPrinted < ShadowToast.shownToastCount()) {
			toastsPrinted++;
			out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Prints the front screen's name and its visible texts. */
	public void printScreen() {
		Activity activity = current();
		out.println("== " + (activity == null ? "no screen" : activity.getClass().getSimpleName()));
		if (activity != null) {
			List<String> texts = new ArrayList<>();
			collectTexts(activity.getWindow().getDecorView(), texts);
			for (String text : texts) {
				out.println("  " + text.replace("\n", " / ").replace("\r", ""));
			}
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the front screen into a PNG file. */
	public void screenshot(File file) throws IOException {
		View decor = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream png = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}
}
