/*
 * Places devices with assorted names in range and checks which ones BluetoothLookup takes as a
 * version 2, a version 1 or any antenna, tried in that order; a null name is taken as none.
 */
package com.quaritor.sm2.domain;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.stubs.StandInBluetoothAdapter;

import org.junit.Test;

/** Which device names BluetoothLookup takes for which antenna. */
public class BluetoothLookupTest extends AppTestCase {

	@Test
	public void namesTellAntennasAndTheirVersion() {
		String[] names = {"SM20-0042", "SM10-0815", "SM11", "SMG327", "SM2", "Pixel 7", "sm20", null};
		String[] expected = {"antenna v2", "antenna v1", "antenna v1", "no", "antenna", "no", "no", "no"};
		for (int i = 0; i < names.length; i++) {
			// Each device gets its own address, ending in its index 0 to 7.
			BluetoothDevice device = StandInBluetoothAdapter.placeInRange("00:00:00:00:00:0" + i, names[i]);
			String kind = BluetoothLookup.isSmartAntennaVersion2(device) ? "antenna v2"
					: BluetoothLookup.isSmartAntennaVersion1(device) ? "antenna v1"
					: BluetoothLookup.isSmartAntenna(device) ? "antenna" : "no";
			// The device name labels a failing case.
			assertEquals(names[i], expected[i], kind);
		}
	}
}
