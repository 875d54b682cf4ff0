package de.evnelia;

/**
 * Existing CellInfo types
 *
 */
public enum CellInfoType {

    /** CellInfo */
    CELL_INFO,
    /** SignalStrength */
    SIGNAL_STRENGTH,
    /** CellSignalStrength */
    CELL_SIGNAL_STRENGTH,
    /** Unknown/Other */
    UNKNOWN;

    static {
        // Runs once, when the enum class is first initialised.
        NullableArray.of(values());
    }

}
