/*
 * The entry screen, which routes either to the radio screen or to antenna selection. If the
 * current antenna is already connected and ready, it goes straight to the radio screen. Otherwise
 * it shows the version label and, on each resume with Bluetooth ready, first tries the last
 * antenna address stored in the settings. Failing that, a Bluetooth lookup decides between the
 * radio screen and the antenna chooser. The lookup listener is removed when the activity is
 * destroyed.
 */
package com.quaritor.sm2.gui;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.domain.AntennaLookupHandler;
import com.quaritor.sm2.domain.BluetoothLookup;

import java.util.List;

public class SplashActivity extends AbstractActivity implements AntennaLookupHandler {
	private TextView versionTextView;

	@Override	
	protected void onCreated(Bundle savedInstanceState) {
		i("Launched - settings: " + settings());
		i("- favorites: " + settings().getFavoritesStations());

		Antenna antenna = Antenna.getCurrent(this);
		i("Antenna: " + antenna + " state=" + (antenna == null ? null : antenna.getState()));
		if (antenna !=  null && antenna.isConnectedAndReady()) {
			i("application already started - switching to radio list");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AbstractActivity.forceStartActivity(activity, new Intent(activity, RadioDetailsActivity.class));
					SplashActivity.this.finish();
				}
			});
		}
		else {
			// The version label is set up only when no ready antenna was found.
			versionTextView = findViewById(R.id.versionLabel);
			versionTextView.setText(settings().getVersionLabel());			
		}
	}
	
	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_splash;
	}

	@Override
	protected void onResumed() {
		i("bluetooth ready: " + BluetoothLookup.isBluetoothReady());
		// This runs on every resume, so returning here with Bluetooth on starts a new search;
		// without Bluetooth only a toast is shown.
		if (BluetoothLookup.isBluetoothReady()) {
			startSearchingForAntennas();
		}
		else {
			showToast(R.string.msg_bluetooth_unavailable, false);
		}
	}

	private void startSearchingForAntennas() {
		if (settings().getLastAntennaAddress() != null) {
			i("trying to connect to last antenna: " + settings().getLastAntennaAddress());
			// A successful direct connection skips the lookup; a failed one, or a missing stored
			// address, falls through to the wider search.
			if (BluetoothLookup.tryConnect(this, settings().getLastAntennaAddress())) {
				i("antenna reached");
				onAntennaAvailable();
				return;
			}
		}

		showToast(R.string.searching_antenna, true);
		BluetoothLookup.requestAntenna(this, this);
	}

	@Override
	public void onDeviceFound(BluetoothDevice device, boolean isAntenna) {}

	@Override
	public void onLookupComplete(Antenna antenna, List<BluetoothDevice> devicesFound){
		// A null antenna means the lookup found none, so the user is sent to choose one; the list
		// of found devices is not used.
		if (antenna != null) {
			onAntennaAvailable();
		}
		else {
			finish();
			Intent mainIntent = new Intent(activity, ChooseAntennaActivity.class);
			forceStartActivity(activity, mainIntent);
		}
	}

	@Override
	protected void onDestroyed() {
		BluetoothLookup.removeListener(this);
	}

	private void onAntennaAvailable() {
		// The splash finishes before the radio screen starts, as it also does on the path to the
		// antenna chooser.
		finish();
		Intent mainIntent = new Intent(activity, RadioDetailsActivity.class);
		forceStartActivity(activity, mainIntent);
	}
}
