/*
 * Stand-in for Play services' Awareness API, which no registry here serves, with only the members
 * the library calls. No Play services app is present, so the clients take the no-result path.
 */
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {

    private Awareness() {
    }

    public static SnapshotClient getSnapshotClient(Context context) {
        // The context is ignored here, while Play services builds the client on it.
        return new SnapshotClient();
    }

    public static FenceClient getFenceClient(Context context) {
        return new FenceClient();
    }
}
