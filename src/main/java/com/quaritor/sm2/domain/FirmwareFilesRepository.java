/*
 * Singleton repository for firmware files: it asks an endpoint path, through the inherited invoke,
 * for the latest firmware's full name, and downloads a named firmware through the inherited
 * downloadFile while passing progress on.
 */
package com.quaritor.sm2.domain;

import android.util.Log;

import com.quaritor.sm2.Callback;

import java.io.File;

public class FirmwareFilesRepository extends AbstractRepository  {

	private static final FirmwareFilesRepository instance = new FirmwareFilesRepository();
	
	private FirmwareFilesRepository() { }
	
	public static FirmwareFilesRepository instance() {
		return instance;
	}

	/**
	 * Returns the full name of the latest version of the firmware
	 */
	public String getLastFirmwareFullName() {
		return invoke("/get_last_firmware_version.php");
	}
	
	public boolean downloadFirmware(String firmwareFullName, File destinationFile, Callback<Integer> onProgressPercentage) {
		Log.i(TAG, "starting firmware download: " + firmwareFullName + " to " + destinationFile);
		// The path is built as /firmwares/<name>.srec, so the name fw gives /firmwares/fw.srec;
		// the boolean comes straight from downloadFile.
		return downloadFile("/firmwares/" + firmwareFullName + ".srec", destinationFile, onProgressPercentage);
	}

}
