/*
 * Interface fields are implicitly public static final: the plain switches are compile-time
 * constants, while the version flags are computed from Build.VERSION.SDK_INT when the interface is
 * first used, so they reflect the running device rather than the build machine. Callers branch on
 * these flags to pick which platform or Play services API path to take.
 */
package de.evnelia;

import android.os.Build;

/**
 * Switches of this library build, and the platform versions that decide which API calls are used.
 */
public interface BuildFlags {

    /** Workers do their work only while this is set. */
    boolean enabled = true;

    /** The library is built as a release. */
    boolean debugBuild = false;

    /**
     * True from API 26; USE_FOREGROUND_SERVICE copies it, so both always agree.
     */
    boolean IS_GE_OREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    /** From Oreo on, background work must run as a foreground service. */
    boolean USE_FOREGROUND_SERVICE = IS_GE_OREO;

    /** Location.isMock() exists from API 31. */
    boolean mockApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

    /** CellIdentity.getAdditionalPlmns() exists from API 30. */
    boolean isApi30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    /** From API 31 a PendingIntent must state its mutability, and Play services fill in theirs. */
    boolean MUTABLE_PENDING_INTENT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

    /** Activity snapshots and fences come from the Awareness API; off, updates come from ActivityRecognition to the activity service. */
    boolean USE_AWARENESS_API = false;

    /** The GMS activity permission counts as well as the platform one. */
    boolean IGNORE_GMS_PERMISSION = false;

    /** Fences are registered only with the activity permission. */
    boolean ACTIVITY_PERMISSION_OPTIONAL = false;

    /** Without a cell list the serving cell is built from the signal strength. */
    boolean USE_SIGNAL_STRENGTH_FALLBACK = true;
}
