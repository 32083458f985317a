/*
 * Scans for cars through the connected antenna and lets the user pick one to pair with it. A scan
 * starts on creation and again on each pull-down, and the pull-down is paired with a check that is
 * true only while no scan is running. Found cars go into a list shared with the adapter, and cars
 * already present are skipped. The isSearchingForDevices flag drives the head-dots loading
 * animation through updateUI, which also shows the side panels only in landscape. Once the antenna
 * reports the pairing, the screen returns to the previous activity.
 */
package com.quaritor.sm2.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.domain.BluetoothLookup;
import com.quaritor.sm2.domain.Car;
import com.quaritor.sm2.gui.util.Fonts;
import com.quaritor.sm2.gui.util.Helper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class PairWithCarActivity extends AbstractConnectedActivity implements AdapterView.OnItemClickListener {

	private ArrayAdapter<Car> carsListAdapter;
	private ListView carsListView;
	/**
	 * Set only in doDiscovery when a scan starts and cleared only by onCarsScanFinished.
	 */
	private boolean isSearchingForDevices;
	/**
	 * The same list instance the adapter holds, so the adapter's add and clear change it, and
	 * onCarFound and getView read it directly.
	 */
	private List<Car> cars;
	private View leftMargin;
	private View rightMargin;

	@Override
	protected void onCreatedWithAntenna(Bundle savedInstanceState) {
		findViewById(R.id.right_menu).setVisibility(View.INVISIBLE);

		setOnPullDownListener(new Runnable() {
			@Override
			public void run() {
				doDiscovery();
			}
		}, new Callable<Boolean>() {
			// The check paired with the pull-down action: it yields true only while no scan is in
			// progress.
			public Boolean call() throws Exception {
					return !isSearchingForDevices;				
				}
			});		
		
		leftMargin = findViewById(R.id.left_panel);
		rightMargin = findViewById(R.id.right_panel);
		setHeadWings(true, false, true);

		cars = new LinkedList<Car>();
		carsListAdapter = new CarsAdapter(cars);
		carsListView = findViewById(R.id.devices_list);
		carsListView.setAdapter(carsListAdapter);
		carsListView.setOnItemClickListener(this);
		TextView deviceListTitle = findViewById(R.id.device_list_title);
		deviceListTitle.setTypeface(font(Fonts.Types.Gautami));
		deviceListTitle.setText(getString(R.string.choose_car).toUpperCase());

		doDiscovery();
		showToast(R.string.swipe_down_to_scan_devices, true);
	}

	private void updateUI() {
		i("updating UI - searchingForAntennas=" + isSearchingForDevices + " isBluetoothReady=" + BluetoothLookup.isBluetoothReady());
		
		if (isSearchingForDevices) {
			headDots.startLoadingAnimation();
		}
		else {		
			headDots.stopLoadingAnimation();
		}

		// Side panels show only in landscape; because updateUI also runs in
		// onConfigurationChanged, they follow rotation.
		Helper.setVisibility(leftMargin, isLandscape());
		Helper.setVisibility(rightMargin, isLandscape());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateUI();
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_devices_list;
	}

	@Override
	protected void onDestroyedBeforeReleasingAntenna() {
		headDots.stopLoadingAnimation();
	}

	private void doDiscovery() {
		d("scanning devices");
		// Clearing the adapter empties the shared cars list, so after a rescan the duplicate check
		// in onCarFound sees only cars from the new scan.
		carsListAdapter.clear();
		antenna.startCarsScan();
		// The flag is raised after the scan request, and updateUI then starts the loading
		// animation.
		isSearchingForDevices = true;
		
		updateUI();
	}

	public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
		Car car = (Car) adapter.getItemAtPosition(index);
		i("selected car : " + car);
		// The antenna is fetched through Antenna.getCurrent rather than the antenna field; leaving
		// this screen waits for onCarPairedWithAntenna.
		Antenna.getCurrent(activity).pairWithCar(car.getMacAddress());
		
		showToast(R.string.car_pairing_request_sent, true);
	}

	@Override
	protected void onBluetoothEnabled() {
		showToast(R.string.swipe_down_to_scan_devices, true);
		
		updateUI();
	}

	@Override
	public void onCarFound(Car car) {
		i("adding car to list:" + car);
		// The check relies on Car.equals, so a car reported twice during one scan is listed once.
		if (!cars.contains(car)) {
			carsListAdapter.add(car);
		}
	}

	public void onConfigurationClicked(View source) throws Exception {
		i("go back to previous activity");
		goBackToPreviousActivity();
	}

	@Override
	protected void onScanReleased() {}

	private class CarsAdapter extends ArrayAdapter<Car> {

		public CarsAdapter(List<Car> objects) {
			super(PairWithCarActivity.this, R.layout.device_item, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.device_item, parent, false);
			}

			// The row data is read by position from the shared cars list that backs the adapter.
			Car car = cars.get(position);
			TextView nameText = view.findViewById(R.id.device_name);
			nameText.setTypeface(font(Fonts.Types.Gautami));
			String deviceLabel = car.getDisplayName();
			// When the display name is null or empty, the MAC address is used as the label
			// instead.
			if (deviceLabel == null || deviceLabel.equals("")) {
				deviceLabel = car.getMacAddress();
			}
			
			nameText.setText(deviceLabel);
			
			return view;
		}
	}

	@Override
	public void onCarsScanFinished() {
		i("cars scan ended");
		// Clearing the flag stops the loading animation and makes the pull-down check true again.
		isSearchingForDevices = false;
		updateUI();
	}

	@Override
	public void onCarPairedWithAntenna() {
		showToast(R.string.car_paired_with_antenna, true);
		goBackToPreviousActivity();
	}
}
