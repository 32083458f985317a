/*
 * Launches LikeListActivity and restarts it through the shared host, then reads the last firmware
 * check date from settings to tell whether a start asked the backend. The second test instead
 * waits for the backend's answer to be saved and checks that, with no antenna connected, no dialog
 * or toast follows.
 */
package com.quaritor.sm2.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaritor.sm2.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** When a screen's start asks the backend for a newer firmware, and what it does with the answer. */
public class FirmwareCheckTest extends AppTestCase {

	private static final long HOUR = 3600 * 1000L;

	@Test
	public void checksAtMostEveryFourHoursOnceTheFirmwareIsKnown() throws Exception {
		host.launch(LikeListActivity.class);
		host.run(300);
		// With no firmware name saved, the first launch leaves the check date unset.
		assertNull(settings().getLastFirmwareUpdateCheckDate());

		settings().setFirmwareFullName("SM20_2.1.0");
		assertTrue(checkedOnStart());
		runUntil("the answer", () -> ShadowToast.showedToast("The antenna firmware is up to date"));
		// A check an hour back is too recent for a restart to record another one, while one five
		// hours back is old enough.
		settings().setLastFirmwareUpdateCheckDate(new Date(System.currentTimeMillis() - HOUR));
		assertEquals(false, checkedOnStart());
		settings().setLastFirmwareUpdateCheckDate(new Date(System.currentTimeMillis() - 5 * HOUR));
		assertTrue(checkedOnStart());
	}

	@Test
	public void newerFirmwareWaitsWithoutAnAntenna() throws Exception {
		settings().setFirmwareFullName("SM20_2.0.0");
		host.launch(LikeListActivity.class);
		// 2.0.0 is older than the 2.1.0 the backend answers, and the answer is only saved. No
		// prompt or toast appears while no antenna is connected.
		runUntil("the answer saved", () -> "SM20_2.1.0".equals(settings().getLastFirmwareFullName()));
		host.run(300);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** Restarts the screen and tells whether that start recorded a check. */
	private boolean checkedOnStart() throws InterruptedException {
		// A start counts as a check only when the date is set afterwards and differs from the one
		// read before the restart.
		Date before = settings().getLastFirmwareUpdateCheckDate();
		// The host starts this requested activity on its next step, which host.run(300) drives.
		host.current().startActivity(new android.content.Intent(host.current(), LikeListActivity.class)
				.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
		host.run(300);
		Date after = settings().getLastFirmwareUpdateCheckDate();
		return after != null && !after.equals(before);
	}
}
