/*
 * Stand-in for Play services' Awareness API, which no registry here serves, with only the members
 * the library calls. Its API key lets GoogleApiAvailability check it; that check fails and no
 * snapshot is ever available, since no Play services app is present.
 */
package com.google.android.gms.awareness;

import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.HasApiKey;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotClient implements HasApiKey<Api.ApiOptions.NoOptions> {

    private static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Awareness.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            }, new Api.ClientKey<Api.Client>());

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        return ApiKey.getSharedApiKey(API, Api.ApiOptions.NO_OPTIONS, null);
    }

    /** Fails at once: the snapshot needs Play services, which is not present. */
    public Task<DetectedActivityResponse> getDetectedActivity() {
        // Fails even where Play services would be present, whereas the real client then yields the
        // detected activity.
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Play services not present")));
    }
}
