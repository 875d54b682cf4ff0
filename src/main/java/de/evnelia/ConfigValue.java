/*
 * Base for an option value that subclasses parse with set(String) and render with toString.
 * setText goes through set, and getText goes through describe, which defaults to toString. A
 * subclass can therefore change the displayed text by overriding describe without changing
 * toString. ConfigException carries parse error codes that map to string resources.
 */
package de.evnelia;

import de.garrotec.mc.R;

public abstract class ConfigValue {

  public abstract void set(String value);


  public String describe() {
    return toString();
  }


  public void setText(String value) {
    set(value);
  }


  public String getText() {
    return describe();
  }


  @Override
  public abstract String toString();

  public static class ConfigException extends ServiceException {

    public enum ConfigErrorCode implements AppException.ErrorCode {
      PARSE_BOOL(R.string.FXA_PARSE_BOOL),
      PARSE_FLOAT(R.string.FXA_PARSE_FLOAT),
      PARSE_INT(R.string.FXA_PARSE_INT),
      PARSE_ENUM(R.string.FXA_PARSE_ENUM),
      PARSE_ENUMI(R.string.FXA_PARSE_ENUMI),
      PARSE_TIME(R.string.FXA_PARSE_TIME),
      PARSE_ICON(R.string.FXA_PARSE_ICON),
      PARSE_IMAGE(R.string.FXA_PARSE_IMAGE),
      PARSE_COLOR(R.string.FXA_PARSE_COLOR);
      public final int resourceId;


      private ConfigErrorCode(final int resourceId) {
        this.resourceId = resourceId;
      }


      @Override
      public int getResourceId() {
        return this.resourceId;
      }


      /**
       * withArgs builds an exception with no cause, while withCause below attaches the underlying
       * Throwable.
       */
      public ConfigException withArgs(Object... args) {
        return new ConfigException(this, null, args);
      }


      public ConfigException withCause(Throwable cause, Object... args) {
        return new ConfigException(this, cause, args);
      }
    }


    public ConfigException(final AppException.ErrorCode code, Throwable cause, Object... args) {
      super(code, cause, args);
    }
  }
}
