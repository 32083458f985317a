/*
 * Drives the firmware update from the radio screen. Opening the configuration brings up the update
 * prompt, and accepting it downloads and installs the firmware behind a progress dialog. The tests
 * then check the saved firmware name and what standIns.antenna reports. watchProgress samples that
 * dialog on every poll, and the progress set keeps what it saw.
 */
package com.quaritor.sm2.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.quaritor.sm2.AppTestCase;
import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.Antenna;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.TreeSet;

/** Updating the antenna's firmware, and again when the antenna is left in its bootloader. */
public class FirmwareJobsTest extends AppTestCase {

	/**
	 * Percentages read off the progress dialog during an install. A TreeSet drops repeats, so its
	 * size counts distinct values.
	 */
	private final Set<Integer> progress = new TreeSet<>();

	@Before
	public void openRadio() throws Exception {
		openRadioScreen();
	}

	@Test
	public void newerFirmwareIsOfferedDownloadedAndInstalledThenUpToDate() throws Exception {
		view(R.id.configuration_button).performClick();
		acceptPrompt();
		// watchProgress always returns true, so it only samples the dialog on each poll, and the
		// wait ends on the firmware name alone.
		runUntil("the new firmware running", () -> watchProgress() && "SM20_2.1.0".equals(settings().getFirmwareFullName()));
		assertEquals("SM20_2.1.0", standIns.antenna.getFirmwareVersion());
		// the download ends at 50 %, the native updater's records count the rest
		assertTrue("install progress " + progress, progress.contains(50) && progress.size() > 5);
		// After installing, the app scans and comes back to the radio screen with music playing.
		runUntil("the radio screen after the scan", () -> showing(RadioDetailsActivity.class)
				&& Antenna.getCurrent(context).isPlayingMusic());

		view(R.id.configuration_button).performClick();
		runUntil("the configuration", () -> showing(ConfigurationActivity.class));
		view(R.id.antenna_update_button).performClick();
		// A second request now finds the installed version current and says so in a toast.
		runUntil("the answer", () -> "The antenna firmware is up to date".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void firmwareTheBackendCannotServeFailsToDownload() throws Exception {
		// The backend has no file for 9.9.9. The update is launched straight from the activity
		// rather than through the prompt, so it ends in the download failure toast.
		settings().setLastFirmwareFullName("SM20_9.9.9");
		((AbstractActivity) host.current()).launchFirmwareUpdate();
		runUntil("the failure", () -> "The firmware download failed".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void antennaLeftInItsBootloaderGetsTheUpdateAgain() throws Exception {
		view(R.id.configuration_button).performClick();
		acceptPrompt();
		// Switching the antenna off while it sits in its bootloader breaks the install. Once it is
		// back on, the app must reinstall and reach 2.1.0 without another prompt being accepted.
		runUntil("the update under way", standIns.antenna::isInBootloader);
		standIns.antenna.switchOff();
		runUntil("the failure", () -> "The firmware installation failed".equals(ShadowToast.getTextOfLatestToast()));
		standIns.antenna.switchOn();
		runUntil("the new firmware running", () -> "SM20_2.1.0".equals(settings().getFirmwareFullName()));
		assertEquals("SM20_2.1.0", standIns.antenna.getFirmwareVersion());
	}

	private void acceptPrompt() throws InterruptedException {
		// Waits for the configuration screen with an alert dialog open, checks that the dialog is
		// the update prompt, then presses its positive button.
		runUntil("the prompt", () -> showing(ConfigurationActivity.class) && ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new antenna firmware is available. Download and install it now?",
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private boolean watchProgress() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof ProgressDialog && dialog.isShowing()) {
			// Every non-digit is stripped from the message, so a message such as "Downloading 37
			// %" yields 37. A message with no digits is skipped.
			String percent = shadowOf((ProgressDialog) dialog).getMessage().toString().replaceAll("\\D", "");
			if (!percent.isEmpty()) {
				progress.add(Integer.parseInt(percent));
			}
		}
		return true;
	}
}
