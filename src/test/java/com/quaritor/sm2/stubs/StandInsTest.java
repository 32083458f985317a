package com.quaritor.sm2.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.domain.AntennaUpgradeListener;
import com.quaritor.sm2.domain.BluetoothLookup;
import com.quaritor.sm2.gui.RadioDetailsActivity;
import com.quaritor.sm2.gui.SplashActivity;

import org.junit.Test;

/** What the app does through the stand-ins. */
public class StandInsTest extends AppTestCase {

	@Test
	public void lookupFindsTheSingleSm20AndOpensTheRadioScreen() throws Exception {
		host.launch(SplashActivity.class);
		runUntil("the played station", () -> showing(RadioDetailsActivity.class)
				&& Antenna.getCurrent(context).getPlayedStation() != null);
		assertEquals(StandIns.ANTENNA_ADDRESS, Antenna.getCurrent(context).getMacAddress());
		assertEquals("Radio Nova", Antenna.getCurrent(context).getPlayedStation().getLongName());
	}

	@Test
	public void antennaSelectedByAddressLoadsTheNativeUpdater() {
		BluetoothLookup.tryConnect(context, StandIns.ANTENNA_ADDRESS);
		AntennaUpgradeListener ignored = progress -> { };
		assertFalse(Antenna.getCurrent(context).upgrade("no/such/firmware.srec", ignored));
	}
}
