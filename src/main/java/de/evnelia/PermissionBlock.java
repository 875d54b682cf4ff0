/*
 * Record of four permission flags and a background-location state, read and written field by field
 * in a fixed order keyed by PermissionKind. DEFAULT is built once, when the class loads, from the
 * shared ALLOWED reader.
 */
package de.evnelia;

import androidx.annotation.NonNull;

public final class PermissionBlock extends LeafRecord
	{
	public static final PermissionBlock DEFAULT;

	static
		{
		PermissionBlock block = null;

		try
			{ block = new PermissionBlock(ALLOWED); }
		catch( DataException ex )
			{ assert false; }

		DEFAULT = block;
		}

	public final boolean phone;
	public final boolean location;
	public final boolean contacts;
	public final boolean usageStats;
	public final PermissionState backgroundLocation;

	public PermissionBlock( @NonNull RecordReader reader ) throws DataException.ReadItemException
		{
		super(reader);

		phone = reader.readBoolean(PermissionKind.PHONE);
		location = reader.readBoolean(PermissionKind.LOCATION);
		contacts = reader.readBoolean(PermissionKind.CONTACTS);
		usageStats = reader.readBoolean(PermissionKind.USAGE_STATS);
		// Records with a version below 26 carry no background-location field, so it is not read
		// and becomes UNKNOWN. Example: version 25 gives UNKNOWN, version 26 reads the enum.
		backgroundLocation = reader.getVersion() < 26 ? PermissionState.UNKNOWN : reader.readEnum(PermissionKind.BACKGROUND_LOCATION,PermissionState.class);
		}

	public PermissionBlock( final boolean phone, final boolean location, final boolean contacts, final boolean usageStats, PermissionState backgroundLocation )
		{
		super(null);

		this.phone = phone;
		this.location = location;
		this.contacts = contacts;
		this.usageStats = usageStats;
		this.backgroundLocation = backgroundLocation;
		}

	@Override
	public PermissionBlock read( @NonNull RecordReader a_reader ) throws DataException.ReadItemException
		{
		return new PermissionBlock(a_reader);
		}

	@Override
	public String getTypeName()
		{
		return "perm";
		}


	@Override
	public void write( final @NonNull RecordWriter writer )
		{
		// The write order matches the read order in the reader constructor. The
		// background-location field is always written.
		writer.putBoolean(PermissionKind.PHONE,phone);
		writer.putBoolean(PermissionKind.LOCATION,location);
		writer.putBoolean(PermissionKind.CONTACTS,contacts);
		writer.putBoolean(PermissionKind.USAGE_STATS,usageStats);
		writer.putEnum(PermissionKind.BACKGROUND_LOCATION,backgroundLocation);
		}


	public enum PermissionKind implements Common.HasCode
		{
		PHONE,
		LOCATION,
		CONTACTS,
		USAGE_STATS,
		BACKGROUND_LOCATION;

		@SuppressWarnings("unused")
		PermissionKind()
			{
			}

		/**
		 * Every kind returns code 0.
		 */
		@Override
		public int getCode()
			{
			return 0;
			}

		static
			{
			NullableArray.of(PermissionKind.values());
			}
		}
	}
