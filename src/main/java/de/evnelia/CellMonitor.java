/*
 * Tracks the radio cell state of up to two SIM slots and turns it into cell and neighbour samples
 * for the state monitor. The SlotListener instances cache each slot's latest SignalStrength and
 * its wall-clock arrival time, and pass service and signal changes on to AppDatabase. On API 29
 * and later a Timer can also ask the platform to refresh its cell info. When the state machine
 * calls stAddSample, the code reads getAllCellInfo once and records which list indices are
 * registered cells. It then builds each slot's sample from the registered cell, merged with a
 * fresher signal strength if there is one, or from the signal strength alone. The registered-index
 * list and the SampleBuffer are shared state, so stAddSample must refresh the list before
 * cellFromList and collectNeighbours read it.
 */
package de.evnelia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cell monitor methods
 */
public final class CellMonitor extends AbstractSampleListener implements TrackingEvents, Common, BuildFlags {
    /**
     * Evaluated once at class load. Selects the API 29 timer path and the filter that drops
     * records with level -51.
     */
    public static final boolean isSamsung = "samsung".equals(Build.MANUFACTURER);

    /**
     * Indexed by SIM slot (0 or 1). The same listener object must be passed to listen() in start
     * and stop, so that stop can unregister it.
     */
    public final SlotListener[]            listeners;
    public final SignalStrength[]          signalStrengths;
    /**
     * Wall-clock millis from System.currentTimeMillis, so ages from it must use ageFromMillis and
     * not the boot-relative ageFromNanos.
     */
    public final long[]                    sampleTimes;  // of signal strength

    /**
     * Holds indices into the getAllCellInfo list, not slot numbers. Entry 0 is the registered cell
     * used for slot 0, and entry 1, if present, is the one used for slot 1.
     */
    public final IntList                   registeredSlots;

    /**
     * Upper index bound for the neighbour scan, used only when AppDatabase has no instance.
     */
    public static int maxNeighbours = 5;

    // Cell reported without timestamp and the time it was first seen
    public CellInfo lastCellInfo;
    /**
     * Boot-relative nanos from SystemClock.elapsedRealtimeNanos, so it can stand in for
     * CellInfo.getTimeStamp.
     */
    public long lastInfoTime;
    public boolean started;
    /**
     * Non-null only while the periodic cell info request is scheduled. start checks it so that a
     * second Timer is never created.
     */
    public Timer timer;

    public CellMonitor() {
        signalStrengths = new SignalStrength[2];
        sampleTimes = new long[2];
        listeners = new SlotListener[2];
        registeredSlots = new IntList(2);

        for (int slot = 0; slot < 2; ++slot) {
            listeners[slot] = new SlotListener(slot);
        }
    }

    /**
     * Each callback carries its fixed slot, so updates from the two SIMs write to separate entries
     * of the shared arrays.
     */
    public final class SlotListener extends PhoneStateListener {
        public final int slot;

        public SlotListener(final int slot) {
            this.slot = slot;
        }

        @Override
        public void onCellLocationChanged(final CellLocation location) {
        }

        @Override
        public void onServiceStateChanged(final ServiceState state) {
            AppDatabase.getInstance().onServiceStateChanged(slot, state);
        }

        @Override
        public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
            // An equal repeat is ignored, which also keeps its earlier sample time, so the age
            // measures when the value last changed.
            if (signalStrength == null || signalStrength.equals(signalStrengths[slot])) {
                return;
            }

            signalStrengths[slot] = signalStrength;

            // The timestamp and value are written before AppDatabase is notified, so a sample
            // taken on that call already sees the new strength.
            sampleTimes[slot] = System.currentTimeMillis();
            SignalUtils.updateNrState(signalStrength);
            AppDatabase.getInstance().onSignalStrengthsChanged(slot);
            AppDatabase.getInstance().sampleOnTimer();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void start() {
        // Guards against registering the listeners twice. started is set even when neither slot
        // has a TelephonyManager.
        if (started) {
            return;
        }
        final int mask =
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                        PhoneStateListener.LISTEN_SERVICE_STATE;

        for (int slot = 0; slot < 2; ++slot) {
            if (AppContext.getTelephonyManager(slot) == null) {
                continue;
            }
            AppContext.getTelephonyManager(slot).listen(listeners[slot], mask);
        }
        // Start request cell info timer if >= API 29 (requestCellInfoUpdate added in API 29); on API 29 only for Samsung
        if (AppContext.hasPermission(AppContext.Permission.ACCESS_FINE_LOCATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && timer == null
                && (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q || isSamsung)) {
            // The platform only gets this request when fine location is granted, on API 30 and
            // later, or on API 29 when the device is a Samsung.
            timer = new Timer();
            // The first request runs after 10 s, then one every 20 s, on the Timer's own thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Each exception is logged and swallowed, because an exception escaping a
                    // TimerTask would end the Timer thread and stop all later requests.
                    try {
                        // The callback discards the returned list. Samples are read later through
                        // getAllCellInfo in stAddSample.
                        AppContext.getDefaultTelephonyManager().requestCellInfoUpdate(AppContext.getContext().getMainExecutor(), new TelephonyManager.CellInfoCallback() {
                            @Override
                            public void onCellInfo(@NonNull List<CellInfo> list) {
                                // do nothing
                            }

                            @Override
                            public void onError(int errorCode, @Nullable Throwable detail) {
                                Logger.debug("NCsysStateDevCells", "onError in cellInfoUpdateRequest - errorCode = " + String.valueOf(errorCode));
                            }
                        });

                        // The second slot is asked only when it has a TelephonyManager, that is,
                        // on dual-SIM devices.
                        if (AppContext.getTelephonyManager(1) != null) {
                            AppContext.getTelephonyManager(1).requestCellInfoUpdate(AppContext.getContext().getMainExecutor(), new TelephonyManager.CellInfoCallback() {
                                @Override
                                public void onCellInfo(@NonNull List<CellInfo> list) {
                                    // do nothing
                                }

                                @Override
                                public void onError(int errorCode, @Nullable Throwable detail) {
                                    Logger.debug("NCsysStateDevCells", "onError in cellInfoUpdateRequest - errorCode = " + String.valueOf(errorCode));
                                }
                            });
                        }
                    } catch (Exception e) {
                        Logger.debug("NCsysStateDevCells", "Error in cellInfoUpdateRequest - " + e.getLocalizedMessage());
                    }
                }

            }, 10000, 20000); // requestCellInfoUpdate every 20 seconds
        }
        started = true;
    }

    @Override
    public void stop() {
        // Calling stop when not started does nothing. The timer is cancelled and set to null so
        // that a later start can create a new one.
        if (started) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            for (int slot = 0; slot < 2; ++slot) {
                if (AppContext.getTelephonyManager(slot) == null) {
                    continue;
                }
                // LISTEN_NONE removes this listener's subscriptions for the slot.
                AppContext.getTelephonyManager(slot).listen(listeners[slot], PhoneStateListener.LISTEN_NONE);
            }
            started = false;
        }
    }

    /**
     * Called by state machine; query all neighbouring cells and add state samples
     */
    @Override
    @SuppressLint({"MissingPermission", "NewApi"})
    public void stAddSample(final SystemStateMonitor monitor, final TrackingState state) {
        // Runs first, so any cached signal strength passed on below is less than a minute old by
        // wall clock.
        expireOldSamples();
        // In flight mode no sample is added for either slot, not even a strength-based one.
        if (SystemStateMonitor.getInstance().isFlightMode()) {
            return;
        }
        List<CellInfo> cells = null;
        if (AppContext.hasPermission(AppContext.Permission.ACCESS_FINE_LOCATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A single list is read for both slots through slot 0's manager. Without fine
            // location, or before API 17, cells stays null and both slots fall back to signal
            // strength.
            cells = AppContext.getTelephonyManager(0).getAllCellInfo();
            if (cells == null) {
                return;
            }

            // Rebuilt on every sample. For example, registered flags at indices 0 and 3 give [0,
            // 3], so slot 0 reads cell 0 and slot 1 reads cell 3.
            registeredSlots.clear();
            for (int i = 0; i < cells.size(); ++i) {
                if (cells.get(i).isRegistered()) {
                    registeredSlots.add(i);
                }
            }
        }

        // For each SIM slot
        for (int slot = 0; slot < 2; ++slot) {
            // A slot whose TelephonyManager is null returns early in reportSample, so a single-SIM
            // device adds one sample.
            reportSample(monitor, state, slot, cells, AppContext.getTelephonyManager(slot), signalStrengths[slot]);
        }

    }

    /**
     * Tries in order: strength-only when there is no list and the fallback flag is on, then the
     * registered cell from the list, then strength-only again if that gives null or a Samsung
     * level of -51. Neighbours and the coverage check run only when a registered cell was found.
     */
    public final void reportSample(final SystemStateMonitor monitor, final TrackingState state, final int slot, final List<CellInfo> cellInfos, final TelephonyManager tm, final SignalStrength signalStrength) {
        if (tm == null) {
            return;
        }
        // No cell list available: build the cell from the signal strength
        if (cellInfos == null && BuildFlags.USE_SIGNAL_STRENGTH_FALLBACK) {
            monitor.addCellSample(state, cellFromStrength(slot, tm, signalStrength));
            return;
        }
        CellRecord cellStat = cellFromList(slot, tm, cellInfos, signalStrength);
        if(cellStat != null) {
            Logger.debug("NCsysStateDevCells", cellStat.toString());
        }
        // filter out Samsung strangeness - empty records that are positioned in the list at random locations
        if (isSamsung && cellStat != null && cellStat.getLevel() == -51) {
            cellStat = null;
        }
        // If registered cell is not available, make cellstat from strength
        if (cellStat == null) {
            CellRecord cs = cellFromStrength(slot, tm, signalStrength);
            monitor.addCellSample(state, cs);
            return;
        }
        // If the phone is registered, let the state machine know, and check all neighbours
        monitor.addCellSample(state, cellStat);
        // Runs only for a registered cell from the list, never for a strength-only record.
        AppDatabase.getInstance().checkCoverageBoost(state.getSampleType(), cellStat);
        monitor.addNeighbourSample(state, collectNeighbours(slot, tm, cellInfos));
    }

    /**
     * Scans the list entries after this slot's registered cell and writes each usable
     * non-registered cell into the shared SampleBuffer. Those entries are then returned as one
     * batch tagged with the slot. It returns null when the list is null or empty or no cell is
     * registered.
     */
    @SuppressLint("NewApi")
    public final NeighbourCellColumns collectNeighbours(final int slot, final TelephonyManager tm, final List<CellInfo> cells) {
        assert tm != null;

        if (cells == null || cells.isEmpty() || registeredSlots.size() == 0) {
            return null;
        }
        int cellNum;

        // Slot 1 falls back to the first registered cell when only one is registered, so both
        // slots then scan the same neighbours.
        if (slot == 0) {
            cellNum = registeredSlots.get(0);
        } else {
            if (registeredSlots.size() == 1) {
                cellNum = registeredSlots.get(0);
            } else {
                cellNum = registeredSlots.get(1);
            }
        }
        // SampleBuffer is shared. It is cleared before the scan and turned into a batch
        // right after it, so these two calls must stay around the loop.
        SampleBuffer.INSTANCE.clear();

        // The limit is compared with the absolute list index, not with a count. With registered
        // index 0, limit 5 and 8 cells, indices 1 to 4 are scanned; with registered index 3, only
        // index 4 is.
        final int scanLimit = AppDatabase.getInstance() != null ? AppDatabase.getInstance().getNeighbourScanLimit() : maxNeighbours;
        // Check the cells after the registered one up to the limit; anything older than one minute is ignored.

        while (++cellNum < cells.size() && cellNum < scanLimit) {
            final CellInfo cellInfo = cells.get(cellNum);
            // Ignore registered cells, but keep looking until you find one
            if (cellInfo.isRegistered()) {
                continue;
            }
            // Ignore cells older than one minute
            final int age = ageFromNanos(cellInfo.getTimeStamp());
            // Unlike the registered cell, a neighbour with timestamp 0 gets no first-seen
            // substitute. Its age is then usually a minute or more, so it is skipped.
            if (age == Integer.MIN_VALUE) {
                continue;
            }
            final CellReader handler = handlerFor(cellInfo);
            if (handler == null) {
                // Skip unknown cells
                continue;
            }
            // The reader adds the cell to SampleBuffer.INSTANCE, and buildBatch below turns the
            // collected entries into the result.
            handler.recordCellInfo(slot, tm, cellInfo);
        }

        Logger.debug("NCsysStateDevCells", "%d neighbours", cellNum - 1);
        return SampleBuffer.INSTANCE.buildBatch((byte) slot);
    }

    /**
     * A slot whose last change came more than 60 s ago loses its cached strength, so later samples
     * fall back to the cell list alone or produce nothing.
     */
    public final void expireOldSamples() {
        final long now = System.currentTimeMillis();
        for (int slot = 0; slot < 2; ++slot) {
            if (signalStrengths[slot] == null) {
                continue;
            }
            if (now - sampleTimes[slot] > 60000L) {
                signalStrengths[slot] = null;
            }
        }
    }

    /**
     * Returns null unless ss reports isGsm(). Up to API 28 the LTE reader is used unless
     * getLteRsrp returns Short.MIN_VALUE, in which case the GSM reader is used.
     */
    public final CellRecord cellFromStrength(final int slot, final TelephonyManager tm, final SignalStrength ss) {
        if (ss == null || !ss.isGsm()) {
            return null;
        }
        final int age = ageFromMillis(sampleTimes[slot]);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (SignalUtils.getLteRsrp(ss) == Short.MIN_VALUE) {
                return GsmCellCollector.INSTANCE.readLegacySignalStrength(slot, tm, ss, age);
            } else {
                return LteCellInfoReader.INSTANCE.readLegacySignalStrength(slot, tm, ss, age);
            }
        }
        // On API 29 and later only the first CellSignalStrength decides the technology; further
        // entries are ignored.
        final List<CellSignalStrength> list = ss.getCellSignalStrengths();
        if (list.isEmpty()) {
            return null;
        }
        final CellSignalStrength cssg = list.get(0);
        final CellReader handler = handlerForStrength(cssg);
        if (handler == null) {
            return null;
        }
        return handler.readSignalStrength(slot, tm, cssg, age);
    }

    /**
     * Get currently registered cell stats as a CellRecord
     * @param slot Phone slot; used for multisim, cell[0] is the registered cell on this slot
     * @param tm TelephonyManager to get list of active cells
     * @param cellInfos list of active cells as returned by TelephonyManager
     * @return cell in slot with parameters
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
    public final CellRecord cellFromList(
            final int slot,
            final TelephonyManager tm,
            final List<CellInfo> cellInfos,
            final SignalStrength signalStrength) {
        assert tm != null;

        // Returns null when no registered index exists. That sends reportSample to the
        // strength-only path.
        if (cellInfos == null || cellInfos.isEmpty() || registeredSlots.size() == 0) {
            return null;
        }

        int cellNum;
        if (slot == 0) {
            cellNum = registeredSlots.get(0);
        } else {
            if (registeredSlots.size() == 1) {
                cellNum = registeredSlots.get(0);
            } else {
                cellNum = registeredSlots.get(1);
            }
        }

        // Keeps an index from registeredSlots from going out of bounds when a different list is
        // passed in.
        if (cellNum >= cellInfos.size()) {
            return null;
        }

        // A cell without timestamp gets the time it was first seen:
        final CellInfo cellInfo = cellInfos.get(cellNum);
        long ts = cellInfo.getTimeStamp();
        // A zero timestamp is replaced by the time this CellInfo was first seen. Example: an
        // unchanged cell first seen 70 s ago gets age 70000, so ageFromNanos returns MIN_VALUE and
        // the method returns null.
        if (ts == 0) {
            if (!cellInfo.equals(lastCellInfo)) {
                lastCellInfo = cellInfos.get(cellNum);
                lastInfoTime = SystemClock.elapsedRealtimeNanos();
            }
            ts = lastInfoTime;
        }
        final int age = ageFromNanos(ts);
        if (age == Integer.MIN_VALUE) {
            return null;
        }
        final CellReader handler = handlerFor(cellInfo);
        if (handler == null) {
            return null;
        }
        // Signal strength is merged only while tracking or when latency data exists; otherwise the
        // cell info is read alone.
        if (signalStrength != null && (AppDatabase.getInstance().isTracking() || AppDatabase.getInstance().hasLatencyData())) {
            final int sage = ageFromMillis(sampleTimes[slot]);
            // The merge happens only when the cached strength is newer than the cell info. For
            // example, a cell info age of 8000 ms and a strength age of 2000 ms merge.
            if (age > sage) {
                return cellFromInfo(slot, tm, cellInfo, signalStrength, handler, age);
            }
        }
        // A null strength makes the reader use only the values held in the CellInfo.
        return handler.readCellInfo(slot, tm, cellInfo, null, age);
    }

    /**
     * Joins a cell info with a signal strength only when both are read by the same reader type.
     * Otherwise it returns null, which cellFromList passes on, so reportSample falls back to the
     * strength-only record.
     */
    public final @Nullable CellRecord cellFromInfo(final int slot, final TelephonyManager tm, final CellInfo cellInfo, final SignalStrength ss, final CellReader entryHandler, final int age) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (SignalUtils.getLteRsrp(ss) == Short.MIN_VALUE) {
                if (entryHandler instanceof GsmCellCollector) {
                    return GsmCellCollector.INSTANCE.readCellInfoWithSignal(slot, tm, cellInfo, ss, age);
                }
                return null;
            } else {
                if (entryHandler instanceof LteCellInfoReader) {
                    return LteCellInfoReader.INSTANCE.readCellInfoWithSignalStrength(slot, tm, cellInfo, ss, age);
                }
                return null;
            }
        }

        final List<CellSignalStrength> list = ss.getCellSignalStrengths();
        if (list.isEmpty()) {
            return null;
        }
        final CellSignalStrength cssg = list.get(0);
        final CellReader ssHandler = handlerForStrength(cssg);
        // Compared by identity, which works because every reader is a singleton INSTANCE.
        if (ssHandler == null || entryHandler != ssHandler) {
            return null;
        }
        return entryHandler.readCellInfo(slot, tm, cellInfo, cssg, age);
    }

    /**
     * @param ns nanoseconds since system boot
     * @return age of event in milliseconds or MIN_VALUE if one minute or older
     */
    public final int ageFromNanos(final long ns) {
        // CellInfo timestamps count nanos since boot. For example, ns 5,000,000,000 with
        // elapsedRealtime 20,000 gives age 15,000 ms. Any age at or beyond 60,000 ms in either
        // direction gives MIN_VALUE.
        final long now = SystemClock.elapsedRealtime();
        final long age = now - ns / 1000000;
        return Math.abs(age) < 60000 ? (int) age : Integer.MIN_VALUE;
    }

    /**
     * Same 60 s window as ageFromNanos, but on the wall clock that sampleTimes uses. An unset time
     * of 0 always yields MIN_VALUE.
     */
    public final int ageFromMillis(final long t) {
        final long now = System.currentTimeMillis();
        final long age = now - t;
        return Math.abs(age) < 60000 ? (int) age : Integer.MIN_VALUE;
    }

    /**
     * Maps a CellInfo subclass to its reader singleton. CDMA, NR before API 29 and any other type
     * give null, and callers skip such cells.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
    public final CellReader handlerFor(final CellInfo cellInfo) {
        if (cellInfo instanceof CellInfoCdma) {
            // CDMA is not supported
            return null;
        } else if (cellInfo instanceof CellInfoGsm) {
            return GsmCellCollector.INSTANCE;
        } else if (cellInfo instanceof CellInfoLte) {
            return LteCellInfoReader.INSTANCE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma) {
            return WcdmaCellCollector.INSTANCE;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && cellInfo instanceof CellInfoNr) {
            return NrCellCollector.INSTANCE;
        }
        return null;
    }

    /**
     * Mirrors handlerFor for signal strengths, so that cellFromInfo can require both to map to the
     * same reader.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
    public final CellReader handlerForStrength(final CellSignalStrength strength) {
        if (strength instanceof CellSignalStrengthGsm) {
            return GsmCellCollector.INSTANCE;
        } else if (strength instanceof CellSignalStrengthWcdma) {
            return WcdmaCellCollector.INSTANCE;
        } else if (strength instanceof CellSignalStrengthLte) {
            return LteCellInfoReader.INSTANCE;
        } else if (strength instanceof CellSignalStrengthNr) {
            return NrCellCollector.INSTANCE;
        }
        return null;
    }
}
