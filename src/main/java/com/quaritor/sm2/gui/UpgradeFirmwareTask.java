/*
 * Downloads the firmware named by the single task parameter into the app's files directory, then
 * has the current antenna install it. Progress is reported on one scale: the download fills 0–50%
 * and the installation fills 50–100%. A static field holds the task started by launch, so
 * isRunning can report it; each completion path clears it only if it still points at this task. A
 * failure cancels the task and leaves a message resource id, which onCancelled shows as a toast.
 * Progress, hiding and toasts go to whichever AbstractActivity is current, and are skipped when
 * there is none.
 */
package com.quaritor.sm2.gui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quaritor.sm2.Callback;
import com.quaritor.sm2.R;
import com.quaritor.sm2.domain.Antenna;
import com.quaritor.sm2.domain.AntennaUpgradeListener;
import com.quaritor.sm2.domain.FirmwareFilesRepository;

import java.io.File;

/**
 * Asynchronously download and update program on the antennas.
 *
 */
public class UpgradeFirmwareTask extends AsyncTask<String, Integer, Void> implements AntennaUpgradeListener {
    private static final String TAG = "SmartAntenna_UpgradeFirmwareTask";

    private Context context;
    private File filesDir;
    private static UpgradeFirmwareTask current;
    private Integer cancelMessageResId;

    public UpgradeFirmwareTask(Context context, File filesDir) {
        this.context = context;
        this.filesDir = filesDir;
    }

    /**
     * @return true if there is a current upgrade task running.
     */
    public static synchronized boolean isRunning() {
        return current != null;
    }

    public static synchronized void launch(Context context, String firmwareFullName) {
        // The application context lets the task outlive the launching activity. A second launch
        // replaces current even while an earlier task is still running.
        current = new UpgradeFirmwareTask(context.getApplicationContext(), context.getFilesDir());
        current.execute(firmwareFullName);
    }

    @Override
    protected Void doInBackground(String... params) {
        String firmwareFullName = params[0];
        // A firmware name "abc" is written to filesDir/abc.srec.
        File out = new File(filesDir, firmwareFullName + ".srec");
        boolean succeeded = FirmwareFilesRepository.instance().downloadFirmware(firmwareFullName, out, new Callback<Integer>() {
            @Override
            public void call(Integer progressPercentage) {
                Log.v(TAG, "firmware download: " + progressPercentage + "%");
                // scale result up to 50% because upgrading will be another 50% of this asynctask
                publishProgress(progressPercentage / 2);
            }
        });

        if (!succeeded) {
            cancelMessageResId = R.string.download_failed;
            // cancel(false) does not interrupt this thread: the method still returns normally, and
            // because the task is cancelled, onCancelled runs instead of onPostExecute.
            cancel(false);
        } else {
            Antenna antenna = Antenna.getCurrent(context);
            // A missing antenna counts as a failed upgrade. Passing this as the listener routes
            // installation progress to onUpgradeProgress.
            boolean upgradeSuccess = antenna != null && antenna.upgrade(out.getAbsolutePath(), this);
            if (!upgradeSuccess) {
                cancelMessageResId = R.string.upgrade_installation_failed;
                cancel(false);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        AbstractActivity activity = AbstractActivity.current();
        if (activity != null) {
            activity.displayProgress(values[0]);
        }
    }

    @Override
    public void onUpgradeProgress(final int progressPercentage) {
        final AbstractActivity activity = AbstractActivity.current();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // scale result up to 100% (for upgrading, we are only at 50% of this asynctask)
                    activity.displayProgress((int) (50.0 + progressPercentage / 2.0));
                }
            });
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        clearCurrent();
        AbstractActivity activity = AbstractActivity.current();
        if (activity != null) {
            activity.hideProgress();
        }
    }

    @Override
    protected void onCancelled() {
        clearCurrent();
        AbstractActivity activity = AbstractActivity.current();
        if (activity != null) {
            activity.hideProgress();
            // A cancel that set no message, such as one from outside the task, falls back to the
            // generic error text.
            activity.showToast(cancelMessageResId == null ? R.string.error_occurred : cancelMessageResId, true);
        }
    }

    /**
     * Forgets this task once it is finished, so that isRunning() reports it no longer.
     */
    private void clearCurrent() {
        synchronized (UpgradeFirmwareTask.class) {
            // The identity check stops an older task that finishes late from clearing a newer task
            // started by launch.
            if (current == this) {
                current = null;
            }
        }
    }
}
