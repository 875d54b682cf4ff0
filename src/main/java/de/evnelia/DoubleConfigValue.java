package de.evnelia;

/**
 * Parser for double value.
 */
public abstract class DoubleConfigValue extends ConfigValue {

  /**
   * Numeric access that sits alongside the inherited text-based set.
   */
  public abstract double getValue();


  public abstract void set(double value);
}
