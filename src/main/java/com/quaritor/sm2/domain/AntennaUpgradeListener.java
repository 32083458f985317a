package com.quaritor.sm2.domain;

/**
 * Receives notifications about the status of a currently processing antenna upgrade.
 * 
 */
public interface AntennaUpgradeListener {
	/**
	 * The upgrade has progressed.
	 * 
	 * @param progress
	 *            the upgrade progress
	 */
	@SuppressWarnings("UnusedParameters")
	void onUpgradeProgress(int progress);
}
