/*
 * Stand-in for Play services' Awareness API, which no registry here serves, with only the members
 * the library calls. Fence intents come only as the intents Play services would send.
 */
package com.google.android.gms.awareness;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FenceClient {

    /** Accepts the request; the returned task is already complete. */
    public Task<Void> updateFences(FenceUpdateRequest request) {
        // The request is ignored and no fence is ever registered, so no fence intent follows,
        // unlike Play services.
        return Tasks.forResult(null);
    }
}
