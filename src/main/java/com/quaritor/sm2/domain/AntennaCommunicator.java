package com.quaritor.sm2.domain;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quaritor.sm2.communication.BluetoothClient;
import com.quaritor.sm2.communication.BluetoothConnectionKeepAliveService;
import com.quaritor.sm2.communication.BluetoothState;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An object representing a remote antenna. It allows to exchange information with it according the
 * communication protocol, asynchronously or not.<br>
 * 
 * A BLuetooth base connection is used to communicate with an antenna.
 * 
 */
@SuppressLint("HandlerLeak")
public class AntennaCommunicator {

	/**
	 * Possible connection/reconnection states.
	 */
	public static enum ConnectionState {
		NOT_CONNECTED, /* The antenna is not currently connected. */
		CONNECTING, /* Attempting connection. */
		CONNECTED, /* Currently connected. */
		DISCONNECTED, /* Disconnected. */
		CLOSED; /* Not usable anymore - can't have a new established connection. */
	}

	static final Charset MESSAGES_ENCODING = StandardCharsets.UTF_8;
	private static final String TAG = "SmartAntenna_" + AntennaCommunicator.class.getSimpleName();
	private static final boolean DEBUG_READ_WRITE = false;

	private static final long RECONNECT_TIMEOUT_MS = 10000L;

	private final BluetoothClient bluetoothClient;
	private ConnectionState state;
	private final BluetoothDevice device;
	private ByteArrayOutputStream receiveBuffer;
	private final AntennaCommunicatorListener listener;
	private final Handler bluetoothMessagesHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// A read message carries received bytes in obj, with the valid length in arg1.
				case BluetoothClient.MESSAGE_READ: {
					if (isConnected()) {
						int len = msg.arg1;
						byte[] buffer = (byte[]) msg.obj;
						logReadWrite("receive: waiting read sync lock");
						// The same buffer is the lock for read(), so parsing here and a
						// synchronous read never interleave. A new buffer is made on each connect,
						// which also changes the lock object.
						synchronized (receiveBuffer) {
							logReadWrite("receive: writing read data len=" + len);

							receiveBuffer.write(buffer, 0, len);
							// When reception is disabled, bytes only pile up here so that read()
							// can take them as they arrive.
							if (messageReceptionEnabled) {
								try {
									// Check if we have a complete message in the buffer
									String messageChunk = receiveBuffer.toString(MESSAGES_ENCODING.name());
									// Each complete message ends with a CR. For example, a buffer
									// holding "A\rB\rC" gives messages "A" and "B", and "C" stays
									// buffered until its CR arrives. Two CRs in a row yield an
									// empty message, which onMessageReceived drops.
									int lastResponseEndIdx = -1;
									while (true) {
										int responseEnd = messageChunk.indexOf("\r", lastResponseEndIdx + 1);
										if (responseEnd == -1) {
											break;
										}
										String message = messageChunk.substring(lastResponseEndIdx + 1, responseEnd);
										onMessageReceived(message);
										lastResponseEndIdx = responseEnd;
									}
									// The buffer is only rewritten when at least one CR was found;
									// a partial message is left untouched. A CR byte never occurs
									// inside a multibyte UTF-8 character, so the bytes after the last
									// one are kept as they came.
									if (lastResponseEndIdx != -1) {
										byte[] receivedBytes = receiveBuffer.toByteArray();
										int remainingStart = new String(receivedBytes, StandardCharsets.ISO_8859_1).lastIndexOf('\r') + 1;
										receiveBuffer.reset();
										receiveBuffer.write(receivedBytes, remainingStart, receivedBytes.length - remainingStart);
									}
								} catch (UnsupportedEncodingException e) {
									throw new RuntimeException(e);
								}
							}
						}
					}
					break;
				}
				case BluetoothClient.MESSAGE_STATE_CHANGED:
					// arg1 is an ordinal of BluetoothState. A value outside that range throws
					// here.
					BluetoothState newState = BluetoothState.values()[msg.arg1];
					onStateChanged(newState);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * CLOSED is final; no later call can change the state.
	 */
	private synchronized void setState(ConnectionState state) {
		if (this.state != ConnectionState.CLOSED) {
			this.state = state;
		}
	}

	private void onStateChanged(BluetoothState newState) {
		if (!isClosed()) {
			switch (newState) {
				case CONNECTED: {

					// Short pause before reporting the connection
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {

					}

					Log.i(TAG, "Bluetooth connected");
					setState(ConnectionState.CONNECTED);
					// Clearing the start time makes the next disconnection open a fresh reconnect
					// window.
					reconnectStartTime = null;
					// Any bytes left from the previous connection are discarded.
					receiveBuffer = new ByteArrayOutputStream(512);
					cancelReconnect();
					listener.onConnected(null);
					break;
				}
				case DISCONNECTED:
				case FAILED:
					handleNotConnected(newState);
					break;
				default:
					break;
			}
		}
	}

	private TimerTask reconnectTask;

	private final Timer reconnectTimer = new Timer();
	private Long reconnectStartTime;

	private synchronized void handleNotConnected(BluetoothState newState) {
		setState(ConnectionState.CONNECTING);
		// Only the first failure of a streak sets the start time, so the timeout counts from that
		// failure. With retries every second, a failure reported more than 10000 ms after the
		// first one ends the retries, leaves the state DISCONNECTED and ends the streak, so a later
		// connect() gets a fresh window.
		if (reconnectStartTime == null) {
			reconnectStartTime = System.currentTimeMillis();
		}
		listener.onDisconnected();
		cancelReconnect();
		final long triedSince = System.currentTimeMillis() - reconnectStartTime;
		if (triedSince > RECONNECT_TIMEOUT_MS) {
			Log.i(TAG, "Reconnect timed out after " + RECONNECT_TIMEOUT_MS + "ms");
			setState(ConnectionState.DISCONNECTED);
			reconnectStartTime = null;
			listener.onReconnectTimeout();
		} else {
			reconnectTask = new TimerTask() {
				@Override
				public void run() {
					Log.i(TAG, "Trying reconnect after " + triedSince + "ms - timeout at " +
							RECONNECT_TIMEOUT_MS + "ms");
					// The client is stopped before connecting again, so each attempt starts from a
					// stopped client.
					bluetoothClient.stop();
					connect();
				}
			};
			reconnectTimer.schedule(reconnectTask, /* delay ms */1000);
		}
	}

	/**
	 * Purging drops cancelled tasks from the timer queue, so repeated failures don't keep building
	 * it up.
	 */
	private synchronized void cancelReconnect() {
		if (reconnectTask != null) {
			reconnectTask.cancel();
			reconnectTimer.purge();
		}
	}

	private boolean messageReceptionEnabled;

	/**
	 * Constructs a new communicator linked to the specified Bluetooth device.
	 * 
	 * @param context
	 *            the context
	 * @param device
	 *            the device to use for communication
	 * @param listener
	 *            a communication listener notified of connection events, message receptions, etc.
	 */
	public AntennaCommunicator(Context context, BluetoothDevice device, AntennaCommunicatorListener listener) {
		this.device = device;
		this.listener = listener;

		state = ConnectionState.NOT_CONNECTED;

		messageReceptionEnabled = true;

		// If the keep-alive service is running, its client is shared, so the connection belongs to
		// the service.
		if (BluetoothConnectionKeepAliveService.instance == null) {
			bluetoothClient = new BluetoothClient();
		} else {
			bluetoothClient = BluetoothConnectionKeepAliveService.instance.getBluetoothClient();
		}
		bluetoothClient.setHandler(bluetoothMessagesHandler);
	}

	/**
	 * Connect to remote device.
	 */
	public void connect() {
		setState(ConnectionState.CONNECTING);
		bluetoothClient.connect(device);
	}

	/**
	 * Sends a message.
	 * 
	 * @param command
	 *            the command name
	 * @param parameters
	 *            the command parameters, may be empty if the command doesn't require
	 *            or accept any, may contain a single empty string if the command accepts an empty
	 *            parameter, may contain a single value to form a singe parameter command or more
	 *            values to form an array parameter command
	 */
	public void sendMessage(String command, Object... parameters) {
		StringBuilder messageBuilder = new StringBuilder(command);
		// If parameters are specified, separates them from the command with an equals sign,
		// each value must be separated with a <LF> character
		if (parameters.length > 0) {
			messageBuilder.append('=');
			for (int i = 0; i < parameters.length; i++) {
				if (i > 0) {
					messageBuilder.append('\n');
				}
				messageBuilder.append(parameters[i]);
			}
		}
		// Append message terminating <CR>
		messageBuilder.append('\r');
		String message = messageBuilder.toString();
		Log.d(TAG, "sending message: " + message);
		write(message.getBytes(MESSAGES_ENCODING));
	}

	/**
	 * Writes the specified bytes to the remote device if it is connected.
	 * 
	 * @param out
	 *            the bytes to write.
	 */
	void write(byte[] out) {
		// When the client is not connected, the bytes are dropped without any error.
		if (bluetoothClient.getState() == BluetoothState.CONNECTED) {
			logReadWrite("write([B): write");
			logReadWrite("write([B): write " + out);
			if (out.length > 0) {
				bluetoothClient.write(out);
			}
			logReadWrite("write([B): written " + out.length);
		}
	}

	/**
	 * Reads up to {@code buffer.length} bytes of received data into {@code buffer}, waiting a
	 * limited time for data to arrive. This implementation reads bytes from its internal buffer.
	 * 
	 * @param buffer
	 *            The array to store the bytes read.
	 * @return The number of bytes read, 0 if none was available or the device is not connected.
	 */
	int read(byte[] buffer) {
		int len = 0;
		if (bluetoothClient.getState() == BluetoothState.CONNECTED) {
			logReadWrite("read(b[]): waiting read sync lock - buffer = " + buffer);
			synchronized (receiveBuffer) {
				byte[] receivedBytes;
				int nbTrial = 0;
				// Each time the buffer is found empty, this waits 500 ms, up to five tries in all.
				// wait() releases the lock, which lets the handler append data in the meantime.
				do {
					receivedBytes = receiveBuffer.toByteArray();
					logReadWrite("read(b[]): waiting for data to read");
					if (receivedBytes.length == 0) {
						try {
							receiveBuffer.wait(500);
						} catch (InterruptedException e) {
							nbTrial = Integer.MAX_VALUE;
							Log.e(TAG, "error during wait", e);
						}
						logReadWrite("read(b[]): after waut");
					}
				} while (receivedBytes.length == 0 && ++nbTrial < 5);

				// Only what fits in the caller's array is copied. For example, 10 buffered bytes
				// into a 4-byte array returns 4, and the other 6 are put back.
				len = Math.min(buffer.length, receivedBytes.length);
				logReadWrite("read(b[]): copying read data into buffer - len=" + len);
				System.arraycopy(receivedBytes, 0, buffer, 0, len);
				receiveBuffer.reset();
				// Put the exceeding read data into the input stream
				logReadWrite("read(b[]): put remaining data into reception stream");
				int remaining = receivedBytes.length - len;
				if (remaining > 0) {
					receiveBuffer.write(receivedBytes, len, remaining);
				}
				logReadWrite("read(b[]): returning " + len + " remains " + remaining);
			}
		}
		return len;
	}

	/**
	 * Returns the MAC address of the remote Bluetooth device.
	 * 
	 * @return the Bluetooth MAC address
	 */
	public String getMacAddress() {
		return device.getAddress();
	}

	/**
	 * Shuts down the communicator. Once this method is called, the remote device is disconnected
	 * and the
	 * communicator is in the end-of-life state, it can't be reconnected.
	 */
	public void close() {
		// The client is stopped before the state becomes CLOSED. After that, state events are
		// ignored and the handler is detached. Cancelling the timer drops a pending reconnect and
		// ends the timer's thread.
		reconnectTimer.cancel();
		bluetoothClient.stop();
		setState(ConnectionState.CLOSED);
		bluetoothClient.removeHandler(bluetoothMessagesHandler);
	}

	private void onMessageReceived(String message) {
		Log.d(TAG, "received message: " + message);
		// Empty messages are dropped, as are calls made without a listener.
		if ((listener != null) && (message != null) && (!message.equals(""))) {
			listener.onMessageReceived(message);
		}
	}

	/**
	 * Returns the current connection state/step.
	 * 
	 * @return the connection state
	 */
	public ConnectionState getState() {
		return state;
	}

	/**
	 * Indicates whether the communicator is connected to its device.
	 * 
	 * @return a boolean, {@code true} if connected
	 */
	public boolean isConnected() {
		return getState() == ConnectionState.CONNECTED;
	}

	/**
	 * Indicates whether the communicator was closed.
	 * 
	 * @return a boolean, {@code true} if closed
	 */
	public boolean isClosed() {
		return getState() == ConnectionState.CLOSED;
	}

	/**
	 * The Android name of the device, correspond to the name of the associated Bluetooth device.
	 * 
	 * @return a String, the Android device name
	 */
	public String getDeviceName() {
		return device == null ? "no device" : device.getName();
	}

	/**
	 * Enables/disables reception of messages from the resource until specified otherwise to avoid
	 * conflicts with synchronous calls which expect the next pending data to be the last response.
	 * 
	 * @param messageReceptionEnabled
	 *            enables message reception
	 * @see #write(byte[])
	 */
	public void setMessageReceptionEnabled(boolean messageReceptionEnabled) {
		Log.i(TAG, "enabling high level message reception: " + messageReceptionEnabled);
		this.messageReceptionEnabled = messageReceptionEnabled;
	}

	private void logReadWrite(String msg) {
		if (DEBUG_READ_WRITE) {
			Log.i(TAG, msg);
		}
	}

	public BluetoothClient getBluetoothClient() {
		return bluetoothClient;
	}
}
