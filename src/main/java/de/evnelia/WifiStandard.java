/*
 * Maps integer Wi-Fi standard codes to named constants, with code 0 as the unknown standard.
 */
package de.evnelia;

public enum WifiStandard {

    WIFI_STANDARD_UNKNOWN(0),
    WIFI_STANDARD_LEGACY(1),
    WIFI_STANDARD_11N(4),
    WIFI_STANDARD_11AC(5),
    WIFI_STANDARD_11AX(6),
    WIFI_STANDARD_11AD(7),
    WIFI_STANDARD_11BE(8)

    ;

    public static final NullableArray<WifiStandard> VALUES = NullableArray.of(values());

    public final int code;

    WifiStandard(final int code) {
        this.code = code;
    }

    /**
     * Scans VALUES in order; any unmatched code, such as 2 or 3, falls back to
     * WIFI_STANDARD_UNKNOWN rather than null.
     */
    public static WifiStandard fromCode(final int code) {
        for (WifiStandard value : VALUES) {
            if (value.code == code) return value;
        }
        return WIFI_STANDARD_UNKNOWN;
    }

}
