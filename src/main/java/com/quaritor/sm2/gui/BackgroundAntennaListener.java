/*
 * When a connected activity is destroyed, this listener takes over from it. Any active antenna
 * state (not CLOSED, IDLE or INITIALIZING) then reopens RadioDetailsActivity from the stored
 * context. Every other callback keeps AntennaAdapter's behaviour.
 */
package com.quaritor.sm2.gui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.domain.AntennaAdapter;

/**
 * displays RadioDetailsActivity when the antenna reports an active state while no connected activity listens
 * <p/>
 */
public class BackgroundAntennaListener extends AntennaAdapter {

    private final static String TAG = "SmartAntenna_BackgroundAntennaListener";

    /**
     * The application context passed in by AbstractConnectedActivity.onDestroyed.
     */
    private Context context;

    public BackgroundAntennaListener(Context context) {
        this.context = context;
    }

    @Override
    public void onStateChanged(Antenna.State state, Antenna.State previousState) {

        // These are the same states that AbstractConnectedActivity treats as a reconnection.
        if (state != Antenna.State.CLOSED && state != Antenna.State.IDLE && state != Antenna.State.INITIALIZING) {
            Log.i(TAG, "restoring radio view since no other activity is launched.. ?");

            RadioDetailsActivity.forceStartActivity(context, new Intent(context, RadioDetailsActivity.class));
        }

    }
}
