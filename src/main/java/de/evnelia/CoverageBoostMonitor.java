/*
 * Decides when to start a temporary coverage boost, and while it runs turns cell and service
 * changes on up to two SIM slots into extra samples through host.sampleAt. onTrigger, which acts
 * only on TIMER or EXTERNAL triggers, passes a chain of gates: location permission, the enabled
 * setting, flight mode, no running boost, recent activity, the re-trigger block, an LTE or NR
 * cell, battery level and the cell filters. It then snapshots the registered cells into cells and
 * sets boostEndTime, which is persisted in store and restored by the constructor. onCellSample and
 * recordCell compare each slot's current cell with that snapshot, and onServiceStateChanged
 * reports drops out of service. An active call overrides the boost and samples on every cell
 * callback.
 */
package de.evnelia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

import de.garrotec.mc.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CoverageBoostMonitor extends AbstractSampleListener
{
    /**
     * Formats boost end times for the debug log; the fixed Locale.ROOT keeps the output
     * independent of the device language.
     */
    public static final Format TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
    public final AppDatabase host;
    public final BoostConfig config;
    public final ObjectCache store;

    /**
     * One CellState per slot index. onTrigger fills them from registered cells in list order, and
     * recordCell keeps them current; entries from an earlier boost stay until they are
     * overwritten.
     */
    public final CellState[] cells;
    /**
     * Per-slot time of the last handled onCellSample, used to drop callbacks that come less than
     * 1000 ms apart.
     */
    public final long[] lastSampleTimes;
    /**
     * Per-slot last ServiceState and its arrival time (next field); onServiceStateChanged compares
     * new states against them to detect a change to a state other than in-service.
     */
    public final ServiceState[] lastServiceStates;
    public final long[] lastServiceTimes;
    /**
     * Filters checked by onTrigger; a boost needs at least one of them to accept the current cell
     * record.
     */
    public final NullableArray<CellSampler> filters;

    public boolean active;
    public TrackingEvents.CallType mode = TrackingEvents.CallType.NONE;

    /**
     * Earliest time for the next permission query while locationAllowed is false; it starts at
     * zero, so the first call checks.
     */
    public long permissionCheckTime;
    public boolean locationAllowed;

    /**
     * Last reported result.
     */
    public Boolean lastResult;
    /**
     * Set together with lastResult; getLastResult treats the result as expired 60000 ms after this
     * time.
     */
    public long lastResultTime;

    /**
     * While a call is active this is set 30 minutes ahead
     * to add samples regardless of the coverage boost.
     */
    public long callActiveUntil;

    /**
     * End time of the coverage boost.
     */
    public long boostEndTime;

    public CoverageBoostMonitor(AppDatabase host)
    {
        this.host = host;
        this.config = new BoostConfig(host.getSettings());
        this.store = new ObjectCache("MCsrvMonitor");

        this.cells = new CellState[2];
        this.lastSampleTimes = new long[2];
        this.lastServiceStates = new ServiceState[2];
        this.lastServiceTimes = new long[2];
        this.filters = new NullableArray<>(new LteCellSampler[]{new LteCellSampler()});

        // Fills the permission cache once at construction.
        checkLocationPermission();
        // Restores a boost end time that onTrigger persisted, so a boost and the block period
        // after it carry over when the monitor is recreated.
        Long end = store.readObjectAs(Long.class);
        if (end != null)
        {
            boostEndTime = end;
        }

        // Starts with a false result stamped now, so getLastResult returns false rather than null
        // during the first minute.
        lastResult = false;
        lastResultTime = System.currentTimeMillis();
    }

    /**
     * Called when a call was started or ended.
     */
    public void setCallActive(boolean active)
    {
        // Only another call to this method renews or clears the window. For example, active=true
        // at 10:00 keeps isCallActive true until 10:30 even without an end notice, while
        // active=false clears it at once by setting 0.
        callActiveUntil = active ? System.currentTimeMillis() + 30 * 60 * 1000 : 0;
        Logger.debug("MCsrvMonitor", "Call: %b (%s)", active, new Date(callActiveUntil));
    }

    public boolean isCallActive()
    {
        return callActiveUntil > System.currentTimeMillis();
    }

    /**
     * Sets the sample mode from its numeric value.
     */
    public void setMode(int ct)
    {
        mode = TrackingEvents.CallType.fromValue(ct);
    }

    public void setMode(TrackingEvents.CallType ct)
    {
        mode = ct;
    }

    public TrackingEvents.CallType getMode()
    {
        return mode;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }


    public boolean isActive()
    {
        return active;
    }

    /** Sampling started: the cell monitor now feeds this monitor through the controller. */
    @Override
    public void start()
    {
        setActive(true);
    }

    @Override
    public void stop()
    {
        setActive(false);
    }

    @Override
    public void stAddSample(SystemStateMonitor monitor, TrackingState state)
    {
        // the cell record of each sample arrives through onTrigger
    }

    /**
     * Checks whether a coverage boost should be started.
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    public void onTrigger(TrackingEvents.SampleTrigger kind, CellRecord cellRecord)
    {
        if (cellRecord == null)
        {
            // Nothing to do
            return;
        }
        // Each gate returns without logging; checkLocationPermission runs first, so every non-null
        // record gives the permission cache a chance to refresh.
        if (!checkLocationPermission() || !config.enabled.value || SystemStateMonitor.getInstance().isFlightMode())
        {
            return;
        }

        // Only timer and external triggers may start a boost; every other trigger kind ends here.
        switch (kind)
        {
            case TIMER:
            case EXTERNAL:
                break;
            default:
                return;
        }

        final long currentTime = System.currentTimeMillis();

        // Skip while a boost is active
        if (currentTime < boostEndTime)
        {
            if (AppBase.isDebuggable())
            {
                Logger.debug("MCsrvMonitor", "checkBoost active -> %s", TIME_FORMAT.format(boostEndTime));
            }
            return;
        }
        // A boost starts only while the activity recognizer reports a recent result for the
        // current time.
        if (!ActivityRecognizer.getInstance().isRecent(currentTime))
        {
            return;
        }

        // Check for boost re-trigger lock
        if (currentTime < boostEndTime + config.blockedMinutes.value * 60 * 1000L)
        {
            // The running-boost check comes earlier, so this lock only covers the quiet period
            // after a boost: with blockedMinutes 720 and a boost ending at T, no new boost starts
            // before T + 43,200,000 ms.
            if (AppBase.isDebuggable())
            {
                Logger.debug("MCsrvMonitor", "checkBoost blocked -> %s", TIME_FORMAT.format(boostEndTime + config.blockedMinutes.value * 60 * 1000L));
            }
            return;
        }

        /**
         * Filter cell technology
         */
        switch (cellRecord.getType())
        {
            case LTE:
            case NR:
                break;
            default:
                // Skip cells other than LTE and NR
                return;
        }
        /**
         * Filter battery level
         */
        BatteryStatus bs = BatterySampler.getInstance().getLastSample();
        // A level of Short.MIN_VALUE counts as a missing reading; with the default batteryLimit of
        // 50, a level of 49 blocks the boost and 50 lets it pass.
        if (bs == null || bs.getLevel() == Short.MIN_VALUE || bs.getLevel() < config.batteryLimit.value)
        {
            return;
        }
        /**
         * Check cells
         */
        boolean match = false;
        // Stops at the first filter that accepts the record; one match is enough.
        for (CellSampler filter : filters)
        {
            if (filter.checkSample(config, cellRecord))
            {
                match = true;
                break;
            }
        }
        if (!match)
        {
            return;
        }
        TelephonyManager tm = AppContext.getTelephonyManager(0);
        // getAllCellInfo on the slot-0 TelephonyManager may return null, in which case no boost
        // starts.
        List<CellInfo> list = tm.getAllCellInfo();
        if (list == null)
        {
            return;
        }

        // Snapshots at most cells.length (2) registered cells in list order, so cells[0] is the
        // first registered entry and cells[1] the second; later registered entries are ignored.
        // These timestamps also start recordCell's 60-second window.
        int m = 0;
        for (int i = 0; i < list.size() && m < cells.length; i++)
        {
            if (list.get(i).isRegistered())
            {
                CellInfo ci = list.get(i);
                this.cells[m] = new CellState(m, currentTime, ci);
                m++;
            }
        }

        // With activeMinutes 30 and currentTime T, the boost runs until T + 1,800,000 ms; writing
        // the end time to store lets the constructor restore it.
        boostEndTime = currentTime + config.activeMinutes.value * 60 * 1000L;
        store.writeObject(boostEndTime);

        Logger.debug("MCsrvMonitor", "boost started: -> %s", TIME_FORMAT.format(boostEndTime));
    }

    public void onServiceStateChanged(int slotNum, ServiceState serviceState)
    {
        // slotNum indexes the two-element per-slot arrays, so only 0 and 1 are valid.
        assert slotNum >= 0 && slotNum < 2;
        // Because the stored state is cleared in flight mode, the first callback afterwards only
        // records a baseline and cannot report a drop.
        if (SystemStateMonitor.getInstance().isFlightMode())
        {
            lastServiceStates[slotNum] = null;
            return;
        }

        long now = System.currentTimeMillis();
        // A drop is reported only when all of these hold: a previous state exists, the new state
        // differs from it, at least 1000 ms passed since the previous callback for this slot, and
        // the new state is not STATE_IN_SERVICE.
        final boolean oos = this.lastServiceStates[slotNum] != null &&
            !this.lastServiceStates[slotNum].equals(serviceState) &&
            now - lastServiceTimes[slotNum] >= 1000 &&
            (serviceState.getState() != ServiceState.STATE_IN_SERVICE);

        // Time and state are stored whether or not a drop was reported, so callbacks that keep
        // arriving within 1000 ms of each other keep suppressing reports.
        this.lastServiceTimes[slotNum] = now;
        this.lastServiceStates[slotNum] = serviceState;
        if (oos)
        {
            host.sampleAt(now, TrackingEvents.SampleTrigger.NF_SERVICE);
        }
    }

    public void setLastResult(Boolean lastResult)
    {
        this.lastResult = lastResult;
        this.lastResultTime = System.currentTimeMillis();
    }

    /**
     * Returns the last result.
     * Results are valid for 1 minute, older ones are returned as null.
     */
    public Boolean getLastResult()
    {
        // For example, a result set at T is returned until T + 59,999 ms and null from T + 60,000
        // on.
        if (System.currentTimeMillis() - this.lastResultTime < 60000)
        {
            return lastResult;
        }
        return null;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public void onCellSample(int slotNum)
    {
        assert slotNum >= 0 && slotNum < 2;
        final long now = System.currentTimeMillis();
        // Per-slot throttle: a callback within 1000 ms of the last handled one for the same slot
        // is ignored and does not move the stored time.
        if (now - this.lastSampleTimes[slotNum] < 1000)
        {
            return;
        }
        lastSampleTimes[slotNum] = now;

        // An active call takes precedence, so every callback that passes the throttle adds a call
        // sample whether or not a boost is running.
        if (callActiveUntil > now)
        {
            Logger.debug("MCsrvMonitor", "add call sample");
            host.sampleAt(now, TrackingEvents.SampleTrigger.CALL_ACTIVE);
            return;
        }
        // Outside a boost nothing else is sampled; a callback at exactly boostEndTime is still
        // handled.
        if (now > this.boostEndTime)
        {
            return;
        }
        //
        // This event belongs to the temporary coverage boost
        // Get current cell and add a new sample when cell changed
        //
        try
        {
            TelephonyManager tm = AppContext.getTelephonyManager(0);
            List<CellInfo> list = tm.getAllCellInfo();
            if (list == null)
            {
                return;
            }

            // Picks the slotNum-th registered cell, the same order onTrigger's snapshot uses. For
            // slot 1 the first registered entry is skipped (m goes from 1 to 0) and the second is
            // recorded.
            int m = slotNum;
            for (int i = 0; i < list.size(); i++)
            {
                if (list.get(i).isRegistered())
                {
                    if (m-- > 0)
                    {
                        continue;
                    }
                    recordCell(now, slotNum, list.get(i));
                    break;
                }
            }
        }
        catch (Throwable ex)
        {
            // Any failure while reading cell info drops this callback without a sample.
            return;
        }
    }

    /**
     * Once granted, the result stays cached for the object's lifetime. While denied, the
     * coarse-location permission and API level 17 are rechecked at most once per 60000 ms, and the
     * cached false is returned in between.
     */
    public final boolean checkLocationPermission()
    {
        if (locationAllowed)
        {
            return true;
        }
        if (permissionCheckTime < System.currentTimeMillis())
        {
            locationAllowed = AppContext.hasPermission(AppContext.Permission.ACCESS_COARSE_LOCATION)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
            permissionCheckTime = System.currentTimeMillis() + 60000;
        }
        return locationAllowed;
    }

    /**
     * Compares a slot's new cell with its stored CellState and adds at most one sample: a
     * technology change gives NF_BOOST_TECHNOLOGY, and a cell accepted by the state's filters
     * gives NF_BOOST_COVERAGE.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final void recordCell(long now, int slotNum, CellInfo ci)
    {
        assert slotNum >= 0 && slotNum < 2;
        assert ci != null;
        CellState cell = this.cells[slotNum];
        // The first cell seen for a slot only becomes the baseline, with no sample.
        if (cell == null)
        {
            this.cells[slotNum] = new CellState(slotNum, now, ci);
            return;
        }
        // The finally block stores ci and now on every path below, so each call compares against
        // the cell from the previous call.
        try
        {
            // Check timestamp of old cell
            if (now - cell.timestamp > 60 * 1000L)
            {
                // A stored cell older than 60000 ms is not compared; the call only refreshes it.
                return;
            }
            // Boost triggered if different network type
            if (!cell.isSameType(ci))
            {
                // isSameType compares the runtime CellInfo subclasses, so for example an LTE cell
                // followed by an NR cell counts as a type change.
                Logger.debug("MCsrvMonitor", "CI: type changed %s", ci.getClass().getSimpleName());
                host.sampleAt(now, TrackingEvents.SampleTrigger.NF_BOOST_TECHNOLOGY);
                return;
            }
            // Check cell change
            if (!cell.matches(config, ci, now))
            {
                return;
            }
            Logger.debug("MCsrvMonitor", "boost sample");
            host.sampleAt(now, TrackingEvents.SampleTrigger.NF_BOOST_COVERAGE);
            return;
        }
        finally
        {
            cell.update(now, ci);
        }
    }

    /**
     * Holds the boost settings with their defaults and registers each with the configuration
     * registry together with its allowed range, for example the battery limit 50 within 5 to 80
     * and the block time 720 minutes within 1 to 1440.
     */
    public static final class BoostConfig
    {
        public final BooleanValue enabled = new BooleanValue(false);
        public final IntValue rssiLimit = new IntValue(-115);
        public final IntValue batteryLimit = new IntValue(50);
        public final IntValue activeMinutes = new IntValue(30);
        public final IntValue blockedMinutes = new IntValue(720);

        public BoostConfig(SrvCtrlConfig config)
        {
            BooleanPreference.create(config.getRegistry(), enabled, BoostOption.ENABLED);
            DoublePref.create(config.getRegistry(), rssiLimit, BoostOption.LIMIT_LTE_RSSI, -140, -80);
            DoublePref.create(config.getRegistry(), batteryLimit, BoostOption.LIMIT_BATTERY, 5, 80);
            DoublePref.create(config.getRegistry(), activeMinutes, BoostOption.TIME_ACTIVE_MIN, 1, 60);
            DoublePref.create(config.getRegistry(), blockedMinutes, BoostOption.TIME_BLOCKED_MIN, 1, 1440);
            config.getRegistry().loadAll();
        }
    }

    /**
     * Setting keys; getKey resolves the string resource on each call, so the key is the text of
     * labelResId rather than the constant name.
     */
    public enum BoostOption
        implements ConfigStore.ConfigKey
    {
        ENABLED(R.string.COV_BOOST_ENABLED),
        LIMIT_LTE_RSSI(R.string.COV_BOOST_LIMIT_LTE),
        LIMIT_BATTERY(R.string.COV_BOOST_LIMIT_BATT),
        TIME_ACTIVE_MIN(R.string.COV_BOOST_TM_ACTIVE_MIN),
        TIME_BLOCKED_MIN(R.string.COV_BOOST_TM_BLOCKED_MIN);

        public final int labelResId;

        BoostOption(int labelResId)
        {
            this.labelResId = labelResId;
        }

        @Override
        public String getKey()
        {
            return ResourceUtils.getString(labelResId);
        }
    }

    /**
     * Per-slot record of the last seen cell and when it was seen, with its own slot-specific
     * filter set that matches uses.
     */
    public static final class CellState
    {
        public final NullableArray<CellSampler> filters;
        public long timestamp;
        public CellInfo cellInfo;

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        public CellState(int slotNum, long now, CellInfo ct)
        {
            this.filters = NullableArray.of(new LteCellSampler[]{new LteCellSampler(slotNum)});
            this.timestamp = now;
            this.cellInfo = ct;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public boolean matches(BoostConfig config, CellInfo ct, long now)
        {
            boolean match = false;
            for (int i = 0; i < filters.size(); i++)
            {
                // The |= operator evaluates every filter even after one has matched; the result is
                // true if any filter accepts.
                match |= filters.get(i).evaluate(config, ct, now);
            }
            return match;
        }

        public boolean isSameType(CellInfo ct)
        {
            return ct.getClass() == this.cellInfo.getClass();
        }

        public void update(long now, CellInfo ct)
        {
            this.timestamp = now;
            this.cellInfo = ct;
        }
    }
}
