package com.quaritor.sm2.domain;

/**
 * Pairs a MAC address with a display name; both may be null.
 */
public class Car {
	
	private String macAddress;
	private String displayName;
	
	public Car(String macAddress, String displayName) {
		this.macAddress = macAddress;
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getMacAddress() {
		return macAddress;
	}
	
	@Override
	public String toString() {
		return "Car: " + displayName + "@" + macAddress; 
	}
}
