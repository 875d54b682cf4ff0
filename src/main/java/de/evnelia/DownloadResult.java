/*
 * Holds the outcome of one download test as a record that does not change after construction: a
 * result, a transport type, begin and finish times, one optional URL and the long values bytes,
 * dlBest and dlAvg. A record is built either from a RecordReader or from boxed values; missing
 * boxed values become Long.MIN_VALUE. write emits the same DownloadField keys that the reader
 * constructor consumes, and read acts as a factory for decoded records.
 */
package de.evnelia;

import de.garrotec.data.tool.model.NCmqAppToolDefsI;

public class DownloadResult extends TrackingState.ScalarState implements TrackingEvents {

  /**
   * Each code is 0 except URL, which carries 225, and neither the boolean nor any other
   * constructor argument besides the code is stored.
   */
  public enum DownloadField implements Common.HasCode {
    RESULT(false), NETWORK_TYPE(false), TIME_BEGIN(false), TIME_FINISH(false), URL(true, 225), BYTES(true),
    DL_BEST(true), DL_AVG(true);
    static {
      NullableArray.of(values());
    }
    public final int code;


    private DownloadField(boolean multi) {
      this.code = 0;
    }


    private DownloadField(boolean multi, int code) {
      this.code = code;
    }


    @Override
    public int getCode() {
      return code;
    }
  }

  public final long timeBegin, timeFinish, bytes, dlBest, dlAvg;
  public final NCmqAppToolDefsI.enActiveTestResult result;
  public final TransportType networkType;
  public final String url;
  /**
   * Built once from Common.ALLOWED. If construction throws, this stays null unless assertions are
   * enabled.
   */
  public final static DownloadResult defaultInstance;
  static {
    DownloadResult instance = null;
    try {
      instance = new DownloadResult(Common.ALLOWED);
    } catch (DataException xc) {
      assert false;
    }
    defaultInstance = instance;
  }


  /**
   * The times are read with readLongField, and bytes, dlBest and dlAvg with readLongValue. These
   * calls must match putLong and putLongValue in write.
   */
  public DownloadResult(final RecordReader reader) throws DataException.ReadItemException {
    super(reader, false, false);
    this.result = reader.readEnum(DownloadField.RESULT, NCmqAppToolDefsI.enActiveTestResult.class);
    this.networkType = reader.readEnum(DownloadField.NETWORK_TYPE, TransportType.class);
    this.timeBegin = reader.readLongField(DownloadField.TIME_BEGIN);
    this.timeFinish = reader.readLongField(DownloadField.TIME_FINISH);
    this.url = reader.readOptionalString(DownloadField.URL);
    this.bytes = reader.readLongValue(DownloadField.BYTES);
    this.dlBest = reader.readLongValue(DownloadField.DL_BEST);
    this.dlAvg = reader.readLongValue(DownloadField.DL_AVG);
  }


  /**
   * A null argument is stored as Long.MIN_VALUE instead of failing. For example, bytes null
   * becomes -9223372036854775808, which write then passes to putLongValue.
   */
  public DownloadResult(final NCmqAppToolDefsI.enActiveTestResult result, final TransportType networkType
    , final Long timeBegin, final Long timeFinish, final Long bytes, final String url, final Long dlBest
    , final Long dlAvg) {
    super(null, false, false);
    this.result = result;
    this.networkType = networkType;
    this.timeBegin = (timeBegin == null) ? Long.MIN_VALUE : timeBegin;
    this.timeFinish = (timeFinish == null) ? Long.MIN_VALUE : timeFinish;
    this.url = url;
    this.bytes = (bytes == null) ? Long.MIN_VALUE : bytes;
    this.dlBest = (dlBest == null) ? Long.MIN_VALUE : dlBest;
    this.dlAvg = (dlAvg == null) ? Long.MIN_VALUE : dlAvg;
  }


  @Override
  public String getTypeName() {
    return "act_download";
  }


  @Override
  public String getDisplayName() {
    return "dl";
  }


  @Override
  public DataBlock<?> read(final RecordReader reader) throws DataException.ReadItemException {
    return new DownloadResult(reader);
  }


  /**
   * Fields are written in the same order and with the same writer methods that the reader
   * constructor expects.
   */
  @Override
  public void write(final RecordWriter writer) {
    writer.putEnum(DownloadField.RESULT, this.result);
    writer.putEnum(DownloadField.NETWORK_TYPE, this.networkType);
    writer.putLong(DownloadField.TIME_BEGIN, this.timeBegin);
    writer.putLong(DownloadField.TIME_FINISH, this.timeFinish);
    writer.putStringValue(DownloadField.URL, this.url);
    writer.putLongValue(DownloadField.BYTES, this.bytes);
    writer.putLongValue(DownloadField.DL_BEST, this.dlBest);
    writer.putLongValue(DownloadField.DL_AVG, this.dlAvg);
  }
}
