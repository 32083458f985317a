package com.quaritor.sm2.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the SM20 Smart Antenna (a device): the DAB radio in the car, reached over an RFCOMM
 * socket. It keeps its own state (stations on air, the played one, its track text and error rate,
 * volume, cars in range, paired cars, firmware version, power) and answers the lines the app sends,
 * each ended by a carriage return, with key=value lines joined by a line feed. S-records of a
 * firmware update are acknowledged one by one (0x06, or 0x15 for a refused record); the S0 header
 * names the new firmware, which the antenna runs once the end record arrives; until then it stays in
 * its bootloader. Switched off, it drops its link and refuses connections; switched on again, it
 * tunes back to its station and says so on the next link.
 */
public class StandInAntenna implements StandInBluetoothDevice.Peer {

	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;
	private static final String[] SCANNED_FREQUENCIES = {"5A 174.928 MHz", "6A 181.936 MHz", "8C 199.360 MHz",
			"9D 208.064 MHz", "11B 218.640 MHz", "12C 227.360 MHz"};

	/** A station on air: the antenna's database key, its ids, names, the text it sends and its error rate. */
	public static class Station {
		final int key;
		final int serviceId;
		final int scid;
		final String shortLabel;
		final String label;
		final String track;
		final int errorRate;

		public Station(int key, int serviceId, int scid, String shortLabel, String label, String track, int errorRate) {
			this.key = key;
			this.serviceId = serviceId;
			this.scid = scid;
			this.shortLabel = shortLabel;
			this.label = label;
			this.track = track;
			this.errorRate = errorRate;
		}
	}

	/** A car in Bluetooth range of the antenna and the PIN it shows when pairing. */
	public static class Car {
		final String address;
		final String name;
		final String pin;

		public Car(String address, String name, String pin) {
			this.address = address;
			this.name = name;
			this.pin = pin;
		}
	}

	private final List<Station> stations = new ArrayList<>();
	private final List<Car> cars = new ArrayList<>();
	private final Set<String> pairedCars = new CopyOnWriteArraySet<>();
	private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "StandInAntenna-clock");
		thread.setDaemon(true);
		return thread;
	});
	private volatile boolean switchedOn = true;
	private volatile boolean rebooted;
	private volatile Link link;
	private volatile String firmwareVersion;
	private volatile String pendingFirmware;
	private volatile boolean inBootloader;
	private volatile boolean scanning;
	private volatile int played;
	private volatile int volumeAttenuation = 100;

	public StandInAntenna(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public StandInAntenna addStation(Station station) {
		stations.add(station);
		return this;
	}

	public StandInAntenna addCar(Car car) {
		cars.add(car);
		return this;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public boolean isInBootloader() {
		return inBootloader;
	}

	public int getVolumeAttenuation() {
		return volumeAttenuation;
	}

	public String getPlayedStationLabel() {
		return playedStation().label;
	}

	public boolean isPaired(String carAddress) {
		return pairedCars.contains(carAddress);
	}

	/** Power cut: the link drops and connections are refused until switchOn. */
	public void switchOff() {
		switchedOn = false;
		rebooted = true;
	}

	public void switchOn() {
		switchedOn = true;
	}

	@Override
	public void accept(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		if (!switchedOn) {
			refuse(socket, shadow);
			return;
		}
		Link newLink = new Link(socket, shadow);
		link = newLink;
		newLink.start();
	}

	private static void refuse(BluetoothSocket socket, ShadowBluetoothSocket shadow) {
		shadow.setConnectException(new IOException("antenna out of reach"));
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	/** Sends on the current link, if any; lost when the link is down, as radio messages are. */
	private void send(String message) {
		Link current = link;
		if (current != null) {
			current.outbox.add((message + "\r").getBytes(StandardCharsets.UTF_8));
		}
	}

	private void later(long millis, Runnable action) {
		clock.schedule(action, millis, TimeUnit.MILLISECONDS);
	}

	private Station playedStation() {
		return stations.get(played);
	}

	private String ids(Station station) {
		return "DAB_STATION_SID=" + station.serviceId + "\nDAB_STATION_SCIDS=" + station.scid;
	}

	private void announcePlayed() {
		Station station = playedStation();
		send("DAB_NOTIFY_DAB_NEW_COMPONENT=" + station.key + "\n" + ids(station));
		send("DAB_STATUS_SELECTED");
	}

	private Station stationByKey(String key) {
		for (Station station : stations) {
			if (String.valueOf(station.key).equals(key)) {
				return station;
			}
		}
		return null;
	}

	private Car carByAddress(String address) {
		for (Car car : cars) {
			if (car.address.equals(address)) {
				return car;
			}
		}
		return null;
	}

	/** Answers one command line: "COMMAND" or "COMMAND=value", values separated by line feeds. */
	void handle(String line) {
		int equals = line.indexOf('=');
		String command = equals < 0 ? line : line.substring(0, equals);
		String[] values = equals < 0 ? new String[0] : line.substring(equals + 1).split("\n");
		if (inBootloader && !command.equals("DAB_SET_POWER_ON")) {
			send("DAB_UNKNOW_CMD");
			return;
		}
		switch (command) {
			case "DAB_SET_POWER_ON":
				send(inBootloader ? "MCU_IS_IN_BOOTLOADER_MODE" : "SYSTEM_SOFTWARE_VERSION=" + firmwareVersion);
				break;
			case "DAB_GET_STATE":
				send("DAB_STATE=" + (scanning ? 5 : stations.isEmpty() ? 0 : 4));
				break;
			case "DAB_GET_CURRENT_STATION_SELECTED":
				send("DAB_STATION_KEY=" + playedStation().key + "\n" + ids(playedStation()));
				break;
			case "DAB2_GET_STATION_INFO": {
				Station station = stationByKey(values[0]);
				if (station == null) {
					send("DAB_STATION_NOT_AVAILABLE");
				} else {
					send("DAB_STATION_LABEL=" + station.label + "\nDAB_STATION_KEY=" + station.key + "\n" + ids(station)
							+ "\nDAB_STATION_SHORT_LABEL=" + station.shortLabel);
					if (station == playedStation()) {
						send("DAB_NOTIFY_DAB_DLS=" + station.track);
					}
				}
				break;
			}
			case "DAB2_SEEK_UP":
			case "DAB2_SEEK_DOWN": {
				int step = command.equals("DAB2_SEEK_UP") ? 1 : stations.size() - 1;
				send("DAB_RESPONSE_OK");
				send("DAB_STATUS_TUNING");
				later(300, () -> {
					played = (played + step) % stations.size();
					announcePlayed();
				});
				break;
			}
			case "DAB2_SELECT_STATION": {
				Station station = stationByKey(values[0]);
				if (station == null) {
					send("DAB_STATION_NOT_AVAILABLE");
				} else {
					played = stations.indexOf(station);
					send("DAB_RESPONSE_OK");
					send("DAB_NOTIFY_DAB_NEW_COMPONENT=" + station.key + "\n" + ids(station));
				}
				break;
			}
			case "DAB_SET_SCAN":
				scan();
				break;
			case "DAB_GET_MSC_ERROR":
				send("DAB_MSC_ERROR_RATE=" + playedStation().errorRate);
				break;
			case "DAB_GET_VOLUME":
				send("DAB_VOLUME=" + volumeAttenuation);
				break;
			case "DAB_SET_VOLUME":
				volumeAttenuation = Integer.parseInt(values[0]);
				send("DAB_RESPONSE_OK");
				break;
			case "BLUEGIGA_SCAN_NEW_DEVICE":
				send("DAB_RESPONSE_OK");
				scanCars();
				break;
			case "BLUEGIGA_PAIR_TO_BT_DEVICE": {
				send("DAB_RESPONSE_OK");
				Car car = carByAddress(values[0]);
				send(car == null ? "BLUEGIGA_PAIR_TO_A_DEVICE_FAIL" : "BLUEGIGA_AUTH_REQUEST=" + car.address);
				break;
			}
			case "BLUEGIGA_AUTH": {
				Car car = carByAddress(values[0]);
				if (car != null && values.length > 1 && car.pin.equals(values[1])) {
					pairedCars.add(car.address);
					send("BLUEGIGA_PAIR_TO_A_DEVICE_OK");
				} else {
					send("BLUEGIGA_PAIR_TO_A_DEVICE_FAIL");
				}
				break;
			}
			case "BLUEGIGA_OPEN_A2DP_CONNECTION":
				send(pairedCars.contains(values[0]) ? "DAB_RESPONSE_OK" : "DAB_RESPONSE_ERROR");
				break;
			default:
				send("DAB_UNKNOW_CMD");
		}
	}

	private void scan() {
		scanning = true;
		send("DAB_SCAN_IN_PROGRESS");
		long at = 0;
		for (String frequency : SCANNED_FREQUENCIES) {
			at += 150;
			later(at, () -> send("DAB_FREQUENCY_SCANNED=" + frequency));
		}
		later(at + 150, () -> {
			scanning = false;
			played = 0;
			send("DAB_SCAN_FINISHED");
			announcePlayed();
		});
	}

	/** Cars answer the inquiry in turn; the first one answers twice, as Bluetooth inquiries do. */
	private void scanCars() {
		long at = 0;
		List<Car> answers = new ArrayList<>(cars);
		if (!cars.isEmpty()) {
			answers.add(cars.get(0));
		}
		for (Car car : answers) {
			at += 200;
			later(at, () -> send("BLUEGIGA_NEW_DEVICE_FOUND=" + car.address + "\n" + car.name + "\n240404"));
		}
		later(at + 200, () -> send("BLUEGIGA_BT_SCAN_FINISHED"));
	}

	/** Takes one S-record of a firmware update and tells whether it is accepted. */
	boolean takeFirmwareRecord(String record) {
		byte[] bytes = new byte[(record.length() - 2) / 2];
		if (record.length() % 2 != 0 || bytes.length < 3) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(record.substring(2 + 2 * i, 4 + 2 * i), 16);
			sum += bytes[i] & 0xFF;
		}
		if ((sum & 0xFF) != 0xFF || (bytes[0] & 0xFF) != bytes.length - 1) {
			return false;
		}
		char type = record.charAt(1);
		if (type == '0') {
			inBootloader = true;
			pendingFirmware = new String(bytes, 3, bytes.length - 4, StandardCharsets.US_ASCII);
		} else if (!inBootloader) {
			return false;
		} else if (type >= '7') {
			firmwareVersion = pendingFirmware;
			inBootloader = false;
		}
		return true;
	}

	/** One RFCOMM link: reads what the app writes and writes what the antenna sends, on one thread. */
	private class Link extends Thread {
		private final BluetoothSocket socket;
		private final ShadowBluetoothSocket shadow;
		private final Queue<byte[]> outbox = new ConcurrentLinkedQueue<>();

		Link(BluetoothSocket socket, ShadowBluetoothSocket shadow) {
			super("StandInAntenna-link");
			setDaemon(true);
			this.socket = socket;
			this.shadow = shadow;
		}

		@Override
		public void run() {
			try {
				long deadline = System.currentTimeMillis() + 5000;
				while (!socket.isConnected()) {
					if (!switchedOn || System.currentTimeMillis() > deadline) {
						refuse(socket, shadow);
						return;
					}
					Thread.sleep(5);
				}
				serve();
			} catch (IOException | InterruptedException e) {
				// the link is gone
			} finally {
				if (link == this) {
					link = null;
				}
				try {
					shadow.getInputStreamFeeder().close();
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		private void serve() throws IOException, InterruptedException {
			InputStream fromApp = shadow.getOutputStreamSink();
			OutputStream toApp = shadow.getInputStreamFeeder();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			if (rebooted) {
				rebooted = false;
				// back from a power cut, the tuner finds the last station again
				send("DAB_STATUS_TUNING");
				later(300, () -> send("DAB_STATUS_SELECTED"));
			}
			while (true) {
				// what the app wrote before it closed the link still arrives
				int available = fromApp.available();
				for (int i = 0; i < available; i++) {
					int b = fromApp.read();
					if (b != '\r') {
						line.write(b);
						continue;
					}
					String text = line.toString(StandardCharsets.UTF_8.name());
					line.reset();
					if (text.matches("S[0-9][0-9A-Fa-f]*")) {
						toApp.write(takeFirmwareRecord(text) ? ACK : NAK);
					} else if (!text.isEmpty()) {
						handle(text);
					}
				}
				byte[] out;
				while ((out = outbox.poll()) != null) {
					toApp.write(out);
				}
				toApp.flush();
				if (!switchedOn || !socket.isConnected() || link != this) {
					return;
				}
				Thread.sleep(5);
			}
		}
	}
}
