/*
 * Stand-in for Play services' Awareness API, which no registry here serves, with only the members
 * the library calls. A fence intent carries the fence key and its current state as extras under
 * EXTRA_FENCE_KEY and EXTRA_CURRENT_STATE, so a test can build the intent Play services would send.
 */
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public final class FenceState {

    public static final String EXTRA_FENCE_KEY = "com.google.android.gms.awareness.fence.FENCE_KEY";
    public static final String EXTRA_CURRENT_STATE = "com.google.android.gms.awareness.fence.CURRENT_STATE";

    private final String fenceKey;
    private final int currentState;

    private FenceState(String fenceKey, int currentState) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
    }

    /** Reads the fence key and state from the intent's extras; a missing state reads as 0. */
    public static FenceState extract(Intent intent) {
        return new FenceState(intent.getStringExtra(EXTRA_FENCE_KEY), intent.getIntExtra(EXTRA_CURRENT_STATE, 0));
    }

    public String getFenceKey() {
        return fenceKey;
    }

    public int getCurrentState() {
        return currentState;
    }
}
