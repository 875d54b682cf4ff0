package de.evnelia;

import java.text.NumberFormat;
import java.text.ParseException;

import lombok.SneakyThrows;

/**
 * Value being of type {@code long}.
 */
public final class LongValue extends DoubleConfigValue
{

    /**
     * Actual value.
     */
    public long value;

    /**
     * Number format used to parse and format the value; plain decimal text if {@code null}.
     */
    public NumberFormat format = null;

    /**
     * Creates a new value of zero.
     */
    public LongValue() {}

    /**
     * Creates a new value initialized by a given value.
     * @param value Given value.
     */
    public LongValue(final long value)
    {
        setLongValue(value);
    }

    @Override
    public void set(final double d)
    {
        // The cast truncates toward zero and saturates, so 2.9 becomes 2 and -2.9 becomes -2. NaN
        // becomes 0, and values beyond the long range become Long.MIN_VALUE or Long.MAX_VALUE.
        this.value = (long) d;
    }

    @Override
    public double getValue()
    {
        // Widening is exact only up to 2^53, so larger magnitudes may come back rounded.
        return this.value;
    }

    public void setLongValue(final long value)
    {
        this.value = value;
    }

    //---------------------------------------------------------------------------------------------
    // override methods
    //---------------------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        return Long.toString(value);
    }

    @Override
    public String describe()
    {
        return Long.toString(value);
    }

    @Override
    @SneakyThrows
    public void set(final String text)
    {
        try {
            // This path neither trims nor uses format, so " 5" fails with PARSE_INT while setText
            // accepts it.
            this.value = Long.parseLong(text);
        } catch (final NumberFormatException nfe) {
            throw ConfigValue.ConfigException.ConfigErrorCode.PARSE_INT.withCause(nfe, new Object[] { text });
        }
    }

    @Override
    @SneakyThrows
    public void setText(final String text)
    {
        // Text that FileUtils.isNullOrEmpty reports as empty resets the value to 0 instead of failing.
        if (FileUtils.isNullOrEmpty(text)) {
            this.value = 0L;
        } else if (this.format == null) {
            parseTrimmed(text);
        } else {
            try {
                // NumberFormat.parse stops at the first character it cannot use and throws only if
                // nothing at the start parses. longValue then drops any fraction, so "12.7" yields
                // 12 under a decimal format.
                this.value = this.format.parse(text).longValue();
            } catch (final ParseException pe) {
                throw ConfigValue.ConfigException.ConfigErrorCode.PARSE_INT.withCause(pe, new Object[] { text });
            }
        }
    }

    /**
     * Parses the text with surrounding whitespace removed.
     */
    public final void parseTrimmed(final String text)
        throws ConfigValue.ConfigException
    {
        try {
            this.value = Long.parseLong(text.trim());
        } catch (final Throwable thrown) {
            // Catching Throwable also maps a null text, which fails in trim, to PARSE_INT.
            throw ConfigValue.ConfigException.ConfigErrorCode.PARSE_INT.withCause(thrown, new Object[] { text });
        }
    }

    @Override
    public String getText()
    {
        final NumberFormat format = this.format;
        return (format != null)
            ? format.format(this.value)
            : Long.toString(this.value);
    }
}
