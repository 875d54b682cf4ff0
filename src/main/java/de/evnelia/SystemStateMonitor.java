package de.evnelia;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.concurrent.Semaphore;

/**
 * Collect generic data about the system.
 * Current collected values are:
 * <ul>
 * <li>location</li>
 * <li>flight mode</li>
 * <li>telephony service state</li>
 * <li>call state, data activity and data connection state</li>
 * <li>roaming</li>
 * </ul>
 * Not all values are valid for every sample, therefore a number of {@link TrackingState.StateBase} are created.
 */
public final class SystemStateMonitor extends AbstractSampleListener implements TrackingEvents {

    /**
     * Built eagerly when the class loads. The constructor queries AppContext and registers a
     * receiver, so AppContext must be ready before this class is first used.
     */
    public static final SystemStateMonitor INSTANCE = new SystemStateMonitor();

    /** @return singleton instance */
    public static SystemStateMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Container for telephony manager.  It allows to listen for phone state events and to request
     * those events.
     */
    public final class TelephonyListener extends PhoneStateListener {

        public final SystemStateMonitor owner;
        public final int slotIndex;

        public ServiceState serviceState;
        public ServiceStatus serviceStatus;
        public CallState callState;
        public ConnectionState dataState;
        public DataActivity dataActivity;

        /**
         * Constructor.
         * @param slotIdx   index of the attached SIM (0 or 1)
         */
        public TelephonyListener(int slotIdx) {
            // The listener is an inner class bound to the monitor that created it; owner makes
            // that link explicit.
            owner = SystemStateMonitor.this;
            slotIndex = slotIdx;
            serviceStatus = null;
            callState = null;
            dataState = null;
            dataActivity = null;
        }

        /** {@inheritDoc} */
        @Override
        public void onServiceStateChanged(ServiceState state) {
            serviceState = state;
            // The platform state is still stored, so isRoaming keeps working, but in flight mode
            // the status is forced to FLIGHT_MODE.
            if (owner.isFlightMode()) {
                serviceStatus = ServiceStatus.FLIGHT_MODE;
                return;
            }

            final NullableArray<ServiceStatus> values = ServiceStatus.getValueSet();
            int serviceStateCode;
            // The platform state code is used directly as an index into the ServiceStatus value
            // set. A code outside that set is logged and leaves the status null.
            if ((serviceStateCode = state.getState()) >= 0 &&
                    serviceStateCode < values.size())
                serviceStatus = values.get(serviceStateCode);
            else {
                Logger.warning("NCsysState", "service state %d not defined!", serviceStateCode);
                serviceStatus = null;
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            final CallState[] values = CallState.values();
            // The platform value indexes CallState in declaration order, so reordering the enum
            // changes the mapping. Out-of-range values become null.
            callState = (state >= 0 && state < values.length) ? values[state] : null;
            // A call that starts or ends tells the coverage boost of the controller.
            final AppDatabase db = AppDatabase.getInstance();
            if (db != null && callState != null && (callState.isOffHook() || callState.isIdle()))
                db.boostMonitor.setCallActive(callState.isOffHook());
        }

        /** {@inheritDoc} */
        @Override
        public void onDataConnectionStateChanged(int state) {
            final ConnectionState[] values = ConnectionState.values();
            // Same index mapping onto ConnectionState declaration order; out-of-range values
            // become null.
            dataState = (state >= 0 && state < values.length) ? values[state] : null;
        }

        /** {@inheritDoc} */
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
        }

        /** {@inheritDoc} */
        @Override
        public void onDataActivity(int direction) {
            final DataActivity[] values = DataActivity.values();
            // Same index mapping onto DataActivity declaration order; out-of-range values become
            // null.
            dataActivity = (direction >= 0 && direction < values.length) ? values[direction] : null;
        }

        /** {@inheritDoc} */
        @Override
        public void onUserMobileDataStateChanged(boolean enabled) {
        }

        /** @return flag if the current service is a roaming service */
        public boolean isRoaming() {
            // Reads the field once, so a concurrent update cannot slip in between the null check
            // and the call.
            final ServiceState state = serviceState;
            return state != null && state.getRoaming();
        }

        /**
         * Initialize phone state of primary telephony manager if the secondary telephony manager
         * is not available.
         *
         * @param primTelephonyMgr      primary telephony manager
         */
        public void readInitialState(TelephonyManager primTelephonyMgr) {
            // Only the slot-0 listener is polled this way.
            assert slotIndex == 0;

            // getCallState throws SecurityException without READ_PHONE_STATE; the previous call
            // state is then kept.
            try {
                this.onCallStateChanged(primTelephonyMgr.getCallState(), null);
            } catch (SecurityException ex) {
                Logger.debug("NCsysState", "TelephonyManager.getCallState() - no READ_PHONE_STATE permission");
            }

            // DataActivity
            this.onDataActivity(primTelephonyMgr.getDataActivity());
            // ConnectionState
            this.onDataConnectionStateChanged(primTelephonyMgr.getDataState());
        }

    }

    public final boolean hasSecondaryTelephony;
    public final TelephonyListener primaryListener;
    public final TelephonyListener secondaryListener;
    public boolean started;
    public boolean flightMode;

    /** Most recent detected location. */
    public volatile Location location;

    public SystemStateMonitor() {
        // Whether a second SIM exists is fixed at construction; later changes are not picked up.
        hasSecondaryTelephony = (AppContext.getSecondaryTelephonyManager() != null);

        this.primaryListener = new TelephonyListener(0);
        this.secondaryListener = hasSecondaryTelephony
                                        ? new TelephonyListener(1)
                                        : null;

        ExecutorTools.newCachedPool("NCsysState");
        new Semaphore(0);

        // receiver for flight mode
        final BroadcastReceiver airplanemodeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispatchAirplaneMode(SystemStateMonitor.this, context);
            }
        };
        // Flight-mode changes arrive through this broadcast. The initial value is read in start().
        AppContext.getContext().registerReceiver(airplanemodeBroadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    public static void dispatchAirplaneMode(SystemStateMonitor module, Context context) {
        module.updateFlightMode(context);
    }

    /** @return flag if the telephony is set to airplane mode */
    public boolean isFlightMode() {
        return this.flightMode;
    }

    /**
     * Update one state entry for sampling.
     * @param state     state to add entry to; attached entries are not kept in another way
     * @param entry     entry to add; if null nothing is done
     */
    public void addEntry(TrackingState state, TrackingState.StateBase<?> entry) {
        assert state != null;
        if (entry != null) {
            // change state via locking
            synchronized (state) {
                state.getChildren().add(entry);
            }
        }
    }

    /**
     * Attach location data to location field.
     * @param location      location fix, can be {@code null}
     */
    public void setLocation(Location location) {
        // The field is volatile, so the latest fix is visible to sampling threads.
        this.location = location;
    }

    /** @return most recent location */
    public Location getLocation() {
        return this.location;
    }

    /**
     * Report roaming service if any phone is connected to such a service.
     * @return flag if roaming service is attached
     */
    public boolean isRoaming() {
        // True if either slot reports roaming.
        return (this.primaryListener != null && primaryListener.isRoaming()) ||
               (this.secondaryListener != null && this.secondaryListener.isRoaming());
    }


    /**
     * Only the second SIM gets its own entry. The primary SIM's state goes into the TrackingState
     * constructor in createSample.
     */
    public final void attachPhoneState(TrackingState state) {
        if (!this.hasSecondaryTelephony)
            return;
        assert this.secondaryListener != null;

        final TelephonyListener listener = this.secondaryListener;
        // The slot index passed is 1, matching the secondary listener.
        addEntry(state, new SimSample(
                (byte)1,
                listener.serviceStatus,
                listener.callState,
                listener.dataActivity,
                listener.dataState,
                listener.isRoaming()));
    }

    /**
     * Record the current system state in a new sample entry.
     * @param sampler       sampler to retrieve current sampling state module state from
     * @param state         sample to fill; is modified and returned
     * @return the updated sample
     */
    public final TrackingState recordSample(DeviceSampler sampler, TrackingState state) {
        // add phone state (of the secondary phone)
        this.attachPhoneState(state);

        // propagate to sampler
        SampleRunner.instance.runSampling(this, sampler, state);

        Logger.debug("NCsysState", state.getSampleType());
        return state;
    }

    /**
     * LISTEN_USER_MOBILE_DATA_STATE is added only from API P on; on older versions it contributes
     * 0.
     */
    @SuppressLint("InlinedApi")
    public static final int LISTEN_FLAGS =
          PhoneStateListener.LISTEN_SERVICE_STATE
        | PhoneStateListener.LISTEN_CALL_STATE
        | PhoneStateListener.LISTEN_DATA_ACTIVITY
        | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
        | ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) ? PhoneStateListener.LISTEN_USER_MOBILE_DATA_STATE : 0);

    @SuppressWarnings("deprecation")
    public final TrackingState createSample(long timestamp, SampleTrigger trigger) {
        final TelephonyManager primTelephonyMgr = AppContext.getPrimaryTelephonyManager();
        assert primTelephonyMgr != null;
        // Without a second SIM, start() registers the primary listener for service state only.
        // Call, data activity and data state are therefore polled here for every sample.
        if (!this.hasSecondaryTelephony)
            this.primaryListener.readInitialState(primTelephonyMgr);

        // request other data to attach to a sample entry
        final ActivityRecognizer recognizer = ActivityRecognizer.getInstance();
        // The status is read once, so the sample uses a single value even if a callback changes it
        // meanwhile.
        final ServiceStatus serviceStatus = this.primaryListener.serviceStatus;
        final ActivityType activity = recognizer.getActivityAt(timestamp);
        final int activityLevel = recognizer.getConfidenceAt(timestamp);

        // create new empty sample
        return new TrackingState(
                timestamp,
                trigger,
                serviceStatus,
                activity,
                activityLevel,
                this.primaryListener.callState,
                this.primaryListener.dataActivity,
                this.primaryListener.dataState,
                this.primaryListener.isRoaming(),
                ActivityMapper.getWifiState(),
                AppDatabase.getInstance().getTagFor(trigger),
                AppDatabase.getInstance().getCurrentEvent());
    }

    /**
     * Update the current flight mode state.
     * @param context       application context to use
     */
    @SuppressLint("NewApi")
    public final void updateFlightMode(Context context) {
        final boolean state;
        // AIRPLANE_MODE_ON moved to Settings.Global in API 17. A missing setting reads as 0,
        // meaning off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            state = Settings.Global.getInt(context.getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            state = Settings.System.getInt(context.getContentResolver(),
                            Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
        this.flightMode = state;
        Logger.info("NCsysState", "Flightmode: %b", state);

        // update telephony state
        if (this.flightMode) {
            this.primaryListener.serviceStatus = ServiceStatus.FLIGHT_MODE;
            if (this.hasSecondaryTelephony)
                this.secondaryListener.serviceStatus = ServiceStatus.FLIGHT_MODE;
        }
    }

    public void notifyPrepare(DeviceSampler sampler) {
        final NullableArray<Sample> modules = sampler.getModules();

        // Modules are notified in reverse list order, the same as in the other notify methods.
        for (int i = modules.size()-1; i >= 0; i--) {
            modules.get(i).stPrepare();
        }
    }

    public TrackingState collectSample(DeviceSampler sampler, long timestamp, SampleTrigger trigger) {
        // The sample is created first, then the secondary SIM entry is attached and sampling runs.
        return recordSample(sampler, createSample(timestamp, trigger));
    }

    public void notifySampleFinish(DeviceSampler sampler, boolean calibrationMode) {
        final NullableArray<Sample> modules = sampler.getModules();

        for (int i = modules.size()-1; i >= 0; i--) {
            final Sample module = modules.get(i);
            module.stSampleFinish(calibrationMode);
        }
    }

    public void notifyNoSample(DeviceSampler sampler) {
        final NullableArray<Sample> modules = sampler.getModules();

        for (int i = modules.size()-1; i >= 0; i--) {
            final Sample module = modules.get(i);
            module.stNoSample();
        }
    }

    @Override
    public void stAddSample(SystemStateMonitor systemStateMonitor, TrackingState state) {
        // nothing todo - actual sampling happens on activation of dependent modules
    }

    @Override
    public void start() {
        // Repeated calls do nothing until stop() runs.
        if (this.started)
            return;

        // listen for phone state changes
        if (AppContext.getPrimaryTelephonyManager() != null)
            AppContext.getPrimaryTelephonyManager().listen(this.primaryListener,
                    hasSecondaryTelephony ? LISTEN_FLAGS : PhoneStateListener.LISTEN_SERVICE_STATE);
        // The secondary manager is checked again here, while secondaryListener was fixed at
        // construction from the same check; a SIM that came later has no listener.
        if (AppContext.getSecondaryTelephonyManager() != null && this.secondaryListener != null)
            AppContext.getSecondaryTelephonyManager().listen(this.secondaryListener, LISTEN_FLAGS);

        // Read after registering the listeners, so the flag is set even if no broadcast ever
        // arrives.
        this.updateFlightMode(AppContext.getContext());

        this.started = true;
    }

    @Override
    public void stop() {
        if (!this.started)
            return;
        // unregister phone state listeners
        if (AppContext.getPrimaryTelephonyManager() != null && this.primaryListener != null)
            AppContext.getPrimaryTelephonyManager().listen(this.primaryListener,
                    PhoneStateListener.LISTEN_NONE);
        if (AppContext.getSecondaryTelephonyManager() != null && this.secondaryListener != null)
            AppContext.getSecondaryTelephonyManager().listen(this.secondaryListener,
                    PhoneStateListener.LISTEN_NONE);
        this.started = false;
    }

    //**** cells

    /** Adds the serving cell of a slot to the sample; a null cell adds nothing. */
    public void addCellSample(TrackingState state, CellRecord cell) {
        addEntry(state, cell);
    }

    /** Adds the neighbour cells of a slot to the sample; null adds nothing. */
    public void addNeighbourSample(TrackingState state, NeighbourCellColumns neighbours) {
        addEntry(state, neighbours);
    }
}
