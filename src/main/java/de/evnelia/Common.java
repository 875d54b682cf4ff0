package de.evnelia;

public interface Common {

  /** Shared instance used to create the default records. */
  final static DefaultValues ALLOWED = new DefaultValues();

  /**
   * Numeric code identifying a record field.
   */
  public static interface HasCode {

    int getCode();
  }


  static enum IdMode {
    USE_ID,
    USE_PARENT,
    NONE;
  }
}
