/*
 * Classifies an HTTP status by its hundreds digit.
 */
package de.evnelia;

/**
 * The class of an HTTP status code.
 */
public enum ResponseCode {
    INFORMATIONAL, SUCCESS, REDIRECTION, CLIENT_ERROR, SERVER_ERROR, UNKNOWN;

    /** @return the class of the given status code, UNKNOWN outside 100..599 */
    public static ResponseCode getByCode(final int code) {
        final int group = code / 100;
        // Relies on declaration order: 404 gives group 4, values()[3], CLIENT_ERROR.
        return group >= 1 && group <= 5 ? values()[group - 1] : UNKNOWN;
    }
}
