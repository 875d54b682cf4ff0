/*
 * Holds a boolean option that set and parse fill from text, accepting only "true" or "false" in
 * any letter case.
 */
package de.evnelia;

import java.util.Locale;

public final class BooleanValue extends ConfigValue {
    public boolean value;

    public void setValue(boolean bool) {
        this.value = bool;
    }

    public BooleanValue(boolean defaultValue) {
        setValue(defaultValue);
    }

    public BooleanValue() {
    }

    @Override
    public void set(String value) {
        parse(value);
    }

    @Override
    public String toString() {
        return Boolean.toString(this.value);
    }

    /**
     * Lower-cases the text with the default locale, so "TRUE" gives true. Any other text, such as
     * "yes", throws the PARSE_BOOL error and leaves value unchanged, and null text throws
     * NullPointerException.
     */
    public final void parse(String text) {
        try {
            String lower = text.toLowerCase(Locale.getDefault());
            if ("true".equals(lower)) {
                this.value = true;
            } else {
                if (!"false".equals(lower)) {
                    throw ConfigValue.ConfigException.ConfigErrorCode.PARSE_BOOL.withArgs(lower);
                }
                this.value = false;
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Generic erasure makes the cast do nothing at run time, so checked throwables are rethrown
     * unchanged without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
