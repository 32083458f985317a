/*
 * Connection states for the Bluetooth link, including disconnection and failure.
 */
package com.quaritor.sm2.communication;

public enum BluetoothState {
	NONE,
	CONNECTING,
	CONNECTED,
	DISCONNECTED,
	FAILED
}
