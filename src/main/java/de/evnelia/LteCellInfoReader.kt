/*
 * Turns Android LTE telephony data into CellRecord entries and buffered samples, one method per
 * kind of source object. readCellInfo, readCellInfoWithSignalStrength and recordCellInfo read
 * identity fields such as EARFCN, TAC, PCI and MCC/MNC from a CellInfoLte.
 * readLegacySignalStrength and readSignalStrength have no cell identity, so they take cell id, LAC
 * and PSC from getCellLocation and operator codes from the TelephonyManager. Each record method
 * builds a CellSignalInfo for the subscription to fill the NR and carrier-aggregation slots. Below
 * API 26, signal values are parsed out of the signal object's toString text, and slots that cannot
 * be read are filled with MIN_VALUE constants.
 */
package de.evnelia

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.telephony.CellIdentityLte
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthLte
import android.telephony.SignalStrength
import android.telephony.TelephonyManager

import androidx.annotation.RequiresApi

import de.evnelia.SignalUtils.*

/** Reads LTE cell information and turns it into CellRecord entries. */
object LteCellInfoReader : CellReader {
    // Builds a CELL_INFO record from a CellInfoLte. If signalOverride is given, its values replace
    // the cell's own signal strength; otherwise the strength attached to the cell is used.
    @TargetApi(17)
    @SuppressLint("NewApi")
    @RequiresApi(17)
    override fun readCellInfo(
        subscriptionId: Int,
        telephonyManager: TelephonyManager,
        info: CellInfo,
        signalOverride: CellSignalStrength?,
        recordIndex: Int
    ): CellRecord {
        // Both casts throw ClassCastException if the caller passes a non-LTE CellInfo, or an
        // override that is not CellSignalStrengthLte.
        val lte = info as CellInfoLte
        // These SDK checks are computed once and pick, field by field, between the newer getters
        // and the fallbacks below.
        val useApi26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        val useApi28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        val useApi30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        val identity = lte.cellIdentity
        val signal = (signalOverride ?: lte.cellSignalStrength) as CellSignalStrengthLte

        // The EARFCN getter is only called on API 24 and above; older devices get Int.MIN_VALUE
        // instead.
        val earfcn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            checkIntRange(identity.earfcn, 0, 262143)
        } else {
            Int.MIN_VALUE
        }
        val tac = checkIntRange(identity.tac, 0, 65535)
        // The upper bound 268435455 is 2^28 − 1.
        val cellId = checkedLong(identity.ci, 0, 268435455)
        // ssMap stays null on API 26 and above; every later ssMap!! sits in the else branch of the
        // same useApi26 test, so it is only dereferenced when the map was parsed.
        val ssMap = if (useApi26) null else parseKeyValues(signal.toString())
        // RSRP for this record comes from the generic dbm value passed through asuToDbm, not from
        // a dedicated RSRP getter.
        val rsrpLegacy = asuToDbm(signal.dbm)

        // Additional PLMNs are only read on API 30 and above. A null set from the identity also
        // yields null.
        val alternativePlmns = if (useApi30) identity.additionalPlmns?.toTypedArray() else null

        // A new CellSignalInfo is built for every record, and its toString is what the debug line
        // logs.
        val signalInfo = CellSignalInfo(subscriptionId)
        Logger.debug(TAG, "5G: $signalInfo", arrayOf<Any?>())

        // The regex captures the word after "mAlphaLong=" in the identity's text. Because the
        // whitespace match is lazy and the value may be empty, the next field name can be captured
        // instead, which is why the placeholder check follows.
        var operatorName: String? =
            extractGroup(identity.toString(), "(mAlphaLong\\s*?\\=\\s*?(?<AlphaName>\\w+))", "AlphaName")
        if (isPlaceholderName(operatorName)) {
            operatorName = getOperatorName(telephonyManager)
        }

        // Arguments are positional, so each slot must keep the CellRecord constructor's order.
        // Fields LTE does not have get Short.MIN_VALUE.
        return CellRecord(
            subscriptionId.toByte(),
            ActivityMapper.nwTechnology(telephonyManager, subscriptionId),
            RadioTechnology.LTE,
            operatorName,
            getMcc(identity, useApi28),
            getMnc(identity, useApi28),
            rsrpLegacy,
            if (useApi26) toShortNoMax(signal.rsrq) else SignalMetric.rsrq.lookup(ssMap!!),
            cellId,
            earfcn,
            tac,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            checkShortBounds(identity.pci, 0, 503),
            if (useApi26) toShortNoMax(signal.rssnr) else SignalMetric.rssnr.lookup(ssMap!!),
            if (useApi26) toShortNoMax(signal.cqi) else checkShortBounds(SignalMetric.cqi.lookup(ssMap!!).toInt(), 0, 30),
            checkShortBounds(signal.timingAdvance, 0, 1282),
            if (useApi28) checkShortBounds(identity.bandwidth, 0, 20000) else Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            signalInfo.endcAvailable,
            signalInfo.nrAvailable,
            signalInfo.dcNrRestricted,
            signalInfo.nrMode,
            AppDatabase.getInstance().nrNsa,
            signalInfo.carrierAggregation,
            signalInfo.cellId,
            alternativePlmns,
            signalInfo.bands,
            recordIndex,
            CellInfoType.CELL_INFO
        )
    }

    // Builds a SIGNAL_STRENGTH record from the whole-device SignalStrength. With no CellInfo,
    // location-based ids and telephony-level MCC/MNC are used, the channel comes from
    // CellSignalInfo.xarfcn, and timing advance and bandwidth stay at Short.MIN_VALUE.
    @SuppressLint("MissingPermission")
    fun readLegacySignalStrength(
        subscriptionId: Int,
        telephonyManager: TelephonyManager,
        signalStrength: SignalStrength,
        recordIndex: Int
    ): CellRecord? {
        val cellLocation = getCellLocation(subscriptionId, telephonyManager)
        // The same 2^28 − 1 upper bound applies to the cell id taken from the cell location.
        val cellId = checkedLong(ActivityMapper.cellId(cellLocation), 0, 268435455)
        val lac = ActivityMapper.lac(cellLocation)
        val psc = ActivityMapper.pscFromLocation(cellLocation)

        val signalInfo = CellSignalInfo(subscriptionId)

        return CellRecord(
            subscriptionId.toByte(),
            ActivityMapper.nwTechnology(telephonyManager, subscriptionId),
            RadioTechnology.LTE,
            getOperatorName(telephonyManager),
            ActivityMapper.mccOf(telephonyManager),
            ActivityMapper.mncOf(telephonyManager),
            asuToDbm(getLteRsrp(signalStrength).toInt()),
            getLteRsrq(signalStrength),
            cellId,
            signalInfo.xarfcn,
            lac,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            psc,
            getLteRssnr(signalStrength),
            getLteCqi(signalStrength),
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            signalInfo.endcAvailable,
            signalInfo.nrAvailable,
            signalInfo.dcNrRestricted,
            signalInfo.nrMode,
            AppDatabase.getInstance().nrNsa,
            signalInfo.carrierAggregation,
            signalInfo.cellId,
            null,
            signalInfo.bands,
            recordIndex,
            CellInfoType.SIGNAL_STRENGTH
        )
    }

    // Same path as readLegacySignalStrength, but it reads a per-cell CellSignalStrengthLte through
    // the getCell* helpers, so timing advance is also available.
    @RequiresApi(26)
    @SuppressLint("MissingPermission")
    override fun readSignalStrength(
        subscriptionId: Int,
        telephonyManager: TelephonyManager,
        signalStrength: CellSignalStrength,
        recordIndex: Int
    ): CellRecord? {
        val signal = signalStrength as CellSignalStrengthLte
        val cellLocation = getCellLocation(subscriptionId, telephonyManager)
        val cellId = checkedLong(ActivityMapper.cellId(cellLocation), 0, 268435455)
        val lac = ActivityMapper.lac(cellLocation)
        val psc = ActivityMapper.pscFromLocation(cellLocation)
        // Timing advance is bounded to 0..1282, the same range used in the CellInfo-based methods.
        val timingAdvance = checkShortBounds(signal.timingAdvance, 0, 1282)

        val signalInfo = CellSignalInfo(subscriptionId)
        Logger.debug(TAG, "5G: $signalInfo", arrayOf<Any?>())

        return CellRecord(
            subscriptionId.toByte(),
            ActivityMapper.nwTechnology(telephonyManager, subscriptionId),
            RadioTechnology.LTE,
            getOperatorName(telephonyManager),
            ActivityMapper.mccOf(telephonyManager),
            ActivityMapper.mncOf(telephonyManager),
            asuToDbm(getCellRsrp(signal).toInt()),
            getCellRsrq(signal),
            cellId,
            signalInfo.xarfcn,
            lac,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            psc,
            getCellRssnr(signal),
            getCellCqi(signal),
            timingAdvance,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            signalInfo.endcAvailable,
            signalInfo.nrAvailable,
            signalInfo.dcNrRestricted,
            signalInfo.nrMode,
            AppDatabase.getInstance().nrNsa,
            signalInfo.carrierAggregation,
            signalInfo.cellId,
            null,
            signalInfo.bands,
            recordIndex,
            CellInfoType.CELL_SIGNAL_STRENGTH
        )
    }

    // A hybrid of readCellInfo: identity fields come from the CellInfoLte, while RSRP, RSRQ, RSSNR
    // and CQI come from the device-wide SignalStrength. Only timing advance is taken from the
    // cell's own signal object.
    @SuppressLint("NewApi")
    fun readCellInfoWithSignalStrength(
        subscriptionId: Int,
        telephonyManager: TelephonyManager,
        info: CellInfo,
        signalStrength: SignalStrength,
        recordIndex: Int
    ): CellRecord? {
        val lte = info as CellInfoLte
        val useApi26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        val useApi28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        val useApi30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        val identity = lte.cellIdentity
        val signal = lte.cellSignalStrength

        val earfcn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            checkIntRange(identity.earfcn, 0, 262143)
        } else {
            Int.MIN_VALUE
        }
        val tac = checkIntRange(identity.tac, 0, 65535)
        val cellId = checkedLong(identity.ci, 0, 268435455)
        // The parsed map is not kept; signal values here come from signalStrength instead.
        if (!useApi26) {
            parseKeyValues(signal.toString())
        }
        val rsrp = asuToDbm(getLteRsrp(signalStrength).toInt())

        val alternativePlmns = if (useApi30) identity.additionalPlmns?.toTypedArray() else null

        val signalInfo = CellSignalInfo(subscriptionId)
        Logger.debug(TAG, "5G: $signalInfo", arrayOf<Any?>())

        var operatorName: String? =
            extractGroup(identity.toString(), "(mAlphaLong\\s*?\\=\\s*?(?<AlphaName>\\w+))", "AlphaName")
        // The operator name falls back to the TelephonyManager name when the capture is null,
        // empty, the literal field name "mAlphaShort", or made only of digits. For example,
        // "26201" matches [0-9]+ and is replaced.
        if (operatorName == null || operatorName == "" || operatorName == "mAlphaShort" ||
            Regex("[0-9]+").matches(operatorName)
        ) {
            operatorName = getOperatorName(telephonyManager)
        }

        return CellRecord(
            subscriptionId.toByte(),
            ActivityMapper.nwTechnology(telephonyManager, subscriptionId),
            RadioTechnology.LTE,
            operatorName,
            getMcc(identity, useApi28),
            getMnc(identity, useApi28),
            rsrp,
            getLteRsrq(signalStrength),
            cellId,
            earfcn,
            tac,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            checkShortBounds(identity.pci, 0, 503),
            getLteRssnr(signalStrength),
            getLteCqi(signalStrength),
            checkShortBounds(signal.timingAdvance, 0, 1282),
            if (useApi28) checkShortBounds(identity.bandwidth, 0, 20000) else Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            Short.MIN_VALUE,
            signalInfo.endcAvailable,
            signalInfo.nrAvailable,
            signalInfo.dcNrRestricted,
            signalInfo.nrMode,
            AppDatabase.getInstance().nrNsa,
            signalInfo.carrierAggregation,
            signalInfo.cellId,
            alternativePlmns,
            signalInfo.bands,
            recordIndex,
            CellInfoType.CELL_INFO
        )
    }

    // Writes one sample to SampleBuffer instead of returning a record. It uses the same field
    // derivations as readCellInfo, and the slots LTE lacks are set to Short.MIN_VALUE.
    @TargetApi(18)
    @SuppressLint("NewApi")
    override fun recordCellInfo(subscriptionId: Int, telephonyManager: TelephonyManager, info: CellInfo) {
        val lte = info as CellInfoLte
        val useApi26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        val useApi28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

        val identity = lte.cellIdentity
        val signal = lte.cellSignalStrength

        val rsrp = asuToDbm(signal.dbm)
        val earfcn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            checkIntRange(identity.earfcn, 0, 262143)
        } else {
            Int.MIN_VALUE
        }
        val tac = checkIntRange(identity.tac, 0, 65535)
        val cellId = checkedLong(identity.ci, 0, 268435455)
        val mcc = getMcc(identity, useApi28)
        val mnc = getMnc(identity, useApi28)
        // As in readCellInfo, the map is only parsed below API 26. The ssMap!! calls below are
        // guarded by the same flag.
        val ssMap = if (useApi26) null else parseKeyValues(signal.toString())

        SampleBuffer.addSample(
            technology = RadioTechnology.LTE,
            networkMcc = mcc,
            networkMnc = mnc,
            signalStrengthDbm = rsrp,
            rsrq = if (useApi26) toShortNoMax(signal.rsrq) else SignalMetric.rsrq.lookup(ssMap!!),
            cellId = cellId,
            channel = earfcn,
            tac = tac,
            gsmBer = Short.MIN_VALUE,
            gsmBsic = Short.MIN_VALUE,
            psc = Short.MIN_VALUE,
            pci = checkShortBounds(identity.pci, 0, 503),
            rssnr = if (useApi26) toShortNoMax(signal.rssnr) else SignalMetric.rssnr.lookup(ssMap!!),
            cqi = if (useApi26) toShortNoMax(signal.cqi) else checkShortBounds(SignalMetric.cqi.lookup(ssMap!!).toInt(), 0, 30),
            ta = checkShortBounds(signal.timingAdvance, 0, 1282),
            bandwidth = if (useApi28) checkShortBounds(identity.bandwidth, 0, 20000) else Short.MIN_VALUE,
            nrSinr = Short.MIN_VALUE,
            nrSsRsrp = Short.MIN_VALUE,
            nrSsRsrq = Short.MIN_VALUE
        )
    }

    // On API 28 and above the string MCC getter is used; older devices format the integer MCC
    // through NetworkCodes.
    private fun getMcc(identity: CellIdentityLte, useApi28: Boolean): String? {
        return if (useApi28) identity.mccString else NetworkCodes.formatCode(identity.mcc)
    }

    private fun getMnc(identity: CellIdentityLte, useApi28: Boolean): String? {
        return if (useApi28) {
            identity.mncString
        } else {
            // getMcc is called with false so that the integer-based MCC path is always used here,
            // matching the integer MNC.
            NetworkCodes.formatCode(getMcc(identity, false), identity.mnc)
        }
    }

    // Tag passed to Logger.debug for the "5G:" lines.
    const val TAG = "NCsysStateDevCellsLte"

    // Each constant names a key in the map parsed from the signal text on pre-26 devices.
    enum class SignalMetric {
        rsrp, rsrq, rssnr, cqi, ta;

        /**
         * The constant's own name is used as the map key, so rsrq looks up "rsrq". Renaming a
         * constant changes which key is read.
         */
        fun lookup(map: Map<String, String>): Short {
            return getShortField(map, name)
        }
    }
}
