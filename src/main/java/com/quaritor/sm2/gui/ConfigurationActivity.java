/*
 * Settings screen that shows the antenna volume on a seek bar and writes changes back to the
 * antenna. It mirrors the GPS, logo-download and voice-control flags from settings() into toggles,
 * and offers firmware-upgrade, car-pairing and likes buttons. When an antenna is current, the
 * listener installed here fills the seek bar once the antenna reports its volume. The same
 * listener closes the screen for RadioDetailsActivity once an upgrade ends. Side-panel visibility
 * follows isLandscape(), applied on creation and again on every configuration change.
 */
package com.quaritor.sm2.gui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.domain.AntennaAdapter;
import com.quaritor.sm2.gui.util.Helper;

public class ConfigurationActivity extends AbstractActivity {

	private View leftPanel, rightPanel;
	private SeekBar volumeControl;
	private ToggleButton gpsToggle;
	private ToggleButton voiceControlToggle;
	private ToggleButton logosDownloadToggle;
	private View carPairingButton;
	private View likesButton;
	private View upgradeAntennaButton;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_configuration;
	}

	@Override
	protected void onCreated(Bundle savedInstanceState) {

		// hide menu
		findViewById(R.id.right_menu).setVisibility(View.INVISIBLE);
		((ImageView) findViewById(R.id.configuration_button))
				.setImageResource(R.drawable.configuration_selected);

		leftPanel = findViewById(R.id.left_panel);
		rightPanel = findViewById(R.id.right_panel);

		volumeControl = findViewById(R.id.volume_control);
		gpsToggle = findViewById(R.id.gps_toggle);
		voiceControlToggle = findViewById(R.id.voice_control_toggle);
		logosDownloadToggle = findViewById(R.id.logos_download_toggle);

		// The bar stays disabled until onVolumeChanged delivers a value the antenna actually
		// reported; with no current antenna it stays disabled.
		volumeControl.setEnabled(false);
		// May be null when no antenna is current; the volume listener and seek bar handler are
		// then never set up.
		final Antenna antenna = Antenna.getCurrent(activity);
		if (antenna != null) {

			// volume
			antenna.setListener(new AntennaAdapter() {
				public void onVolumeChanged() {

					i("set volume percentage on bar: "
							+ antenna.getVolumePercentage());
					volumeControl.setProgress(antenna.getVolumePercentage());
					volumeControl.setEnabled(true);
				}

				public void onStateChanged(Antenna.State newState, Antenna.State previousState) {

					// Only a transition out of UPGRADING counts; entering UPGRADING or any other
					// change is ignored.
					if (previousState == Antenna.State.UPGRADING) {
						// upgrade finished, go to top level activity,
						// not using going to previous activity
						finish();
						forceStartActivity(RadioDetailsActivity.class);
					}
				}
			});
			// The answer arrives asynchronously through onVolumeChanged, which is why the listener
			// is registered before the request.
			antenna.requestVolume();
			volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar,
						final int progress, boolean fromUser) {

					// Every progress change schedules the save under the same task name with a 500
					// ms delay; progress is final so the Runnable can capture it.
					Helper.scheduleAndCancelPreviousIfNewer("SaveVolumeTask",
							500, new Runnable() {
								public void run() {

									i("saving volume=" + progress);
									antenna.setVolumePercentage(progress);
								}
							});
				}
			});
		}

		// GPS
		gpsToggle.setChecked(settings().isGpsTrackingAllowed());
		gpsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				settings().setGpsTrackingAllowed(isChecked);
			}
		});

		// logos
		logosDownloadToggle.setEnabled(false);
		logosDownloadToggle.setChecked(settings().isLogosDownloadAllowed());
		logosDownloadToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
					}
				});

		// voice control
		voiceControlToggle.setEnabled(false);
		voiceControlToggle.setChecked(settings().isVoiceControlAllowed());
		voiceControlToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						settings().setVoiceControlAllowed(isChecked);
					}
				});

		// antenna upgrade
		upgradeAntennaButton = findViewById(R.id.antenna_update_button);
		// Evaluated once at creation: upgrades enabled in settings, no upgrade task running, an
		// antenna present, connected and ready, and a network connection.
		upgradeAntennaButton.setEnabled(settings()
				.isFirmwareUpgradeEnabled()
				&& !UpgradeFirmwareTask.isRunning()
				&& antenna != null
				&& antenna.isConnectedAndReady()
				&& isNetworkConnected());
		upgradeAntennaButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Rechecked on click because the enabled state was computed only at creation, and
				// a task may have started since.
				if (UpgradeFirmwareTask.isRunning()) {
					return;
				}

				checkFirmwareUpdate(true);
			}
		});

		// pairing
		carPairingButton = findViewById(R.id.pairing_button);
		// Queries the current antenna again rather than reusing the local; pairing needs an
		// antenna.
		carPairingButton.setEnabled(Antenna.getCurrent(activity) != null);
		carPairingButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Finishing first means this screen does not stay beneath the pairing screen.
				finish();
				Intent carPairingIntent = new Intent(activity,
						PairWithCarActivity.class);
				forceStartActivity(carPairingIntent);
			}
		});

		// likes
		likesButton = findViewById(R.id.likes_button);
		likesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Same pattern as pairing: this screen is finished, then the likes list is
				// started.
				finish();
				forceStartActivity(LikeListActivity.class);
			}
		});

		updateUI();
	}

	/**
	 * Called when configuration button is hit (top level activity) - used to go
	 * back to previous activity
	 */
	@Override
	public void onConfigurationClicked(View source) throws Exception {
		// The configuration button works as a toggle here: pressing it on this screen returns to
		// whatever screen opened it.
		i("go back to previous activity");
		goBackToPreviousActivity();
	}

	@SuppressWarnings("unused")
	public void onLegendClicked(View v) {

		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_configuration_legend);

		// Sized after setContentView so the legend dialog fills the whole window instead of
		// wrapping its content.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.show();
	}

	private void updateUI() {
		i("updating UI - isLandscape()=" + isLandscape());

		// in portrait mode, hide side panels
		Helper.setVisibility(leftPanel, isLandscape());
		Helper.setVisibility(rightPanel, isLandscape());

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation changes isLandscape(), so side-panel visibility is recomputed.
		updateUI();
	}
}
