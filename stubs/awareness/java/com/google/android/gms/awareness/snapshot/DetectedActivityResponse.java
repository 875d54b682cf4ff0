/*
 * Stand-in for Play services' Awareness API, which no registry here serves, with only the members
 * the library calls. The result is the served ActivityRecognitionResult.
 */
package com.google.android.gms.awareness.snapshot;

import com.google.android.gms.location.ActivityRecognitionResult;

public final class DetectedActivityResponse {

    private final ActivityRecognitionResult activityRecognitionResult;

    public DetectedActivityResponse(ActivityRecognitionResult activityRecognitionResult) {
        this.activityRecognitionResult = activityRecognitionResult;
    }

    public ActivityRecognitionResult getActivityRecognitionResult() {
        return activityRecognitionResult;
    }
}
