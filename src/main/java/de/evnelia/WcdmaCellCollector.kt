/*
 * Turns WCDMA (3G) cell data for one SIM slot into CellRecord values or buffered samples, as a
 * CellReader. readCellInfo reads cid, LAC, PSC, UARFCN and PLMN codes from the cell identity.
 * readSignalStrength reads location from the TelephonyManager and UARFCN from CellSignalInfo. Both
 * take signal strength and bit error rate from the strength object and pass everything through
 * buildSample, which adds the slot's CellSignalInfo flags and the stored nrNsa setting.
 * recordCellInfo reads the identity and dBm value and passes them to SampleBuffer instead of
 * returning a record.
 */
package de.evnelia

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthWcdma
import android.telephony.TelephonyManager

object WcdmaCellCollector : CellReader {
   @TargetApi(18)
   @SuppressLint("NewApi")
   override fun readCellInfo(slot: Int, mTpMgr: TelephonyManager, cellInfo: CellInfo, cellSS: CellSignalStrength?, source: Int
   ): CellRecord {
      val wcdma = cellInfo as CellInfoWcdma
      val api28 = Build.VERSION.SDK_INT >= 28
      val identity = wcdma.cellIdentity
      // A caller-supplied strength wins over the cell's own; a non-WCDMA strength makes the cast
      // throw.
      val strength: CellSignalStrengthWcdma = if (cellSS == null) wcdma.cellSignalStrength else cellSS as CellSignalStrengthWcdma
      // UARFCN is only read on API 24 and up; below that it stays Int.MIN_VALUE.
      var uarfcn = Int.MIN_VALUE
      if (Build.VERSION.SDK_INT >= 24) {
         uarfcn = SignalUtils.checkIntRange(identity.uarfcn, 0, 65535)
      }
      val cid = SignalUtils.checkIntRange(identity.cid, 0, 268435455)
      val lac = SignalUtils.checkIntRange(identity.lac, 0, 65535)
      val psc = SignalUtils.checkShortBounds(identity.psc, 0, 511)
      // The strength's toString text is split into a key/value map so that fields without a
      // getter, such as the bit error rate, can be read by name.
      val nvps = SignalUtils.parseKeyValues(strength.toString())
      val ss = SignalUtils.asuToDbm(strength.dbm)
      // From API 28 the string codes are used directly; older devices format the integer codes,
      // with the MNC formatted using the MCC.
      val mcc = if (api28) identity.mccString else NetworkCodes.formatCode(identity.mcc)
      val mnc = if (api28) identity.mncString else NetworkCodes.formatCode(mcc, identity.mnc)
      val ber = Metric.ber.readFrom(nvps)
      var net = extractGroup(identity.toString(), "(mAlphaLong\\s*?\\=\\s*?(?<AlphaName>\\w+))","AlphaName")
      // A placeholder name parsed from mAlphaLong is replaced by the TelephonyManager's operator
      // name.
      if (isPlaceholderName(net)) {
         net = SignalUtils.getOperatorName(mTpMgr)
      }
      return buildSample(slot, mcc, mnc, net, ActivityMapper.nwTechnology(mTpMgr,slot), cid, ss, ber, lac, psc, uarfcn, mTpMgr, source, sampleType = CellInfoType.CELL_INFO)
   }

   /** Signal values read from the strength's text form; the constant names are the lookup keys. */
   enum class Metric {
      ss,ber;

      /**
       * The constant's name is the map key, so renaming a constant changes which field is read.
       */
      fun readFrom(nvps: Map<String, String>): Short {
          return SignalUtils.getShortField(nvps, name)
      }
   }

   @SuppressLint("MissingPermission", "NewAPI")
   override fun readSignalStrength(slot: Int, mTpMgr: TelephonyManager, css: CellSignalStrength, source: Int
   ): CellRecord? {
      val cell = SignalUtils.getCellLocation(slot, mTpMgr)
      // The cell id comes from the legacy cell location for this slot, as a bare strength has no
      // identity; no PSC is known, so Short.MIN_VALUE is passed.
      val cid = SignalUtils.checkIntRange(ActivityMapper.cellId(cell), 0, 268435455)
      val lac = ActivityMapper.lac(cell)
      val nvps = SignalUtils.parseKeyValues(css.toString())
      val ss = SignalUtils.asuToDbm(css.dbm)
      val ber = Metric.ber.readFrom(nvps)
      val info = CellSignalInfo(slot)
      val mcc = ActivityMapper.mccOf(mTpMgr)
      val mnc = ActivityMapper.mncOf(mTpMgr)
      val net = SignalUtils.getOperatorName(mTpMgr)
      val uarfcn = info.xarfcn
      return buildSample(slot, mcc, mnc, net, ActivityMapper.nwTechnology(mTpMgr,slot), cid, ss, ber, lac, Short.MIN_VALUE, uarfcn, mTpMgr, source, sampleType = CellInfoType.CELL_SIGNAL_STRENGTH)
   }

   @TargetApi(18)
   @SuppressLint("NewApi")
   override fun recordCellInfo(slot: Int, mTpMgr: TelephonyManager, cellInfo: CellInfo) {
      val wcdma = cellInfo as CellInfoWcdma
      val api28 = Build.VERSION.SDK_INT >= 28
      val identity = wcdma.cellIdentity
      // Unlike readCellInfo, psc, dBm and UARFCN go through toShortNoMax and intOrInvalid instead
      // of fixed ranges, and dbm is stored without asuToDbm.
      val psc = SignalUtils.toShortNoMax(identity.psc)
      val strength = wcdma.cellSignalStrength
      val ss = SignalUtils.toShortNoMax(strength.dbm)
      var uarfcn = Int.MIN_VALUE
      if (Build.VERSION.SDK_INT >= 24) {
         uarfcn = SignalUtils.intOrInvalid(identity.uarfcn)
      }
      val mcc = if (api28) identity.mccString else NetworkCodes.formatCode(identity.mcc)
      val mnc = if (api28) identity.mncString else NetworkCodes.formatCode(mcc, identity.mnc)
      val lac = SignalUtils.checkIntRange(identity.lac, 0, 65535)
      // The cid is range-checked straight into a Long, as SampleBuffer takes the cell id as Long.
      val cid = SignalUtils.checkedLong(identity.cid, 0, 268435455)
      SampleBuffer.addSample(RadioTechnology.WCDMA, mcc, mnc, ss, Short.MIN_VALUE, cid, uarfcn, lac
          ,Short.MIN_VALUE, Short.MIN_VALUE, psc, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE)
   }

   /**
    * source is written into the record's source position.
    */
   fun buildSample(slot: Int, mcc: String?, mnc: String?, net:String?, networkType: NetworkType, cidValue: Int
       ,ss:Short, ber:Short, lac:Int, psc:Short, uarfcn:Int, mTpMgr: TelephonyManager, source:Int, sampleType:CellInfoType): CellRecord {
      // Int.MIN_VALUE marks a missing cid and is mapped to Long.MIN_VALUE so the marker survives
      // widening; cid 12345 becomes 12345L.
      val cid = if (cidValue == Int.MIN_VALUE) Long.MIN_VALUE else cidValue.toLong()
      val cellSignalInfo = CellSignalInfo(slot)
      val endcAvailable = cellSignalInfo.endcAvailable
      val nrAvailable =   cellSignalInfo.nrAvailable
      val dcNrRestricted =   cellSignalInfo.dcNrRestricted
      val nrMode = cellSignalInfo.nrMode
      val ca = cellSignalInfo.carrierAggregation
      Logger.debug(TAG, "5G: $cellSignalInfo")
      val nrNsa = AppDatabase.getInstance().nrNsa
      // WCDMA records carry no RSRQ, NR values, cell id, alternative PLMNs or bands: those
      // positions get Short.MIN_VALUE, Long.MIN_VALUE or null.
      return CellRecord(slot.toByte(), networkType, RadioTechnology.WCDMA, net, mcc, mnc, ss, Short.MIN_VALUE, cid, uarfcn, lac, ber, Short.MIN_VALUE, psc,
              Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE,
              endcAvailable, nrAvailable, dcNrRestricted, nrMode, nrNsa, ca, Long.MIN_VALUE, null, null, source, sampleType)
   }

   /**
    * Log tag used by buildSample's debug output.
    */
   const val TAG: String = "NCsysStateDevCellsWcdma"
}
