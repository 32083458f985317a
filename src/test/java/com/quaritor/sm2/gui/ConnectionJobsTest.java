/*
 * Starts the whole app from SplashActivity before each test and waits until the radio screen shows
 * Radio Nova's track. The tests switch the StandIns antenna off and on to check the unavailable
 * panel, the screen coming back, the limit after which the chooser opens, and the radio screen
 * returning when none is open. Another test waits for a station logo fetched from the backend.
 */
package com.quaritor.sm2.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.R;
import com.quaritor.sm2.communication.BluetoothConnectionKeepAliveService;
import com.quaritor.sm2.domain.Antenna;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Station logos, a lost link, and the radio screen coming back by itself. */
public class ConnectionJobsTest extends AppTestCase {

	@Before
	public void launch() throws Exception {
		host.launch(SplashActivity.class);
		runUntil("Radio Nova's track", () -> showing(RadioDetailsActivity.class) && text(page(), R.id.track_infos).startsWith("Bonobo"));
	}

	@Test
	public void newerLogoFromTheBackendReplacesTheBundledOne() throws Exception {
		runUntil("the backend's logo", () -> {
			Drawable logo = ((ImageView) page().findViewById(R.id.radio_logo)).getDrawable();
			// The backend's logo is told apart by the colour of one pixel.
			return logo instanceof BitmapDrawable && ((BitmapDrawable) logo).getBitmap().getPixel(48, 48) == 0xFFD81B60;
		});
		// The fetched logo is also saved in files/logos, named by SID, SCIDS and short name.
		assertTrue(new File(context.getFilesDir(), "logos/61953_1_NOVA").isFile());
	}

	@Test
	public void linkBackWithinTenSecondsRestoresTheScreen() throws Exception {
		standIns.antenna.switchOff();
		runUntil("the unavailable panel", () -> view(R.id.antenna_unavailable_panel).isShown());
		// Off for 2.5 s stays within the ten seconds of retries, so the link comes back rather
		// than the chooser opening.
		host.run(2500);
		standIns.antenna.switchOn();
		runUntil("the screen back", () -> !view(R.id.antenna_unavailable_panel).isShown()
				&& view(R.id.content_panel).isShown() && text(page(), R.id.radio_name_label).equals("Radio Nova"));
	}

	@Test
	public void screenOpenedWhileTheLinkIsDownShowsItUnavailable() throws Exception {
		standIns.antenna.switchOff();
		runUntil("the unavailable panel", () -> view(R.id.antenna_unavailable_panel).isShown());
		view(R.id.configuration_button).performClick();
		runUntil("the configuration", () -> showing(ConfigurationActivity.class));
		view(R.id.pairing_button).performClick();
		runUntil("the pairing screen unavailable", () -> showing(PairWithCarActivity.class)
				&& view(R.id.antenna_unavailable_panel).isShown() && !view(R.id.content_panel).isShown());
	}

	@Test
	public void linkAwayForLongerClosesTheAntennaAndOpensTheChooser() throws Exception {
		Antenna antenna = Antenna.getCurrent(context);
		standIns.antenna.switchOff();
		// Waits up to 15 s, more than the ten seconds of retries, and leaves the check of the
		// outcome to the asserts below.
		host.runUntil(() -> showing(ChooseAntennaActivity.class), 15000);
		assertTrue(showing(ChooseAntennaActivity.class));
		assertEquals(Antenna.State.CLOSED, antenna.getState());
		assertTrue(ShadowToast.showedToast("The antenna did not come back"));
	}

	@Test
	public void antennaActiveAgainWithNoScreenBringsTheRadioScreenBack() throws Exception {
		// The service and the current antenna hold the same BluetoothClient.
		assertSame(BluetoothConnectionKeepAliveService.instance.getBluetoothClient(), Antenna.getCurrent(context).getBluetoothClient());
		host.current().finish();
		runUntil("no screen", () -> host.current() == null);
		standIns.antenna.switchOff();
		// Off for 1.5 s, a drop short enough for the link to come back.
		host.run(1500);
		standIns.antenna.switchOn();
		runUntil("the radio screen", () -> showing(RadioDetailsActivity.class));
	}

}
