/*
 * Runs one latency probe on a new thread named NCmqAvailability and returns from the constructor
 * at once, so the callback always runs on that thread and never on the caller's.
 */
package de.evnelia;

import java.util.List;

/**
 * Checks whether the internet can be reached: one ping to the first configured ping server, on a
 * thread of its own. The callback gets the result.
 */
public final class AvailabilityChecker {

    public interface AvailabilityCallback {
        void onResult(Boolean available);
    }

    public AvailabilityChecker(final AvailabilityCallback callback) {
        new Thread(() -> {
            final List<String> hosts = AppDatabase.getInstance().getTargetUrls();
            final NCdataLatency result = hosts.isEmpty() ? null
                    : LatencyProbe.INSTANCE.measure(System.currentTimeMillis(), hosts.get(0), 1);
            // An empty host list and a null measurement both count as unavailable; otherwise only
            // the first exit code is checked, and it must equal SUCCESS.
            callback.onResult(result != null && result.getExitCode()[0] == PingExitCode.SUCCESS);
        }, "NCmqAvailability").start();
    }
}
