package com.quaritor.sm2.domain;

import com.quaritor.sm2.communication.AntennaAsynchronousActionListener;

/**
 * Interface allowing notification of events related to the search of stations on an antenna.
 * 
 */
public interface AntennaStationsScanListener extends AntennaAsynchronousActionListener {

	/**
	 * Called for each station the scan finds.
	 */
	public void onStationFound(Station station);

	/**
	 * Reports each frequency as it is scanned.
	 */
	public void onFrequencyScanned(String frequency);
}
