/*
 * Stand-in for Play services' Awareness API, which no registry here serves, with only the members
 * the library calls. The activity types are those of the served DetectedActivity.
 */
package com.google.android.gms.awareness.fence;

import com.google.android.gms.location.DetectedActivity;

public final class DetectedActivityFence {

    public static final int IN_VEHICLE = DetectedActivity.IN_VEHICLE;
    public static final int ON_BICYCLE = DetectedActivity.ON_BICYCLE;
    public static final int ON_FOOT = DetectedActivity.ON_FOOT;
    public static final int RUNNING = DetectedActivity.RUNNING;
    public static final int WALKING = DetectedActivity.WALKING;
    public static final int UNKNOWN = DetectedActivity.UNKNOWN;

    private final int[] activityTypes;

    private DetectedActivityFence(int[] activityTypes) {
        this.activityTypes = activityTypes;
    }

    /** A fence that is true while one of the given activities is detected. */
    public static DetectedActivityFence during(int... activityTypes) {
        // Returns this class, where Play services returns an AwarenessFence; the stored types are
        // never read here.
        return new DetectedActivityFence(activityTypes.clone());
    }
}
