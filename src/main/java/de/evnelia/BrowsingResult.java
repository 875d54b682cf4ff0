/*
 * Holds the outcome of one browsing test as a record that does not change after construction: a
 * result, a transport type, begin and finish times, an array of URLs and four int arrays. A record
 * is built either from a RecordReader or straight from values. write emits the same BrowsingField
 * keys that the reader constructor consumes, so both lists must change together. read lets any
 * instance, such as defaultInstance, act as a factory for records decoded from a reader.
 */
package de.evnelia;

import de.garrotec.data.tool.model.NCmqAppToolDefsI;

public class BrowsingResult extends TrackingState.ScalarState implements TrackingEvents {

  /**
   * Keys for every field passed to the reader and writer. Each code is 0 except URL, which carries
   * 225, and the boolean constructor argument is accepted but not stored.
   */
  public enum BrowsingField implements Common.HasCode {
    RESULT(false), NETWORK_TYPE(false), TIME_BEGIN(false), TIME_FINISH(false), URL(225), LATENCY(true),
    LOADING_RATIO(true), LOADING_TIME(true), DOWNLOAD_SIZE(true);
    static {
      NullableArray.of(values());
    }
    public final int code;


    private BrowsingField(boolean multi) {
      this.code = 0;
    }


    private BrowsingField(int code) {
      this.code = code;
    }


    @Override
    public int getCode() {
      return code;
    }
  }

  public final long timeBegin, timeFinish;

  public final String[] urls;

  public final NCmqAppToolDefsI.enActiveTestResult result;
  public final TransportType networkType;
  public final int[] latencies, loadingRatios, loadingTimes, downloadSizes;
  /**
   * Built once in the static block below by passing Common.ALLOWED to the reader constructor, so
   * DefaultValues has to be usable as a RecordReader. If that constructor throws, the assert fires
   * only when assertions are enabled; otherwise this stays null.
   */
  public final static BrowsingResult defaultInstance;
  static {
    BrowsingResult instance = null;
    try {
      instance = new BrowsingResult(Common.ALLOWED);
    } catch (DataException xc) {
      assert false;
    }
    defaultInstance = instance;
  }


  public BrowsingResult(final RecordReader reader) throws DataException.ReadItemException {
    super(reader, false, false);
    this.result = reader.readEnum(BrowsingField.RESULT, NCmqAppToolDefsI.enActiveTestResult.class);
    this.networkType = reader.readEnum(BrowsingField.NETWORK_TYPE, TransportType.class);
    this.timeBegin = reader.readLongField(BrowsingField.TIME_BEGIN);
    this.timeFinish = reader.readLongField(BrowsingField.TIME_FINISH);
    this.urls = reader.readStringArray(BrowsingField.URL);
    this.latencies = reader.readIntArray(BrowsingField.LATENCY);
    this.loadingRatios = reader.readIntArray(BrowsingField.LOADING_RATIO);
    this.loadingTimes = reader.readIntArray(BrowsingField.LOADING_TIME);
    this.downloadSizes = reader.readIntArray(BrowsingField.DOWNLOAD_SIZE);
  }


  /**
   * Builds a record without a reader, since super gets null. timeBegin and timeFinish are unboxed
   * into long fields, so a null for either throws NullPointerException. The arrays are stored by
   * reference.
   */
  public BrowsingResult(final NCmqAppToolDefsI.enActiveTestResult result, final TransportType networkType, final Long timeBegin
    , final Long timeFinish, final String[] urls, final int[] latencies, final int[] loadingRatios
    , final int[] loadingTimes, final int[] downloadSizes) {

    super(null, false, false);
    this.result = result;
    this.networkType = networkType;
    this.timeBegin = timeBegin;
    this.timeFinish = timeFinish;
    this.urls = urls;

    this.latencies = latencies;
    this.loadingRatios = loadingRatios;
    this.loadingTimes = loadingTimes;
    this.downloadSizes = downloadSizes;
  }


  @Override
  public String getTypeName() {
    return "act_browsing";
  }


  @Override
  public String getDisplayName() {
    return "brw";
  }


  @Override
  public DataBlock<?> read(final RecordReader reader) throws DataException.ReadItemException {
    return new BrowsingResult(reader);
  }


  /**
   * Fields are written in the same order and under the same keys as the reader constructor reads
   * them.
   */
  @Override
  public void write(final RecordWriter writer) {
    writer.putEnum(BrowsingField.RESULT, this.result);
    writer.putEnum(BrowsingField.NETWORK_TYPE, this.networkType);
    writer.putLong(BrowsingField.TIME_BEGIN, this.timeBegin);
    writer.putLong(BrowsingField.TIME_FINISH, this.timeFinish);
    writer.putStrings(BrowsingField.URL, this.urls);
    writer.putInts(BrowsingField.LATENCY, this.latencies);
    writer.putInts(BrowsingField.LOADING_RATIO, this.loadingRatios);
    writer.putInts(BrowsingField.LOADING_TIME, this.loadingTimes);
    writer.putInts(BrowsingField.DOWNLOAD_SIZE, this.downloadSizes);
  }
}
