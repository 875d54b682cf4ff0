/*
 * Holds a text setting that ConfigValue.set replaces; the field is volatile, so text set on one
 * thread is seen by readers on others.
 */
package de.evnelia;

/**
 * Text setting value. The text may be null.
 */
public final class MutableString extends ConfigValue {

    public volatile String text;

    public MutableString() {
    }

    public MutableString(String text) {
        this.text = text;
    }

    public boolean isEmpty() {
        return FileUtils.isNullOrEmpty(text);
    }

    public String get() {
        return text;
    }

    @Override
    public void set(String value) {
        this.text = value;
    }

    @Override
    public String toString() {
        // Returns null while no text is set.
        return text;
    }
}
