/*
 * Runs Bluetooth discovery for antennas through one process-wide receiver instance reached by
 * static methods. start adds a handler, checks the adapter, resets the found list, registers the
 * receiver once on the application context and starts discovery. onReceive then records each new
 * device and tells every handler about it, and when discovery finishes it makes the single
 * version-2 antenna, if there is exactly one, the current Antenna and reports completion. The
 * found devices, the lookupEnded flag and the selected antenna are shared state read by
 * requestAntenna, isLookingUp and getFoundDevices, while tryConnect sets an antenna directly from
 * a MAC address.
 */
package com.quaritor.sm2.domain;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.quaritor.sm2.gui.util.Helper;

import java.util.LinkedList;
import java.util.List;

/**
 * Allow access to a current connected antenna
 * Store it in the objet wrapper class Antenna.setCurrent()
 * Any device discovered is sent to AntennaLookupHandler
 */
public class BluetoothLookup extends BroadcastReceiver {

    private static final String TAG = "SmartAntenna_AntennaLookup";

    /**
     * The one receiver registered with the system; it holds all lookup state, and the static
     * methods act on it.
     */
    private static final BluetoothLookup instance = new BluetoothLookup();

    private List<AntennaLookupHandler> handlers = new LinkedList<>();
    /**
     * Guarded by the class lock in start; it is set once, and nothing in this class clears it.
     */
    private static boolean bluetoothListenerRegistered;
    /**
     * Keeps its value across lookups: only setAntenna or a lookup that finds exactly one version-2
     * antenna replaces it, so completion can report an antenna from an earlier lookup.
     */
    private Antenna selectedAntenna;
    private List<BluetoothDevice> foundDevices;
    private boolean lookupEnded;

    /**
     * Enable bluetooth BR listeners
     */
    public static void start(Context context, AntennaLookupHandler listener) {
        Log.d(TAG, "lookup requested by " + context + " running=" + isLookingUp());
        // The listener is added before the Bluetooth check, so it stays registered, and a later
        // lookup notifies it even if this call returns early.
        addListener(listener);


        if (!isBluetoothReady()) {
            Log.w(TAG, "bluetooth is not enabled, abort lookup");
            return;
        }
        // If discovery is already running with our receiver registered, the call joins it;
        // discovery started elsewhere is cancelled so this lookup starts with fresh state.
        if (getBluetoothAdapter().isDiscovering()) {
            if (bluetoothListenerRegistered)
                return;
            else {
                Log.i(TAG, "cancel external discovery");
                getBluetoothAdapter().cancelDiscovery();
            }
        }

        // Reset before discovery starts, so isLookingUp turns true and duplicate checks apply to
        // this lookup only.
        instance.foundDevices = new LinkedList<>();
        instance.lookupEnded = false;

        synchronized (BluetoothLookup.class) {
            if (!bluetoothListenerRegistered) {
                Log.v(TAG, "installing antenna lookup listeners");
                // The application context keeps the registration beyond the calling component; the
                // same receiver is registered once for each of the two actions.
                context.getApplicationContext().registerReceiver(instance, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                context.getApplicationContext().registerReceiver(instance, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                bluetoothListenerRegistered = true;
            }
        }

        Log.i(TAG, "starting lookup");
        getBluetoothAdapter().startDiscovery();
    }

    public static void addListener(AntennaLookupHandler listener) {
        // Locks the same list that onReceive iterates over; null and already-added listeners are
        // ignored.
        synchronized (instance.handlers) {
            if (listener != null && !instance.handlers.contains(listener))
                instance.handlers.add(listener);
        }
    }

    public static void removeListener(AntennaLookupHandler listener) {
        synchronized (instance.handlers) {
            if (listener != null)
                instance.handlers.remove(listener);
        }
    }

    public static void setAntenna(Antenna antenna) {
        instance.selectedAntenna = antenna;
    }

    /**
     * @return All the bluetooth devices discovered during the last lookup
     */
    public static List<BluetoothDevice> getFoundDevices() {
        // Returns the live list of the current or last lookup, which grows while discovery runs;
        // before any lookup it returns a new empty list.
        return instance.foundDevices == null ? new LinkedList<BluetoothDevice>() : instance.foundDevices;
    }

    public static boolean requestAntenna(Context context, AntennaLookupHandler handler) {
        boolean isAntennaAvailable = false;
        // After a finished lookup, the handler is called at once with the cached result and is not
        // added as a listener, and the method returns true; otherwise it starts or joins a lookup
        // and returns false, and the handler hears later through onLookupComplete.
        if (instance.lookupEnded) {
            Log.d(TAG, "antenna already available, returning it");
            isAntennaAvailable = true;
            handler.onLookupComplete(instance.selectedAntenna, instance.foundDevices);
        } else {
            start(context, handler);
        }
        return isAntennaAvailable;
    }

    public static boolean isLookingUp() {
        // False before the first start, because the list is still null; true from start until the
        // discovery-finished broadcast sets lookupEnded.
        return instance.foundDevices != null && !instance.lookupEnded;
    }

    /**
     * Filter only smart antennas from devices found by discovery
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.i(TAG, "found new device : " + device.getName() + " / " + device.getAddress() + " / " + (device.getBondState() == BluetoothDevice.BOND_BONDED));
            // don't notify twice
            if (!foundDevices.contains(device)) {
                foundDevices.add(device);
                boolean isSmartAntenna = isSmartAntennaVersion2(device);
                synchronized (handlers) {
                    for (AntennaLookupHandler listener : handlers)
                        listener.onDeviceFound(device, isSmartAntenna);
                }
            }

        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.i(TAG, "discovery ended");

            List<BluetoothDevice> smartAntennaDevices = new LinkedList<BluetoothDevice>();

            // Filter the smart antennas
            for (BluetoothDevice device : foundDevices) {
                Log.i(TAG, "found: " + device.getName() + "@" + device.getAddress());
                if (isSmartAntennaVersion2(device)) {
                    smartAntennaDevices.add(device);
                }
            }

            // If a single SMA, init it as ready to connect
            if (smartAntennaDevices.size() == 1) {
                BluetoothDevice antennaDevice = smartAntennaDevices.get(0);
                Log.i(TAG, "found a single antenna, selecting it: " + antennaDevice.getName() + "@" + antennaDevice.getAddress());
                selectedAntenna = Antenna.setCurrent(context, antennaDevice);
            }

            Log.i(TAG, "lookup result: candidates=" + smartAntennaDevices + " selectedAntenna=" + selectedAntenna);
            // If discovery is running again, completion is not reported and lookupEnded stays
            // false until a later finish broadcast.
            if (!getBluetoothAdapter().isDiscovering()) {
                instance.lookupEnded = true;
                synchronized (handlers) {
                    for (AntennaLookupHandler listener : handlers)
                        listener.onLookupComplete(selectedAntenna, foundDevices);
                }
            }
        }
    }

    /**
     * Test if the name of the device corresponds to what a SmartAntenna version2 would have
     */
    public static boolean isSmartAntennaVersion2(BluetoothDevice device) {
        // A null name, as for a device whose name is not yet known, gives false.
        return device.getName() != null && device.getName().startsWith("SM20");
    }

    public static boolean isSmartAntennaVersion1(BluetoothDevice device) {
        return device.getName() != null && (device.getName().startsWith("SM10") || device.getName().startsWith("SM11"));
    }

    public static boolean isSmartAntenna(BluetoothDevice device) {
        // SM10, 20 or SMG327, etc..
        return device.getName() != null && device.getName().matches("SM[0-9]+.*");
    }

    public static boolean tryConnect(Context context, String macAddress) {
        boolean success = false;

        if (isBluetoothReady()) {
            Log.d(TAG, "trying to connect to: " + macAddress);

            // getRemoteDevice throws IllegalArgumentException for a malformed address; success
            // only means a device object was obtained and passed to Antenna.setCurrent, and no
            // link is checked here.
            BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(macAddress);
            if (device != null) {
                Log.d(TAG, "connection succeeded, initializing antenna");
                Antenna.setCurrent(context, device);
                success = true;
            }
        }
        if (!success) {
            Log.w(TAG, "bluetooth unavailable, abort connect");
        }
        return success;
    }

    public static boolean isBluetoothReady() {
        return getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled();
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        // Null on hardware without Bluetooth; each such call logs and dumps the stack, and
        // isBluetoothReady may call this twice.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w(TAG, "bluetoothAdapter is null");
            Helper.dumpStack(TAG);
        }
        return bluetoothAdapter;
    }
}
