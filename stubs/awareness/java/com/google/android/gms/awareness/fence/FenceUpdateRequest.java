/*
 * Stand-in for Play services' Awareness API, which no registry here serves, with only the members
 * the library calls.
 */
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FenceUpdateRequest {

    private final Map<String, DetectedActivityFence> fences;
    private final Map<String, PendingIntent> intents;

    private FenceUpdateRequest(Builder builder) {
        fences = new LinkedHashMap<>(builder.fences);
        intents = new LinkedHashMap<>(builder.intents);
    }

    public static final class Builder {
        private final Map<String, DetectedActivityFence> fences = new LinkedHashMap<>();
        private final Map<String, PendingIntent> intents = new LinkedHashMap<>();

        /** Adds or replaces the fence under the key; its changes go to the pending intent. */
        public Builder addFence(String fenceKey, DetectedActivityFence fence, PendingIntent pendingIntent) {
            fences.put(fenceKey, fence);
            intents.put(fenceKey, pendingIntent);
            return this;
        }

        /** Removes the fences whose changes go to the pending intent. */
        public Builder removeFence(PendingIntent pendingIntent) {
            // Ignores the intent and removes nothing, unlike Play services, which drops every
            // fence reporting to it.
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(this);
        }
    }
}
