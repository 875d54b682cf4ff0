/*
 * Maps numeric codes and constant names to restriction states: code 1 is RESTRICTED, 2
 * NOT_RESTRICTED, 3 CONNECTED, anything else NONE.
 */
package de.evnelia;

public enum DataRestriction {
   CONNECTED,
   RESTRICTED,
   NOT_RESTRICTED,
   NONE,
   UNKNOWN;

   public static DataRestriction fromCode(int code) {
      switch(code) {
      case 1:
         return RESTRICTED;
      case 2:
         return NOT_RESTRICTED;
      case 3:
         return CONNECTED;
      default:
         return NONE;
      }
   }

   /**
    * Matches case-sensitively; null, "NONE", "UNKNOWN" or any other text gives NONE, so neither
    * method ever returns UNKNOWN.
    */
   public static DataRestriction fromName(String name) {
      if (name == null) {
         return NONE;
      } else {
         switch(name) {
         case "RESTRICTED":
            return RESTRICTED;
         case "NOT_RESTRICTED":
            return NOT_RESTRICTED;
         case "CONNECTED":
            return CONNECTED;
         default:
            return NONE;
         }
      }
   }
}
