/*
 * Holds a short configuration value and converts it to and from text and double. set(String)
 * parses the exact text, while setText also accepts empty input and trims, or uses the optional
 * NumberFormat. Parse failures are rethrown as PARSE_INT config errors through @SneakyThrows.
 */
package de.evnelia;

import de.evnelia.ConfigValue.ConfigException;
import de.evnelia.ConfigValue.ConfigException.ConfigErrorCode;

import java.text.NumberFormat;
import java.text.ParseException;

import lombok.SneakyThrows;

public final class ShortNumber extends DoubleConfigValue {
    public short value;
    public NumberFormat formatter = null;

    public ShortNumber(final short value) {
        setRaw(value);
    }

    @Override
    public void set(final double d) {
        // The cast truncates and then keeps the low 16 bits: 1.9 gives 1, and 40000.0 gives
        // -25536.
        value = (short) d;
    }

    @Override
    public double getValue() {
        return value;
    }

    public void setRaw(final short value) {
        this.value = value;
    }
    @Override
    public String toString() {
        return Short.toString(value);
    }

    @Override
    public String describe() {
        return Short.toString(value);
    }

    @SneakyThrows
    @Override
    public void set(final String stringVal) {
        try {
            // The text is not trimmed here, so " 5" fails, while setText accepts it.
            value = Short.parseShort(stringVal);
        } catch (NumberFormatException e) {
            throw ConfigErrorCode.PARSE_INT.withCause(e, stringVal);
        }
    }

    @SneakyThrows
    @Override
    public void setText(final String raw) {
        // Null or empty text resets the value to 0 instead of failing.
        if (FileUtils.isNullOrEmpty(raw)) {
            value = 0;
        } else if (formatter == null) {
            parseTrimmed(raw);
        } else {
            try {
                // shortValue narrows the parsed number, so text beyond the short range wraps
                // instead of failing.
                value = formatter.parse(raw).shortValue();
            } catch (ParseException e) {
                throw ConfigErrorCode.PARSE_INT.withCause(e, raw);
            }
        }
    }

    @Override
    public String getText() {
        return formatter == null ? Short.toString(value) : formatter.format(value);
    }
    public final void parseTrimmed(final String raw) throws ConfigException {
        try {
            value = Short.parseShort(raw.trim());
        } catch (Throwable e) {
            throw ConfigErrorCode.PARSE_INT.withCause(e, raw);
        }
    }
}
