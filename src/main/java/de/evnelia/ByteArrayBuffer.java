/*
 * Growable byte array whose logical length, size, is tracked apart from the length of the backing
 * array. The array is allocated lazily and grown by ensureCapacity, which setSize calls before
 * changing the length; toString, equals and hashCode look only at the first size bytes.
 */
package de.evnelia;

import java.io.Serializable;

/** Simple growable byte array. */
public final class ByteArrayBuffer implements Serializable {
    
    public static final byte EMPTY[] = {};
    /**
     * Both fields are transient, so default Java serialization leaves them out.
     */
    public transient int size;
    public transient byte data[];
    
    public ByteArrayBuffer() {
        // note: lazy initialization
    }
    
    public ByteArrayBuffer(final int initialCapacity) {
        ensureCapacity(initialCapacity);
    }
    
    @Override public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append('(');
        for (int i = 0; i < size; ++i)
            buf.append(data[i]).append(',');
        // Drops the trailing comma, so bytes 1 and 2 print as (1,2) and an empty buffer as ().
        if (size > 0)
            buf.delete(buf.length() - 1, buf.length());
        buf.append(')');
        return buf.toString();
    }
    
    public int getSize() {
        return size;
    }
    
    public boolean contentEquals(ByteArrayBuffer cmp) {
        if (cmp == null)
            return false;
        if (cmp.size != size)
            return false;
        // Sizes are already equal here, so a shared array or zero length settles it.
        if (size == 0 || data == cmp.data)
            return true;
        
        for (int i = size - 1; i >= 0; --i)
            if (data[i] != cmp.data[i])
                return false;
        
        return true;
    }
    
    public int getCapacity() {
        return (data == null) ? 0 : data.length;
    }
    
    public void setSize(final int newSize) {
        ensureCapacity(newSize);
        size = newSize;
    }
    
    public void ensureCapacity(final int cap) {
        final int oldCap = getCapacity();
        
        if (cap >= 0 && cap <= oldCap)
            return;
        
        final int newCap;
        // A negative cap asks for growth: 10 on first use, otherwise doubling with the step capped
        // at 10,000,000, so 16 becomes 32 and 20,000,000 becomes 30,000,000.
        if (cap < 0) {
            // note: we are generous on first use or coarse on growth
            newCap = (oldCap == 0) ? 10 : oldCap + Math.min(10 * 1000 * 1000, oldCap);
            assert newCap >= 0;
        } else {
            newCap = cap;
        }
        
        final byte newData[] = new byte[newCap];
        // Only the first size bytes are carried over; the rest of the new array starts as zeros.
        if (size > 0)
            System.arraycopy(data, 0, newData, 0, size);
        data = newData;
    }
    
    /**
     * Returns the backing array itself, which can be longer than size, or the shared EMPTY array
     * when none is allocated.
     */
    public byte[] getData() {
        return (data == null) ? EMPTY : data;
    }
    
    @Override public int hashCode() {
        int result = 1;
        // Example: bytes 1, 2 give 31*(31*1+1)+2 = 994.
        for (int i = 0; i < size; ++i)
            result = 31 * result + data[i];
        return result;
    }
    
    @Override public boolean equals(final Object obj) {
        if (!(obj instanceof ByteArrayBuffer))
            return false;
        final ByteArrayBuffer oth = (ByteArrayBuffer) obj;
        
        return contentEquals(oth);
    }
}
