/*
 * Stores the modules in a NullableArray and drives their life cycle. start() walks the array in
 * order, while stop() and closingFile() walk it in reverse. The first module is therefore started
 * before all the others and stopped after them.
 */
package de.evnelia;

/**
 * The sampling modules of the library, in the order they add their records to a sample. The
 * system state monitor comes first: it creates each sample and is started before the others.
 */
public final class DeviceSampler {

    public final NullableArray<Sample> modules;

    public DeviceSampler(final Sample... modules) {
        this.modules = new NullableArray<>(modules);
    }

    public NullableArray<Sample> getModules() {
        return modules;
    }

    /** Starts every module, first to last. */
    public void start() {
        for (int i = 0; i < modules.size(); i++) {
            modules.get(i).start();
        }
    }

    /** Stops every module, last to first. */
    public void stop() {
        for (int i = modules.size() - 1; i >= 0; i--) {
            modules.get(i).stop();
        }
    }

    /** Tells every module that the day's file is being closed with the given writer. */
    public void closingFile(final RecordWriter writer, final long now, final long timestamp) {
        // Runs in reverse like stop(), so the first module hears about the closing file last.
        for (int i = modules.size() - 1; i >= 0; i--) {
            modules.get(i).closingFile(writer, now, timestamp);
        }
    }
}
