/*
 * Turns an SDK level and a grant flag into a state; below 29 it is always SKIPPED.
 */
package de.evnelia;

public enum PermissionState {

    ALLOWED,

    DENIED,

    SKIPPED,

    UNKNOWN;

    public static PermissionState resolve(int sdk, boolean allowed) {
        if (sdk < 29) {
            return SKIPPED;
        }
        return allowed ? ALLOWED : DENIED;
    }
}
