/*
 * Holds a car's MAC address and display name; equality and hashing use the MAC address only, so
 * one car seen under different names matches itself.
 */
package com.quaritor.sm2.domain;

import java.util.Objects;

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
	
	/**
	 * The same car is the same MAC address, whatever name it gives.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Car && Objects.equals(macAddress, ((Car) o).macAddress);
	}

	@Override
	public int hashCode() {
		// The hash comes from the MAC alone to agree with equals; a null MAC hashes to 0.
		return Objects.hashCode(macAddress);
	}

	@Override
	public String toString() {
		return "Car: " + displayName + "@" + macAddress; 
	}
}
