/*
 * Android service that keeps a BluetoothClient alive: on creation it takes the client from the
 * current Antenna, publishes itself through the static active and instance fields, and asks to be
 * restarted after being killed. getBluetoothClient falls back to a new client when no antenna
 * supplied one.
 */
package com.quaritor.sm2.communication;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.quaritor.sm2.domain.Antenna;

public class BluetoothConnectionKeepAliveService extends Service {
	
	private static final String TAG = "SmartAntenna_BluetoothConnectionKeepAliveService";
	
	public static boolean active = false;
	public static BluetoothConnectionKeepAliveService instance;
	
	/**
	 * A plain Binder carrying no reference to this service.
	 */
	private final IBinder binder = new Binder();
	private BluetoothClient bluetoothClient;
		

	@Override
	public void onCreate() {
		super.onCreate();
		
		active = true;
		instance = this;
		
		if (Antenna.getCurrent(getApplicationContext())!=null)
			bluetoothClient = Antenna.getCurrent(getApplicationContext()).getBluetoothClient();
		
		Log.d(TAG, "create service "+this);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		instance = this;
		
		// Repeats the lookup in case no antenna was current when the service was created.
		if (bluetoothClient==null && Antenna.getCurrent(getApplicationContext())!=null)
			bluetoothClient = Antenna.getCurrent(getApplicationContext()).getBluetoothClient();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent+" "+this);
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		active = false;
		instance = null;
		
		Log.d(TAG, "destroy service");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "On bind");
		return binder;
	}
	
	public synchronized BluetoothClient getBluetoothClient() {
		// Synchronized so concurrent callers share one lazily created client.
		if (bluetoothClient==null)
			bluetoothClient = new BluetoothClient();
		return bluetoothClient;
	}
		
}
