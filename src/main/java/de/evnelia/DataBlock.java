/*
 * Base for records that can be read from a RecordReader, written to a RecordWriter and nested
 * through getChildren. Subclasses supply the reading, writing, type name and emptiness test.
 */
package de.evnelia;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import java.util.List;

public abstract class DataBlock<E extends DataBlock<?>> implements Common
	{
	public final boolean granted;

	public DataBlock( @NonNull RecordReader a_reader )
		{
		// The reader is compared by identity, so only blocks built from the shared Common.ALLOWED
		// reader are marked granted.
		granted = a_reader == Common.ALLOWED;
		}

	public abstract DataBlock<?> read( @NonNull RecordReader a_reader ) throws DataException.ReadItemException;

	@Override
	@NonNull
	@CallSuper
	public final String toString()
		{
		final TextRecordWriter ow = new TextRecordWriter();

		ow.writeBlock(this);
		ow.close();

		return ow.toString();
		}

	public abstract String getTypeName();

	public String getDisplayName()
		{
		return getTypeName();
		}

	public String getSubtitle()
		{
		return null;
		}

	public boolean isOptional()
		{
		return false;
		}

	public final boolean isGranted()
		{
		return granted;
		}

	public abstract boolean isEmpty();

	public abstract List<E> getChildren();

	public abstract void write( @NonNull RecordWriter a_writer );
	}
