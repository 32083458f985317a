/*
 * Base for tests that drive the whole app. Before each test it closes any open Antenna, resets
 * through reflection the static fields the app keeps its state in, installs StandIns and makes a
 * new AndroidHost. After each test it closes the antenna again and uninstalls StandIns. Subclasses
 * launch screens through host, wait with runUntil, and read the views of host.current() with the
 * helpers here.
 */
package com.quaritor.sm2;

import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritor.sm2.communication.BluetoothConnectionKeepAliveService;
import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.domain.AppSettings;
import com.quaritor.sm2.domain.BluetoothLookup;
import com.quaritor.sm2.domain.RadiosLogosRepository;
import com.quaritor.sm2.gui.AbstractActivity;
import com.quaritor.sm2.gui.AbstractConnectedActivity;
import com.quaritor.sm2.gui.FavoriteListActivity;
import com.quaritor.sm2.gui.LikeListActivity;
import com.quaritor.sm2.gui.RadioDetailsActivity;
import com.quaritor.sm2.gui.UpgradeFirmwareTask;
import com.quaritor.sm2.gui.ViewPagerAdapter;
import com.quaritor.sm2.gui.util.Fonts;
import com.quaritor.sm2.stubs.AndroidHost;
import com.quaritor.sm2.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app from a clean process state with the stand-ins in place and Android played by the
 * host. The app keeps its state in static fields, which a new process would start without.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected StandIns standIns;
	protected AndroidHost host;
	protected Context context;

	@Before
	public void startProcess() throws Exception {
		// The antenna is closed before its static field is cleared, so the link of the previous
		// test is ended and not just forgotten.
		Antenna antenna = Antenna.getCurrent(null);
		if (antenna != null) {
			antenna.close();
		}
		setStaticField(Antenna.class, "current", null);
		setStaticField(AppSettings.class, "appSettings", null);
		// The BluetoothLookup object itself is kept and only its fields are reset, so any
		// reference already held to it still points at the reset object.
		Object lookup = getStaticField(BluetoothLookup.class, "instance");
		setField(lookup, "handlers", new LinkedList<>());
		setField(lookup, "foundDevices", null);
		setField(lookup, "lookupEnded", false);
		setField(lookup, "selectedAntenna", null);
		setStaticField(BluetoothLookup.class, "bluetoothListenerRegistered", false);
		setStaticField(RadiosLogosRepository.class, "instance", null);
		setStaticField(AbstractActivity.class, "current", null);
		setStaticField(AbstractActivity.class, "isCheckingFirmwareUpdate", false);
		setStaticField(AbstractConnectedActivity.class, "wasConnected", null);
		setStaticField(BluetoothConnectionKeepAliveService.class, "instance", null);
		setStaticField(BluetoothConnectionKeepAliveService.class, "active", false);
		setStaticField(UpgradeFirmwareTask.class, "current", null);
		setStaticField(FavoriteListActivity.class, "lastVisitedStationsPage", 0);
		setStaticField(LikeListActivity.class, "lastVisitedPage", 0);
		setStaticField(Fonts.class, "fonts", new HashMap<>());
		context = RuntimeEnvironment.getApplication();
		standIns = StandIns.install();
		host = new AndroidHost(null);
	}

	@After
	public void endProcess() {
		Antenna antenna = Antenna.getCurrent(null);
		if (antenna != null) {
			antenna.close();
		}
		standIns.uninstall();
	}

	protected AppSettings settings() {
		return AppSettings.instance(context);
	}

	/** Runs the app until the condition holds, failing after ten seconds. */
	protected void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// host.runUntil returns false once 10000 ms pass; the error names the awaited condition
		// and the screen showing at that moment.
		if (!host.runUntil(condition, 10000)) {
			throw new AssertionError("timed out waiting for " + what + " on " + host.current());
		}
	}

	protected boolean showing(Class<? extends Activity> screen) {
		// False when no screen is showing, since isInstance(null) is false.
		return screen.isInstance(host.current());
	}

	protected <T extends View> T view(int id) {
		// Searches only the current screen, so a screen must be showing.
		return host.current().findViewById(id);
	}

	/** The radio screen on the antenna saved by its address, playing Radio Nova. */
	protected void openRadioScreen() throws InterruptedException {
		// The saved address goes to BluetoothLookup before the screen is launched. The method
		// returns only once the current page's track text starts with "Bonobo", so callers find
		// the screen connected and filled.
		BluetoothLookup.tryConnect(context, StandIns.ANTENNA_ADDRESS);
		host.launch(RadioDetailsActivity.class);
		runUntil("Radio Nova's track", () -> text(page(), R.id.track_infos).startsWith("Bonobo"));
	}

	/** The station page the radio screen shows. */
	protected View page() {
		ViewPager pager = view(R.id.pager);
		// Reads the page through the ViewPagerAdapter at the pager's current index instead of
		// through the pager's child views.
		return ((ViewPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The names the device list of the chooser or the pairing screen shows. */
	protected List<String> listedDevices() {
		ListView list = view(R.id.devices_list);
		List<String> names = new ArrayList<>();
		// Each row is built through getView with no view to reuse, so the names come from the
		// adapter, including rows not on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.device_name));
		}
		return names;
	}

	/** A finger pulling the head down by 200 px, as the screens with a head take it. */
	protected void pullDownHead() {
		View frame = view(R.id.frame);
		View head = view(R.id.head);
		// x is 10 px right of the head's horizontal centre and y is 10 px below its top, both
		// taken from the head's position in its parent.
		float x = head.getLeft() + head.getWidth() / 2f + 10;
		float y = head.getTop() + 10;
		long time = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// Four moves 50 ms apart each go 50 px further down, from y+50 at 50 ms to y+200 at 200
		// ms, and the finger lifts at y+200 at 250 ms.
		for (int step = 1; step <= 4; step++) {
			frame.dispatchTouchEvent(MotionEvent.obtain(time, time + 50 * step, MotionEvent.ACTION_MOVE, x, y + 50 * step, 0));
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(time, time + 250, MotionEvent.ACTION_UP, x, y + 200, 0));
	}
}
