package de.evnelia;

/** Operation result codes */
public enum ResultCode {
    /** Action performed successfully */
    SUCCESS(0),
    /** Timeout while performing action */
    TIMEOUT(1),
    /** An unspecified error occurred */
    ERROR(2),
    /** URL error */
    URL_ERROR(3),
    /** Unknown error */
    UNKNOWN(4);

    static {
        NullableArray.of(values());
    }

    /**
     * The code is not stored; ordinals 0 to 4 follow declaration order.
     */
    ResultCode(int code) {
    }
}
