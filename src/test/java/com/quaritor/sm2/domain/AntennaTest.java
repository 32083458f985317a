/*
 * Feeds message strings straight to Antenna.onMessageReceived and records what its listener hears
 * as strings in heard. A message is a key, "=" and a value, with more key=value lines after
 * newlines. The tests check how states, station ids, track text, error rates, volume, cars and
 * scan frequencies are read, and that repeated values are not passed on again.
 */
package com.quaritor.sm2.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Antenna's reading of the messages it receives, on an antenna that is not connected. */
public class AntennaTest extends AppTestCase {

	/**
	 * The SID 61953 and SCIDS 1 here are what isPlayedStation compares; the key and the labels are
	 * not compared.
	 */
	private static final String NOVA = "DAB_STATION_LABEL=Radio Nova\nDAB_STATION_KEY=1\nDAB_STATION_SID=61953\n"
			+ "DAB_STATION_SCIDS=1\nDAB_STATION_SHORT_LABEL=NOVA";
	private final List<String> heard = new ArrayList<>();
	private Antenna antenna;

	@Before
	public void createAntenna() {
		antenna = Antenna.setCurrent(context, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandIns.ANTENNA_ADDRESS));
		antenna.setListener(new AntennaAdapter() {
			public void onStateChanged(Antenna.State state, Antenna.State previousState) { heard.add(previousState + ">" + state); }
			public void onPlayedStationChanged(Station station) { heard.add("station " + station.getLongName()); }
			public void onTrackInfosAvailable(TrackInfos trackInfos) { heard.add("track " + trackInfos.getInfos()); }
			public void onSignalStrengthAvailable(int strength) { heard.add("signal " + strength); }
			public void onCarFound(Car car) { heard.add("car " + car.getMacAddress() + " " + car.getDisplayName()); }
			public void onScanFrequency(String frequency) { heard.add("frequency " + frequency); }
		});
	}

	@Test
	public void stateCodesMapToStatesAndOnlyChangesAreTold() {
		// State codes 0, 2, 3, 4, 9 and 5 give NO_STATIONS, SEEKING_STATION, PLAYING_MUSIC,
		// SCANNING, READY and SEEKING_STATION. Of the four messages after them, only
		// DAB_STATUS_SELECTED is heard, as SEEKING_STATION>PLAYING_MUSIC.
		for (String message : new String[] {"DAB_STATE=0", "DAB_STATE=2", "DAB_STATE=3", "DAB_STATE=4", "DAB_STATE=9",
				"DAB_STATE=5", "DAB_SCAN_FINISHED", "DAB_STATUS_TUNING", "DAB_STATUS_SELECTED", "DAB_RESPONSE_ERROR"}) {
			antenna.onMessageReceived(message);
		}
		assertEquals("[IDLE>NO_STATIONS, NO_STATIONS>SEEKING_STATION, SEEKING_STATION>PLAYING_MUSIC, "
				+ "PLAYING_MUSIC>SCANNING, SCANNING>READY, READY>SEEKING_STATION, SEEKING_STATION>PLAYING_MUSIC]", heard.toString());
		// PLAYING_MUSIC counts as ready here even though no link was opened.
		assertTrue(antenna.isConnectedAndReady());
	}

	@Test
	public void stationInfosMakeThePlayedStationAndItsTrackText() {
		antenna.onMessageReceived(NOVA);
		antenna.onMessageReceived("DAB_NOTIFY_DAB_DLS=Bonobo - Kerala");
		// The same DLS text twice is heard once; "Bonobo - Kerala" splits on "-" into "Bonobo "
		// and " Kerala", keeping the spaces.
		antenna.onMessageReceived("DAB_NOTIFY_DAB_DLS=Bonobo - Kerala");
		assertEquals("[station Radio Nova, track [Bonobo ,  Kerala]]", heard.toString());
		// Matches on SID 61953 and SCIDS 1 alone, although the key 9 and the names differ.
		assertTrue(antenna.isPlayedStation(new Station(9, 61953, (byte) 1, "x", "y")));
		// Receiving the station also saves it in AppSettings as the last one selected.
		assertEquals("Radio Nova", settings().getLastSelectedStation().getLongName());

		// a new component takes the new ids at once and forgets the station and its text
		antenna.onMessageReceived("DAB_NOTIFY_DAB_NEW_COMPONENT=2\nDAB_STATION_SID=61954\nDAB_STATION_SCIDS=2");
		assertNull(antenna.getPlayedStation());
		assertTrue(antenna.isPlayedStation(new Station(2, 61954, (byte) 2, "NRJ", "NRJ")));
		// A SID that is not a number leaves no played station.
		antenna.onMessageReceived(NOVA.replace("SID=61953", "SID=oops"));
		assertNull(antenna.getPlayedStation());
	}

	@Test
	public void errorRateMapsToSignalStrength() {
		// Rates 0, 10, 25, 49 and 50 give 100, 80, 50, 2 and 0. The repeated 10, and the 70 that
		// also gives 0, change nothing and are not told.
		for (String rate : new String[] {"0", "10", "10", "25", "49", "50", "70"}) {
			antenna.onMessageReceived("DAB_MSC_ERROR_RATE=" + rate);
		}
		assertEquals("[signal 100, signal 80, signal 50, signal 2, signal 0]", heard.toString());
	}

	@Test
	public void volumeCarsFirmwareAndScanMessagesAreRead() {
		// The value reads inversely: 0 gives 100 % here and 255 gives 10 %.
		antenna.onMessageReceived("DAB_VOLUME=0");
		assertEquals(100, antenna.getVolumePercentage());
		antenna.onMessageReceived("DAB_NOTIFY_DAB_NEW_VOLUME=255");
		assertEquals(10, antenna.getVolumePercentage());
		antenna.onMessageReceived("SYSTEM_SOFTWARE_VERSION=SM20_2.0.0");
		assertEquals("SM20_2.0.0", settings().getFirmwareFullName());
		// The empty second line gives an empty display name, so the address is followed by a lone
		// space.
		antenna.onMessageReceived("BLUEGIGA_NEW_DEVICE_FOUND=00:1A:7D:DA:71:14\n\n240404");
		antenna.onMessageReceived("DAB_FREQUENCY_SCANNED=5A 174.928 MHz");
		// An unknown command is passed over with no event.
		antenna.onMessageReceived("DAB_UNKNOW_CMD");
		assertEquals("[car 00:1A:7D:DA:71:14 , frequency 5A 174.928 MHz]", heard.toString());
		// No DAB_STATE message came, so the state is still IDLE and the antenna is not ready.
		assertFalse(antenna.isConnectedAndReady());
	}
}
