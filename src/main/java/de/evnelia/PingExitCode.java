/*
 * Maps a raw ping exit code to SUCCESS, DROP or UNKNOWN. The constructor's argument is not kept,
 * so only the switch in fromObject ties 0, 1 and 2 to constants.
 */
package de.evnelia;

/** Exit codes of a ping run. */
public enum PingExitCode {
    /** success. */
    SUCCESS(0),
    /** drop data. */
    DROP(1),
    /** unknown code. */
    UNKNOWN(2);

    static {
        NullableArray.of(PingExitCode.values());
    }

    /**
     * Create from integer.
     * @param code      the numeric code
     */
    private PingExitCode(int code) {}

    /**
     * Map constant to code.
     * @param code      the numeric code
     * @return enumerator; defaults to {@code UNKNOWN}
     */
    public static PingExitCode fromObject(Object code) {
        int c = 2;
        try {
            // Only an Integer casts here. Null or any other type, including Long or Short, throws;
            // the exception is caught and c stays 2, so UNKNOWN is returned.
            c = (int)code;
        } catch (Exception ex) {}
        // Example: Integer 1 gives DROP and Integer 7 falls to UNKNOWN.
        switch (c) {
        case 0: return SUCCESS;
        case 1: return DROP;
        default: return UNKNOWN;
        }
    }
}
