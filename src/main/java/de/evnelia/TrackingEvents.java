/*
 * Shared constants for the tracking code, available unqualified to implementing classes: trigger
 * kinds with optional minimum intervals, telephony, battery, Wi-Fi and activity enums, and two
 * IPv4 patterns. Several enums cache their values in a NullableArray. BatteryHealth, BatteryStatus
 * and CallType depend on their declaration order, because their values are looked up by ordinal.
 */
package de.evnelia;

import java.util.regex.Pattern;

public interface TrackingEvents {

    public enum SampleTrigger {

        /**
         * Triggers declared with a number carry an interval in milliseconds, e.g. TIMER 1000 and
         * WIFI_SCAN 30000; the others use -1 for no interval.
         */
        TIMER(1000), EXTERNAL, NF_SERVICE, NF_BOOST_TECHNOLOGY, NF_BOOST_COVERAGE,
        CALL_RING, CALL_HOOK, CALL_ACTIVE, CALL_FINISH,
        WORKER(10000), LOCATION(5000), THROUGHPUT, INTERNET_AVAILABILITY, LATENCY, WIFI_SCAN(30000),
        GEOFENCE_ENTRY, GEOFENCE_EXIT, GEOFENCE_DWELL, GEOFENCE_SAMPLE,
        TOOL, PERFORMANCE, DB_TRAIN;
        static {
            NullableArray.of(values());
        }

        public final int intervalMs;

        /**
         * Constructor for a sample trigger without any timer-based limit,
         * sample trigger can always be handled
        */
        private SampleTrigger() {
            this.intervalMs = -1;
        }

        /**
         * Constructor for a sample trigger with timer-based limit, sample
         * trigger is ignored by sampler if last sampling is too recent
         *
         * @param interval  time in milliseconds that must elapse before this sample can be handled
         */
        private SampleTrigger(int interval) {
            this.intervalMs = interval;
        }

        public boolean hasInterval() {
            return this.intervalMs != -1;
        }

        public boolean isDue(final long lastSample, final long nowMs) {
            // True only while nowMs lies inside the interval after lastSample: for TIMER with
            // lastSample 5000, nowMs 5999 gives true and 6000 gives false. Triggers without an
            // interval always give false.
            return this.intervalMs != -1 && nowMs < lastSample + this.intervalMs;
        }
    }

    public enum ServiceStatus {
        IN_SERVICE,
        OUT_OF_SERVICE,
        EMERGENCY_ONLY,
        POWER_OFF,
        FLIGHT_MODE,
        ;
        /**
         * Cached value set, created once when the enum class initialises.
         */
        public static final NullableArray<ServiceStatus> valueSet;
        static {
            valueSet = NullableArray.of(values());
        }
        public static NullableArray<ServiceStatus> getValueSet() {
            return ServiceStatus.valueSet;
        }
    }
    
    public enum CallState {
        IDLE, RINGING, OFFHOOK
        ;
        public static final NullableArray<CallState> valueSet;
        static {
            valueSet = NullableArray.of(values());
        }
        public static NullableArray<CallState> getValueSet() {
            return CallState.valueSet;
        }
        public boolean isIdle() {
            return this == IDLE;
        }
        public boolean isOffHook() {
            return this == OFFHOOK;
        }
    }

    public enum DataActivity {
        NONE, IN, OUT, INOUT, DORMANT
    }

    public enum ConnectionState {
        DISCONN, CONNECTING, CONNECTED, SUSPENDED
    }

    public enum CallType {
        NONE, RINGTONE, REGULAR_CALL, OTT_CALL, OTT_VIDEO_CALL, UNKNOWN;

        /**
         * Looks up by ordinal, so a negative or too-large value yields UNKNOWN; e.g. 2 gives
         * REGULAR_CALL and 9 gives UNKNOWN.
         */
        public static CallType fromValue(int value) {
            for (CallType t : CallType.values()) {
                if (t.ordinal() == value) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    public enum PlugType {
        AC, USB, WIRELESS
        ;
        static {
            NullableArray.of(values());
        }
    }

    /**
     * Order matters: BatterySampler maps the battery health extra n to the constant with ordinal
     * n-1.
     */
    public enum BatteryHealth {
        UNKNOWN, GOOD, OVERHEAT, DEAD, OVER_VOLTAGE, UNSPECIFIED_FAILURE, COLD,
    }

    /**
     * Order matters: BatterySampler maps the battery status extra n to ordinal n-1 and uses FULL
     * as a fallback.
     */
    public enum BatteryStatus {
        UNKNOWN, CHARGING, UNCHARGING, NOT_CHARGING, FULL
    }

    enum WifiState {
        DISCONNECTED,
        DISABLED,
        INACTIVE,
        SCANNING,
        AUTHENTICATING,
        ASSOCIATING, 
        ASSOCIATED, 
        FOUR_WAY_HANDSHAKE,
        GROUP_HANDSHAKE,
        COMPLETED,
        DORMANT,
        UNINITIALIZED, 
        INVALID,
        ;
        public static final NullableArray<WifiState> valueSet;
        static {
            valueSet = NullableArray.of(values());
        }
        public static NullableArray<WifiState> getValueSet() {
            return WifiState.valueSet;
        }
    }

    /**
     * Each activity carries the age in milliseconds after which it no longer counts as recent.
     */
    public enum ActivityType {
        IN_VEHICLE(20_000L), ON_BICYCLE(20_000L),
        ON_FOOT(40_000L), STILL(40_000L),
        UNKNOWN(60_000L), TILTING(60_000L),
        WALKING(40_000L), RUNNING(40_000L);
        public static final NullableArray<ActivityType> valueSet;
        public final long maxAgeMs;
        public static NullableArray<ActivityType> getValueSet() {
            return ActivityType.valueSet;
        }
        static {
            valueSet = NullableArray.of(values());
        }
        private ActivityType(long maxAgeMs) {
            this.maxAgeMs = maxAgeMs;
        }
        /**
         * STILL and UNKNOWN are the only activities not counted as known.
         */
        public boolean isKnown() {
            return this != ActivityType.STILL && this != ActivityType.UNKNOWN;
        }
        public boolean isMoving() {
            // Every known activity but TILTING moves the device.
            return isKnown() && this != ActivityType.TILTING;
        }
        public long getMaxAgeMs() {
            return maxAgeMs;
        }
        public boolean isRecent(long time) {
            // True when time is no older than maxAgeMs before the current clock; for IN_VEHICLE at
            // a clock of 100000, any time from 80000 upward qualifies.
            return (System.currentTimeMillis() - this.maxAgeMs) <= time;
        }
    }

    public final static Pattern IPV4_STRICT = Pattern.compile("^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
    /**
     * Same octet rule without anchors, so find locates an address inside longer text.
     */
    public final static Pattern IPV4_PATTERN = Pattern.compile("((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
}
