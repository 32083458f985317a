package com.quaritor.sm2.domain;

/**
 * Interface allowing the notification of asynchronous events for an antenna model.
 * 
 */
public interface AntennaListener {

	/**
	 * A Scan has been started with the car.
	 */
	void onScanStarted();

	/**
	 * A Scan has finished with the car.
	 */
	void onScanFinished();

	/**
	 * A Car has been found with a Scan.
	 */
	void onCarFound(Car car);

	/**
	 * List of Cars has finished to be scanned.
	 */
	void onCarsScanFinished();

	/**
	 * The station corresponding to the specified frequency was played.
	 * 
	 * @param frequency
	 *            the frequency of the station being played
	 */
	@SuppressWarnings("UnusedParameters")
	void onStationFrequencyAvailable(String frequency);

	/**
	 * Frequency in the scan process
	 * 
	 */
	@SuppressWarnings("UnusedParameters")
	void onScanFrequency(String frequency);

	/**
	 * Update signal strength to display in the UI
	 * 
	 */
	@SuppressWarnings("UnusedParameters")
	void onSignalStrengthAvailable(int signalStrength);

	/**
	 * A track information update is available.
	 * 
	 * @param trackInfos
	 *            the new information about the track that is currently played
	 */
	@SuppressWarnings("UnusedParameters")
	void onTrackInfosAvailable(TrackInfos trackInfos);

	/**
	 * Station list end has been reached.
	 */
	void onStationListEndReached();

	/**
	 * The antenna volume has changed.
	 */
	void onVolumeChanged();

	/**
	 * The antenna authentication is requested.
	 */
	@SuppressWarnings("UnusedParameters")
	void onCarPairingAuthenticationRequest(String code);

	/**
	 * The antenna pairing with car succeeded.
	 */
	void onCarPairedWithAntenna();

	/**
	 * The antenna pairing with car failed.
	 */
	void onCarPairingWithAntennaFailed();

	/**
	 * The antenna has been disconnected. To be call prior to each reconnect attempt.
	 */
	void onDisconnected();

	/**
	 * Reconnection has timed out.
	 */
	void onReconnectTimeout();

	/**
	 * The antenna notified that the played station changed.
	 */
	@SuppressWarnings("UnusedParameters")
	void onPlayedStationChanged(final Station station);

	/**
	 * The antenna notified that the requested station was not found.
	 */
	void onRequestedStationUnavailable();

	/**
	 * The antenna gave new information about its state, available information can include its power
	 * state, mode, playing station, if applicable, and volume.
	 * 
	 * @param state
	 *            the new state and antenna information
	 * @param previousState
	 *            the state before update
	 */
	@SuppressWarnings("UnusedParameters")
	void onStateChanged(Antenna.State state, Antenna.State previousState);
}
