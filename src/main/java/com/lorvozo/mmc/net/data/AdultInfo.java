/*
 * Holds two adult-content flags for an item, whether the feature is enabled and whether a PIN has
 * been set. Both are false until their setters are called.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;

public class AdultInfo implements Serializable {

	private boolean enabled;
	private boolean pinSet;
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isPinSet() {
		return pinSet;
	}
	
	public void setPinSet(boolean pinSet) {
		this.pinSet = pinSet;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("----------------");
		sb.append("\nAdultInfo\n");
		// Prints the PIN flag before the enabled flag, between dashed lines. Item.toString embeds
		// this text.
		sb.append("isPinSet? ").append(isPinSet()).append("\n");
		sb.append("isEnabled? ").append(isEnabled()).append("\n");
		sb.append("----------------\n");
		
		return sb.toString();
	}
}
