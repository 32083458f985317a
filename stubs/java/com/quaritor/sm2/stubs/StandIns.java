package com.quaritor.sm2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Puts the stand-ins in place of the world around the phone: an SM20 antenna in a car with two
 * cars' Bluetooth in range, an old SM10 antenna, a paired phone and a nameless device in Bluetooth
 * range; the backend on this machine serving stubs/backend; a French mobile network.
 */
public class StandIns {

	public static final String ANTENNA_ADDRESS = "00:06:66:4A:20:01";
	public static final String OLD_ANTENNA_ADDRESS = "00:06:66:4A:10:07";
	public static final String PHONE_ADDRESS = "3C:28:6D:11:22:33";
	public static final String NAMELESS_ADDRESS = "5C:F3:70:99:88:77";
	public static final String CAR_ADDRESS = "00:1A:7D:DA:71:13";
	public static final String NAMELESS_CAR_ADDRESS = "00:1A:7D:DA:71:14";
	public static final String CAR_PIN = "1234";
	public static final String FIRMWARE_VERSION = "SM20_2.0.0";

	public final StandInAntenna antenna = new StandInAntenna(FIRMWARE_VERSION)
			.addStation(new StandInAntenna.Station(1, 61953, 1, "NOVA", "Radio Nova", "Bonobo - Kerala", 5))
			.addStation(new StandInAntenna.Station(2, 61954, 2, "NRJ", "NRJ", "Dua Lipa - Houdini", 12))
			.addStation(new StandInAntenna.Station(3, 61955, 3, "RTL", "RTL", "Le journal de 8h", 24))
			.addStation(new StandInAntenna.Station(4, 61956, 4, "EUROPE1", "Europe 1", "Europe matin", 35))
			.addStation(new StandInAntenna.Station(5, 61957, 5, "OUIFM", "OUI FM", "The Clash - London Calling", 45))
			.addStation(new StandInAntenna.Station(6, 61958, 6, "RMC", "RMC Info", "Les Grandes Gueules", 60))
			.addCar(new StandInAntenna.Car(CAR_ADDRESS, "Golf VII", CAR_PIN))
			.addCar(new StandInAntenna.Car(NAMELESS_CAR_ADDRESS, "", "0000"));
	public final StandInBackend backend = new StandInBackend(new File("stubs/backend"));

	public static StandIns install() throws IOException {
		StandIns standIns = new StandIns();
		StandInBluetoothAdapter.reset();
		StandInBluetoothDevice.reset();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		StandInBluetoothAdapter.placeInRange(ANTENNA_ADDRESS, "SM20-0042");
		StandInBluetoothDevice.setPeer(ANTENNA_ADDRESS, standIns.antenna);
		StandInBluetoothAdapter.placeInRange(OLD_ANTENNA_ADDRESS, "SM10-0815");
		BluetoothDevice phone = StandInBluetoothAdapter.placeInRange(PHONE_ADDRESS, "Pixel 7");
		StandInBluetoothAdapter.placeInRange(NAMELESS_ADDRESS, null);
		shadowOf(adapter).setBondedDevices(Collections.singleton(phone));
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkCountryIso("fr");
		standIns.backend.start();
		return standIns;
	}

	public void uninstall() {
		antenna.switchOff();
		backend.stop();
	}
}
