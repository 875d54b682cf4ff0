/*
 * Renders DataBlock trees as text into one growing StringBuilder that toString returns. writeBlock
 * writes the type name and "(", lets the block call back into the put methods, each of which
 * appends key=value and a comma, then trims the last comma and recurses into children. Array
 * writers render lists as [a,b] in the same way. getVersion reports 0 and close does nothing, so
 * the buffer keeps everything written for the life of the instance.
 */
package de.evnelia;

import java.util.Date;
import java.util.List;

public final class TextRecordWriter
    implements RecordWriter
{
    /**
     * Shared by nested writeBlock calls, so a child block's text lands inline inside its parent's
     * parentheses; 10000 is only the starting capacity.
     */
    public final StringBuilder buffer = new StringBuilder(10_000);

    @Override
    public String toString()
    {
        return this.buffer.toString();
    }

    @Override
    public void close() { }

    @Override
    public int getVersion()
    {
        return 0;
    }

    /**
     * A failure inside block.write is swallowed, failing only an enabled assertion, and leaves the
     * fields appended so far in the buffer.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void writeBlock(final DataBlock<?> block)
    {
        assert block != null;
        final StringBuilder b = this.buffer;

        b.append(block.getTypeName()).append(" (");
        try {
            block.write(this);
        } catch (final Throwable thrown) {
            assert false;
        }
        // Drops the ',' that the last field writer left. For "call (IS_MULTI=false," this gives
        // "call (IS_MULTI=false". A block without fields keeps its '('.
        if (b.charAt(b.length() - 1) == ',')
            b.setLength(b.length() - 1);

        // Children are written only when block.isEmpty() returns true. Each child is followed by
        // ",\n" and the final two characters are removed, so children a and b give "\n[a (x=1),\nb
        // (y=2)]".
        if (block.isEmpty()) {
            b.append("\n[");
            final List<? extends DataBlock<?>> children = block.getChildren();

            assert children != null;
            for (final DataBlock<?> child : children) {
                writeBlock(child);

                b.append(',').append('\n');
            }
            // With no children the output stays "\n[]".
            if (!children.isEmpty()) {
                b.setLength(b.length() - 2);
            }
            b.append("]");
        }
        b.append(")");
    }

    //---------------------------------------------------------------------------------------------
    // field writers
    //---------------------------------------------------------------------------------------------

    @Override
    public void putString(final Common.HasCode key, final String value)
    {
        // Every field writer ends its field with ',', which writeBlock trims after the last
        // field.
        this.buffer.append(key).append('=').append(value).append(',');
    }

    @Override
    public void putStringValue(final Common.HasCode key, final String value)
    {
        // Values are appended without quoting or escaping, and a null String appears as "null".
        putString(key, value);
    }
    @Override
    public void putBoolean(final Common.HasCode key, final boolean value)
    {
        this.buffer.append(key).append('=').append(value).append(',');
    }

    @Override
    public void putBooleanObject(final Common.HasCode key, final Boolean value)
    {
        this.buffer.append(key).append('=').append(value).append(',');
    }

    @Override
    public void putByte(final Common.HasCode key, final byte value)
    {
        this.buffer.append(key).append('=').append(value).append(',');
    }

    @Override
    public void putShort(final Common.HasCode key, final short value)
    {
        this.buffer.append(key).append('=').append(value).append(',');
    }

    @Override
    public void putInt(final Common.HasCode key, final int value)
    {
        this.buffer.append(key).append('=').append(value).append(',');
    }

    @Override
    public void putLongValue(final Common.HasCode key, final long value)
    {
        this.buffer.append(key).append('=').append(value).append(',');
    }

    /**
     * Unlike putLongValue, the number is treated as milliseconds since the epoch and written
     * through Date.toString, so the text depends on the default time zone.
     */
    @Override
    public void putLong(final Common.HasCode key, final long value)
    {
        this.buffer.append(key).append('=').append(new Date(value)).append(',');
    }

    @Override
    public void putFloat(final Common.HasCode key, final float value)
    {
        this.buffer.append(key).append('=').append(value).append(',');
    }

    @Override
    public void putDouble(final Common.HasCode key, final double value)
    {
        this.buffer.append(key).append('=').append(value).append(',');
    }

    @Override
    public void putEnum(final Common.HasCode key, final Enum<?> value)
    {
        this.buffer.append(key).append('=').append(value).append(',');
    }

    /**
     * A null or empty array writes "key=[],"; {"a","b"} writes "key=[a,b],", the trailing comma of
     * the loop being cut before ']'.
     */
    @Override
    public void putStrings(final Common.HasCode key, final String[] strings)
    {
        final StringBuilder b = this.buffer;
        b.append(key).append('=').append('[');

        if (strings != null && strings.length > 0) {
            for (final String s : strings) {
                b.append(s).append(',');
            }
            b.setLength(b.length() - 1);
        }
        b.append(']').append(',');
    }

    @Override
    public void putStringsOptional(final Common.HasCode key, final String[] values)
    {
        putStrings(key, values);
    }

    /**
     * Same layout as putStrings, using Java's float text, e.g. {1.5f,2f} writes "key=[1.5,2.0],".
     */
    @Override
    public void putFloats(final Common.HasCode key, final float[] values)
    {
        final StringBuilder b = this.buffer;
        b.append(key).append('=').append('[');

        if (values != null && values.length > 0) {
            for (final float f : values) {
                b.append(f).append(',');
            }
            b.setLength(b.length() - 1);
        }
        b.append(']').append(',');
    }

    @Override
    public void putRawString(final Common.HasCode key, final String value)
    {
        putString(key, value);
    }

    @Override
    public void putOptionalString(final Common.HasCode key, final String value)
    {
        putString(key, value);
    }

    @Override
    public void putShorts(final Common.HasCode key, final short[] values)
    {
        // Same layout as putStrings; a null array also writes "key=[],".
        final StringBuilder b = this.buffer;
        b.append(key).append('=').append('[');

        if (values != null && values.length > 0) {
            for (final short s : values) {
                b.append(s).append(',');
            }
            b.setLength(b.length() - 1);
        }
        b.append(']').append(',');
    }

    @Override
    public void putLongs(final Common.HasCode key, final long[] values)
    {
        final StringBuilder b = this.buffer;
        b.append(key).append('=').append('[');

        if (values != null && values.length > 0) {
            for (final long l : values) {
                b.append(l).append(',');
            }
            b.setLength(b.length() - 1);
        }
        b.append(']').append(',');
    }

    /**
     * defaultValue is not used; each constant is written through its toString and a null element
     * appears as "null".
     */
    @Override
    public void putEnums(final Common.HasCode key, final Enum<?>[] values, final Enum<?> defaultValue)
    {
        final StringBuilder b = this.buffer;
        b.append(key).append('=').append('[');

        if (values != null && values.length > 0) {
            for (final Enum<?> value : values) {
                b.append(value).append(',');
            }
            b.setLength(b.length() - 1);
        }
        b.append(']').append(',');
    }

    /**
     * For example, {1,2,3} writes "key=[1,2,3],", leaving a comma for writeBlock to trim if it is
     * the block's last field.
     */
    @Override
    public void putInts(final Common.HasCode key, final int[] values)
    {
        final StringBuilder b = this.buffer;
        b.append(key).append('=').append('[');

        if (values != null && values.length > 0) {
            for (final int value : values) {
                b.append(value).append(',');
            }
            b.setLength(b.length() - 1);
        }
        b.append(']').append(',');
    }
}
