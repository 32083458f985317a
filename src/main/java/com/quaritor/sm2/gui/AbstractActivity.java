/*
 * Base class for the app's screens. It makes the lifecycle callbacks final and gives subclasses
 * the hooks onCreated, onStarted, onResumed, onPaused and onDestroyed instead. onCreate starts the
 * keep-alive service if needed, inflates the layout from getContentViewResourceId, caches the head
 * views and registers for logo events. onStart checks Bluetooth, runs a throttled firmware check
 * and publishes the activity in the static current field, which onStop clears. The firmware result
 * is shown on whatever current() returns at that moment. Subclasses also share a progress dialog,
 * a pull-down gesture on the head, and navigation helpers that start screens from the application
 * context.
 */
package com.quaritor.sm2.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaritor.sm2.R;
import com.quaritor.sm2.communication.BluetoothConnectionKeepAliveService;
import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.domain.AppSettings;
import com.quaritor.sm2.domain.FirmwareFilesRepository;
import com.quaritor.sm2.domain.RadiosLogosRepository;
import com.quaritor.sm2.domain.Station;
import com.quaritor.sm2.gui.swipe.OnSwipeListener;
import com.quaritor.sm2.gui.swipe.SwipableLayout;
import com.quaritor.sm2.gui.util.Fonts;
import com.quaritor.sm2.gui.util.Helper;

import java.util.Date;
import java.util.concurrent.Callable;

public abstract class AbstractActivity extends Activity implements RadiosLogosRepository.Listener {
    /**
     * Request code for the Bluetooth enable prompt. onActivityResult calls onBluetoothEnabled only
     * when this code comes back together with RESULT_OK.
     */
    protected final static int RESULT_BLUETOOTH_ENABLED = 3;

    /** refer to launcher activity key to go back to previous activity on exit */
    protected static final String EXTRA_PREVIOUS_ACTIVITY_KEY = "EXTRA_PREVIOUS_ACTIVITY_KEY";
    /**
     * Static, so one check at a time covers all screens. It is set before the background task
     * starts and cleared in that task's finally block.
     */
    private static boolean isCheckingFirmwareUpdate;
    /**
     * Becomes true in onStart and onResume, and false in onPause.
     */
    protected boolean visible;
    protected HeadDots headDots;
    /**
     * Built from the runtime subclass, so a ChooseAntennaActivity instance logs under
     * "SmartAntenna_ChooseAntennaActivity".
     */
    protected String tag = "SmartAntenna_" + getClass().getSimpleName();
    /**
     * Lets anonymous inner classes reach the activity, since this inside them means the inner
     * object.
     */
    protected final AbstractActivity activity = this;
    private ProgressDialog progressDialog;
    /**
     * Guards the creation and clearing of progressDialog in displayProgress and hideProgress.
     */
    private Object progressLock = new Object();
    protected View frameView;
    protected View headPanel;
    private View headBackgroundExtension;
    /**
     * @see current
     */
    protected static AbstractActivity current;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Turns off HTTP keep-alive for the whole process before any network call, including the
        // firmware check.
        System.setProperty("http.keepAlive", "false");

        // The static flag keeps this from starting the service again while it reports itself
        // active.
        if (!BluetoothConnectionKeepAliveService.active) {
            d("starting (again?) service watch dog");
            startService(new Intent(this, BluetoothConnectionKeepAliveService.class));
        }

        super.onCreate(savedInstanceState);
        v("onCreate");
        // Must run before setContentView; the platform rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getContentViewResourceId());
        this.frameView = getWindow().getDecorView().findViewById(android.R.id.content);
        // The layout from getContentViewResourceId is expected to contain these ids.
        // setHeadExpandedHeight, for one, dereferences headBackgroundExtension directly.
        this.headDots = findViewById(R.id.head_dots);
        this.headPanel = findViewById(R.id.head);
        this.headBackgroundExtension = findViewById(R.id.head_background_extension);
        RadiosLogosRepository.instance(this).setOnLogoAvailableListener(this);
        // Runs last, so subclass setup can rely on the views cached above and the listener
        // registration.
        onCreated(savedInstanceState);
    }

    protected void setHeadExpandedHeight(int height) {
        // Assigning the same params object back through setLayoutParams is what triggers a new
        // layout at the changed height.
        headBackgroundExtension.getLayoutParams().height = height;
        headBackgroundExtension.setLayoutParams(headBackgroundExtension.getLayoutParams());
    }

    protected void onCreated(Bundle savedInstanceState) {
    }

    @Override
    protected final void onStart() {
        super.onStart();
        v("onStart");
        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This may call finish(), but onStart goes on anyway: the firmware check, the current
        // assignment and onStarted still run.
        checkBluetoothAvailability();
        // false means the four-hour throttle applies.
        checkFirmwareUpdate(false);

        visible = true;
        // Written under the class lock that current() also uses, so other threads see the latest
        // started activity.
        synchronized (AbstractActivity.class) {
            current = this;
        }
        onStarted();
    }

    /**
     * Returns the most recently started activity that has not yet been stopped, or null.
     */
    public static AbstractActivity current() {
        synchronized (AbstractActivity.class) {
            return current;
        }
    }

    protected void onStarted() {
    }

    private void checkBluetoothAvailability() {
        // The whole check is skipped in debug-without-antenna mode. A device with no adapter gets
        // a toast and the screen finishes. A disabled adapter is checked again after
        // Helper.sleep(500), and the system prompt opens only if it is still off. The prompt's
        // answer comes back through onActivityResult.
        if (!settings().isDebugWithNoAntenna()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                showToast(R.string.msg_bluetooth_unavailable, true);
                finish();
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                Helper.sleep(500);
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, RESULT_BLUETOOTH_ENABLED);
                }
            }
        }
    }


    protected void checkFirmwareUpdate(boolean userInitiated) {
        // A check requires upgrades to be enabled and a non-empty current firmware name. It also
        // needs either four hours since the last check or a user request, no check already
        // running, and a connected network.
        if (!settings().isFirmwareUpgradeEnabled()) {
            i("firmware upgrade disabled - abort");
            return;
        }
        // check for updates
        Date lastCheck = settings().getLastFirmwareUpdateCheckDate();
        // 4 * 3600 * 1000 = 14,400,000 ms, which is four hours. With a check three hours ago, an
        // automatic start skips, while userInitiated true still proceeds. A null date, meaning no
        // check yet, always counts as time.
        boolean isTime = lastCheck == null || new Date().getTime() - lastCheck.getTime() > 4 * 3600 * 1000;
        i("check firmware updates: did user initiate it ? " + userInitiated + " is it time? " + isTime + ", is it already checking? " + isCheckingFirmwareUpdate + " lastCheckDate=" + lastCheck + " current=" + settings().getFirmwareFullName());
        if ((isTime || userInitiated) && !isCheckingFirmwareUpdate && settings().getFirmwareFullName() != null && !settings().getFirmwareFullName().equals("")) {
            i("should check firmware updates");

            if (isNetworkConnected()) {
                i("network available - checking firmware updates");
                // The date is stamped before the request, so a failed download still counts toward
                // the throttle. With no network nothing is stamped, and the next start tries
                // again.
                settings().setLastFirmwareUpdateCheckDate(new Date());
                isCheckingFirmwareUpdate = true;
                // The background step stores the latest name for launchFirmwareUpdate and returns
                // true only when it differs from the installed name. It returns null when they
                // match, when the name is null, or on an exception.
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            String lastFirmwareFullName = FirmwareFilesRepository.instance().getLastFirmwareFullName();
                            i("last firmware version: " + lastFirmwareFullName + " current=" + settings().getFirmwareFullName());
                            settings().setLastFirmwareFullName(lastFirmwareFullName);
                            if (lastFirmwareFullName != null && !settings().getFirmwareFullName().equals(lastFirmwareFullName)) {
                                return true;
                            }
                        } catch (Exception e) {
                            e("cannot check firmware update", e);
                        } finally {
                            // Runs whether the fetch succeeded or threw, so a failure does not
                            // block later checks.
                            isCheckingFirmwareUpdate = false;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // A null result covers both "up to date" and a failed fetch, and both show
                        // the no-update toast on this activity.
                        if (result != null && result) {
                            // The prompt appears only when there is a current antenna whose state
                            // is neither CLOSED nor IDLE. The dialog is built on current(), so it
                            // shows on the screen in front rather than on the one that started the
                            // check.
                            if (Antenna.getCurrent(current()) != null && Antenna.getCurrent(current()).getState() != Antenna.State.CLOSED && Antenna.getCurrent(current()).getState() != Antenna.State.IDLE) {
                                Log.i(tag, "new version available, prompt user - activity=" + current());
                                if (current() != null) {
                                    new AlertDialog.Builder(current())
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle(R.string.question)
                                            .setMessage(R.string.firmware_update_available_question)
                                            .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Runs on the activity that started the check, with
                                                    // the name saved by the background step.
                                                    launchFirmwareUpdate();
                                                }
                                            }).setNegativeButton(R.string.cancel, null).show();
                                }
                            } else {
                                d("antenna not ready to upgrade, waiting configuration panel");
                            }
                        } else {
                            d("no antenna firmware upgrade");
                            showToast(R.string.no_firmware_update_available, true);
                        }
                    }

                }.execute();
            }
        }
    }

    public void launchFirmwareUpdate() {
        // Reads the latest firmware name that the background check stored in settings.
        UpgradeFirmwareTask.launch(activity, settings().getLastFirmwareFullName());
    }

    protected void showToast(int msgResId, boolean longDisplayTime) {
        // Skips the toast once the activity is finishing.
        if (!isFinishing()) {
            Toast.makeText(this, msgResId, longDisplayTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        v("onResume");
        visible = true;
        onResumed();
    }

    protected void onResumed() {
    }

    @Override
    protected final void onStop() {
        super.onStop();
        v("onStop");
        // Cleared only if this activity is still current; the lock makes the check and the write
        // happen together. When the next screen's onStart runs before this onStop, the newer
        // screen stays current.
        if (current == this) {
            synchronized (AbstractActivity.class) {
                if (current == this) {
                    current = null;
                }
            }
        }
    }

    @Override
    protected final void onPause() {
        super.onPause();
        v("onPause");
        // visible stays false from here until the next onResume.
        visible = false;
        onPaused();
    }

    protected void onPaused() {
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        v("onRestart");
    }

    /**
     * Layout inflated by onCreate. Subclasses choose it, and it must contain the head ids looked
     * up there.
     */
    protected abstract int getContentViewResourceId();

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Dismisses any open progress dialog before the window goes away.
        hideProgress();
        v("onDestroy");
        onDestroyed();
    }

    protected void onDestroyed() {
    }

    /**
     * v, d and i all log at info level under the same tag.
     */
    protected void v(String msg) {
        Log.i(tag, msg);
    }

    protected void d(String msg) {
        Log.i(tag, msg);
    }

    protected void i(String msg) {
        Log.i(tag, msg);
    }

    protected void w(String msg) {
        Log.w(tag, msg);
    }

    protected void e(String msg) {
        Log.e(tag, msg);
    }

    protected void e(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    protected int getResourceId(String category, String name) {
        return Helper.getResourceId(getResources(), category, name);
    }

    protected int getDrawableResourceId(String name) {
        return Helper.getDrawableResourceId(getResources(), name);
    }

    protected AppSettings settings() {
        return AppSettings.instance(this);
    }

    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected Typeface font(Fonts.Types fontType) {
        return Fonts.get(getAssets(), fontType);
    }

    protected View getContentView() {
        return frameView;
    }

    protected void setHeaderBorderMargin(int margin) {
        // Posts the redraw to the UI thread, so any thread can call this.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AbstractActivity.this.headDots.invalidate();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        d("Activity result: " + requestCode + " => " + resultCode);
        // Only an accepted Bluetooth prompt reaches the hook; a refusal is logged and nothing else
        // happens.
        if (requestCode == RESULT_BLUETOOTH_ENABLED && resultCode == RESULT_OK) {
            onBluetoothEnabled();
        }
    }

    protected void onBluetoothEnabled() {
    }

    protected void forceStartActivity(Class<?> newActivityClass) {
        forceStartActivity(new Intent(activity, newActivityClass));
    }

    protected void forceStartActivity(Intent intent) {
        forceStartActivity(activity, intent);
    }

    public static void forceStartActivity(Context context, Intent intent) {
        // setFlags replaces any flags already on the intent. NEW_TASK is needed because the start
        // goes through the application context, and REORDER_TO_FRONT brings an existing instance
        // forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.getApplicationContext().startActivity(intent);
    }

    public void onConfigurationClicked(View source) throws Exception {
        i("onConfigurationClicked");
        Intent intent = new Intent(activity, ConfigurationActivity.class);
        // Records this screen's class so that goBackToPreviousActivity can return here from the
        // extras.
        intent.putExtra(EXTRA_PREVIOUS_ACTIVITY_KEY, getClass().getName());
        finish();
        forceStartActivity(this, intent);
    }

    protected void setOnPullDownListener(final Runnable onPulledDown, final Callable<Boolean> isAvailable) {
        final SwipableLayout contentPanel = findViewById(R.id.frame);
        // Also sets the scale for the head stretch, since the ratio below divides by log(2 * 150).
        contentPanel.setMinimumDistanceToSwipe(150);
        contentPanel.setOnSwipeListener(new OnSwipeListener() {
            private static final float MAX_HEAD_EXTENSION = 50f;

            @Override
            public boolean onMoveProgress(PointF startSwipingPoint, SwipableLayout.Direction direction, double amount) {
                try {
                    // Checked on every move event. If the call throws, the error is logged and the
                    // gesture goes on as if it were available.
                    if (!isAvailable.call()) {
                        i("pull down refused, not available");
                        setHeadExpandedHeight(0);
                        return false;
                    }
                } catch (Exception e) {
                    Log.e("SmartAntenna_AbstractActivity", "cannot detect pull down availability", e);
                }

                // Only gestures that start inside the head panel stretch it, and the head
                // collapses otherwise.
                if (!Helper.isPointInsideView(startSwipingPoint.x, startSwipingPoint.y, headPanel)) {
                    i("swipe refused, not started in head x=" + startSwipingPoint.x + " y=" + startSwipingPoint.y + " headPanel=" + Helper.rectangleToString(headPanel));
                    setHeadExpandedHeight(0);
                    return false;
                }

                // Stretching grows with the log of the distance. At amount 300 the ratio is
                // log(300)/log(300)/1.5 ≈ 0.667, giving 33 px. At 150 it is about 0.586, giving 29
                // px.
                double slowDownRatio = Math.log(amount) / Math.log(2 * contentPanel.getMinimumDistanceToSwipe()) / 1.5d;
                setHeadExpandedHeight((int) (MAX_HEAD_EXTENSION * slowDownRatio));

                // The base listener's answer decides whether the gesture continues.
                return super.onMoveProgress(startSwipingPoint, direction, amount);
            }

            @Override
            public void onSwipeDown() {
                d("pulled down");
                setHeadExpandedHeight(0);
                // The head collapses before the caller's action runs.
                onPulledDown.run();
            }

            @Override
            public void onSwipeCancelled() {
                setHeadExpandedHeight(0);
            }
        });
    }

    protected void setHeadWings(boolean visible, boolean isLeftActive, boolean isRightActive) {
        // INVISIBLE keeps the wings' layout space, so the head does not shift when they are
        // hidden.
        findViewById(R.id.head_left_wing).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.head_right_wing).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        ((ImageView) findViewById(R.id.head_background)).setImageResource(visible ? R.drawable.head_noshadows : R.drawable.head);
        ((ImageView) findViewById(R.id.left_wing_icon)).setImageResource(isLeftActive ? R.drawable.antenna_selected : R.drawable.antenna);
        ((ImageView) findViewById(R.id.right_wing_icon)).setImageResource(isRightActive ? R.drawable.car_selected : R.drawable.car);
    }

    /**
     * Target for layout onClick attributes that should swallow a click.
     */
    public final void doNothing(View v) {
    }

    protected String getAttributesNamespace() {
        return Helper.getAttributesNamespace(this);
    }

    /**
     * The dialog is created once, under the lock, and later calls only update the text. For 42 the
     * message is upgrade_status_percent formatted with "42".
     */
    public void displayProgress(Integer progressPercentage) {
        v("display progress: " + progressPercentage);
        synchronized (progressLock) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(activity, "", "");
            }
        }
        progressDialog.setMessage(getString(R.string.upgrade_status_percent, "" + progressPercentage));
    }

    /**
     * Does nothing when no dialog is shown; onDestroy calls it.
     */
    public void hideProgress() {
        v("hide progress progressDialog=" + progressDialog);
        synchronized (progressLock) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onLogoAvailable(Station station) {
        i("logo is now available for: " + station + " - no handler");
    }

    /**
     * Finishes first, then returns to the class named in the extras. With no class named there, or
     * when that class is not found, the next screen depends on whether the current antenna is
     * connected and ready.
     */
    protected void goBackToPreviousActivity() {
        // finish() runs first, then the next screen is started. A missing or unknown class name
        // falls through to the antenna-based choice.
        finish();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString(EXTRA_PREVIOUS_ACTIVITY_KEY) != null) {
            try {
                String activityClassName = extras.getString(EXTRA_PREVIOUS_ACTIVITY_KEY);
                Class<?> previousActivityClass = Class.forName(activityClassName);
                forceStartActivity(previousActivityClass);
                return;
            } catch (ClassNotFoundException e) {
                Log.w(tag, "cannot go back to previous activity", e);
            }
        }
        // No antenna, or one not connected and ready, leads to ChooseAntennaActivity; otherwise
        // RadioDetailsActivity opens.
        if (Antenna.getCurrent(activity) == null || !Antenna.getCurrent(activity).isConnectedAndReady()) {
            forceStartActivity(ChooseAntennaActivity.class);
        } else {
            forceStartActivity(RadioDetailsActivity.class);
        }
    }

    protected boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network.
        return networkInfo != null && networkInfo.isConnected();
    }
}
