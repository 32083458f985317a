package com.quaritor.sm2.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the phone's Bluetooth radio (a device), loaded by Robolectric in place of its own
 * BluetoothAdapter shadow: discovery finds the devices placed in range, broadcasting ACTION_FOUND for
 * each, and after DISCOVERY_MILLIS of main-looper time ACTION_DISCOVERY_FINISHED with discovery off.
 */
@Implements(BluetoothAdapter.class)
public class StandInBluetoothAdapter extends ShadowBluetoothAdapter {

	static final long DISCOVERY_MILLIS = 1500;
	private static final List<BluetoothDevice> inRange = new CopyOnWriteArrayList<>();

	/** Places a device in range of the phone; a null name is a device that tells none. */
	public static BluetoothDevice placeInRange(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(name);
		inRange.add(device);
		return device;
	}

	/** No device is left in range. */
	public static void reset() {
		inRange.clear();
		ShadowBluetoothAdapter.reset();
	}

	@Implementation
	@Override
	protected boolean startDiscovery() {
		super.startDiscovery();
		for (BluetoothDevice device : inRange) {
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (isDiscovering()) {
				cancelDiscovery();
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			}
		}, DISCOVERY_MILLIS);
		// Always reports success, even when super found discovery already running or the adapter
		// turned off, whereas a real adapter returns false when it is not on.
		return true;
	}
}
