/*
 * Adds no behaviour; it only passes the reader on to DataBlock.
 */
package de.evnelia;

import androidx.annotation.NonNull;

public abstract class DataBlockBase<E extends DataBlock<?>> extends DataBlock<E>
	{
	public DataBlockBase( @NonNull RecordReader a_reader )
		{
		super(a_reader);
		}
	}
