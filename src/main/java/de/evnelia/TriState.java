/*
 * Three-valued flag with a lenient text parser.
 */
package de.evnelia;

/**
 * A flag that may be unknown, such as the 5G and carrier-aggregation states of a cell.
 */
public enum TriState {
    TRUE,
    FALSE,
    UNKNOWN;

    /**
     * "true" and "false" (any case) give TRUE and FALSE; anything else, null included, UNKNOWN.
     */
    public static TriState parse(String text) {
        if ("true".equalsIgnoreCase(text))
            return TRUE;
        if ("false".equalsIgnoreCase(text))
            return FALSE;
        // Example: "TRUE" gives TRUE, but "yes" or " true" with a leading space gives UNKNOWN,
        // since the text is not trimmed.
        return UNKNOWN;
    }
}
