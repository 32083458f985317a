/*
 * Gives empty implementations of the AntennaListener callbacks. Antenna holds one as its default
 * listener and reinstalls it on removal, so it can call callbacks without null checks, and
 * subclasses override only the events they need.
 */
package com.quaritor.sm2.domain;

public class AntennaAdapter implements AntennaListener {

	@Override
	public void onDisconnected() {}

	@Override
	public void onReconnectTimeout() {}

	@Override
	public void onStationListEndReached() {}

	@Override
	public void onScanStarted() {}

	@Override
	public void onScanFrequency(String freq) {}

	@Override
	public void onScanFinished() {}

	/**
	 * Receives the new state and the previous one, called by Antenna.setState right after the
	 * change is stored.
	 */
	@Override
	public void onStateChanged(Antenna.State state, Antenna.State previousState) {}

	@Override
	public void onPlayedStationChanged(Station station) {}

	@Override
	public void onStationFrequencyAvailable(String freq) {}

	@Override
	public void onTrackInfosAvailable(TrackInfos trackInfos) {}

	@Override
	public void onSignalStrengthAvailable(int signalStrengthPercentage) {}

	@Override
	public void onVolumeChanged() {}

	@Override
	public void onCarPairingAuthenticationRequest(String macAddress) {}

	@Override
	public void onCarFound(Car car) {}

	@Override
	public void onCarPairedWithAntenna() {}

	@Override
	public void onCarsScanFinished() {}

	@Override
	public void onRequestedStationUnavailable() {}

	@Override
	public void onCarPairingWithAntennaFailed() {}


}
