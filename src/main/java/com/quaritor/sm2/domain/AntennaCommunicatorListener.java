package com.quaritor.sm2.domain;

/**
 * Interface allowing notification of events related to an antenna.
 * 
 */
public interface AntennaCommunicatorListener {

	/**
	 * A connection has been successfully established.
	 * 
	 * @param antenna
	 *            the antenna which just connected
	 */
	@SuppressWarnings("UnusedParameters")
	void onConnected(Antenna antenna);

	/**
	 * The device has been disconnected. To be call prior to each reconnect attempt.
	 */
	void onDisconnected();

	/**
	 * Reconnection has timed out.
	 */
	void onReconnectTimeout();

	/**
	 * Receive a full message sent by the antenna.
	 * 
	 * @param message
	 *            the message content
	 */
	void onMessageReceived(String message);
}
