/*
 * Declares how Android cell data (a CellInfo, or just a signal strength) becomes a CellRecord or
 * gets recorded directly. It also provides two default helpers that pull an operator name out of
 * an identity's text and decide when a fallback name is needed.
 */
package de.evnelia

import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellSignalStrength
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import java.util.regex.Pattern

interface CellReader {
   fun readCellInfo(
      slot: Int,
      manager: TelephonyManager,
      cellInfo: CellInfo,
      signalStrength: CellSignalStrength?,
      age: Int
   ): CellRecord

   fun readSignalStrength(
      slot: Int,
      manager: TelephonyManager,
      cellSignalStrength: CellSignalStrength,
      age: Int
   ): CellRecord?

   fun recordCellInfo(slot: Int, manager: TelephonyManager, cellInfo: CellInfo)

   /**
    * Returns the named group of the first match, or an empty string rather than null when nothing
    * matches, so callers then treat the result as a placeholder.
    */
   @RequiresApi(Build.VERSION_CODES.O)
   fun extractGroup(input: String, toMatch: String, group: String): String? {
      val rxPattern = Pattern.compile(toMatch)
      val rxMatcher = rxPattern.matcher(input)
      return if (rxMatcher.find()) {
         rxMatcher.group(group)
      } else {
         ""
      }
   }

   // True when the name carries no real operator name
   fun isPlaceholderName(name: String?): Boolean {
      // Digits-only names count as placeholders too, so a numeric code such as "12345" in the name
      // slot also triggers the fallback.
      return name == null || name == "" || name == "mAlphaLong" || name == "mAlphaShort" ||
         name.matches(Regex("[0-9]+"))
   }
}
