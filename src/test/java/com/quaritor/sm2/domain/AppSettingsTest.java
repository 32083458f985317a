/*
 * Writes favourites, liked tracks and antenna addresses through AppSettings. reread() then clears
 * its static singleton, so the next settings() call builds a new instance from what was saved, and
 * the tests check that each list comes back.
 */
package com.quaritor.sm2.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import com.quaritor.sm2.AppTestCase;

import org.junit.Test;

import java.util.Arrays;

/** The lists AppSettings keeps in one string each, as a next start of the app reads them back. */
public class AppSettingsTest extends AppTestCase {

	private AppSettings reread() {
		// Clearing the singleton makes settings() build a new instance from the saved values.
		setStaticField(AppSettings.class, "appSettings", null);
		return settings();
	}

	@Test
	public void favoritesAreKeptByStationIds() {
		settings().addFavoriteStation(new Station(1, 61953, (byte) 1, "NOVA", "Radio Nova"));
		settings().addFavoriteStation(new Station(2, 61954, (byte) 2, "NRJ", "NRJ"));
		settings().addFavoriteStation(new Station(3, 61955, (byte) 3, "FIP", ""));
		// Favourites match on SID and SCIDS only: key 7 with other names matches, a different
		// SCIDS of 2 does not, and null is never a favourite.
		assertTrue(settings().isFavoriteStation(new Station(7, 61953, (byte) 1, "other", "names")));
		assertFalse(settings().isFavoriteStation(new Station(1, 61953, (byte) 2, "NOVA", "Radio Nova")));
		assertFalse(settings().isFavoriteStation(null));

		AppSettings next = reread();
		// Comes back in the order added, each printed as "Station #SID.SCIDS short name"; the long
		// name returns too, as NRJ shows.
		assertEquals("[Station #61953.1 NOVA, Station #61954.2 NRJ, Station #61955.3 FIP]", next.getFavoritesStations().toString());
		assertEquals("NRJ", next.getFavoritesStations().get(1).getLongName());
		// Removal also matches by ids alone and is saved at once, as the second reread shows.
		next.removeFavoriteStation(new Station(0, 61953, (byte) 1, "", ""));
		assertEquals("[Station #61954.2 NRJ, Station #61955.3 FIP]", reread().getFavoritesStations().toString());
	}

	@Test
	public void likedTracksComeBackTrimmedAndUnlikeRemovesOne() {
		TrackInfos track = new TrackInfos(Arrays.asList("Bonobo ", " Kerala"));
		settings().addLikedTrack(track);
		// The same track added twice is kept twice, and the spaces around each part are trimmed
		// when read back.
		settings().addLikedTrack(track);
		settings().addLikedTrack(new TrackInfos(Arrays.asList("Europe matin")));

		AppSettings next = reread();
		assertEquals("[[Bonobo, Kerala], [Bonobo, Kerala], [Europe matin]]", next.getLikedTracks().toString());
		// Removing one of two equal tracks leaves the other in place.
		next.removeLikedTrack(new TrackInfos(Arrays.asList("Bonobo", "Kerala")));
		assertEquals("[[Bonobo, Kerala], [Europe matin]]", reread().getLikedTracks().toString());
	}

	@Test
	public void antennaAddressesKeepTheirHistory() {
		settings().setLastAntennaAddress("A");
		// Setting an address already current, then a new one, keeps the last as current and the
		// earlier one in the history.
		settings().setLastAntennaAddress("A");
		settings().setLastAntennaAddress("B");
		AppSettings next = reread();
		assertEquals("B", next.getLastAntennaAddress());
		assertTrue(next.hasAlreadyBeenConnectedTo("A"));
		assertFalse(next.hasAlreadyBeenConnectedTo("C"));
	}
}
