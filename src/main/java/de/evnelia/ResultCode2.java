package de.evnelia;

/** Constants for messages result codes. */
public enum ResultCode2 {
    /** success. */
    SUCCESS(0),
    /** drop data. */
    DROP(1),
    /** unknown code. */
    UNKNOWN(2);

    static {
        NullableArray.of(ResultCode2.values());
    }

    /**
     * Create from integer.
     * @param code      the numeric code
     */
    private ResultCode2(int code) {}

    /**
     * Map constant to code.
     * @param code      the numeric code
     * @return enumerator; defaults to {@code UNKNOWN}
     */
    public static ResultCode2 fromObject(Object code) {
        int c = 2;
        try {
            // Only an Integer casts here. Null or any other type, including Long or Short, throws;
            // the exception is caught and c stays 2, so UNKNOWN is returned.
            c = (int)code;
        } catch (Exception ex) {}
        switch (c) {
        case 0: return SUCCESS;
        case 1: return DROP;
        default: return UNKNOWN;
        }
    }
}
