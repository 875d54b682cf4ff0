/*
 * Has no state of its own, so the one shared instance serves every sampler; modules run one after
 * another on the caller's thread.
 */
package de.evnelia;

/**
 * Lets each module of a {@link DeviceSampler} add its records to a sample, in list order.
 */
public final class SampleRunner {

    public static final SampleRunner instance = new SampleRunner();

    public void runSampling(final SystemStateMonitor monitor, final DeviceSampler sampler, final TrackingState state) {
        final NullableArray<Sample> modules = sampler.getModules();
        for (int i = 0; i < modules.size(); i++) {
            modules.get(i).stAddSample(monitor, state);
        }
    }
}
