/*
 * Base for per-cell-type checks that decide whether an operator is blocked. evaluate first handles
 * cells of another CellInfo class by resetting state, then consults checkRateLimit, whose day
 * boundary is persisted in an ObjectCache, and only then calls the subclass checkCell.
 * recordResult and reset maintain the blocked flag and the run of good results that subclasses
 * feed in.
 */
package de.evnelia;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;

import androidx.annotation.RequiresApi;

import de.evnelia.CoverageBoostMonitor.BoostConfig;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public abstract class CellSampler<CI extends CellInfo> implements BuildFlags {


    public final Class<CI> cellClass;
    public final ObjectCache store;

    public long    nextAllowedTime;
    public boolean blocked;
    public int     goodCount;
    public int     rateCount;


    /**
     * Leaves cellClass and store null, so evaluate and checkRateLimit must not be called on such
     * an instance.
     */
    public CellSampler() {
        this.cellClass = null;
        this.store = null;
    }

    public CellSampler(final String storeName, final Class<CI> cellsClass) {
        this.cellClass = cellsClass;
        this.store = new ObjectCache(storeName);
        // Restores a persisted day boundary; without one nextAllowedTime stays 0.
        final Long time = this.store.readObjectAs(Long.class);
        if (time != null)
            this.nextAllowedTime = time;
    }

    public abstract boolean checkSample(BoostConfig config, CellRecord info);

    public final boolean evaluate(final BoostConfig config, final CellInfo info, final long date) {
        assert this.cellClass != null;
        // reset returns false, so a foreign cell type also clears blocked and is reported as not
        // blocked.
        if (!this.cellClass.isInstance(info))
            return this.reset();
        if (!this.checkRateLimit(date))
            return false;
        return this.checkCell(config, this.cellClass.cast(info));
    }

    /**
     * evaluate measured cell signal
     *
     * @return true if operator is blocked
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public abstract boolean checkCell(final BoostConfig config, final CI cellInfo);

    /**
     * A bad result sets blocked and zeroes goodCount. Here goodCount counts good results since the
     * last bad one, and blocked clears on the fifth of them (counter values 0 to 3 do not clear
     * it).
     */
    public final boolean recordResult(final boolean isGood) {
        if (!isGood) {
            this.blocked = true;
            this.goodCount = 0;
            return true;
        }
        if (this.goodCount++ > 3)
            this.blocked = false;
        return this.blocked;
    }

    /**
     * Returns true, letting evaluate reach checkCell, while date is before nextAllowedTime.
     * Otherwise the first 100 calls return false, and the next one sets nextAllowedTime to the
     * following UTC day boundary, saves it and returns true. Example: date 129600000 falls in day
     * 1 and gives 172800000.
     */
    public final boolean checkRateLimit(final long date) {
        assert this.store != null;
        if (date < this.nextAllowedTime)
            return true;
        if (this.rateCount++ < 100)
            return false;
        final long day = date / 86400000L;
        this.nextAllowedTime = (day + 1) * 86400000L;
        this.store.writeObject(this.nextAllowedTime);
        return true;
    }

    public final boolean reset() {
        this.goodCount = 0;
        return this.blocked = false;
    }
}
