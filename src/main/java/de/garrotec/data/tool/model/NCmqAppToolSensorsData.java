/*
 * Holds readings from the light, magnetic, proximity, pressure and humidity sensors for the data
 * type "sensors". Each setter stores null when given its type's MIN_VALUE constant.
 */
package de.garrotec.data.tool.model;

public class NCmqAppToolSensorsData extends NCmqAppToolData {
	public Short light;
	public Float magnetX;
	public Float magnetY;
	public Float magnetZ;
	public Byte proximity;
	public Short pressure;
	public Byte humidity;

	public NCmqAppToolSensorsData() {
		super("sensors");
	}

	public Short getLight() {
		return light;
	}

	/**
	 * Short.MIN_VALUE maps to null. The pressure setter uses the same rule.
	 */
	public void setLight(short light) {
		this.light = (light == Short.MIN_VALUE) ? null : light;
	}

	public Float getMagnetX() {
		return magnetX;
	}

	/**
	 * Exactly Float.MIN_VALUE maps to null, and the same holds for Y and Z. Zero and negative
	 * readings are kept.
	 */
	public void setMagnetX(float magnetX) {
		this.magnetX = (magnetX == Float.MIN_VALUE) ? null : magnetX;
	}

	public Float getMagnetY() {
		return magnetY;
	}

	public void setMagnetY(float magnetY) {
		this.magnetY = (magnetY == Float.MIN_VALUE) ? null : magnetY;
	}

	public Float getMagnetZ() {
		return magnetZ;
	}

	public void setMagnetZ(float magnetZ) {
		this.magnetZ = (magnetZ == Float.MIN_VALUE) ? null : magnetZ;
	}

	public Byte getProximity() {
		return proximity;
	}

	/**
	 * Byte.MIN_VALUE (-128) maps to null. Humidity uses the same rule.
	 */
	public void setProximity(byte proximity) {
		this.proximity = (proximity == Byte.MIN_VALUE) ? null : proximity;
	}

	public Short getPressure() {
		return pressure;
	}

	public void setPressure(short pressure) {
		this.pressure = (pressure == Short.MIN_VALUE) ? null : pressure;
	}

	public Byte getHumidity() {
		return humidity;
	}

	public void setHumidity(byte humidity) {
		this.humidity = (humidity == Byte.MIN_VALUE) ? null : humidity;
	}
}
