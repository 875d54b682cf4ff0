/*
 * Holds a battery level and a health string for the data type "battery". A level of
 * Short.MIN_VALUE is stored as null, meaning no reading.
 */
package de.garrotec.data.tool.model;

public class NCmqAppToolBatteryData extends NCmqAppToolData {
	public Short level;
	public String health;

	public NCmqAppToolBatteryData() {
		super("battery");
	}

	public Short getLevel() {
		return level;
	}

	/**
	 * Short.MIN_VALUE maps to null, so -32768 can never be a stored level.
	 */
	public void setLevel(short level) {
		this.level = (level == Short.MIN_VALUE) ? null : level;
	}

	public String getHealth() {
		return health;
	}

	public void setHealth(String health) {
		this.health = health;
	}
}
