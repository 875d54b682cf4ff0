/*
 * Turns a LogApi.LogRecord into a leaf record holding time, level, tag and formatted text so it
 * can be written and read back. The reader constructor and write handle the same four LogField
 * keys.
 */
package de.evnelia;

/**
 * One entry of a log file.
 */
public final class LogEntry extends LeafRecord {

  public enum LogLevel {
    NONE, DEBUG, FUNCTION, INFO, WARNING, ERROR;
    /**
     * CRITICAL folds into ERROR, and any API level not listed falls back to INFO, so NONE and
     * FUNCTION are never returned. A null level throws NullPointerException at the switch.
     */
    public static LogLevel fromApi(LogApi.LogLevel level) {
      switch (level) {
      case DEBUG:
        return DEBUG;
      case INFO:
        return INFO;
      case WARNING:
        return WARNING;
      case ERROR:
        return ERROR;
      case CRITICAL:
        return ERROR;
      }
      return LogLevel.INFO;
    }
  }

  public enum LogField implements Common.HasCode {
    /**
     * TAG carries code 50 and TEXT carries 256; TIME and TYPE use 0.
     */
    TIME(false), TYPE(true), TAG(50, true), TEXT(256, false);
    static {
      NullableArray.of(values());
    }
    public final int code;


    private LogField(boolean multi) {
      this.code = 0;
    }


    private LogField(int code, boolean multi) {
      this.code = code;
    }


    @Override
    public int getCode() {
      return code;
    }
  }

  public final String tag;
  public final String text;
  public final long time;
  public final LogLevel type;
  /**
   * Built once from Common.ALLOWED and stays null if the reader constructor throws while
   * assertions are off.
   */
  public final static LogEntry defaultInstance;
  static {
    LogEntry instance = null;
    try {
      instance = new LogEntry(Common.ALLOWED);
    } catch (DataException xc) {
      assert false;
    }
    defaultInstance = instance;
  }


  /**
   * The text is taken from data.format(), so the stored text is already formatted. This record is
   * built without a reader.
   */
  public LogEntry(final LogApi.LogRecord data) {
    super(null);
    this.time = data.timestamp;
    this.type = LogLevel.fromApi(data.level);
    this.tag = data.tag;
    this.text = data.format();
  }


  public LogEntry(final RecordReader reader) throws DataException.ReadItemException {
    super(reader);
    this.time = reader.readLongField(LogField.TIME);
    this.type = reader.readEnum(LogField.TYPE, LogLevel.class);
    this.tag = reader.readOptionalString(LogField.TAG);
    this.text = reader.readOptionalString(LogField.TEXT);
  }


  @Override
  public LogEntry read(final RecordReader reader) throws DataException.ReadItemException {
    return new LogEntry(reader);
  }


  @Override
  public String getTypeName() {
    return "log";
  }


  @Override
  public void write(final RecordWriter writer) {
    writer.putLong(LogField.TIME, this.time);
    writer.putEnum(LogField.TYPE, this.type);
    writer.putStringValue(LogField.TAG, this.tag);
    writer.putStringValue(LogField.TEXT, this.text);

  }
}
