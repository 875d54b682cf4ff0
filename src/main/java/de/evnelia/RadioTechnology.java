package de.evnelia;

/**
 * Existing radio technologies
 *
 */
public enum RadioTechnology {

    /** Global System for Mobile communications */
    GSM,
    /** Code Division Multiple Access */
    CDMA,
    /** Wideband Code Division Multiple Access */
    WCDMA,
    LTE,
    /** 5G New Radio */
    NR,
    /** Unknown technology */
    UNKNOWN;

    static {
        // Runs once, when the enum class is first initialised.
        NullableArray.of(RadioTechnology.values());
    }

}
