/*
 * Wi-Fi sample tagged "wifi" with String and Short fields. The Short setters take primitives and
 * store null when given Short.MIN_VALUE (-32768), so the getters then return null.
 */
package de.garrotec.data.tool.model;

public class NCmqAppToolWifiData extends NCmqAppToolData {

    public String ssid;
    public String ip4;
    public Short rssi;
    public Short speed;
    public Short freq;

    public NCmqAppToolWifiData() {
        super("wifi");
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getIp4() {
        return ip4;
    }

    public void setIp4(String ip4) {
        this.ip4 = ip4;
    }

    public Short getRssi() {
        return rssi;
    }

    /**
     * Example: setRssi(Short.MIN_VALUE) leaves rssi null, while setRssi((short) -70) stores -70.
     */
    public void setRssi(short rssi) {
        this.rssi = rssi == Short.MIN_VALUE ? null : rssi;
    }

    public Short getSpeed() {
        return speed;
    }

    public void setSpeed(short speed) {
        this.speed = speed == Short.MIN_VALUE ? null : speed;
    }

    public Short getFreq() {
        return freq;
    }

    public void setFreq(short freq) {
        this.freq = freq == Short.MIN_VALUE ? null : freq;
    }
}
