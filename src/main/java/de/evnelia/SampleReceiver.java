/*
 * Android broadcast receiver that is also a Sample, with each Sample callback left empty so
 * subclasses override only what they need.
 */
package de.evnelia;

import android.content.BroadcastReceiver;

public abstract class SampleReceiver extends BroadcastReceiver implements Sample {

    @Override
    public void stPrepare() {
    }

    @Override
    public void stSampleFinish(final boolean successful) {
    }

    @Override
    public void stNoSample() {
    }

    @Override
    public void closingFile(final RecordWriter writer, final long timestamp, final long duration) {
    }

}
