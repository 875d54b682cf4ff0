/*
 * Judges LTE cells against the rssiLimit of a BoostConfig. checkCell normalizes a live CellInfoLte
 * reading with normalizeDbm and hands recordResult whether it beat the limit. checkSample compares
 * the level of a stored CellRecord. Both comparisons are strict, so a level equal to the limit is
 * neither below it nor good.
 */
package de.evnelia;

import android.os.Build;
import android.telephony.CellInfoLte;

import androidx.annotation.RequiresApi;

import de.evnelia.CoverageBoostMonitor.BoostConfig;

public final class LteCellSampler extends CellSampler<CellInfoLte> {

    /**
     * Integer.MAX_VALUE becomes -32768 for "no value", and positive readings are negated. Readings
     * below -140 are taken as tenths (-1050 becomes -105). Anything above -40 is invalid (-30
     * becomes -32768).
     */
    public static short normalizeDbm(int dbm) {
        // Example: 45 becomes -45 and is kept; 0 stays 0 and is then invalid. Short.MIN_VALUE is
        // excluded from the tens scaling and is not above -40, so it comes back unchanged.
        short db = (dbm == Integer.MAX_VALUE) ? Short.MIN_VALUE : (short)((dbm > 0) ? -dbm : dbm);
        // values below -140 are taken as scaled by ten
        if (db < -140 && db != Short.MIN_VALUE)
            db /= 10;
        // values above -40 are treated as invalid
        if (db > -40)
            db = Short.MIN_VALUE;
        return db;
    }

    public LteCellSampler() {
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public LteCellSampler(final int slotIndex) {
        // The store name includes the slot, so each slot keeps its own persisted rate limit.
        super("MCmonTechLTE-" + slotIndex, CellInfoLte.class);
    }
    @Override
    public boolean checkSample(final BoostConfig config, final CellRecord info) {
        switch (info.getType()) {
            case LTE:
                return info.getLevel() < config.rssiLimit.value;
            // Records of any other technology never count as below the limit.
            default:
                return false;
        }
    }

    /**
     * evaluate measured cell signal
     *
     * @return true if operator is blocked
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean checkCell(final BoostConfig config, final CellInfoLte cellInfo) {
        // Good only when the normalized level is strictly above the LTE limit.
        boolean isGood = normalizeDbm(cellInfo.getCellSignalStrength().getDbm()) > config.rssiLimit.value;
        return this.recordResult(isGood);
    }

}
