/*
 * Device chooser. It lists bonded Bluetooth devices together with those found by BluetoothLookup
 * and runs discovery on pull-down, when the list starts empty, or when Bluetooth is switched on.
 * Lookup results come back through the AntennaLookupHandler callbacks and are added to the list.
 * Picking a device checks that it is a supported smart antenna, makes it the current Antenna, and
 * hands over to RadioDetailsActivity.
 */
package com.quaritor.sm2.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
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
import com.quaritor.sm2.domain.AntennaLookupHandler;
import com.quaritor.sm2.domain.BluetoothLookup;
import com.quaritor.sm2.gui.util.Fonts;
import com.quaritor.sm2.gui.util.Helper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class ChooseAntennaActivity extends AbstractActivity implements AdapterView.OnItemClickListener, AntennaLookupHandler {

    private List<BluetoothDevice> bluetoothDevices;
    private ArrayAdapter<BluetoothDevice> devicesListAdapter;
    private ListView devicesListView;

    private View leftMargin;
    private View rightMargin;

    @Override
    protected void onCreated(Bundle savedInstanceState) {
        findViewById(R.id.right_menu).setVisibility(View.INVISIBLE);

        // The callable gates the pull-down: discovery starts only when Bluetooth is ready and no
        // lookup is already running.
        setOnPullDownListener(new Runnable() {
            @Override
            public void run() {
                doDiscovery();
            }
        }, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return BluetoothLookup.isBluetoothReady() && !BluetoothLookup.isLookingUp();
            }
        });

        leftMargin = findViewById(R.id.left_panel);
        rightMargin = findViewById(R.id.right_panel);


        setHeadWings(true, true, false);

        // Bonded devices come first, then devices found by an earlier lookup. contains relies on
        // BluetoothDevice equality by address, so a device that is both bonded and found is listed
        // once.
        bluetoothDevices = new LinkedList<>();
        if (BluetoothLookup.isBluetoothReady()) {
            bluetoothDevices.addAll(BluetoothLookup.getBluetoothAdapter().getBondedDevices());
        }
        if (BluetoothLookup.getFoundDevices() != null) {
            for (BluetoothDevice foundDevice : BluetoothLookup.getFoundDevices()) {
                if (!bluetoothDevices.contains(foundDevice)) {
                    bluetoothDevices.add(foundDevice);
                }
            }
        }

        // The adapter wraps this same list, so its add and clear calls change bluetoothDevices,
        // and the contains check in onDeviceFound sees those changes.
        devicesListAdapter = new BluetoothDevicesAdapter(bluetoothDevices);


        // Registered so that onDeviceFound and onLookupComplete reach this screen; onDestroyed
        // removes it again.
        BluetoothLookup.addListener(this);

        // Find and set up the ListView for paired and found devices
        devicesListView = findViewById(R.id.devices_list);
        devicesListView.setAdapter(devicesListAdapter);
        devicesListView.setOnItemClickListener(this);


        TextView deviceListTitle = findViewById(R.id.device_list_title);
        deviceListTitle.setTypeface(font(Fonts.Types.Gautami));
        deviceListTitle.setText(getString(R.string.choose_antenna).toUpperCase());

        // Read before any discovery starts. A new lookup starts only when none is running and the
        // list is empty.
        boolean isSearchingForDevices = BluetoothLookup.isLookingUp();

        updateUI();

        if (!isSearchingForDevices && bluetoothDevices.size() == 0) {
            doDiscovery();
        }
        showToast(R.string.swipe_down_to_scan_devices, true);

    }

    /**
     * The head dots animate while a lookup runs. The side margins are shown only in landscape.
     */
    private void updateUI() {
        boolean isSearchingForDevices = BluetoothLookup.isLookingUp();


        i("updating UI - searchingForAntennas=" + isSearchingForDevices + " isBluetoothReady=" + BluetoothLookup.isBluetoothReady());
        if (isSearchingForDevices) {
            headDots.startLoadingAnimation();
        } else {
            headDots.stopLoadingAnimation();

        }


        Helper.setVisibility(leftMargin, isLandscape());
        Helper.setVisibility(rightMargin, isLandscape());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rerun so that the margins follow the new orientation.
        updateUI();
    }

    @Override
    protected void onDestroyed() {
        headDots.stopLoadingAnimation();
        // Unregistered so that later lookup callbacks no longer reach this destroyed screen.
        BluetoothLookup.removeListener(this);
    }

    /**
     * Start device discovery with the BluetoothLookup
     */
    private void doDiscovery() {

        d("scanning devices");
        if (BluetoothLookup.isBluetoothReady()) {
            // Clearing and re-adding the bonded devices drops found but unbonded devices until the
            // new lookup reports them again. Nothing happens when Bluetooth is not ready.
            devicesListAdapter.clear();

            for (BluetoothDevice bondedDevice : BluetoothLookup.getBluetoothAdapter().getBondedDevices()) {
                devicesListAdapter.add(bondedDevice);
            }

            BluetoothLookup.start(this, this);
            updateUI();
        }
    }


    /**
     * The on-click listener for all devices in the ListViews
     */
    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        // The device is read through the adapter at the clicked position, which is also an entry
        // in the shared list.
        BluetoothDevice device = (BluetoothDevice) av.getItemAtPosition(position);
        String address = device.getAddress();


        i("selected device : " + device.getName() + " / " + address);
        connectToAntenna(device);

    }

    private void connectToAntenna(BluetoothDevice device) {

        // Checks run in order: a device that is not a smart antenna gets a warning, a version 1
        // antenna gets the obsolete dialog, and only the remaining devices are connected.
        if (!BluetoothLookup.isSmartAntenna(device)) {
            showNotAntennaWarning(device);

        } else if (BluetoothLookup.isSmartAntennaVersion1(device)) {
            showObsoleteAntennaWarning(device);

        } else {

            // This becomes the antenna that AbstractConnectedActivity reads through
            // Antenna.getCurrent. The chooser finishes after starting the radio screen.
            Antenna selectedAntenna = Antenna.setCurrent(this, device);
            BluetoothLookup.setAntenna(selectedAntenna);

            Intent intent = new Intent(this, RadioDetailsActivity.class);
            forceStartActivity(activity, intent);
            finish();
        }
    }

    private void showNotAntennaWarning(BluetoothDevice device) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.not_smart_antenna)
                .show();

    }

    private void showObsoleteAntennaWarning(BluetoothDevice device) {
        Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.warning);

        dialog.setContentView(R.layout.dialog_obsolete_antenna);

        dialog.show();
    }

    @Override
    protected void onBluetoothEnabled() {
        // Discovery starts only when the adapter is not already discovering. Otherwise the user is
        // told to pull down.
        if (BluetoothLookup.isBluetoothReady() && !BluetoothLookup.getBluetoothAdapter().isDiscovering()) {
            doDiscovery();
            showToast(R.string.scanning_devices, false);

        } else {
            w("not ready for discovery: bluetoothReady=" + BluetoothLookup.isBluetoothReady() + "isDiscovering=" + BluetoothLookup.getBluetoothAdapter().isDiscovering());
            showToast(R.string.swipe_down_to_scan_devices, true);
        }

        updateUI();
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, boolean isAntenna) {
        i("adding device to list, isAntennna:" + isAntenna);
        // Devices already listed are ignored, so repeated reports add nothing.
        if (!bluetoothDevices.contains(device)) {
            devicesListAdapter.add(device);
        }
    }

    @Override
    public void onLookupComplete(Antenna antenna, List<BluetoothDevice> foundDevices) {
        // A toast appears only when the lookup found nothing. updateUI then stops the head
        // animation.
        if (foundDevices.isEmpty()) {
            showToast(R.string.no_device_found, true);
        }

        updateUI();
    }

    private class BluetoothDevicesAdapter extends ArrayAdapter<BluetoothDevice> {

        public BluetoothDevicesAdapter(List<BluetoothDevice> bluetoothDevices) {
            super(ChooseAntennaActivity.this, R.layout.device_item, bluetoothDevices);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // A recycled row is reused, and a new one is inflated only when none is given.
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) ChooseAntennaActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.device_item, parent, false);
            }

            BluetoothDevice device = bluetoothDevices.get(position);

            TextView nameText = itemView.findViewById(R.id.device_name);
            nameText.setTypeface(font(Fonts.Types.Gautami));

            String deviceLabel = device.getName();

            // Falls back to the address when the device reports no name or an empty one.
            if (deviceLabel == null || deviceLabel.equals("")) {
                deviceLabel = device.getAddress();
            }


            nameText.setText(deviceLabel);

            return itemView;
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_devices_list;
    }


}
