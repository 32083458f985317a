package com.quaritor.sm2.domain;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Allows event notifying about an antenna lookup on the Bluetooth (paired and unpaired) devices in
 * range.
 * 
 */
@SuppressWarnings("UnusedParameters")
public interface AntennaLookupHandler {

	/**
	 * Called for each device found. isAntenna tells whether its name is that of an SM20 antenna.
	 */
	public void onDeviceFound(BluetoothDevice device, boolean isAntenna);

	void onLookupComplete(Antenna antenna, List<BluetoothDevice> devices);
}
