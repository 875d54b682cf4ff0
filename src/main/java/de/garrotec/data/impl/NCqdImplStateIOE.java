/*
 * Stores one environment value, such as indoor or a vehicle type, as a scalar tracking state under
 * the type name "ioe". It is read from and written to records through the single key StateKey.ENV.
 * The reading constructor and write must use the same key and enum type for a round trip to work.
 * A shared instance is built once at class load.
 */
package de.garrotec.data.impl;

import de.evnelia.Common;
import de.evnelia.TrackingState;
import de.evnelia.DataException;
import de.evnelia.RecordReader;
import de.evnelia.RecordWriter;
import de.evnelia.NullableArray;

public final class NCqdImplStateIOE extends TrackingState.ScalarState {
	public enum enEnv {
		INDOOR,
		OUTDOOR,
		TRAIN,
		BUS,
		CAR,
		OTHER
	}

	/**
	 * Key set for the record. It has a single entry, and getCode returns 0 for it.
	 */
	public enum StateKey implements Common.HasCode {
		ENV
		;

		static {
			NullableArray.of(values());
		}

		StateKey() {
		}

		@Override
		public int getCode() {
			return 0;
		}
	}

	public final enEnv environment;

	public static final NCqdImplStateIOE instance;

	static {
		NCqdImplStateIOE value = null;
		try {
			value = new NCqdImplStateIOE(Common.ALLOWED);
		} catch (DataException e) {
			assert false;
		}
		instance = value;
	}

	public NCqdImplStateIOE(enEnv environment) {
		super(null, false, false);
		this.environment = environment;
	}

	/**
	 * The base class reads its part first, then the environment is read by key as an enEnv
	 * constant.
	 */
	public NCqdImplStateIOE(RecordReader reader) throws DataException.ReadItemException {
		super(reader, false, false);
		this.environment = reader.readEnum(StateKey.ENV, enEnv.class);
	}

	@Override
	public NCqdImplStateIOE read(RecordReader reader) throws DataException.ReadItemException {
		return new NCqdImplStateIOE(reader);
	}

	@Override
	public String getTypeName() {
		return "ioe";
	}

	@Override
	public void write(RecordWriter writer) {
		writer.putEnum(StateKey.ENV, this.environment);
	}
}
