/*
 * Checks Helper's conversions between volume percentages and values from 0 to 255. It then
 * connects the current antenna through StandIns and checks the attenuation setVolumePercentage
 * makes the antenna take.
 */
package com.quaritor.sm2.domain;

import static org.junit.Assert.assertEquals;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.domain.BluetoothLookup;
import com.quaritor.sm2.gui.util.Helper;
import com.quaritor.sm2.stubs.StandIns;

import org.junit.Test;

/** Volume percentages, decibels and the attenuation the antenna takes. */
public class VolumeTest extends AppTestCase {

	@Test
	public void percentagesAndDecibelsConvertBothWays() {
		// Values run from 10 % at 0 to 100 % at 255, e.g. 155 gives 40. Percentages of 10 or less
		// give 0, and those above 100 are held at 255.
		assertEquals(10, Helper.decibelToPercentage(0, 255));
		assertEquals(40, Helper.decibelToPercentage(155, 255));
		assertEquals(100, Helper.decibelToPercentage(255, 255));
		assertEquals(0, Helper.percentageToDecibel(0, 255));
		assertEquals(0, Helper.percentageToDecibel(10, 255));
		assertEquals(215, Helper.percentageToDecibel(70, 255));
		assertEquals(255, Helper.percentageToDecibel(100, 255));
		assertEquals(255, Helper.percentageToDecibel(150, 255));
	}

	@Test
	public void antennaTakesAttenuationAndOnlyChanges() throws Exception {
		BluetoothLookup.tryConnect(context, StandIns.ANTENNA_ADDRESS);
		Antenna antenna = Antenna.getCurrent(context);
		antenna.connect();
		runUntil("music", antenna::isPlayingMusic);
		antenna.setVolumePercentage(100);
		runUntil("full volume", () -> standIns.antenna.getVolumeAttenuation() == 0);
		assertEquals(0, settings().getVolumeAttenuationDb());
		assertEquals(100, antenna.getVolumePercentage());

		// Only the saved value changes, so setting the percentage the antenna already reports is
		// expected to send nothing; host.run(300) gives a message time to arrive.
		settings().setVolumeAttenuationDb(200);
		antenna.setVolumePercentage(antenna.getVolumePercentage());
		host.run(300);
		assertEquals(0, standIns.antenna.getVolumeAttenuation());
	}
}
