/*
 * Specialises GrowArray for strings. It adds a bracketed, comma-separated toString, and view, copy
 * and trim return string-typed results.
 */
package de.evnelia;

public final class StringList extends GrowArray<String> {

    public StringList() {
        super(String.class);
    }

    public StringList(int length) {
        super(String.class, length);
    }

    @Override
    public String toString() {
        // For example, elements a and b give (a,b) and an empty list gives (). Null elements print
        // as null.
        final StringBuilder bld = new StringBuilder(10000);
        bld.append('(');
        for(int i = 0; i < size; i++)
            bld.append(i > 0 ? "," : "").append(elements[i]);
        bld.append(')');
        return bld.toString();
    }

    @Override
    public StringArray view() {
        return new StringArray(this);
    }

    @Override
    public StringList copy() {
        final StringList copy;
        // Copies into a fresh StringList so the result keeps this type.
        super.copyTo(copy = new StringList());
        return copy;
    }

    @Override
    public StringList trim() {
        // Returns this so the call can be chained.
        super.trim();
        return this;
    }
}
