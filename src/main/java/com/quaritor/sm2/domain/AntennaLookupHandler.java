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
	 * Called for each device found. paired tells whether it was already paired.
	 */
	public void onDeviceFound(BluetoothDevice device, boolean paired);

	void onLookupComplete(Antenna antenna, List<BluetoothDevice> devices);
}
