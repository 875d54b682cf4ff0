/*
 * Holds one battery reading (level, charge state, health, plug type and power-save flag) as a
 * record that is read through a RecordReader and written through a RecordWriter under the type
 * name "batt". Both directions handle the fields in the order level, charge, health, plug type,
 * flag. Only records whose version is above 46 have the flag read; older ones get false. DEFAULT
 * is built once at class load by reading from Common.ALLOWED, and toToolData converts a reading
 * for NCmqAppToolData.
 */
package de.evnelia;

import de.garrotec.data.tool.model.NCmqAppToolBatteryData;
import de.garrotec.data.tool.model.NCmqAppToolData;

public class BatteryStatus extends TrackingState.ScalarState {
   public static final BatteryStatus DEFAULT;
   public final short level;
   public final TrackingEvents.BatteryStatus charge;
   public final TrackingEvents.BatteryHealth health;
   public final TrackingEvents.PlugType plugged;
   /**
    * Boxed, but both constructors assign it from a primitive boolean, so it is never null; write
    * unboxes it.
    */
   public final Boolean powerSave;

   public BatteryStatus(short level, TrackingEvents.BatteryStatus charge, TrackingEvents.BatteryHealth health, TrackingEvents.PlugType plugged, boolean powerSave) {
      super(null, false, false);
      this.level = level;
      this.charge = charge;
      this.health = health;
      this.plugged = plugged;
      this.powerSave = powerSave;
   }

   /**
    * Ignores the receiver's own fields and builds a fresh instance from the reader, so any
    * instance, DEFAULT included, works as the factory for this record type.
    */
   @Override
   public DataBlock<?> read(RecordReader reader) throws DataException.ReadItemException {
      return new BatteryStatus(reader);
   }

   public BatteryStatus(RecordReader reader) throws DataException.ReadItemException {
      super(reader, false, false);
      this.level = reader.readShort(BatteryStatus.BatteryField.BATT_LEVEL);
      this.charge = reader.readEnum(BatteryStatus.BatteryField.BATT_CHARGE, TrackingEvents.BatteryStatus.class);
      this.health = reader.readEnum(BatteryStatus.BatteryField.BATT_HEALTH, TrackingEvents.BatteryHealth.class);
      this.plugged = reader.readEnum(BatteryStatus.BatteryField.BATT_PLUGGED, TrackingEvents.PlugType.class);
      // older record versions carry no power-save flag
      this.powerSave = reader.getVersion() > 46 ? reader.readBoolean(BatteryStatus.BatteryField.POWER_SAVE) : false;
   }

   @Override
   public String getTypeName() {
      return "batt";
   }

   @Override
   public void write(RecordWriter writer) {
      writer.putShort(BatteryStatus.BatteryField.BATT_LEVEL, this.level);
      writer.putEnum(BatteryStatus.BatteryField.BATT_CHARGE, this.charge);
      writer.putEnum(BatteryStatus.BatteryField.BATT_HEALTH, this.health);
      writer.putEnum(BatteryStatus.BatteryField.BATT_PLUGGED, this.plugged);
      // The flag is put on every write; only the reading side checks the version.
      writer.putBoolean(BatteryStatus.BatteryField.POWER_SAVE, this.powerSave);
   }

   public short getLevel() {
      return this.level;
   }

   /**
    * Carries only the level and the health constant's name; charge, plug type and the power-save
    * flag are not copied.
    */
   public NCmqAppToolData toToolData() {
      NCmqAppToolBatteryData rc = new NCmqAppToolBatteryData();
      rc.setLevel(this.level);
      rc.setHealth(this.health.name());
      return rc;
   }

   static {
      // If reading fails, the assertion fires when assertions are enabled; otherwise DEFAULT is
      // left null.
      BatteryStatus res = null;

      try {
         res = new BatteryStatus(Common.ALLOWED);
      } catch (DataException e) {
         assert false;
      }

      DEFAULT = res;
   }

   public static enum BatteryField implements Common.HasCode {
      BATT_LEVEL,
      BATT_CHARGE,
      BATT_HEALTH,
      BATT_PLUGGED,
      POWER_SAVE;

      @Override
      public int getCode() {
         return 0;
      }

      static {
         NullableArray.of(values());
      }
   }
}
