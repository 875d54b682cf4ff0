/*
 * Record describing a client's device, app, OS, hardware and SIM, read from and written to the
 * record stream field by field. write always emits the full current layout. The reader constructor
 * checks the stream version and fills fields that older layouts lack with null, or with
 * Byte.MIN_VALUE and Short.MIN_VALUE markers. The value constructor takes live data, deriving the
 * time-zone offset and splitting combined SIM code strings into separate country and network
 * codes.
 */
package de.evnelia;

import java.util.TimeZone;

public final class ToolRecord extends LeafRecord
{
  /**
   * getCode reports the maximum length given to each field, or 0 where none is given; the boolean
   * argument of the two-argument constructor does not affect the code.
   */
  public enum ToolField implements Common.HasCode
  {
    PREFIX(5),
    DID(128),
    ADV_UUID(40, true),
    TIME,
    TZ_OFF(0, true),
    LIB_VERSION(10),
    APP_NAME(30),
    APP_VERSION(30, true),
    OS_VERSION(40, true),
    OS_BUILD(10, true),
    SECURITY_PATCH(0, true),
    HW_DEVICE(20, true),
    HW_MODEL(20, true),
    HW_RADIO(50, true),
    MANUFACTURER(20, true),
    PHONE_NUMBER(128, true),
    IMSI(128, true),
    SIM_MCC(3, true),
    SIM_MNC(3, true),
    DUAL_SIM_MCC(3, true),
    DUAL_SIM_MNC(3, true),
    DEF_VOICE_SLOT(0, true),
    DEF_DATA_SLOT(0, true),
    TAC(8, true),
    BAT_CAP,
    PREF_NET,
    IS_IMPORTED;

    static
    {
      NullableArray.of(values());
    }

    public final int maxLength;

    ToolField(int maxLength)
    {
      this.maxLength = maxLength;
    }

    ToolField()
    {
      this(0);
    }

    ToolField(int maxLength, boolean optional)
    {
      this(maxLength);
    }

    @Override
    public int getCode()
    {
      return this.maxLength;
    }
  }

  public final String prefix;
  public final String deviceId;
  public final String advUuid;
  public final long timeMs;
  public final byte tzOffset;// zeitzonen-offset zum zeitpunkt des records
  public final String libVersion;
  public final String appName;
  public final String appVersion;
  public final String osVersion;
  public final String osBuild;
  public final long securityPatch;
  public final String hwDevice;
  public final String hwModel;
  public final String hwRadio;
  public final String manufacturer;
  public final String phoneNumber;
  public final String imsi;
  public final String simMcc;
  public final String simMnc;
  public final String dualSimMcc;
  public final String dualSimMnc;
  public final short defVoiceSlot;
  public final short defDataSlot;
  public final String tac;
  public final short batteryCap;
  public final NetworkPreference prefNet;
  public final boolean imported;

  //---------------------------

  public static final ToolRecord EMPTY;

  static
  {
    ToolRecord empty;
    try
    {
      empty = new ToolRecord(Common.ALLOWED);
    }
    catch (DataException ex)
    {
      assert false;
      empty = null;
    }
    EMPTY = empty;
  }

  public ToolRecord(RecordReader reader) throws DataException.ReadItemException
  {
    super(reader);
    // Every conditional read below depends on this version. Reading a field the stream does not
    // contain, or skipping one it does, would shift all later fields.
    final int version = reader.getVersion();

    this.prefix = reader.readOptionalString(ToolField.PREFIX);

    this.deviceId = reader.readOptionalString(ToolField.DID);
    // The UUID is present from version 7. The time-zone offset is present from 13; before that,
    // Byte.MIN_VALUE marks it unknown.
    this.advUuid = (version) >= 7 ? reader.readOptionalString(ToolField.ADV_UUID) : null;
    this.timeMs = reader.readLongField(ToolField.TIME);
    this.tzOffset = version < 13 ? Byte.MIN_VALUE : reader.readByte(ToolField.TZ_OFF);

    this.libVersion = reader.readOptionalString(ToolField.LIB_VERSION);

    this.appName = reader.readString(ToolField.APP_NAME);
    // Streams before version 8 hold one more string after the app name; it is read and dropped to
    // keep the stream position aligned.
    if (version < 8)
    {
      reader.readOptionalString(ToolField.APP_NAME);
    }

    // The app version exists from version 48 and is null before.
    this.appVersion = (version) >= 48 ? reader.readOptionalString(ToolField.APP_VERSION) : null;

    this.osVersion = reader.readOptionalString(ToolField.OS_VERSION);

    this.osBuild = reader.readOptionalString(ToolField.OS_BUILD);
    this.securityPatch = reader.readLongField(ToolField.SECURITY_PATCH);

    this.hwDevice = reader.readOptionalString(ToolField.HW_DEVICE);
    this.hwModel = reader.readOptionalString(ToolField.HW_MODEL);
    this.hwRadio = reader.readOptionalString(ToolField.HW_RADIO);

    this.manufacturer = reader.readOptionalString(ToolField.MANUFACTURER);
    this.phoneNumber = reader.readOptionalString(ToolField.PHONE_NUMBER);
    this.imsi = reader.readOptionalString(ToolField.IMSI);

    // From version 20 the SIM codes are stored as strings. The second-SIM codes and the default
    // voice and data slots exist only from version 50; older streams get null and Short.MIN_VALUE.
    if (version >= 20)
    {
      this.simMcc = reader.readOptionalString(ToolField.SIM_MCC);
      this.simMnc = reader.readOptionalString(ToolField.SIM_MNC);
      if (version > 49)
      {
        this.dualSimMcc = reader.readOptionalString(ToolField.DUAL_SIM_MCC);
        this.dualSimMnc = reader.readOptionalString(ToolField.DUAL_SIM_MNC);
        this.defVoiceSlot = reader.readShort(ToolField.DEF_VOICE_SLOT);
        this.defDataSlot = reader.readShort(ToolField.DEF_DATA_SLOT);
      }
      else
      {
        this.dualSimMcc = null;
        this.dualSimMnc = null;
        this.defVoiceSlot = Short.MIN_VALUE;
        this.defDataSlot = Short.MIN_VALUE;
      }

      this.tac = reader.readOptionalString(ToolField.TAC);
    }
    else if (version < 10)
    {
      // Streams before version 10 carry no SIM or TAC data at all.
      this.tac = null;
      this.simMcc = null;
      this.simMnc = null;
      this.dualSimMcc = null;
      this.dualSimMnc = null;
      this.defVoiceSlot = Short.MIN_VALUE;
      this.defDataSlot = Short.MIN_VALUE;
    }
    else if (version < 12)
    {
      // Versions 10 and 11 store the combined country and network codes in the TAC field. The
      // value is cut to five characters before splitting, so "1234567" becomes "12345", and tac
      // stays null.
      String code = reader.readOptionalString(ToolField.TAC);
      if ((code != null) && (code.length() > 5))
      {
        code = code.substring(0, 5);
      }

      /* TAC bis Version 12 enthielt tatsächlich 'mcc mnc' */
      this.simMcc = NetworkCodes.getMcc(code);
      this.simMnc = NetworkCodes.getMnc(code);
      this.dualSimMcc = null;
      this.dualSimMnc = null;
      this.defVoiceSlot = Short.MIN_VALUE;
      this.defDataSlot = Short.MIN_VALUE;
      this.tac = null;
    }
    else if (version < 13)
    {
      // Version 12 stores the combined codes in a first TAC field, followed by the real TAC in a
      // second one.
      final String mccMnc = reader.readOptionalString(ToolField.TAC);
      this.simMcc = NetworkCodes.getMcc(mccMnc);
      this.simMnc = NetworkCodes.getMnc(mccMnc);
      this.dualSimMcc = null;
      this.dualSimMnc = null;
      this.defVoiceSlot = Short.MIN_VALUE;
      this.defDataSlot = Short.MIN_VALUE;
      this.tac = reader.readOptionalString(ToolField.TAC);
    }
    else
    {
      // Versions 13 to 19 store both codes as shorts, which NetworkCodes turns back into strings;
      // the network code is formatted together with the country code just derived.
      this.simMcc = NetworkCodes.formatCode(reader.readShort(ToolField.SIM_MCC));
      this.simMnc = NetworkCodes.formatCode(this.simMcc, reader.readShort(ToolField.SIM_MNC));
      this.dualSimMcc = null;
      this.dualSimMnc = null;
      this.defVoiceSlot = Short.MIN_VALUE;
      this.defDataSlot = Short.MIN_VALUE;
      this.tac = reader.readOptionalString(ToolField.TAC);
    }

    // Battery capacity exists from version 44 and the preferred network from version 45. Older
    // streams get Short.MIN_VALUE and the preference for code -1.
    this.batteryCap = (version) > 43 ? reader.readShort(ToolField.BAT_CAP) : Short.MIN_VALUE;

    this.prefNet = (version) > 44 ? reader.readEnum(ToolField.PREF_NET, NetworkPreference.class)
                                  : NetworkPreference.fromCode(-1);
    // The stored flag is read to keep the stream position; imported is set to true either way.
    reader.readBoolean(ToolField.IS_IMPORTED);
    this.imported = true;
  }

  public ToolRecord(String prefix, String deviceId, String advUuid, long timeMs, String libVersion, String appName,
                    String appVersion, String osVersion, String osBuild, long securityPatch, String hwDevice,
                    String hwModel, String hwRadio, String manufacturer, String phoneNumber, String imsi,
                    String simMccMnc, String dualSimMccMnc, short defVoiceSlot, short defDataSlot, String tac,
                    short batteryCap, NetworkPreference prefNet)
  {
    super(null);

    // The asserts require a non-blank prefix and a device id of exactly 128 characters, which
    // matches the DID maximum length.
    assert !FileUtils.isBlank(prefix);
    this.prefix = prefix;

    assert (deviceId != null) && (deviceId.length() == 128);
    this.deviceId = deviceId;
    this.advUuid = advUuid;

    this.timeMs = timeMs;
    final TimeZone tz = TimeZone.getDefault();
    // The offset is in whole hours, since 10 * 360 * 1000 is 3,600,000 ms. For +2 h, 7,200,000 /
    // 3,600,000 gives 2. For +5:30 the quotient is 5.5, which Math.round takes to 6. For -3:30 the
    // quotient is -3.5, which rounds to -3.
    this.tzOffset = (byte) Math.round(tz.getOffset(timeMs) / (10 * 360 * 1000D));

    this.libVersion = libVersion;

    this.appName = appName;
    this.appVersion = appVersion;

    this.osVersion = osVersion;
    this.osBuild = osBuild;
    this.securityPatch = securityPatch;

    this.hwDevice = hwDevice;
    this.hwModel = hwModel;
    // An empty radio string is stored as null.
    this.hwRadio = FileUtils.isNullOrEmpty(hwRadio) ? null : hwRadio;
    this.manufacturer = manufacturer;

    this.phoneNumber = phoneNumber;
    this.imsi = imsi;
    // NetworkCodes splits each combined code string into country and network parts, for both SIMs.
    this.simMcc = NetworkCodes.getMcc(simMccMnc);
    this.simMnc = NetworkCodes.getMnc(simMccMnc);
    this.dualSimMcc = NetworkCodes.getMcc(dualSimMccMnc);
    this.dualSimMnc = NetworkCodes.getMnc(dualSimMccMnc);
    this.defVoiceSlot = defVoiceSlot;
    this.defDataSlot = defDataSlot;
    this.tac = tac;

    this.batteryCap = batteryCap;
    this.prefNet = prefNet;
    this.imported = true;
  }

  @Override
  public void write(RecordWriter writer)
  {
    // Fields are written in enum order in the newest layout; the reader constructor must consume
    // them in this same order.
    writer.putStringValue(ToolField.PREFIX, this.prefix);

    writer.putStringValue(ToolField.DID, this.deviceId);
    writer.putStringValue(ToolField.ADV_UUID, this.advUuid);
    writer.putLong(ToolField.TIME, this.timeMs);
    writer.putByte(ToolField.TZ_OFF, this.tzOffset);

    writer.putStringValue(ToolField.LIB_VERSION, this.libVersion);

    writer.putString(ToolField.APP_NAME, this.appName);
    writer.putStringValue(ToolField.APP_VERSION, this.appVersion);

    writer.putStringValue(ToolField.OS_VERSION, this.osVersion);
    writer.putStringValue(ToolField.OS_BUILD, this.osBuild);
    writer.putLong(ToolField.SECURITY_PATCH, this.securityPatch);

    writer.putStringValue(ToolField.HW_DEVICE, this.hwDevice);
    writer.putStringValue(ToolField.HW_MODEL, this.hwModel);
    writer.putStringValue(ToolField.HW_RADIO, this.hwRadio);

    writer.putStringValue(ToolField.MANUFACTURER, this.manufacturer);
    writer.putStringValue(ToolField.PHONE_NUMBER, this.phoneNumber);
    writer.putStringValue(ToolField.IMSI, this.imsi);

    writer.putStringValue(ToolField.SIM_MCC, this.simMcc);
    writer.putStringValue(ToolField.SIM_MNC, this.simMnc);
    writer.putStringValue(ToolField.DUAL_SIM_MCC, this.dualSimMcc);
    writer.putStringValue(ToolField.DUAL_SIM_MNC, this.dualSimMnc);

    writer.putShort(ToolField.DEF_VOICE_SLOT, this.defVoiceSlot);
    writer.putShort(ToolField.DEF_DATA_SLOT, this.defDataSlot);

    writer.putStringValue(ToolField.TAC, this.tac);
    writer.putShort(ToolField.BAT_CAP, this.batteryCap);
    writer.putEnum(ToolField.PREF_NET, this.prefNet);
    writer.putBoolean(ToolField.IS_IMPORTED, this.imported);
  }

  @Override
  public boolean isOptional()
  {
    return true;
  }

  @Override
  public ToolRecord read(RecordReader reader) throws DataException.ReadItemException
  {
    return new ToolRecord(reader);
  }

  @Override
  public String getTypeName()
  {
    return "file";
  }
}
