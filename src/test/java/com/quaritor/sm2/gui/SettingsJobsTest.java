/*
 * Opens the configuration screen from the radio screen before each test. The tests check its
 * volume bar, GPS toggle and legend dialog, and its buttons to the other screens. They also pair a
 * car through the PIN dialog, with standIns.antenna recording whether pairing succeeded.
 */
package com.quaritor.sm2.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.R;
import com.quaritor.sm2.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The configuration screen and pairing the antenna with the car. */
public class SettingsJobsTest extends AppTestCase {

	@Before
	public void openConfiguration() throws Exception {
		openRadioScreen();
		view(R.id.configuration_button).performClick();
		runUntil("the configuration", () -> showing(ConfigurationActivity.class));
	}

	@Test
	public void configurationSetsVolumeAndGpsAndLeadsToTheOtherScreens() throws Exception {
		SeekBar volume = view(R.id.volume_control);
		// The bar stays disabled until the antenna's volume has been read, and it then shows 40.
		runUntil("the antenna's volume", volume::isEnabled);
		assertEquals(40, volume.getProgress());
		// Laid out 120 pixels high, the bar has 20 pixels of padding at top and bottom.
		volume.layout(0, 0, 400, 120);
		assertEquals(20, volume.getPaddingTop());
		assertEquals(20, volume.getPaddingBottom());
		// The new value does not reach the antenna at once: 200 ms later the attenuation still
		// reads 100, and only later does it read 40.
		volume.setProgress(70);
		host.run(200);
		assertEquals(100, standIns.antenna.getVolumeAttenuation());
		runUntil("the new volume on the antenna", () -> standIns.antenna.getVolumeAttenuation() == 40);

		// Turning GPS tracking off also disables the voice control and logo download toggles.
		view(R.id.gps_toggle).performClick();
		assertFalse(settings().isGpsTrackingAllowed());
		assertFalse(view(R.id.voice_control_toggle).isEnabled());
		assertFalse(view(R.id.logos_download_toggle).isEnabled());
		((ConfigurationActivity) host.current()).onLegendClicked(null);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_root));
		ShadowDialog.getLatestDialog().dismiss();

		// The configuration button leads back to the radio screen, and from there to the
		// configuration again.
		view(R.id.configuration_button).performClick();
		runUntil("the radio screen again", () -> showing(RadioDetailsActivity.class));
		view(R.id.configuration_button).performClick();
		runUntil("the configuration", () -> showing(ConfigurationActivity.class));
		view(R.id.likes_button).performClick();
		runUntil("the likes", () -> showing(LikeListActivity.class));
	}

	@Test
	public void pairingListsEachCarOnceAndSendsThePinTyped() throws Exception {
		view(R.id.pairing_button).performClick();
		// Waits for two cars, then runs 500 ms more so that any repeat report has time to arrive.
		// The list must still hold each car once, and the dots must have stopped.
		runUntil("the cars", () -> showing(PairWithCarActivity.class) && listedDevices().size() == 2);
		host.run(500);
		assertEquals("[Golf VII, " + StandIns.NAMELESS_CAR_ADDRESS + "]", listedDevices().toString());
		assertNull("the dots stop with the scan", ((HeadDots) view(R.id.head_dots)).getActiveIndex());

		// A wrong PIN ends in a failure toast and leaves the car unpaired. CAR_PIN then pairs it
		// and returns to the radio screen.
		pairFirstCar("9999");
		runUntil("the failure", () -> "Pairing the car with the antenna failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(standIns.antenna.isPaired(StandIns.CAR_ADDRESS));
		pairFirstCar(StandIns.CAR_PIN);
		runUntil("the radio screen", () -> showing(RadioDetailsActivity.class));
		assertEquals("Your car is paired with the antenna", ShadowToast.getTextOfLatestToast());
		assertTrue(standIns.antenna.isPaired(StandIns.CAR_ADDRESS));
	}

	private void pairFirstCar(String pin) throws InterruptedException {
		// The dialog open before the tap is remembered, so the wait ends only on a new PIN dialog
		// and not on one left from the earlier attempt.
		AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = view(R.id.devices_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("Pairing request sent to the car", ShadowToast.getTextOfLatestToast());
		runUntil("the PIN dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.car_pairing_pin)).setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

}
