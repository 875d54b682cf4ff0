package de.evnelia;

import java.util.ArrayList;
import java.util.List;

/**
 * State sample holding the service, activity, call, data and wifi states.
 */
public final class TrackingState
extends DataBlockBase<TrackingState.StateBase<?>>
implements TrackingEvents
{
	/**
	 * Field codes of a state record. Only GEOFENCE_NAME reports a size (60); every other entry
	 * reports 0 whatever flags it was declared with.
	 */
	public enum StateField implements Common.HasCode
	{
		STIME(false),
		STYPE(false),
		SERVICE_STATE(true),
		ACTIVITY_STATE(false),
		ACTIVITY_CONFID(false),
		CALL_STATE(true),
		DATA_ACTIVITY(true),
		DATA_CONNECTION(true),
		ROAMING(false),
		WIFI_STATE(true),
		INTERNET_AVAILABLE(true, false),
		GEOFENCE_NAME(60, true),
		CALL_TYPE(false);


		static { NullableArray.of(StateField.values()); }

		public final int size;

		StateField(boolean optional)
		{
			this.size = 0;
		}

		StateField(boolean optional, boolean written)
		{
			this.size = 0;
		}

		StateField(int size, boolean ignore)
		{
			this.size = size;
		}

		@Override public int getCode()
		{
			return size;
		}
	}


	/**
	 * Base of the child blocks that hang under a state record.
	 */
	public static abstract class StateBase<E extends StateBase<?>>
	extends DataBlockBase<E>
	{
		public StateBase(RecordReader reader) { super(reader); }
	}


	/**
	 * Base for a state child with no children of its own: isEmpty is false and getChildren returns
	 * null, not an empty list. hasSubtype true selects USE_ID, false selects USE_PARENT.
	 */
	public static abstract class ScalarState
	extends StateBase<StateBase<?>>
	{
		public ScalarState(RecordReader reader, boolean hasSubtype, boolean useParentId)
		{
			this(reader, hasSubtype ? Common.IdMode.USE_ID : Common.IdMode.USE_PARENT, useParentId);
		}

		public ScalarState(RecordReader reader, Common.IdMode idMode, boolean useParentId)
		{
			super(reader);
		}

		@Override public final boolean isEmpty() { return false; }
		@Override public final List<StateBase<?>> getChildren() { return null; }
	}


	/**
	 * State child that collects entries; getChildren hands out the live items list, not a copy.
	 */
	public static abstract class ListState<E extends StateBase<?>>
	extends StateBase<E>
	{
		public final List<E> items = new ArrayList<>();

		public ListState(RecordReader reader) { super(reader); }

		@Override public final boolean isEmpty() { return true; }
		@Override public final List<E> getChildren() { return items; }
	}


	public final long startTime;
	public final SampleTrigger type;
	public final ServiceStatus serviceState;
	public final ActivityType activityState;
	public final byte activityConfidence;
	public final CallState callState;
	public final DataActivity dataActivity;
	public final ConnectionState dataConnection;
	public final boolean roaming;
	public final WifiState wifiState;
	public final String geofenceName;
	public final CallType callType;
	public final List<StateBase<?>> items = new ArrayList<>();

	public long getStartTime() { return startTime; }


	/**
	 * Fields are read strictly in stored order. Each version check must match what that version
	 * wrote, or every later field is read from the wrong position.
	 */
	public TrackingState(RecordReader reader) throws DataException.ReadItemException
	{
		super(reader);

		int version = reader.getVersion();
		startTime = reader.readLongField(StateField.STIME);
		// Records before version 20 store no type, and such samples count as TIMER.
		type = version < 20 ? SampleTrigger.TIMER
			: reader.readEnum(StateField.STYPE, SampleTrigger.class);
		serviceState = reader.readEnum(StateField.SERVICE_STATE, ServiceStatus.class);
		activityState = reader.readEnum(StateField.ACTIVITY_STATE, ActivityType.class);
		activityConfidence = reader.readByte(StateField.ACTIVITY_CONFID);
		callState = reader.readEnum(StateField.CALL_STATE, CallState.class);
		dataActivity = reader.readEnum(StateField.DATA_ACTIVITY, DataActivity.class);
		dataConnection = reader.readEnum(StateField.DATA_CONNECTION, ConnectionState.class);
		roaming = reader.readBoolean(StateField.ROAMING);
		wifiState = reader.readEnum(StateField.WIFI_STATE, WifiState.class);
		// versions 9 to 12 store an additional byte, which is skipped
		if (9 <= version && version <= 12)
		{
			reader.readByte(StateField.WIFI_STATE);
		}
		// Versions 23 to 37 store an extra flag on INTERNET_AVAILABILITY samples. It is read only
		// to move past it and is then dropped.
		if (type == SampleTrigger.INTERNET_AVAILABILITY && 22 < version && version < 38)
		{
			reader.readBoolean(StateField.INTERNET_AVAILABLE);
		}
		// The geofence name exists from version 38 and the call type from version 47. Older
		// records get null and UNKNOWN.
		geofenceName = version < 38 ? null
			: reader.readOptionalString(StateField.GEOFENCE_NAME);
		callType = version < 47 ? CallType.UNKNOWN
			: reader.readEnum(StateField.CALL_TYPE, CallType.class);
	}


	/**
	 * Builds a sample without a reader. The confidence is narrowed to a byte, so values above 127
	 * wrap, e.g. 200 becomes -56.
	 */
	public TrackingState(long timestamp, SampleTrigger type, ServiceStatus serviceState
		, ActivityType activityType, int activityConfidence, CallState callState
		, DataActivity dataActivity, ConnectionState dataConnection, boolean roaming
		, WifiState wifiState
		, String geofenceName
		, CallType callType)
	{
		super(null);

		startTime = timestamp;
		this.type = type;
		this.serviceState = serviceState;
		this.activityState = activityType;
		this.activityConfidence = (byte)activityConfidence;
		this.callState = callState;
		this.dataActivity = dataActivity;
		this.dataConnection = dataConnection;
		this.roaming = roaming;
		this.wifiState = wifiState;
		this.geofenceName = geofenceName;
		this.callType = callType;
	}


	@Override
	public TrackingState read(RecordReader reader)
	throws DataException.ReadItemException
	{
		return new TrackingState(reader);
	}


	@Override
	public String getTypeName() { return "state"; }

	@Override
	public boolean isEmpty() { return true; }

	@Override
	public List<StateBase<?>> getChildren() { return items; }


	/**
	 * Always writes the current layout, including STYPE, GEOFENCE_NAME and CALL_TYPE.
	 * INTERNET_AVAILABLE is never written.
	 */
	@Override
	public void write(RecordWriter writer)
	{
		writer.putLong(StateField.STIME, startTime);
		writer.putEnum(StateField.STYPE, type);
		writer.putEnum(StateField.SERVICE_STATE, serviceState);
		writer.putEnum(StateField.ACTIVITY_STATE, activityState);
		writer.putByte(StateField.ACTIVITY_CONFID, activityConfidence);
		writer.putEnum(StateField.CALL_STATE, callState);
		writer.putEnum(StateField.DATA_ACTIVITY, dataActivity);
		writer.putEnum(StateField.DATA_CONNECTION, dataConnection);
		writer.putBoolean(StateField.ROAMING, roaming);
		writer.putEnum(StateField.WIFI_STATE, wifiState);
		writer.putStringValue(StateField.GEOFENCE_NAME, geofenceName);
		writer.putEnum(StateField.CALL_TYPE, callType);
	}


	public SampleTrigger getSampleType() { return this.type; }

	public ActivityType getActivityState() { return this.activityState; }


	/**
	 * Read from Common.ALLOWED. A DataException only trips the assert, so with assertions
	 * off this stays null.
	 */
	public static final TrackingState defaultInstance;

	static
	{
		TrackingState instance = null;
		try
		{
			instance = new TrackingState(Common.ALLOWED);
		}
		catch (DataException e)
		{
			assert false;
		}
		defaultInstance = instance;
	}
}
