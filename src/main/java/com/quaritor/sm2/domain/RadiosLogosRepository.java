package com.quaritor.sm2.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quaritor.sm2.Callback;
import com.quaritor.sm2.gui.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Radios logos repository. Manages a logos directory where downloaded radios logos are stored.
 */
public class RadiosLogosRepository extends AbstractRepository {

	/**
	 * Singleton instance.
	 */
	private static RadiosLogosRepository instance;

	/**
	 * Connectivity manager.
	 */
	private ConnectivityManager connectivityManager;

	/**
	 * Telephony manager.
	 */
	private TelephonyManager telephonyManager;

	/**
	 * Application settings.
	 */
	private AppSettings settings;

	/**
	 * Logos directory.
	 */
	private File logosDir;

	/**
	 * Listener.
	 */
	private Listener listener = new Listener() {

		@Override
		public void onLogoAvailable(Station station) {
			// nothing to do here
		}
	};

	/**
	 * Map containing radio stations as keys and radio station last logo check timestamps as
	 * values.
	 */
	private Map<Station, Long> lastStationCheckTimestamps = new HashMap<Station, Long>();

	/**
	 * Executor.
	 */
	private ExecutorService executor;

	/**
	 * Private constructor.
	 * 
	 * @param connectivityManager Connectivity manager
	 * @param telephonyManager Telephony manager
	 * @param settings Settings
	 * @param applicationFilesDirectory Application files directory, parent of the logos directory
	 */
	private RadiosLogosRepository(ConnectivityManager connectivityManager, TelephonyManager telephonyManager, AppSettings settings,
			File applicationFilesDirectory) {
		super();
		this.connectivityManager = connectivityManager;
		this.telephonyManager = telephonyManager;
		this.settings = settings;
		// The logos directory sits under the application files directory; mkdirs is harmless when
		// it already exists.
		this.logosDir = new File(applicationFilesDirectory, "logos");
		this.logosDir.mkdirs();
		// A single worker runs logo checks one at a time, in the order they were submitted, and
		// never on the caller's thread.
		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Returns the singleton instance.
	 * 
	 * @param context Android context object
	 * @return Repository instance
	 */
	public synchronized static RadiosLogosRepository instance(Context context) {
		// Only the first call builds the instance; contexts passed later are ignored.
		if (instance == null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			instance = new RadiosLogosRepository(connectivityManager, telephonyManager, AppSettings.instance(context), context.getFilesDir());
		}

		return instance;
	}

	/**
	 * Sets the logo available component listener.
	 * 
	 * @param listener Listener
	 */
	public void setOnLogoAvailableListener(Listener listener) {
		// The default listener does nothing, so the task can notify without a null check unless
		// null is passed here.
		this.listener = listener;
	}

	/**
	 * Returns a radio logo.<br/>
	 * Checks for logo update if required.
	 * 
	 * @param station Radio station to get logo
	 * @return Logo
	 */
	public Bitmap getLogo(Station station) {
		try {
			Log.i(TAG, "checking logo for station: " + station);
			// The logo file is named after the station uid (serviceId_scid_shortName), so renaming
			// a station's short name points it at a different file.
			File logoFile = new File(logosDir, station.getUid());
			// The check runs in the background, so this call still returns the current file or
			// null. A newer logo is announced later through the listener.
			if (shouldCheckLogoUpdate(logoFile, station)) {
				checkLogoUpdateInBackground(station, logoFile);
			}
			if (logoFile.exists()) {
				Log.i(TAG, "logo exists for station: " + station);
				FileInputStream fis = new FileInputStream(logoFile);
				try {
					return BitmapFactory.decodeStream(fis);
				} finally {
					fis.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "logo download error occurred", e);
		}

		return null;
	}

	/**
	 * Checks if an automatic logo update should be performed.
	 * 
	 * @param logoFile Logo file to check for update
	 * @return True if update should be performed
	 */
	private boolean shouldCheckLogoUpdate(File logoFile, Station station) {
		// check preferences
		if (!settings.isLogosDownloadAllowed()) {
			Log.i(TAG, "wont check " + station.getShortName() + " logo update - disabled by user configuration");

		} else if (logoFile.exists() && new Date().getTime() - logoFile.lastModified() < 3600000L) {
			// only check once per hour per station
			Log.i(TAG, "wont check " + station.getShortName() + " logo update - already updated recently");

		} else {
			// check if already checked
			Long lastCheckTimestamp = lastStationCheckTimestamps.get(station);
			// A station is re-checked at most once per 24 hours (86400000 ms). This is kept in
			// memory only and resets when the process restarts.
			if ((lastCheckTimestamp != null && System.currentTimeMillis() - lastCheckTimestamp < 86400000L)) {
				Log.i(TAG, "wont check " + station.getShortName() + " logo update - already checked recently");

			} else {
				// check network presence
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				boolean active = networkInfo != null && networkInfo.isConnected();
				if (!active) {
					Log.i(TAG, "wont check " + station.getShortName() + " logo update - no network connection");

				} else {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks for logo update in background.
	 * 
	 * @param logoFile Logo file to check for update
	 */
	private void checkLogoUpdateInBackground(Station station, File logoFile) {
		Log.i(TAG, "check logo update: " + station);
		// The check time is stored before the task is queued, so repeated calls within the window
		// do not queue duplicate checks. Keys follow Station.equals, which compares serviceId and
		// scid.
		lastStationCheckTimestamps.put(station, System.currentTimeMillis());
		executor.submit(new LogoUpdateCheckTask(station, logoFile));
	}

	/**
	 * Generates logo id given a radio station.
	 * 
	 * @param station Radio station to generate ID of
	 * @return Logo id
	 */
	private String generateLogoId(Station station) {
		String countryCode = Helper.getCurrentCountryIsoCode(telephonyManager);

		if (countryCode == null || countryCode.trim().isEmpty()) {
			// probably not connected to a standard network
			return null;

		} else {
			// For example, country "fr" and long name " Radio (One) " give "FR_radio__one_": the
			// name is trimmed, each quote, space, %, brace, parenthesis or bracket becomes "_",
			// and the result is lowercased.
			return countryCode.toUpperCase() + "_"
					+ station.getLongName().trim().replaceAll("[\" %\'\\{\\}\\(\\)\\[\\]]", "_").toLowerCase();
		}
	}

	/**
	 * Logo update check task.
	 */
	private class LogoUpdateCheckTask implements Runnable {

		/**
		 * logo file to be checked and potentially downloaded.
		 */
		private File logoFile;

		/**
		 * Related station.
		 */
		private Station station;

		/**
		 * Constructor.
		 * 
		 * @param station Related station
		 * @param logoFile logo file to be checked and potentially downloaded.
		 */
		public LogoUpdateCheckTask(Station station, File logoFile) {
			this.station = station;
			this.logoFile = logoFile;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			try {
				// generate radio ID
				String logoId = generateLogoId(station);
				if (logoId == null) {
					Log.w(TAG, "logo id cannot be generated - probably not connected to standard network");
					return;
				}

				// get local file timestamp
				Long localTimestamp = logoFile.lastModified() / 1000;

				// get last logo update
				String serverTimestampResponse = invoke("/get_last_logo_date.php", "radio_name", logoId);
				Long serverTimestamp = null;
				if (serverTimestampResponse != null && !serverTimestampResponse.equals("#MISSING#")) {
					// A non-numeric response throws here and the outer catch ends the check.
					serverTimestamp = Long.parseLong(serverTimestampResponse);
				}
				Log.i(TAG, logoId + " logo local timestamp: " + localTimestamp + " latest timestamp: " + serverTimestamp);

				// check no logo on server
				if (serverTimestamp == null) {
					Log.d(TAG, "no server logo - bye");
					return;
				}

				// check logo has not just been fetched. Restrict to 10s
				if (serverTimestamp - localTimestamp < 10) {
					Log.d(TAG, "logo was checked recently (" + (serverTimestamp - localTimestamp) + "s) - do not download");
					return;
				}

				// download logo
				Log.i(TAG, "downloading logo: /logos/" + logoId + ".png to " + logoFile);
				if (downloadFile("/logos/" + logoId + ".png", logoFile, Callback.none())) {
					Log.i(TAG, "logo download succeeded for radio " + logoId);
					// The listener is called on the executor thread, not the caller's thread.
					listener.onLogoAvailable(station);
				} else {
					Log.w(TAG, "logo download failed for radio " + logoId);
				}

			} catch (Exception e) {
				Log.e(TAG, "error during logo update", e);
			}
		}
	}

	/**
	 * Listener.
	 */
	public interface Listener {

		/**
		 * Called anytime a new logo is updated.
		 * 
		 * @param station Related station
		 */
		public void onLogoAvailable(Station station);
	}
}
