package com.quaritor.sm2.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the remote Bluetooth devices (a device), loaded by Robolectric in place of its own
 * BluetoothDevice shadow: each RFCOMM socket the app makes to a device that has a peer in range is
 * a new one, handed to that peer (the stand-in antenna) to answer. Sockets to other devices stay
 * Robolectric's.
 */
@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {

	/** Whatever answers the sockets made to one device. */
	public interface Peer {
		void accept(BluetoothSocket socket);
	}

	private static final Map<String, Peer> peers = new ConcurrentHashMap<>();

	@RealObject
	private BluetoothDevice device;

	public static void setPeer(String address, Peer peer) {
		peers.put(address, peer);
	}

	/** No device is left with a peer. */
	public static void reset() {
		peers.clear();
		ShadowBluetoothDevice.reset();
	}

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		Peer peer = peers.get(device.getAddress());
		if (peer == null) {
			return super.createRfcommSocketToServiceRecord(uuid);
		}
		// The uuid is ignored and the peer gets the socket before connect() is called, whereas a
		// real device reaches the service for the uuid only on connect().
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		peer.accept(socket);
		return socket;
	}
}
