/*
 * Lists network transport kinds. fromName matches a constant's exact, case-sensitive name and
 * returns UNKNOWN for null or unmatched names.
 */
package de.evnelia;

public enum TransportType {
    CELLULAR, WIFI, BLUETOOTH, ETHERNET, VPN, WIFI_AWARE, LOWPAN, UNKNOWN, NONE;
    public static final NullableArray<TransportType> VALUES = NullableArray.of(TransportType.values());

    public static TransportType fromName(final String name) {
        if (name == null) {
            return UNKNOWN;
        }
        for (int i = VALUES.size() - 1; i >= 0; --i) {
            if (name.equals(VALUES.get(i).name())) {
                return VALUES.get(i);
            }
        }
        return UNKNOWN;
    }
}
