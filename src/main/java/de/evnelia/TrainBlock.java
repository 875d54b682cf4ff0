/*
 * Scalar tracking record of a train position: type, time zone, coordinates, GPS status, tile
 * indices, speed and a server time. The reader constructor takes fields in a fixed order that
 * depends on the record version. write emits every field in that same order. DEFAULT is built
 * once, when the class loads, from the shared ALLOWED reader.
 */
package de.evnelia;

import androidx.annotation.NonNull;

@SuppressWarnings("WeakerAccess")
public class TrainBlock extends TrackingState.ScalarState
	{

	public final String trainType;
	public final String timeZone;
	public final float latitude;
	public final float longitude;
	public final String gpsStatus;
	public final short tileY;
	public final short tileX;
	public final short speed;
	public final long serverTime;

	public static final TrainBlock DEFAULT;

	static
		{
		TrainBlock def = null;
		try
			{ def = new TrainBlock(ALLOWED); }
		catch( DataException ex )
			{ assert false; }
		DEFAULT = def;
		}

	public TrainBlock( @NonNull RecordReader reader )
			throws DataException.ReadItemException
		{
		super(reader,false,false);

		final int version = reader.getVersion();

		trainType = reader.readOptionalString(TrainField.train_type);

		// Time zone and GPS status exist only in records with a version above 51. Example: version
		// 51 leaves both null, version 52 reads them.
		timeZone = version > 51 ? reader.readOptionalString(TrainField.tzn) : null;

		latitude = reader.readFloat(TrainField.latitude);
		longitude = reader.readFloat(TrainField.longitude);

		gpsStatus = version > 51 ? reader.readOptionalString(TrainField.gps_status) : null;

		// tileX is read before tileY, matching write, although the value constructor takes tileY
		// first.
		tileX = reader.readShort(TrainField.tileX);
		tileY = reader.readShort(TrainField.tileY);

		speed = reader.readShort(TrainField.speed);

		serverTime = reader.readLongField(TrainField.serverTime);
		}

	/**
	 * The parameter order is tileY then tileX, unlike the read and write order, so callers must
	 * pass them in this order.
	 */
	public TrainBlock( final String trainType, final String timeZone, final float latitude, final float longitude, final String gpsStatus, final short tileY,
			 final short tileX, final short speed, final long serverTime )
		{
		super(null,false,false);

		this.trainType = trainType;
		this.timeZone = timeZone;
		this.latitude = latitude;
		this.longitude = longitude;
		this.gpsStatus = gpsStatus;
		this.tileY = tileY;
		this.tileX = tileX;
		this.speed = speed;
		this.serverTime = serverTime;
		}

	@Override
	public DataBlock<?> read( @NonNull RecordReader reader )
			throws DataException.ReadItemException
		{
		return new TrainBlock(reader);
		}

	@Override
	public String getTypeName()
		{
		return "train";
		}

	@Override
	public void write( final @NonNull RecordWriter writer )
		{
		// Time zone and GPS status are written even when null, whatever the version of the record
		// that was read.
		writer.putStringValue(TrainField.train_type,trainType);
		writer.putStringValue(TrainField.tzn,timeZone);
		writer.putFloat(TrainField.latitude,latitude);
		writer.putFloat(TrainField.longitude,longitude);
		writer.putStringValue(TrainField.gps_status,gpsStatus);
		writer.putShort(TrainField.tileX,tileX);
		writer.putShort(TrainField.tileY,tileY);
		writer.putShort(TrainField.speed,speed);
		writer.putLong(TrainField.serverTime,serverTime);
		}

	public enum TrainField implements Common.HasCode
		{
		train_type(true,30),
		tzn(true,30),
		latitude,
		longitude,
		gps_status(true,30),
		tileX(true),
		tileY(true),
		speed(true),
		serverTime(true);

		/**
		 * Set to 30 for the three string fields and 0 for the rest. getCode returns this value.
		 */
		public final int maxLength;

		TrainField()
			{
			maxLength = 0;
			}

		TrainField( boolean optional )
			{
			maxLength = 0;
			}

		TrainField( boolean optional, int maxlen )
			{
			maxLength = maxlen;
			}

		@Override
		public int getCode()
			{ return maxLength; }

		static
			{
			NullableArray.of(TrainField.values());
			}
		}
	}
