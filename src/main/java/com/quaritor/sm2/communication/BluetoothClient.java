/*
 * Keeps at most one Bluetooth serial link and reports it to an Android Handler. connect() stops
 * any earlier link and starts a Link thread, which opens the socket and reports CONNECTED, or
 * FAILED if opening throws. It then reads until the stream ends or fails and reports DISCONNECTED.
 * Every report goes through setState or deliver, which compare the sending Link with the link
 * field under the client's lock. write() borrows the link only while the state is CONNECTED.
 */
package com.quaritor.sm2.communication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial link to an antenna over an RFCOMM socket (serial port profile). Each connect runs on a
 * thread of its own, which then reads the link. The handler is told of each state change (what=1,
 * arg1 = the BluetoothState ordinal) and of each read (what=2, obj = the bytes, arg1 = their
 * count). A link that was stopped or replaced reports nothing more.
 */
public class BluetoothClient {

	private static final String TAG = "SmartAntenna_BluetoothClient";
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final int MESSAGE_STATE_CHANGED = 1;
	public static final int MESSAGE_READ = 2;

	private Handler handler;
	private BluetoothState state = BluetoothState.NONE;
	/**
	 * The Link whose reports reach the handler, compared by identity; it stays current from
	 * connect() until stop() or the next connect(), and is null after stop().
	 */
	private Link link;

	public synchronized void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Removes the handler only if it is the one set.
	 */
	public synchronized void removeHandler(Handler handler) {
		if (this.handler == handler) {
			this.handler = null;
		}
	}

	public synchronized BluetoothState getState() {
		return state;
	}

	/**
	 * Drops the current link, if any, then connects to the device on a new thread.
	 */
	public synchronized void connect(BluetoothDevice device) {
		Log.i(TAG, "connect to " + device.getAddress());
		// stop() runs before the new Link is stored, so reports still coming from the old thread
		// no longer match the link field.
		stop();
		link = new Link(device);
		// The state is set before start(), and both run under the client's lock that the thread's
		// setState also needs, so CONNECTING always reaches the handler before any report from the
		// thread.
		setState(link, BluetoothState.CONNECTING);
		link.start();
	}

	/**
	 * Closes the link. The state becomes NONE and no failure is reported.
	 */
	public synchronized void stop() {
		if (link != null) {
			link.close();
			link = null;
		}
		// Set directly rather than through setState, so the handler is not sent NONE.
		state = BluetoothState.NONE;
	}

	/**
	 * Writes to the connected link; the bytes are dropped when there is none.
	 */
	public void write(byte[] out) {
		Link current;
		synchronized (this) {
			// The link is picked under the client's lock but written outside it, so the write does
			// not hold that lock; Link.write takes the Link's own lock.
			current = state == BluetoothState.CONNECTED ? link : null;
		}
		if (current != null) {
			current.write(out);
		}
	}

	private synchronized void setState(Link source, BluetoothState newState) {
		if (source == link) {
			Log.i(TAG, "state " + state + " => " + newState);
			state = newState;
			if (handler != null) {
				handler.obtainMessage(MESSAGE_STATE_CHANGED, newState.ordinal(), -1).sendToTarget();
			}
		}
	}

	private synchronized void deliver(Link source, byte[] bytes) {
		if (source == link && handler != null) {
			handler.obtainMessage(MESSAGE_READ, bytes.length, -1, bytes).sendToTarget();
		}
	}

	private class Link extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket;
		private OutputStream output;
		/**
		 * Set by close() under the Link's lock and checked by run() under the same lock before the
		 * socket is made. A close that comes first keeps any socket from being created, and one
		 * that comes later finds the socket to close.
		 */
		private boolean closed;

		Link(BluetoothDevice device) {
			super("BluetoothClient-" + device.getAddress());
			this.device = device;
		}

		@Override
		public void run() {
			InputStream input;
			try {
				synchronized (this) {
					if (closed) {
						return;
					}
					socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				}
				// Blocks outside the lock, so close() from another thread can close the socket and
				// end the wait with an IOException.
				socket.connect();
				input = socket.getInputStream();
				output = socket.getOutputStream();
			} catch (IOException e) {
				Log.w(TAG, "connect failed: " + e.getMessage());
				close();
				setState(this, BluetoothState.FAILED);
				return;
			}
			setState(this, BluetoothState.CONNECTED);

			byte[] buffer = new byte[1024];
			try {
				int count;
				// The buffer is reused, so each read hands on a copy of just the bytes read; a
				// read of 5 bytes delivers a 5-byte array.
				while ((count = input.read(buffer)) != -1) {
					deliver(this, Arrays.copyOf(buffer, count));
				}
			} catch (IOException e) {
				Log.w(TAG, "read failed: " + e.getMessage());
			}
			// Both the end of the stream and a read error end here, closing the socket and
			// reporting DISCONNECTED.
			close();
			setState(this, BluetoothState.DISCONNECTED);
		}

		synchronized void write(byte[] out) {
			try {
				output.write(out);
				output.flush();
			} catch (IOException e) {
				Log.w(TAG, "write failed: " + e.getMessage());
			}
		}

		synchronized void close() {
			closed = true;
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "close failed: " + e.getMessage());
			}
		}
	}
}
