package de.evnelia;

/**
 * "No-FailException" Wrapper um einen {@link Enum}.
 * Bei jedem Set-Zugriff wird der Wert durch ein Enum gesichert.
 * Unbekannte Namen führen auf den Default-Wert.
 *
 *
 * @param <T> the contained {@link Option} type
 */
public final class EnumSetting<T extends EnumSetting.Option> extends ConfigValue {

    public interface Option {

        /**
         * @return the ordinal of this {@link Option}
         */
        int ordinal( );

        /**
         * @return the key identifying this {@link Option}
         */
        String getKey( );

        /**
         * @return the name shown for this {@link Option}
         */
        String getDisplayName( );

    }

    /**
     * select and setText keep index inside values, falling back to 0 for anything out of range or
     * unknown.
     */
    public final NullableArray<T> values;
    public int                    index;

    public static <T extends EnumSetting.Option> EnumSetting<T> of( final NullableArray<T> values ) {
        return new EnumSetting<>(values);
    }

    /**
     * The option's ordinal is used directly as the index, so values must hold the options in
     * ordinal order.
     */
    public static <T extends EnumSetting.Option> EnumSetting<T> ofOption( final NullableArray<T> values, final T option ) {

        final EnumSetting<T> config = EnumSetting.of(values);
        try {
            config.select(option.ordinal());
        }
        catch( Throwable ex ) {
            assert false;
        }

        return config;

    }

    public EnumSetting( final NullableArray<T> values ) {

        assert values != null;
        this.values = values;
        index = 0;

    }

    @Override
    public String toString( ) {
        return getSelectedName();
    }

    @Override
    public void set( final String value ) {

        try {
            // Expects a decimal index; a number out of range silently selects 0, while non-numeric
            // text is raised as a config error.
            select(Integer.parseInt(value));
        }
        catch( NumberFormatException ex ) {
            throw sneakyThrow(ConfigException.ConfigErrorCode.PARSE_ENUMI.withCause(ex));
        }

    }

    @Override
    public String describe( ) {
        return Integer.toString(getIndex());
    }

    @Override
    public void setText( String text ) {
        // Searching from the end means that with duplicate keys the highest index wins; null or
        // unknown text selects 0.
        int i = values.size() - 1;
        while( i >= 0 ) {
            if( values.get(i).getKey().equals(text) ) {
                index = i;
                return;
            }
            i--;
        }
        index = 0;
    }

    @Override
    public String getText( ) {
        return getSelected().getKey();
    }

    /**
     * Returns false after resetting the selection to 0 when index is negative or not below
     * values.size().
     */
    public boolean select( final int index ) {

        if( index < 0 || index >= values.size() ) {
            this.index = 0;
            return false;
        }

        this.index = index;
        return true;

    }

    public String getSelectedName( ) {
        return values.get(index).getDisplayName();
    }

    public int getIndex( ) {
        return index;
    }

    public T getSelected( ) {
        return values == null ? null : values.get(getIndex());
    }

    // Wirft eine geprüfte Exception, ohne sie zu deklarieren
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws X {
        // The unchecked cast lets a checked exception escape undeclared; the RuntimeException
        // return type lets callers write "throw sneakyThrow(...)".
        throw (X) thrown;
    }

}
