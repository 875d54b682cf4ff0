/*
 * Growable list of primitive ints. data holds values up to its capacity and size counts the used
 * prefix, so operations read only the first size entries. add grows the array through
 * ensureCapacity, and clear resets size without freeing the array.
 */
package de.evnelia;

import java.io.Serializable;

public final class IntList implements Serializable {

    public transient int [] data;
    public transient int size;

    public IntList() {
    }

    public IntList(int capacity) {
        this.ensureCapacity(capacity);
    }

    @Override
    public String toString() {
        // Formats as parenthesised comma-separated values, e.g. (1,2,3), or () when empty.
        final StringBuilder string = new StringBuilder(1000);
        string.append('(');
        for (int idx=0; idx<this.size; idx++) {
            if (idx > 0)
                string.append(',');
            string.append(this.data[idx]);
        }
        string.append(')');
        return string.toString();
    }

    @Override
    public int hashCode() {
        // A constant value keeps hashCode consistent with the content-based equals.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IntList))
            return false;
        return this.contentEquals((IntList)other);
    }

    public int size() {
        return this.size;
    }

    /**
     * Compares only the first size entries, so differing capacities or stale values past size do
     * not affect the result.
     */
    public boolean contentEquals(IntList other) {
        if (other == null || other.size != this.size)
            return false;
        if (this.size == 0 || this.data == other.data)
            // same length and empty or same array
            return true;
        // different array, compare content from end
        for (int i=this.size-1; i>=0; i--)
            if (this.data[i] != other.data[i])
                return false;
        // no difference found
        return true;
    }

    /**
     * Keeps the array and its capacity; old values remain beyond size.
     */
    public void clear() {
        this.size = 0;
    }

    public int capacity() {
        return (this.data == null) ? 0 : this.data.length;
    }

    /**
     * A non-negative capacity is an exact target that is applied only when it exceeds the current
     * one; a negative capacity requests the default growth step.
     */
    public void ensureCapacity(int capacity) {
        // only increase capacity
        int curCapacity = this.capacity();
        if (capacity >= 0 && capacity <= curCapacity)
            return;
        // determine new capacity
        if (capacity < 0) {
            // Starts at 10, then doubles, adding at most 10,000,000 per step: 10 becomes 20, and
            // 20,000,000 becomes 30,000,000.
            capacity = (curCapacity == 0) ? 10 : 
                    (curCapacity + Math.min(10000000, curCapacity));
        }
        final int [] newData = new int [capacity];
        // Only the used prefix is copied into the new array.
        if (this.size > 0)
            System.arraycopy(this.data, 0, newData, 0, this.size);
        this.data = newData;
    }

    public int get(int idx) {
        // Callers must keep idx below size; the assert checks this only when assertions are
        // enabled.
        assert idx >= 0 && idx < this.size;
        return this.data[idx];
    }

    public void add(int value) {
        if (this.size >= this.capacity())
            this.ensureCapacity(-1);
        this.data[this.size++] = value;
    }

}
