/*
 * Checks how the radio screen shows the station, track, logo and signal bars. It also covers
 * seeking by moving the pager and scanning by pulling the head down. shows tells whether an
 * ImageView holds a given drawable resource.
 */
package com.quaritor.sm2.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.R;

import org.junit.Before;
import org.junit.Test;

/** The radio screen, changing station and scanning. */
public class RadioJobsTest extends AppTestCase {

	@Before
	public void openRadio() throws Exception {
		openRadioScreen();
	}

	@Test
	public void showsThePlayedStationItsTrackAndSignalThenTheLostLink() throws Exception {
		assertEquals("Radio Nova", text(page(), R.id.radio_name_label));
		assertEquals("Bonobo\r\nKerala\r\n", text(page(), R.id.track_infos));
		ImageView logo = page().findViewById(R.id.radio_logo);
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertTrue(logo.getDrawable() != null);
		// error rate 5 gives 90 %: all five bars lit
		runUntil("five bars", () -> shows(R.id.signal_bar4, R.drawable.signal_ok_4));
		assertEquals(View.GONE, view(R.id.no_signal_panel).getVisibility());

		// Switching the antenna off swaps the content panel for the unavailable panel.
		standIns.antenna.switchOff();
		runUntil("the unavailable panel", () -> view(R.id.antenna_unavailable_panel).isShown());
		assertEquals(View.GONE, view(R.id.content_panel).getVisibility());
	}

	@Test
	public void swipingRightSeeksUpAndLeftSeeksDown() throws Exception {
		ViewPager pager = view(R.id.pager);
		// Moving to page 2 seeks up, and the no-signal panel shows while the seek runs.
		pager.setCurrentItem(2);
		runUntil("the no-signal panel while seeking", () -> view(R.id.no_signal_panel).isShown());
		runUntil("the next station", () -> text(page(), R.id.radio_name_label).equals("NRJ"));
		assertEquals("NRJ", standIns.antenna.getPlayedStationLabel());
		runUntil("its track", () -> text(page(), R.id.track_infos).startsWith("Dua Lipa"));

		// Page 0 seeks down. Afterwards the pager is back on its middle page, 1, ready for the
		// next swipe.
		pager.setCurrentItem(0);
		runUntil("the previous station", () -> text(page(), R.id.radio_name_label).equals("Radio Nova"));
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void pullingTheHeadDownScansAndShowsEachFrequency() throws Exception {
		// The pull-down shows a scan overlay with each frequency in MHz, hides it when done, and
		// plays the first station again.
		pullDownHead();
		runUntil("the scan overlay", () -> view(R.id.scan_progress_overlay).isShown());
		runUntil("a frequency", () -> ((TextView) view(R.id.scan_frequency)).getText().toString().endsWith("MHz"));
		runUntil("the end of the scan", () -> !view(R.id.scan_progress_overlay).isShown());
		assertEquals(View.VISIBLE, view(R.id.content_panel).getVisibility());
		runUntil("the first station again", () -> text(page(), R.id.radio_name_label).equals("Radio Nova"));
	}

	@Test
	public void barsLightFromZeroInSteps() {
		RadioDetailsActivity screen = (RadioDetailsActivity) host.current();
		int[] bars = {R.id.signal_bar0, R.id.signal_bar1, R.id.signal_bar2, R.id.signal_bar3, R.id.signal_bar4};
		int[] lit = {R.drawable.signal_ok_0, R.drawable.signal_ok_1, R.drawable.signal_ok_2, R.drawable.signal_ok_3, R.drawable.signal_ok_4};
		int[] dark = {R.drawable.signal_ko_0, R.drawable.signal_ko_1, R.drawable.signal_ko_2, R.drawable.signal_ko_3, R.drawable.signal_ko_4};
		// Bar i is lit when strength is at least 20·i. So 0 and 19 light bar 0 only, 45 lights
		// bars 0 to 2, and 80 lights all five. The handler is called directly, with no looper
		// step.
		for (int strength : new int[] {0, 19, 45, 80}) {
			screen.onSignalStrengthAvailable(strength);
			for (int bar = 0; bar < 5; bar++) {
				assertTrue(strength + "% bar " + bar, shows(bars[bar], strength >= bar * 20 ? lit[bar] : dark[bar]));
			}
		}
	}

	private boolean shows(int imageViewId, int drawableId) {
		ImageView image = view(imageViewId);
		// Drawables inflated from the same resource share a constant state, so this compares
		// sources without comparing pixels.
		return image.getDrawable().getConstantState() == context.getDrawable(drawableId).getConstantState();
	}
}
