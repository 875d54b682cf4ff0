/*
 * Holds byte counts for a "traffic" sample as nullable Floats; each setter stores null when given
 * Float.MIN_VALUE, which is the smallest positive float, not the most negative one.
 */
package de.garrotec.data.tool.model;

public class NCmqAppToolTrafficData extends NCmqAppToolData {

    public Float bytesTx;
    public Float bytesRx;

    public NCmqAppToolTrafficData() {
        super("traffic");
    }

    public Float getBytesTx() {
        return bytesTx;
    }

    public void setBytesTx(float bytesTx) {
        this.bytesTx = bytesTx == Float.MIN_VALUE ? null : bytesTx;
    }

    public Float getBytesRx() {
        return bytesRx;
    }

    public void setBytesRx(float bytesRx) {
        this.bytesRx = bytesRx == Float.MIN_VALUE ? null : bytesRx;
    }
}
