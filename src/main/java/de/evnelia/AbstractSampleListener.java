/*
 * Gives every Sample callback an empty body, so a subclass overrides only the callbacks it needs.
 */
package de.evnelia;

public abstract class AbstractSampleListener implements Sample {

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
    public void closingFile(final RecordWriter writer, final long now, final long timestamp) {
    }

}
