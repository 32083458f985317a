/*
 * Checks favorites and likes from the radio screen. A long click toggles the played station or
 * track in settings, and a plain click opens the list screen. slot reads that screen's
 * ViewPagerAdapter pages view by view.
 */
package com.quaritor.sm2.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.domain.Station;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Favorite stations and liked tracks. */
public class ListJobsTest extends AppTestCase {

	@Before
	public void openRadio() throws Exception {
		openRadioScreen();
	}

	@Test
	public void starKeepsFavoritesWhichTheListPagesAndPlays() throws Exception {
		View star = page().findViewById(R.id.favorite);
		// A long click toggles the played station as a favorite, and the star's selected state
		// follows settings.
		star.performLongClick();
		assertTrue(star.isSelected());
		assertTrue(settings().isFavoriteStation(Antenna.getCurrent(context).getPlayedStation()));
		star.performLongClick();
		assertFalse(star.isSelected());
		assertTrue(settings().getFavoritesStations().isEmpty());

		// Adds five favorites, keys 2 to 6, so two pages are needed. Page 0 takes entries 0 to 3
		// in the order top_left, top_right, bottom_left, bottom_right. Page 1 takes entry 4 in
		// top_left and leaves top_right disabled.
		for (int key = 2; key <= 6; key++) {
			settings().addFavoriteStation(new Station(key, 61952 + key, (byte) key, "", "Station " + key));
		}
		// Europe 1 takes index 2, which is why it shows in page 0's bottom_left slot.
		settings().getFavoritesStations().set(2, new Station(4, 61956, (byte) 4, "EUROPE1", "Europe 1"));
		star.performClick();
		runUntil("the favorites", () -> showing(FavoriteListActivity.class) && pageCount() == 2);
		assertEquals("Europe 1", text(slot(0, R.id.bottom_left), R.id.label));
		assertEquals("Station 6", text(slot(1, R.id.top_left), R.id.label));
		assertFalse(slot(1, R.id.top_right).isEnabled());

		// Clicking a favorite slot tunes the antenna to it and returns to the radio screen, whose
		// track follows.
		slot(0, R.id.bottom_left).performClick();
		runUntil("Europe 1 on the radio screen", () -> showing(RadioDetailsActivity.class)
				&& text(page(), R.id.radio_name_label).equals("Europe 1"));
		assertEquals("Europe 1", standIns.antenna.getPlayedStationLabel());
		runUntil("its track", () -> text(page(), R.id.track_infos).startsWith("Europe matin"));

		// The star on the radio screen opens the favorites again, and home leads back.
		page().findViewById(R.id.favorite).performClick();
		runUntil("the favorites", () -> showing(FavoriteListActivity.class));
		view(R.id.home_button).performClick();
		runUntil("the radio screen", () -> showing(RadioDetailsActivity.class));
	}

	@Test
	public void likeKeepsTheTrackWhichTheListShowsAndUnlikes() throws Exception {
		View like = page().findViewById(R.id.like);
		// A long click on like stores the current track and confirms it with a toast.
		like.performLongClick();
		assertEquals("Track liked", ShadowToast.getTextOfLatestToast());
		assertEquals("[[Bonobo ,  Kerala]]", settings().getLikedTracks().toString());

		like.performClick();
		runUntil("the likes", () -> showing(LikeListActivity.class));
		View item = slot(0, R.id.top_left);
		// The label puts \r\n after both the artist and the title.
		assertEquals("Bonobo\r\nKerala\r\n", text(item, R.id.label));
		assertEquals(View.GONE, item.findViewById(R.id.icon_panel).getVisibility());

		// Long-clicking a liked slot removes the track and empties that slot's label in place.
		item.performLongClick();
		assertEquals("Track removed from your likes", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(item, R.id.label));
		assertTrue(settings().getLikedTracks().isEmpty());

		view(R.id.home_button).performClick();
		runUntil("the radio screen", () -> showing(RadioDetailsActivity.class));
		// With the antenna closed, leaving the likes screen by home goes to the chooser instead of
		// the radio screen.
		Antenna.getCurrent(context).close();
		like.performClick();
		runUntil("the likes", () -> showing(LikeListActivity.class));
		view(R.id.home_button).performClick();
		runUntil("the chooser, the antenna being closed", () -> showing(ChooseAntennaActivity.class));
	}

	/**
	 * The pager sits inside content_list, and its adapter hands out the list pages.
	 */
	private ViewPagerAdapter listPages() {
		ViewPager pager = ((View) view(R.id.content_list)).findViewById(R.id.pager);
		return (ViewPagerAdapter) pager.getAdapter();
	}

	private int pageCount() {
		return listPages().getCount();
	}

	private View slot(int page, int slotId) {
		return listPages().getPage(page).findViewById(slotId);
	}

}
