/*
 * Turns NR (5G) cell data for one SIM slot into CellRecord values or buffered samples, as a
 * CellReader. readCellInfo takes identity fields (NR-ARFCN, TAC, NCI, PCI, MCC/MNC) from a
 * CellInfoNr and signal values from the given strength or the cell's own. readSignalStrength has
 * only a strength, so it takes location, codes and operator name from the TelephonyManager and the
 * frequency from CellSignalInfo. Both add the slot's CellSignalInfo flags and the stored nrNsa
 * setting, and tag the record CELL_INFO or CELL_SIGNAL_STRENGTH. recordCellInfo reads the same
 * fields but passes them to SampleBuffer and returns nothing.
 */
package de.evnelia

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager

import androidx.annotation.RequiresApi

object NrCellCollector : CellReader {
        const val TAG: String = "NCsysStateDevCellsNr"

        @RequiresApi(29)
        @SuppressLint("NewApi")
        override fun readCellInfo(slot:Int, mTpMgr: TelephonyManager, cellInfo: CellInfo, cellSS:CellSignalStrength?, source:Int): CellRecord {
            val cellInfoNr = cellInfo as CellInfoNr
            val ci = cellInfoNr.cellIdentity as CellIdentityNr
            // A strength passed by the caller takes precedence over the one inside cellInfo;
            // either must be a CellSignalStrengthNr, or the cast throws ClassCastException.
            val signalStrength = (cellSS ?: cellInfoNr.cellSignalStrength) as CellSignalStrengthNr
            val arfcn = SignalUtils.checkIntRange(ci.nrarfcn, 0, 3279165)
            val tac = SignalUtils.checkIntRange(ci.tac, 0, 65535)
            // The upper bound 68719476735 is 2^36 − 1, the largest 36-bit value.
            val nci = SignalUtils.checkLong(ci.nci, 0, 68719476735L)
            val phys = SignalUtils.checkShortBounds(ci.pci, 0, 1007)
            SignalUtils.checkShortBounds(signalStrength.csiRsrq, -20, -3)
            val csiSinr = SignalUtils.checkShortBounds(signalStrength.csiSinr, -23, 23)
            val rsrp = SignalUtils.checkShortBounds(signalStrength.ssRsrp, -140, -45)
            val rsrq = SignalUtils.checkShortBounds(signalStrength.ssRsrq, -20, -3)
            val sinr = SignalUtils.checkShortBounds(signalStrength.ssSinr, -23, 40)
            // A new CellSignalInfo is built on each call, so the ENDC, NR, carrier aggregation,
            // band and cell id values reflect the slot at that moment.
            val cellSignalInfo = CellSignalInfo(slot)
            val endcAvailable = cellSignalInfo.endcAvailable
            val nrAvailable = cellSignalInfo.nrAvailable
            val dcNrRestricted = cellSignalInfo.dcNrRestricted
            val nrMode = cellSignalInfo.nrMode
            val ca = cellSignalInfo.carrierAggregation
            val bands = cellSignalInfo.bands
            val cellId = cellSignalInfo.cellId
            Logger.debug(TAG, "5G: $cellSignalInfo")

            val mcc = ci.mccString
            val mnc = ci.mncString
            // additionalPlmns is read only when BuildFlags.isApi30 holds; otherwise
            // alternativePlmns ends up null and the record gets no alternative PLMNs.
            val additionalPlmns =
                if (BuildFlags.isApi30) ci.additionalPlmns
                else null
            val alternativePlmns = additionalPlmns?.toTypedArray()

            val infoStr = ci.toString()
            // The operator name is pulled from the identity's toString text: the named group
            // AlphaName captures the word characters after "mAlphaLong =".
            var net = extractGroup(infoStr, "(mAlphaLong\\s*?\\=\\s*?(?<AlphaName>\\w+))", "AlphaName")
            // When the value parsed from mAlphaLong is a placeholder, it is replaced by the
            // operator name from the TelephonyManager.
            if (isPlaceholderName(net)) {
                net = SignalUtils.getOperatorName(mTpMgr)
            }
            // nrNsa is read from the AppDatabase singleton, so getInstance must already be able to
            // return it when a cell is read.
            val nrNsa = AppDatabase.getInstance().nrNsa
            // Positions without an NR value get Short.MIN_VALUE; rsrp and rsrq are passed twice,
            // once after nci, arfcn and tac and again after sinr.
            return CellRecord(slot.toByte(), ActivityMapper.nwTechnology(mTpMgr, slot), RadioTechnology.NR, net, mcc, mnc
                ,rsrp, rsrq, nci, arfcn, tac, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, phys, csiSinr, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, sinr, rsrp, rsrq
                ,endcAvailable, nrAvailable, dcNrRestricted, nrMode, nrNsa, ca, cellId, alternativePlmns, bands, source, CellInfoType.CELL_INFO)
        }

        @RequiresApi(29)
        @SuppressLint("MissingPermission")
        override fun readSignalStrength(slot:Int, mTpMgr: TelephonyManager, css: CellSignalStrength, source:Int): CellRecord? {
            val signalStrength = css as CellSignalStrengthNr
            val cellLocation = SignalUtils.getCellLocation(slot, mTpMgr)
            val cid = ActivityMapper.cellId(cellLocation)
            val lac = ActivityMapper.lac(cellLocation)
            // The missing marker is kept when widening: Int.MIN_VALUE becomes Long.MIN_VALUE,
            // whereas a plain toLong would give −2147483648, which is not Long.MIN_VALUE.
            val cidLong = if (cid == Int.MIN_VALUE) Long.MIN_VALUE else cid.toLong()
            SignalUtils.checkShortBounds(signalStrength.csiRsrq, -20, -3)
            val csiSinr =  SignalUtils.checkShortBounds(signalStrength.csiSinr, -23, 23)
            val rsrp =  SignalUtils.checkShortBounds(signalStrength.ssRsrp, -140, -45)
            val rsrq =  SignalUtils.checkShortBounds(signalStrength.ssRsrq, -20, -3)
            val sinr = SignalUtils.checkShortBounds(signalStrength.ssSinr, -23, 40)
            // Without a cell identity, the operator name and the MCC/MNC come from the
            // TelephonyManager rather than from the cell.
            val net = SignalUtils.getOperatorName(mTpMgr)
            val cellSignalInfo = CellSignalInfo(slot)
            val endcAvailable = cellSignalInfo.endcAvailable
            val nrAvailable =  cellSignalInfo.nrAvailable
            val dcNrRestricted = cellSignalInfo.dcNrRestricted
            val nrMode = cellSignalInfo.nrMode
            val ca = cellSignalInfo.carrierAggregation
            val bands = cellSignalInfo.bands
            val cellId = cellSignalInfo.cellId
            // The frequency comes from CellSignalInfo.xarfcn because a bare signal strength
            // carries no channel number.
            val freq = cellSignalInfo.xarfcn
            val nrNsa = AppDatabase.getInstance().nrNsa
            // The legacy cell location's cid and lac take the NCI and TAC positions, no PCI is
            // known, the alternative PLMNs are null, and the record is tagged
            // CELL_SIGNAL_STRENGTH.
            return CellRecord(slot.toByte(), ActivityMapper.nwTechnology(mTpMgr,slot), RadioTechnology.NR, net, ActivityMapper.mccOf(mTpMgr), ActivityMapper.mncOf(mTpMgr)
                 ,rsrp, rsrq, cidLong, freq, lac, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, csiSinr, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE,
                sinr, rsrp, rsrq,
                endcAvailable, nrAvailable, dcNrRestricted, nrMode, nrNsa, ca, cellId, null, bands, source, CellInfoType.CELL_SIGNAL_STRENGTH)
        }

        @TargetApi(29)
        override fun recordCellInfo(slot:Int, mTpMgr: TelephonyManager, cellInfo: CellInfo) {
            val cellInfoNr = cellInfo as CellInfoNr
            val info = cellInfoNr.cellIdentity as CellIdentityNr
            // Always the strength inside cellInfo, since this method takes no separate strength.
            val strength = cellInfoNr.cellSignalStrength as CellSignalStrengthNr
            val arfcn = SignalUtils.checkIntRange(info.nrarfcn, 0, 3279165)
            val tac = SignalUtils.checkIntRange(info.tac, 0, 65535)
            val nci = SignalUtils.checkLong(info.nci, 0, 68719476735L)
            val pci = SignalUtils.checkShortBounds(info.pci, 0, 1007)
            SignalUtils.checkShortBounds(strength.csiRsrq, -43, 20)
            val csiSinr = SignalUtils.checkShortBounds(strength.csiSinr, -23, 40)
            val rsrp =  SignalUtils.checkShortBounds(strength.ssRsrp, -140, -45)
            // The RSRQ and CSI-SINR bounds here (−43..20, −23..40) differ from those used in
            // readCellInfo and readSignalStrength (−20..−3, −23..23).
            val rsrq = SignalUtils.checkShortBounds(strength.ssRsrq, -43, 20)
            val sinr =  SignalUtils.checkShortBounds(strength.ssSinr, -23, 40)
            val radioTechnology = RadioTechnology.NR
            val mcc = info.mccString
            val mnc = info.mncString
            // No operator name or CellSignalInfo data is collected for the sample, only PLMN
            // codes, location and signal values.
            SampleBuffer.addSample(radioTechnology, mcc, mnc, rsrp, rsrq, nci, arfcn, tac
                ,Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, pci, csiSinr, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, sinr, rsrp, rsrq)
        }
}
