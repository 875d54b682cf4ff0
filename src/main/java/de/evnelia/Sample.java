package de.evnelia;

/**
 * Callbacks for a sampling component, covering one sample cycle and the lifetime of the tracking
 * file.
 */
public interface Sample
{
    /**
     * Called to prepare a sample.
     */
    void stPrepare();

    /**
     * Called when a sample is added.
     */
    void stAddSample(SystemStateMonitor monitor, TrackingState state);

    /**
     * Called when a sample is finished.
     */
    void stSampleFinish(boolean isSend);

    /**
     * Called when no sample was taken.
     */
    void stNoSample();

    /**
     * Called when closing the current tracking file
     */
    void closingFile(RecordWriter writer, long now, long timestamp);

    /**
     * Called when sampling is activated.
     */
    void start();

    /**
     * Called when sampling is deactivated.
     */
    void stop();
}
