/*
 * Starts the splash, radio and chooser screens through the host and checks where the app lands.
 * The outcome depends on the saved antenna address, the devices in Bluetooth range and whether
 * Bluetooth is on. Antenna.getCurrent then gives the antenna that was connected.
 */
package com.quaritor.sm2.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.stubs.StandInBluetoothAdapter;
import com.quaritor.sm2.stubs.StandIns;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Launching the app and choosing the antenna. */
public class LaunchJobsTest extends AppTestCase {

	@Test
	public void splashShowsTheVersionThenReconnectsToTheSavedAntenna() throws Exception {
		// With an address saved, the splash connects to that antenna and ends on the radio screen
		// playing.
		settings().setLastAntennaAddress(StandIns.ANTENNA_ADDRESS);
		host.launch(SplashActivity.class);
		runUntil("the radio screen playing", () -> showing(RadioDetailsActivity.class)
				&& Antenna.getCurrent(context).isPlayingMusic());
		assertEquals(StandIns.ANTENNA_ADDRESS, Antenna.getCurrent(context).getMacAddress());
	}

	@Test
	public void lookupFindsTheSingleSm20AndOpensTheRadioScreen() throws Exception {
		// With nothing saved, the lookup must find the one SM20 in range, connect to it and show
		// its station.
		host.launch(SplashActivity.class);
		runUntil("the played station", () -> showing(RadioDetailsActivity.class)
				&& Antenna.getCurrent(context).getPlayedStation() != null);
		assertEquals(StandIns.ANTENNA_ADDRESS, Antenna.getCurrent(context).getMacAddress());
		assertEquals("Radio Nova", Antenna.getCurrent(context).getPlayedStation().getLongName());
	}

	@Test
	public void radioScreenWithNoAntennaSavedOpensTheChooser() throws Exception {
		host.launch(RadioDetailsActivity.class);
		runUntil("the chooser", () -> showing(ChooseAntennaActivity.class));
	}

	@Test
	public void lookupFindingTwoAntennasLeavesTheChoiceToTheUser() throws Exception {
		// A second SM20-named device at another address leaves two candidates, so the splash opens
		// the chooser.
		StandInBluetoothAdapter.placeInRange("00:06:66:4A:20:02", "SM20-0099");
		host.launch(SplashActivity.class);
		runUntil("the chooser", () -> showing(ChooseAntennaActivity.class));
	}

	@Test
	public void splashWithBluetoothOffTellsSo() throws Exception {
		// The default adapter is switched off before launch. The toast and the version label are
		// read right after launch, with no wait.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		host.launch(SplashActivity.class);
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertEquals("v2.0-b20", ((TextView) view(R.id.versionLabel)).getText().toString());
	}

	@Test
	public void chooserListsDevicesRescansOnPullDownAndOpensTheSm20() throws Exception {
		host.launch(ChooseAntennaActivity.class);
		// Before any scan, the list shows a single device.
		assertEquals("[Pixel 7]", listedDevices().toString());

		pullDownHead();
		// Pulling the head starts a scan, and the dots report a non-null active index while it
		// runs.
		runUntil("the dots moving", () -> ((HeadDots) view(R.id.head_dots)).getActiveIndex() != null);
		runUntil("the devices found", () -> listedDevices().size() == 4);
		// The device with no name is listed under its address.
		assertEquals("[Pixel 7, SM20-0042, SM10-0815, " + StandIns.NAMELESS_ADDRESS + "]", listedDevices().toString());

		// Taps go by list position. Position 0 is not an antenna and gets a warning, 2 is the SM10
		// and gets the obsolete dialog, and 1 is the SM20, which connects and is saved as the last
		// antenna.
		tap(0);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This device is not a Smart Antenna", shadowOf(warning).getMessage().toString());
		warning.dismiss();
		tap(2);
		Dialog obsolete = ShadowDialog.getLatestDialog();
		assertNotNull(obsolete.findViewById(R.id.dialog_root));
		obsolete.dismiss();
		tap(1);
		runUntil("the radio screen", () -> showing(RadioDetailsActivity.class) && Antenna.getCurrent(context).isPlayingMusic());
		assertEquals(StandIns.ANTENNA_ADDRESS, settings().getLastAntennaAddress());
	}

	private void tap(int position) {
		ListView list = view(R.id.devices_list);
		// The same number is passed as both position and row id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

}
