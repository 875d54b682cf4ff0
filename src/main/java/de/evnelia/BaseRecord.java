package de.evnelia;

import java.util.List;

/**
 * Base class of records without child blocks.
 */
public abstract class BaseRecord
extends DataBlockBase<DataBlock<?>>
{
	public BaseRecord(RecordReader reader)
	{
		super(reader);
	}


	/**
	 * Both methods are final, so subclasses cannot gain children. getChildren returns null rather
	 * than an empty list.
	 */
	@Override public final boolean isEmpty() { return false; }
	@Override public final List<DataBlock<?>> getChildren() { return null; }
}
