/*
 * Tests AntennaCommunicator against Robolectric's Bluetooth shadows. Each test takes the device's
 * one shadow socket and then writes to its input feeder, reads its output sink, or makes its
 * connect fail. Listener callbacks are recorded as strings in events, a CopyOnWriteArrayList so
 * the test thread can read it while callbacks add to it. waitFor idles the main looper between
 * checks so callbacks posted to the main thread are handled.
 */
package com.quaritor.sm2.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.quaritor.sm2.communication.BluetoothState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The link to the antenna as the app joins it: AntennaCommunicator over BluetoothClient over
 * Robolectric's Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class AntennaCommunicatorTest {

	private final List<String> events = new CopyOnWriteArrayList<>();
	private BluetoothSocket socket;
	private AntennaCommunicator communicator;

	@Before
	public void setUp() throws IOException {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		// Robolectric hands out one socket for every device, so this is the one the app will use.
		socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		communicator = new AntennaCommunicator(RuntimeEnvironment.getApplication(), device, new AntennaCommunicatorListener() {
			public void onConnected(Antenna antenna) { events.add("connected"); }
			public void onDisconnected() { events.add("disconnected"); }
			public void onReconnectTimeout() { events.add("timeout"); }
			public void onMessageReceived(String message) { events.add("message " + message); }
		});
	}

	@After
	public void tearDown() {
		// Closing after each test stops the client, so no retry or read thread from one test
		// carries into the next.
		communicator.close();
	}

	@Test
	public void exchangesCarriageReturnEndedMessages() throws Exception {
		communicator.connect();
		waitFor(() -> communicator.isConnected());
		assertEquals("[connected]", events.toString());

		// The command, "=", then the arguments joined by "\n" and ended by "\r", as the next
		// assertion expects.
		communicator.sendMessage("DAB2_SELECT_STATION", 3, 61697, 1);
		byte[] sent = new byte[64];
		// Expects one read to return the whole message; the 64-byte buffer holds its 30 bytes.
		int count = shadowOf(socket).getOutputStreamSink().read(sent);
		assertEquals("DAB2_SELECT_STATION=3\n61697\n1\r", new String(sent, 0, count, StandardCharsets.UTF_8));

		// "A\rB\rC" gives two messages; "C" has no ending "\r" and is held back until more bytes
		// come.
		shadowOf(socket).getInputStreamFeeder().write("A\rB\rC".getBytes(StandardCharsets.UTF_8));
		waitFor(() -> events.size() == 3);
		assertEquals("[connected, message A, message B]", events.toString());

		// The held "C" joins "D" into "CD", so messages are split on "\r" across reads, not per
		// read.
		shadowOf(socket).getInputStreamFeeder().write("D\r".getBytes(StandardCharsets.UTF_8));
		waitFor(() -> events.size() == 4);
		assertEquals("message CD", events.get(3));
	}

	@Test
	public void refusedConnectRetriesEverySecond() throws Exception {
		// Every connect attempt on the shadow socket now fails with this exception.
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();

		communicator.connect();
		// The first attempt and one retry each give "disconnected", and the state stays CONNECTING
		// between tries.
		waitFor(() -> events.size() == 2);
		assertEquals("[disconnected, disconnected]", events.toString());
		assertEquals(AntennaCommunicator.ConnectionState.CONNECTING, communicator.getState());

		// the retry already planned does not reopen the link once the communicator is closed
		communicator.close();
		// Sleeping past one second gives any planned retry time to fire; the client has to stay at
		// NONE.
		Thread.sleep(1500);
		assertEquals(BluetoothState.NONE, communicator.getBluetoothClient().getState());
	}

	@Test
	public void reconnectsForTenSecondsFromTheFirstFailureOfAStreak() throws Exception {
		// a start time left from an older streak is forgotten by the connection
		setField(communicator, "reconnectStartTime", System.currentTimeMillis() - 11000);
		communicator.connect();
		waitFor(() -> communicator.isConnected());
		// Closing the feeder ends the link's input stream, which the client reports as a drop.
		shadowOf(socket).getInputStreamFeeder().close();
		waitFor(() -> events.contains("disconnected"));
		assertEquals(AntennaCommunicator.ConnectionState.CONNECTING, communicator.getState());

		// Moving the start 11 s back now makes the ten seconds run out at the next failed retry,
		// which gives timeout and the DISCONNECTED state.
		setField(communicator, "reconnectStartTime", System.currentTimeMillis() - 11000);
		waitFor(() -> events.contains("timeout"));
		assertEquals("[connected, disconnected, disconnected, timeout]", events.toString());
		assertEquals(AntennaCommunicator.ConnectionState.DISCONNECTED, communicator.getState());

		// a connect after the timeout that fails gets its own ten seconds of retries
		shadowOf(socket).setConnectException(new IOException("refused"));
		// A fresh failure is expected to retry with a new start time rather than time out on the
		// old one.
		communicator.connect();
		waitFor(() -> events.size() == 5);
		assertEquals("disconnected", events.get(4));
		assertEquals(AntennaCommunicator.ConnectionState.CONNECTING, communicator.getState());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 10 s, idling the main looper each turn so messages posted to
		// it are handled.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
