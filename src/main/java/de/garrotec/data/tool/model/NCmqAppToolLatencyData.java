/*
 * Holds a single ping value for the data type "latency". The value Float.MIN_VALUE is stored as
 * null.
 */
package de.garrotec.data.tool.model;

public class NCmqAppToolLatencyData extends NCmqAppToolData {
	public Float ping;

	public NCmqAppToolLatencyData() {
		super("latency");
	}

	public Float getPing() {
		return ping;
	}

	public void setPing(float ping) {
		// Only exactly Float.MIN_VALUE maps to null. Every other float, zero included, is kept.
		this.ping = (ping == Float.MIN_VALUE) ? null : ping;
	}
}
