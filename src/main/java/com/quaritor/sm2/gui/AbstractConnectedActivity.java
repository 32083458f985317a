/*
 * Base activity for every screen that needs a live antenna. It takes the current Antenna, or
 * rebuilds it from the last saved address, registers itself as the antenna's listener and binds
 * the shared panels. After the subclass hook it picks the first view state: scan, connected,
 * upgrade progress or disconnected. Antenna callbacks then switch between the content,
 * unavailable, no-signal and scan-overlay panels, while the static wasConnected flag keeps one
 * connect or disconnect event from being handled twice. On destroy the listener role passes to a
 * BackgroundAntennaListener, and onStarted and onResumed take it back.
 */
package com.quaritor.sm2.gui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.domain.AntennaListener;
import com.quaritor.sm2.domain.Car;
import com.quaritor.sm2.domain.Station;
import com.quaritor.sm2.domain.TrackInfos;
import com.quaritor.sm2.gui.util.Helper;

/**
 * calls onCreatedWithAntenna once an antenna is available and hands the antenna over to a background
 * listener when the activity implementing this is taken down
 * <p/>
 */
public abstract class AbstractConnectedActivity extends AbstractActivity implements AntennaListener {


    /**
     * Shared by all instances, so it outlives any one activity: null until a state has been
     * handled, true after an active state restored the connected view, and false after a
     * disconnect was shown.
     */
    private static Boolean wasConnected = null;

    /**
     * Shown while connected; hidden while disconnected or while the scan overlay is up.
     */
    protected View contentView;
    protected ImageView signalBar0Icon;
    protected ImageView signalBar1Icon;
    protected ImageView signalBar2Icon;
    protected ImageView signalBar3Icon;
    protected ImageView signalBar4Icon;
    protected Antenna antenna;

    /**
     * Shown on disconnect and during a scan; hidden by onConnected and when a scan finishes.
     */
    private View antennaUnavailablePanel;
    protected View signalPanel;
    protected View noSignalPanel;
    /**
     * May be null when the layout has no scan overlay; showScanView and hideScanWaitView check for
     * that before touching the scan views.
     */
    private View scanProgressOverlay;
    private TextView scanProgressStatusText;
    private TextView scanFrequencyText;

    /**
     * Runs after the antenna is set and all shared views are bound, but before the first view
     * state is chosen, so a subclass may use both the antenna and these fields.
     */
    protected abstract void onCreatedWithAntenna(Bundle savedInstanceState);

    /**
     * Called on the UI thread once the scan overlay has been hidden.
     */
    protected abstract void onScanReleased();

    @Override
    protected final void onCreated(Bundle savedInstanceState) {
        // With no current antenna, one is rebuilt from the last saved address. If none is saved, or
        // it is not a valid address, the user returns to the chooser, and this activity finishes
        // before any view is bound.
        if (Antenna.getCurrent(this) == null) {
            d("antenna singleton not found, trying to reconnect to addresse: " + settings().getLastAntennaAddress());
            String lastAddress = settings().getLastAntennaAddress();
            // checkBluetoothAddress rejects malformed strings before getRemoteDevice, which throws
            // on an invalid address.
            BluetoothDevice device = BluetoothAdapter.checkBluetoothAddress(lastAddress) ? BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lastAddress) : null;
            if (device == null) {
                forceStartActivity(this, new Intent(this, ChooseAntennaActivity.class));
                finish();
                return;
            }
            Antenna.setCurrent(this, device);
        }

        antenna = Antenna.getCurrent(this);

        // Registered before the views are bound, so this activity replaces whatever listener the
        // antenna held until now, such as the background one.
        antenna.setListener(this);

        // These panels may be missing from a layout; setSignal does nothing when signalPanel is
        // null.
        noSignalPanel = findViewById(R.id.no_signal_panel);
        signalPanel = findViewById(R.id.signal_panel);
        signalBar0Icon = findViewById(R.id.signal_bar0);
        signalBar1Icon = findViewById(R.id.signal_bar1);
        signalBar2Icon = findViewById(R.id.signal_bar2);
        signalBar3Icon = findViewById(R.id.signal_bar3);
        signalBar4Icon = findViewById(R.id.signal_bar4);

        contentView = findViewById(R.id.content_panel);
        scanProgressOverlay = findViewById(R.id.scan_progress_overlay);
        antennaUnavailablePanel = findViewById(R.id.antenna_unavailable_panel);
        scanProgressStatusText = findViewById(R.id.scanning_status_text);
        scanFrequencyText = findViewById(R.id.scan_frequency);

        onCreatedWithAntenna(savedInstanceState);


        // The order matters: SCANNING is checked first, so the overlay wins even on a ready
        // antenna. The debug setting forces the connected view with no antenna ready, and
        // UPGRADING shows progress at 0 instead of the unavailable panel.
        if (antenna.getState() == Antenna.State.SCANNING) {
            showScanView();

        } else if (antenna.isConnectedAndReady() || settings().isDebugWithNoAntenna()) {
            i("Antenna is ready: enabling connected view state - state = " + antenna.getState());
            onConnected();

        } else {
            if (antenna.getState() == Antenna.State.UPGRADING) {
                displayProgress(0);
            } else {
                i("antenna is not ready: enabling disconnected view state - state = " + antenna.getState());
                onDisconnected();
            }
        }
    }

    @Override
    protected final void onDestroyed() {
        // The subclass hook runs while this activity is still the antenna's listener.
        onDestroyedBeforeReleasingAntenna();
        // The current antenna is read again, not taken from the field, and the hand-over is
        // skipped when no antenna is current.
        Antenna antenna = Antenna.getCurrent(this);

        if (antenna != null) {
            // The replacement is built on the application context, which outlives this activity.
            antenna.replaceListener(this, new BackgroundAntennaListener(getApplicationContext()));
        }
    }

    /**
     * No-op by default.
     */
    protected void onDestroyedBeforeReleasingAntenna() { }

    /**
     * update antenna listener (it could be set to background notification from previous activity )
     */
    @Override
    protected void onStarted() {
        super.onStarted();
        // Unlike onResumed, this reads the current antenna rather than the field, so it also works
        // when the field was never set.
        Antenna antenna = Antenna.getCurrent(this);
        if (antenna != null) {
            antenna.setListener(this);
        }
    }

    /**
     * restores the connected view on the first active state after a disconnection, otherwise updates the view
     */
    @Override
    public final void onStateChanged(Antenna.State state, Antenna.State previousState) {
        // Any state other than CLOSED, IDLE or INITIALIZING, seen while the flag is null or false,
        // counts as a reconnection. For example, a disconnect sets the flag to false, and a
        // following READY then rebuilds the connected view instead of reaching the seeking branch.
        // The early return skips the switch for that event.
        if ((wasConnected == null || !wasConnected) && state != Antenna.State.CLOSED && state != Antenna.State.IDLE && state != Antenna.State.INITIALIZING) {
            wasConnected = true;
            v("restoring on connected state");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.bluetooth_connected, false);
                    onConnected();
                }
            });
            return;

        }

        // States not listed here leave the view unchanged.
        switch (state) {
            case SEEKING_STATION:
            case READY: {
                displaySeekingView();
                break;
            }
            case NO_STATIONS:
                onNoStationsAvailable();
                break;
            case PLAYING_MUSIC: {
                setSignal(antenna.getLastSignalStrength());
                if (antenna.getPlayedStation() != null) {
                    onPlayedStationChanged(antenna.getPlayedStation());
                } else {
                    // With no played station known yet, it is asked of the antenna instead of
                    // clearing the subclass's view.
                    antenna.requestPlayedStation();
                }
                break;
            }
        }
    }

    /**
     * Hook for subclasses; by default it only logs.
     */
    protected void onNoStationsAvailable() {
        d("no stations - no handler");
    }


    /**
     * A null signal shows the no-signal panel, and a null station tells the subclass that nothing
     * is playing.
     */
    private void displaySeekingView() {
        i("enabling seeking view");
        setSignal(null);
        onPlayedStationChanged(null);
    }

    /**
     * Shows the content and then takes the first matching case: upgrading, no stations, playing,
     * seeking, or nothing playing with no saved station. Only the last three cases end with a
     * request for the antenna state.
     */
    private void onConnected() {
        v("on connected");

        contentView.setVisibility(View.VISIBLE);
        antennaUnavailablePanel.setVisibility(View.GONE);

        setSignal(antenna.getLastSignalStrength());

        if (antenna.isUpgrading()) {
            d("antenna connected but upgrading boolean is true");
            showToast(R.string.swipe_down_to_scan, true);

        } else if (antenna.getState() == Antenna.State.NO_STATIONS) {
            onNoStationsAvailable();

        } else {

            if (antenna.isPlayingMusic()) {
                i("antenna is playing music");
                if (antenna.getPlayedStation() != null) {
                    onPlayedStationChanged(antenna.getPlayedStation());
                } else {
                    antenna.requestPlayedStation();
                }
            } else if (antenna.getState() == Antenna.State.SEEKING_STATION) {
                displaySeekingView();

            } else if (settings().getLastSelectedStation() == null) {
                d("nothing seems to be playing");
                showToast(R.string.swipe_down_to_scan, true);

            }
            antenna.requestAntennaState();
        }
    }

    /**
     * Each bar lights at its own threshold of 0, 20, 40, 60 and 80 percent. For 45, bars 0 to 2
     * are lit and bars 3 and 4 are dark. A null value only swaps in the no-signal panel and leaves
     * the bar images as they were.
     */
    private void setSignal(Integer strengthPercentage) {

        if (signalPanel != null) {

            Helper.setVisibility(noSignalPanel, strengthPercentage == null);
            Helper.setVisibility(signalPanel, strengthPercentage != null);
            if(strengthPercentage != null) {
                signalBar0Icon.setImageResource(strengthPercentage >= 0 ? R.drawable.signal_ok_0 : R.drawable.signal_ko_0);
                signalBar1Icon.setImageResource(strengthPercentage >= 20 ? R.drawable.signal_ok_1 : R.drawable.signal_ko_1);
                signalBar2Icon.setImageResource(strengthPercentage >= 40 ? R.drawable.signal_ok_2 : R.drawable.signal_ko_2);
                signalBar3Icon.setImageResource(strengthPercentage >= 60 ? R.drawable.signal_ok_3 : R.drawable.signal_ko_3);
                signalBar4Icon.setImageResource(strengthPercentage >= 80 ? R.drawable.signal_ok_4 : R.drawable.signal_ko_4);
            }
        }
    }

    @Override
    public void onDisconnected() {
        // Only the first disconnect after a connection, or before any state was seen, updates the
        // view, and so does one that reaches a screen still showing its content, such as a screen
        // opened after another one saw the link go. Further disconnects are ignored until an
        // active state sets the flag back to true.
        if (wasConnected == null || wasConnected || contentView.getVisibility() == View.VISIBLE) {
            // The flag is cleared before the view change is posted, so a second disconnect
            // arriving before the runnable runs is filtered out unless the content is still
            // visible.
            wasConnected = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    v("On disconnected");
                    setSignal(null);
                    antennaUnavailablePanel.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * update antenna listener (it could be set to background notification from previous activity )
     */
    @Override
    protected void onResumed() {
        super.onResumed();
        // Uses the field, so nothing is registered when onCreated finished early without an
        // antenna.
        if (antenna != null) {
            antenna.setListener(this);
        }
    }


    @Override
    public void onReconnectTimeout() {
        showToast(R.string.connection_timeout, false);

        i("disconnected, lets prompt for bluetooth devices !");

        // The antenna is closed before this screen finishes and the chooser is opened, so the user
        // must pick a device again.
        antenna.close();
        finish();
        Intent devicesListIntent = new Intent(this, ChooseAntennaActivity.class);
        forceStartActivity(activity, devicesListIntent);


    }

    @Override
    public void onTrackInfosAvailable(TrackInfos trackInfos) {
    }

    @Override
    public void onSignalStrengthAvailable(int strengthPercentage) {
        // The percentage feeds setSignal directly.
        i("signal strength is " + strengthPercentage + "%");
        setSignal(strengthPercentage);
    }

    @Override
    public void onStationFrequencyAvailable(String freq) {

    }

    @Override
    public void onPlayedStationChanged(Station station) {
    }

    @Override
    public void onStationListEndReached() {
    }

    @Override
    public void onScanStarted() {
        i("scan started");
        showScanView();
    }

    @Override
    public void onVolumeChanged() {
    }

    /**
     * Each frequency update makes sure the overlay is showing, which does nothing once it is
     * visible, and then overwrites the status and frequency texts.
     */
    @Override
    public void onScanFrequency(final String frequency) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showScanView();
                v("updating frequency: " + frequency);
                scanProgressStatusText.setText(R.string.scanning_frequency);
                scanFrequencyText.setText(frequency);
            }
        });
    }

    /**
     * Final so that subclasses react through onScanReleased rather than replacing the overlay
     * handling.
     */
    @Override
    public final void onScanFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                i("hide scan view");
                hideScanWaitView();
                onScanReleased();
            }
        });
    }

    /**
     * Hides both the overlay and the unavailable panel, and only when the layout has an overlay.
     */
    private void hideScanWaitView() {
        if (scanProgressOverlay != null) {
            antennaUnavailablePanel.setVisibility(View.GONE);
            scanProgressOverlay.setVisibility(View.GONE);

        }
    }

    /**
     * Acts only when the overlay is not yet visible, so repeated calls do not clear the frequency
     * text again. It shows the unavailable panel together with the overlay and hides the content.
     */
    private void showScanView() {
        if (scanProgressOverlay == null) {
            w("scan components unavailable");
        } else if (scanProgressOverlay.getVisibility() != View.VISIBLE) {
            scanFrequencyText.setText("");
            scanProgressOverlay.setVisibility(View.VISIBLE);
            antennaUnavailablePanel.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCarFound(Car car) {
    }

    @Override
    public void onCarPairingAuthenticationRequest(final String macAddress) {
        // The PIN typed into this dialog is sent with the car's MAC address when OK is pressed;
        // cancel sends nothing.
        View dialogContent = View.inflate(activity, R.layout.dialog_car_pairing_pin_input, null);
        final EditText pinField = dialogContent.findViewById(R.id.car_pairing_pin);
        new AlertDialog.Builder(current())
                .setView(dialogContent)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        i("selected pin: " + pinField.getText());
                        antenna.authenticateCarPairing(macAddress, pinField.getText());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();

    }

    @Override
    public void onCarPairedWithAntenna() {
        showToast(R.string.car_paired_with_antenna, true);
    }

    /**
     * Default handlers for these events only log; subclasses may override them.
     */
    @Override
    public void onCarsScanFinished() {
        i("cars scan ended - no handler");
    }

    @Override
    public void onRequestedStationUnavailable() {
        i("requested station unavailable - no handler");
    }

    @Override
    public void onCarPairingWithAntennaFailed() {
        showToast(R.string.car_pairing_with_antenna_failed, true);
    }
}
