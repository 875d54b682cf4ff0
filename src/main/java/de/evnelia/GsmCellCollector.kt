/*
 * Turns GSM cell data from Android's telephony APIs into CellRecord values, or into a SampleBuffer
 * sample. Each reader gathers mcc, mnc, cid, lac, arfcn, bsic, a signal value and a bit error
 * rate, choosing getters by API level and leaving unavailable values at MIN_VALUE sentinels.
 * Readers given a CellInfo take identity from its CellIdentity, while readers given only a signal
 * strength take cell location and operator codes from the TelephonyManager. The four record
 * readers pass everything to buildResult, which fills the remaining fields with fixed sentinels
 * and tags the record with the CellInfoType of its path, whereas recordCellInfo feeds SampleBuffer
 * instead.
 */
package de.evnelia

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthGsm
import android.telephony.SignalStrength
import android.telephony.TelephonyManager

object GsmCellCollector : CellReader {
   // Constant names are the keys looked up in the parsed CellSignalStrengthGsm text
   enum class GsmMetric {
      ss,
      ber,
      mTa;

      /**
       * The key is the constant's own name, so renaming a constant changes which text field is
       * read; conversion and missing-key handling belong to SignalUtils.getShortField.
       */
      fun readFrom(m: Map<String, String>): Short {
         return SignalUtils.getShortField(m, name)
      }
   }

   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
   @SuppressLint("NewApi")
   override fun readCellInfo(index: Int, manager: TelephonyManager, cellInfo: CellInfo, signalStrength: CellSignalStrength?, signalLevel: Int): CellRecord {
      // The caller must pass a CellInfoGsm; any other CellInfo subtype makes this cast throw.
      val cell = cellInfo as CellInfoGsm
      val isApi28OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      // Strictly greater than P, so the bitErrorRate getter is used only from API 29 on; API 28
      // and below parse the strength's text instead.
      val hasBitErrorRate = Build.VERSION.SDK_INT > Build.VERSION_CODES.P
      val cellIdentity = cell.cellIdentity
      // A supplied strength overrides the one inside the CellInfo and must itself be a
      // CellSignalStrengthGsm, or the cast throws.
      val cellStrength = if (signalStrength == null) cell.cellSignalStrength else signalStrength as CellSignalStrengthGsm
      // Below API 24 these keep their MIN_VALUE sentinels; from 24 on the identity values are
      // bounded by SignalUtils to 0..65535 for arfcn and 0..63 for bsic.
      var arfcn = Int.MIN_VALUE
      var bsic: Short = Short.MIN_VALUE
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         arfcn = SignalUtils.checkIntRange(cellIdentity.arfcn, 0, 65535)
         bsic = SignalUtils.checkShortBounds(cellIdentity.bsic, 0, 63)
      }

      val bitErrorRate: Short =
         if (hasBitErrorRate) {
            SignalUtils.checkShortBounds(cellStrength.bitErrorRate, 0, 7)
         } else {
            // Below API 29 the strength's toString is split into key/value pairs and the "ber"
            // entry is read through GsmMetric, then bounded to 0..7 like the getter value.
            val strengthMap = SignalUtils.parseKeyValues(cellStrength.toString())
            SignalUtils
               .checkShortBounds(
                  GsmMetric.ber.readFrom(
                     strengthMap
                  ).toInt(), 0, 7
               )
         }
      // From API 30 the rssi getter is read, below it the dbm getter; either value passes through
      // SignalUtils.asuToDbm.
      val signalDbm: Short =
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SignalUtils.asuToDbm(cellStrength.rssi)
         } else {
            SignalUtils.asuToDbm(cellStrength.dbm)
         }
      // API 28 and later use the string getters as they are; earlier releases format the integer
      // codes, and mnc formatting receives the already formatted mcc.
      val mcc = if (isApi28OrLater) cellIdentity.mccString else NetworkCodes.formatCode(
         cellIdentity.mcc
      )
      val mnc = if (isApi28OrLater) cellIdentity.mncString else NetworkCodes.formatCode(
         mcc,
         cellIdentity.mnc
      )
      // Captures the word after mAlphaLong= in the identity's text, and the word pattern stops at
      // a space, so "mAlphaLong=Alpha Net" yields "Alpha". With an empty long name, as in
      // "mAlphaLong= mAlphaShort=", the lazy whitespace match lets the group capture
      // "mAlphaShort", which the placeholder check then rejects.
      var operatorName = extractGroup(
         cellIdentity.toString(),
         "(mAlphaLong\\s*?\\=\\s*?(?<AlphaName>\\w+))",
         "AlphaName"
      )
      // Empty, placeholder or digits-only results fall back to the operator name the
      // TelephonyManager reports.
      if (isPlaceholderName(operatorName)) {
         operatorName = SignalUtils.getOperatorName(manager)
      }

      val techMobile = ActivityMapper.nwTechnology(manager, index)
      // buildResult turns an Int.MIN_VALUE cid into Long.MIN_VALUE and widens any other cid
      // unchanged.
      return buildResult(
         index,
         mcc,
         mnc,
         operatorName,
         techMobile,
         SignalUtils.intOrInvalid(cellIdentity.cid),
         signalDbm,
         bitErrorRate,
         SignalUtils.intOrInvalid(cellIdentity.lac),
         arfcn,
         bsic,
         signalLevel,
         CellInfoType.CELL_INFO
      )
   }

   /**
    * Builds a record when only a signal strength is known. Cid and lac come from the slot's cell
    * location, mcc, mnc and operator name from the TelephonyManager, and arfcn from CellSignalInfo
    * for the slot, while bsic is always MIN_VALUE.
    */
   @SuppressLint("MissingPermission", "NewAPI")
   override fun readSignalStrength(index: Int, manager: TelephonyManager, signalStrength: CellSignalStrength, signalLevel: Int): CellRecord? {
      // Throws unless the strength is a CellSignalStrengthGsm.
      val signalStrengthGsm = signalStrength as CellSignalStrengthGsm
      val cellLocation = SignalUtils.getCellLocation(index, manager)
      val cid = ActivityMapper.cellId(cellLocation)
      val lac = ActivityMapper.lac(cellLocation)
      val arfcn = CellSignalInfo(index).xarfcn
      // Below API 30 the sentinel is set so that the check below switches to the dbm getter. From
      // API 30 on, the same fallback applies whenever the rssi conversion yields MIN_VALUE.
      val signalDbm: Short =
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SignalUtils.asuToDbm(signalStrengthGsm.rssi)
         } else {
            Short.MIN_VALUE
         }

      val reportedDbm = if (signalDbm == Short.MIN_VALUE) SignalUtils.asuToDbm(
         signalStrengthGsm.dbm
      ) else signalDbm
      val mcc = ActivityMapper.mccOf(manager)
      val mnc = ActivityMapper.mncOf(manager)
      val operatorName = SignalUtils.getOperatorName(manager)
      val techMobile = ActivityMapper.nwTechnology(manager, index)
      return buildResult(
         index,
         mcc,
         mnc,
         operatorName,
         techMobile,
         cid,
         reportedDbm,
         SignalUtils.getCellGsmBitErrorRate(signalStrengthGsm),
         lac,
         arfcn,
         Short.MIN_VALUE,
         signalLevel,
         CellInfoType.CELL_SIGNAL_STRENGTH
      )
   }

   /**
    * Works like readCellInfo, but signal and bit error rate come from a whole SignalStrength
    * through SignalUtils instead of the cell's own CellSignalStrength.
    */
   @SuppressLint("NewApi")
   fun readCellInfoWithSignal(index: Int, manager: TelephonyManager, cellInfo: CellInfo, signalStrength: SignalStrength, signalLevel: Int): CellRecord? {
      val cell = cellInfo as CellInfoGsm
      val isApi28OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      val cellIdentity = cell.cellIdentity
      var arfcn = Int.MIN_VALUE
      var bsic: Short = Short.MIN_VALUE
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         arfcn = SignalUtils.checkIntRange(cellIdentity.arfcn, 0, 65535)
         bsic = SignalUtils.checkShortBounds(cellIdentity.bsic, 0, 63)
      }

      val bitErrorRate = SignalUtils.getGsmBitErrorRate(signalStrength)
      // The GSM signal arrives as a Short and is widened to Int before asuToDbm converts it.
      val signalDbm = SignalUtils.asuToDbm(SignalUtils.getGsmSignal(signalStrength).toInt())
      val mcc = if (isApi28OrLater) cellIdentity.mccString else NetworkCodes.formatCode(
         cellIdentity.mcc
      )
      val mnc = if (isApi28OrLater) cellIdentity.mncString else NetworkCodes.formatCode(
         mcc,
         cellIdentity.mnc
      )
      var operatorName = extractGroup(
         cellIdentity.toString(),
         "(mAlphaLong\\s*?\\=\\s*?(?<AlphaName>\\w+))",
         "AlphaName"
      )
      // Empty or digits-only names, or a captured "mAlphaShort", fall back to the
      // TelephonyManager's operator name.
      if (operatorName == null || operatorName == "" || operatorName == "mAlphaShort" || operatorName.matches(Regex("[0-9]+"))) {
         operatorName = SignalUtils.getOperatorName(manager)
      }

      val techMobile = ActivityMapper.nwTechnology(manager, index)
      return buildResult(
         index,
         mcc,
         mnc,
         operatorName,
         techMobile,
         SignalUtils.intOrInvalid(cellIdentity.cid),
         signalDbm,
         bitErrorRate,
         SignalUtils.intOrInvalid(cellIdentity.lac),
         arfcn,
         bsic,
         signalLevel,
         CellInfoType.CELL_INFO
      )
   }

   /**
    * Covers the case where only the legacy SignalStrength is available. Identity comes from the
    * cell location, with cid bounded to 0..268435455, and the record is tagged SIGNAL_STRENGTH.
    */
   @SuppressLint("MissingPermission")
   fun readLegacySignalStrength(index: Int, manager: TelephonyManager, signalStrength: SignalStrength, signalLevel: Int): CellRecord? {
      val cellLocation = SignalUtils.getCellLocation(index, manager)
      val cid = SignalUtils.checkIntRange(ActivityMapper.cellId(cellLocation), 0, 268435455)
      val lac = ActivityMapper.lac(cellLocation)
      val xarfcn = CellSignalInfo(index).xarfcn
      val signalDbm = SignalUtils.asuToDbm(SignalUtils.getGsmSignal(signalStrength).toInt())
      val bitErrorRate = SignalUtils.getGsmBitErrorRate(signalStrength)
      val mcc = ActivityMapper.mccOf(manager)
      val mnc = ActivityMapper.mncOf(manager)
      val operatorName = SignalUtils.getOperatorName(manager)
      val techMobile = ActivityMapper.nwTechnology(manager, index)
      return buildResult(
         index,
         mcc,
         mnc,
         operatorName,
         techMobile,
         cid,
         signalDbm,
         bitErrorRate,
         lac,
         xarfcn,
         Short.MIN_VALUE,
         signalLevel,
         CellInfoType.SIGNAL_STRENGTH
      )
   }

   /**
    * Returns nothing: the cell's values go straight to SampleBuffer.addSample, with every trailing
    * slot set to Short.MIN_VALUE and no operator name or signal level kept.
    */
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
   @SuppressLint("NewApi")
   override fun recordCellInfo(index: Int, manager: TelephonyManager, cellInfo: CellInfo) {
      val cell = cellInfo as CellInfoGsm
      val isApi28OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      val cellIdentity = cell.cellIdentity
      val cellStrengthGsm = cell.cellSignalStrength
      val signalDbm =
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SignalUtils.asuToDbm(cellStrengthGsm.rssi)
         } else {
            SignalUtils.asuToDbm(cellStrengthGsm.dbm)
         }
      // Here the cid is bounded to 0..65535 by SignalUtils.checkedLong, not passed through
      // intOrInvalid as in the record builders.
      val cid = SignalUtils.checkedLong(cellIdentity.cid, 0, 65535)
      var arfcn = Int.MIN_VALUE
      var bsic: Short = Short.MIN_VALUE
      // From API 29 the getter value goes through SignalUtils.toShortNoMax. Below that the rate
      // stays MIN_VALUE, with no text parsing as in readCellInfo.
      val bitErrorRate: Short =
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SignalUtils.toShortNoMax(cellStrengthGsm.bitErrorRate)
         } else {
            Short.MIN_VALUE
         }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         arfcn = SignalUtils.checkIntRange(cellIdentity.arfcn, 0, 65535)
         bsic = SignalUtils.checkShortBounds(cellIdentity.bsic, 0, 63)
      }

      val mcc = if (isApi28OrLater) cellIdentity.mccString else NetworkCodes.formatCode(
         cellIdentity.mcc
      )
      val mnc = if (isApi28OrLater) cellIdentity.mncString else NetworkCodes.formatCode(
         mcc,
         cellIdentity.mnc
      )
      val lac = SignalUtils.intOrInvalid(cellIdentity.lac)
      SampleBuffer.addSample(
         RadioTechnology.GSM,
         mcc,
         mnc,
         signalDbm,
         Short.MIN_VALUE,
         cid,
         arfcn,
         lac,
         bitErrorRate,
         bsic,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE
      )
   }

   /**
    * Shared by all four record readers: fills the GSM fields from its arguments, sets every other
    * numeric field to Short.MIN_VALUE or Long.MIN_VALUE, and sets the tri-state flags to UNKNOWN.
    */
   fun buildResult(index: Int, mcc: String?, mnc: String?, operatorName: String?, techMobile: NetworkType, cid: Int, signalDbm: Short, bitErrorRate: Short, lac: Int, arfcn: Int, bsic: Short, signalLevel: Int, cellInfoType: CellInfoType): CellRecord {
      // The slot index is stored as a Byte, so values above 127 wrap. nrNsa is read from the
      // AppDatabase singleton on every call.
      return CellRecord(
         index.toByte(),
         techMobile,
         RadioTechnology.GSM,
         operatorName,
         mcc,
         mnc,
         signalDbm,
         Short.MIN_VALUE,
         if (cid == Int.MIN_VALUE) Long.MIN_VALUE else cid.toLong(),
         arfcn,
         lac,
         bitErrorRate,
         bsic,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         Short.MIN_VALUE,
         TriState.UNKNOWN,
         TriState.UNKNOWN,
         TriState.UNKNOWN,
         DataRestriction.NONE,
         AppDatabase.getInstance().nrNsa,
         TriState.UNKNOWN,
         Long.MIN_VALUE,
         null,
         null,
         signalLevel,
         cellInfoType
      )
   }
}
