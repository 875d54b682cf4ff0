package de.evnelia;

/**
 * Record of type sys_disabled.
 */
public final class SysDisabledState
extends LeafRecord
{
	public enum DisabledField implements Common.HasCode
	{
		PREFIX(5),
		DID(128),
		TIME,
		;


		static { NullableArray.of(DisabledField.values()); }

		public final int size;

		DisabledField() {
			this.size = 0;
		}
		DisabledField(int size) {
			this.size = size;
		}

		@Override public int getCode() {
			return size;
		}
	}


	public final String prefix = null;
	public final String deviceId = null;
	public final long time;


	/**
	 * Built only from a RecordReader. The fields keep fixed values, so write always emits a null
	 * prefix, a null device id and time 0.
	 */
	public SysDisabledState(RecordReader source)
	{
		super(source);

		this.time = 0;
	}


	@Override
	public DataBlock<?> read(RecordReader reader)
	{
		assert false;
		return null;
	}


	@Override
	public String getTypeName() { return "sys_disabled"; }


	/**
	 * This record type reports itself as optional.
	 */
	@Override
	public boolean isOptional() { return true; }


	@Override
	public void write(RecordWriter writer)
	{
		writer.putStringValue(DisabledField.PREFIX, prefix);
		writer.putStringValue(DisabledField.DID, deviceId);
		writer.putLong(DisabledField.TIME, time);
	}


	public static final SysDisabledState defaultInstance = new SysDisabledState(Common.ALLOWED);
}
