/*
 * Wait limits in milliseconds; None (-1) means wait without limit, Short is 100 seconds.
 */
package com.quaritor.sm2.communication;

public enum TimeoutDuration {
	None(-1),
	Short(100000),
	Long(1200000);		//20min
	
	private int durationMillis;
	
	private TimeoutDuration(int durationMillis) {
		this.durationMillis = durationMillis;
	}
	
	public int getDurationMillis() {
		return durationMillis;
	}
}
