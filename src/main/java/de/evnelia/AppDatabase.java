package de.evnelia;

import android.media.AudioManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import de.evnelia.TrackingEvents.CallType;
import de.evnelia.TrackingEvents.SampleTrigger;
import de.garrotec.data.impl.NCqdImplStateIOE;
import de.garrotec.tool.NCmqAppTool;

/**
 * The controller of the library: holds the server-control settings, the sampling modules and the
 * day's data file, takes the samples and answers the services, receivers and workers.
 * {@link NCmqHelper} creates it through {@link #start}.
 */
public final class AppDatabase {

    public static final String TAG = "NCsrvCtrl";

    /** File name prefix of the daily data files when the application gave no id. */
    public static final String FILE_PREFIX = "ncmq";

    public static volatile AppDatabase instance;

    /** The component classes of the host application that the library starts. */
    public static final class ServiceClasses<A, B, C> {
        public final Class<A> service;
        public final Class<B> activityService;
        public final Class<C> jobService;

        public ServiceClasses(final Class<A> service, final Class<B> activityService, final Class<C> jobService) {
            this.service = service;
            this.activityService = activityService;
            this.jobService = jobService;
        }
    }

    /**
     * The data files: today's file is written through one open writer; {@link #flush()} closes it
     * so that all written samples are on disk, and the next sample opens it again for appending.
     */
    public final class DataStore {

        public final DailyFile dailyFile;
        public RecordWriter writer;

        DataStore(final String prefix) {
            dailyFile = new DailyFile(prefix);
        }

        /** Writes one sample to today's file; a new day's file starts with its header record. */
        public synchronized void write(final DataBlock<?> block) throws DataException {
            final long lastDay = dailyFile.getCurrentDay();
            final File lastFile = dailyFile.getFile();
            final boolean create = dailyFile.prepareFile();
            final boolean newDay = lastFile != null && lastDay != dailyFile.getCurrentDay();
            // a finished day's file gets its closing records also when its writer was closed
            if (writer == null && newDay && lastFile.exists())
                writer = BinaryEventStore.openAppend(lastFile);
            if (writer != null && (create || newDay)) {
                sampler.closingFile(writer, System.currentTimeMillis(), lastDay);
                flush();
            }
            if (writer == null) {
                final File file = dailyFile.getFile();
                writer = create ? BinaryEventStore.create(file, createHeader()) : BinaryEventStore.openAppend(file);
            }
            writer.writeBlock(block);
        }

        /** Closes the open writer, so that every sample written so far is on disk. */
        public synchronized void flush() {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        }

        /** @return the data files of this installation in the storage directory, but the given ones */
        public File[] listDataFiles(final File... except) {
            final String prefix = dailyFile.getPrefix() + "_";
            return AppContext.getStorageDir().listFiles(file -> file.getName().startsWith(prefix) && !Arrays.asList(except).contains(file));
        }

        /** Deletes the data files older than the hold days of the settings. */
        public synchronized void cleanUp() {
            final File[] files = listDataFiles();
            if (files == null)
                return;
            final long limit = System.currentTimeMillis() - settings.holdDays.value * 86400000L;
            for (final File file : files) {
                if (file.lastModified() < limit)
                    file.delete();
            }
        }
    }

    public final String appKey;
    public final ServiceClasses<?, ?, ?> classes;
    public final SrvCtrlConfig settings;
    public final DeviceSampler sampler;
    public final DataStore dataStore;

    public volatile boolean running;
    public volatile String tag;
    public volatile CallType currentEvent = CallType.NONE;
    /** The time of the last sample, for the minimum intervals of the triggers. */
    public long lastSampleTime;

    public AppDatabase(final String appKey, final ServiceClasses<?, ?, ?> classes) {
        this.appKey = appKey;
        this.classes = classes;
        this.settings = new SrvCtrlConfig();
        this.boostMonitor = new CoverageBoostMonitor(this);
        this.sampler = new DeviceSampler(SystemStateMonitor.getInstance(),
                BatterySampler.getInstance(),
                new CellMonitor(),
                boostMonitor,
                LatencySampler.INSTANCE,
                SampleCollector.INSTANCE,
                ThroughputTester.INSTANCE,
                TrainTester.INSTANCE,
                locationModule,
                ActivityRecognizer.getInstance(),
                new WifiStateDevice(),
                new TrafficSampler(),
                new SensorReader(),
                new ScreenStateMonitor(),
                new AudioStateMonitor());
        final String appId = AppContext.appID;
        this.dataStore = new DataStore(FileUtils.isNullOrEmpty(appId) ? FILE_PREFIX : appId);
    }

    public static boolean isInstanceSet() {
        return instance != null;
    }

    public static AppDatabase getInstance() {
        return instance;
    }

    public static DataStore getDataStore() {
        final AppDatabase db = instance;
        return db == null ? null : db.dataStore;
    }

    /**
     * Creates the controller once, with its settings loaded, and starts sampling when the
     * settings say the library is active.
     */
    public static synchronized void start(final String appKey, final ServiceClasses<?, ?, ?> classes) {
        if (instance != null)
            return;
        final AppDatabase db = new AppDatabase(appKey, classes);
        instance = db;
        if (db.isActive())
            db.ensureStarted();
    }

    public SrvCtrlConfig getSettings() {
        return settings;
    }

    public Class<?> getServiceClass() {
        return classes.service;
    }

    public Class<?> getDevActClass() {
        return classes.activityService;
    }

    public Class<?> getJobClass() {
        return classes.jobService;
    }

    //**** state

    public boolean isActive() {
        return settings.activeFlag.value;
    }

    /** @return whether samples are taken in the background (active and background capture on) */
    public boolean isTracking() {
        return isActive() && settings.capSampleBg.value;
    }

    public boolean isRunning() {
        return running;
    }

    /** Starts the sampling modules unless they run already. */
    public synchronized void ensureStarted() {
        if (running)
            return;
        sampler.start();
        running = true;
        if (getServiceClass() != null) {
            NCmqBoot.startBackground(AppContext.getContext());
            NCmqAlarm.startAlarmRestartAuto();
        }
        Logger.info(TAG, "sampling started");
    }

    /** Stops the sampling modules and closes today's file. */
    public synchronized void ensureStopped() {
        if (!running)
            return;
        sampler.stop();
        dataStore.flush();
        running = false;
        Logger.info(TAG, "sampling stopped");
    }

    /**
     * Saves the settings when any of them changed, then starts or stops sampling as the active
     * flag says; the location foreground service starts with it when its flag is on.
     */
    public void flushSettings(final boolean changed) {
        if (changed) {
            settings.reset();
            settings.apply();
        }
        if (isActive()) {
            ensureStarted();
            if (settings.locSrv2Flag.value)
                NCmqSrvMgr.startService(NCmqSrvMgr.enSrvType.START_GPS_SRV);
        } else
            ensureStopped();
    }

    /**
     * One id per installation: the SHA-512 of a random UUID made on the first call, kept in the
     * settings.
     */
    public synchronized String getDeviceId() {
        if (settings.int1AdUuidVal.isEmpty()) {
            settings.int1AdUuidVal.text = UUID.randomUUID().toString();
            settings.int1AdUuidTm.value = System.currentTimeMillis();
            settings.reset();
        }
        return Hashes.sha512(settings.int1AdUuidVal.text);
    }

    /** The header record of a new day's file: this installation, the library and the device. */
    public ToolRecord createHeader() {
        final TelephonyManager tm = AppContext.getPrimaryTelephonyManager();
        final TelephonyManager tm2 = AppContext.getSecondaryTelephonyManager();
        return new ToolRecord(dataStore.dailyFile.getPrefix(), getDeviceId(), settings.int1AdUuidVal.text,
                System.currentTimeMillis(), AppContext.build, AppContext.appID, null,
                Build.VERSION.RELEASE, Build.DISPLAY, 0L, Build.DEVICE, Build.MODEL, Build.getRadioVersion(),
                Build.MANUFACTURER, null, null, tm == null ? null : tm.getSimOperator(),
                tm2 == null ? null : tm2.getSimOperator(), (short) -1, (short) -1, null, (short) 0, null);
    }

    //**** samples

    /** Takes a sample now for the timer. */
    public void sampleOnTimer() {
        sampleAt(-1L, SampleTrigger.TIMER);
    }

    /**
     * Takes a sample: the system state monitor creates it, each module adds its records, the
     * pending tool data and the environment are added, and it is written to today's file.
     *
     * @param time      time of the sample, or -1 for now
     * @param trigger   what asked for the sample
     */
    public synchronized void sampleAt(final long time, final SampleTrigger trigger) {
        final long timestamp = time < 0 ? System.currentTimeMillis() : time;
        final SystemStateMonitor monitor = SystemStateMonitor.getInstance();
        if (trigger.isDue(lastSampleTime, timestamp)) {
            monitor.notifyNoSample(sampler);
            return;
        }
        lastSampleTime = timestamp;
        monitor.notifyPrepare(sampler);
        final TrackingState state = monitor.collectSample(sampler, timestamp, trigger);
        ToolHandler.flushPending(monitor, state);
        final NCqdImplStateIOE.enEnv environment = getEnvironment();
        if (environment != null)
            monitor.addEntry(state, new NCqdImplStateIOE(environment));
        boolean written = false;
        try {
            dataStore.write(state);
            written = true;
        } catch (DataException ex) {
            Logger.error(TAG, ex);
        }
        monitor.notifySampleFinish(sampler, written);
        final NCmqAppTool tool = appTool;
        if (session && tool != null)
            tool.onSampleCreated(ToolHandler.collectData(state.getChildren(), tool));
    }

    /** @return the sample tag, the geofence the device is in, or null */
    public String getTagFor(final SampleTrigger trigger) {
        return tag;
    }

    public void setTag(final String tag) {
        this.tag = tag;
    }

    public void clearTag() {
        this.tag = null;
    }

    public CallType getCurrentEvent() {
        return currentEvent;
    }

    public void recordEvent(final CallType event) {
        currentEvent = event;
    }

    /** The environment of the samples, kept in the settings (-1 for none). */
    public NCqdImplStateIOE.enEnv getEnvironment() {
        final int ioe = settings.internalIoe.value;
        return ioe < 0 ? null : NCqdImplStateIOE.enEnv.values()[ioe];
    }

    public void setEnvironment(final NCqdImplStateIOE.enEnv env) {
        settings.internalIoe.value = env == null ? -1 : env.ordinal();
        settings.reset();
    }

    //**** upload, settings server and dropping the data

    /** @return the finished data files, those of the days before today but the one the data store still writes */
    public File[] getFinishedFiles() {
        final long now = System.currentTimeMillis();
        return dataStore.listDataFiles(new File(AppContext.getStorageDir(), dataStore.dailyFile.fileName(now - now % 86400000L)),
                dataStore.dailyFile.getFile());
    }

    /** @return whether the service is online and finished data files wait for the upload */
    public boolean shouldUploadNow() {
        return settings.onlineFlag.value && !settings.uploadUrl2.isEmpty() && hasPendingData();
    }

    /**
     * Sends each finished data file to the upload URL. A file the server took is deleted and the
     * time is kept; a file it did not take stays for the next upload, until the hold days are over.
     */
    public synchronized void runUpload() {
        final File[] files = getFinishedFiles();
        if (files != null) {
            for (final File file : files) {
                try {
                    final MultipartUploader uploader = new MultipartUploader(FallbackTrustManager.createSslContext(), new URL(settings.uploadUrl2.text));
                    uploader.setFile(file, FileUtils.readBytes(file));
                    final int code = uploader.send();
                    if (ResponseCode.getByCode(code) == ResponseCode.SUCCESS) {
                        file.delete();
                        settings.int1TmSendResult.value = System.currentTimeMillis();
                        settings.reset();
                    } else
                        Logger.warning(TAG, "upload of %s refused: %d", file.getName(), code);
                } catch (Exception ex) {
                    Logger.warning(TAG, "upload of " + file.getName() + " failed", ex);
                }
            }
        }
        dataStore.cleanUp();
    }

    /**
     * Loads the settings file from the settings server, lines of "key text=value", into the
     * settings. A value its entry refuses keeps the old value and is logged.
     */
    public synchronized void reloadConfig() {
        if (!settings.int1ConfigLoad.value || settings.int1ConfigBlock.value)
            return;
        final String text;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(settings.configPathUrl.text).openStream(), StandardCharsets.UTF_8))) {
            text = FileUtils.readLines(in, settings.configPathUrl.text, null);
        } catch (Exception ex) {
            Logger.warning(TAG, "settings not loaded", ex);
            return;
        }
        for (final String line : text.split("\n")) {
            final int pos = line.indexOf('=');
            if (pos <= 0)
                continue;
            final String key = line.substring(0, pos).trim();
            for (final ConfigEntry entry : settings.getRegistry().entries()) {
                if (key.equals(entry.getKeyText())) {
                    try {
                        entry.setValueText(line.substring(pos + 1).trim(), false);
                    } catch (ServiceException ex) {
                        Logger.warning(TAG, ex.getMessage());
                    }
                }
            }
        }
        settings.reset();
        settings.apply();
        final Context context = AppContext.getContext();
        GeofenceManager.getInstance(context, LocationServices.getGeofencingClient(context)).syncGeofences(settings.locations.text);
    }

    /** Drops the collected data: today's file is closed and every data file is deleted. */
    public synchronized void requestDrop() {
        dataStore.flush();
        final File[] files = dataStore.listDataFiles();
        if (files != null) {
            for (final File file : files)
                file.delete();
        }
    }

    //**** tool apps

    /** The registered tool app, and whether its session runs. */
    public volatile NCmqAppTool appTool;
    public volatile boolean session;
    /** The one-second TOOL samples of a session. */
    public final ToolSampler toolSampler = new ToolSampler();

    /** Registers the tool; false while another one is registered. */
    public synchronized boolean attachAppTool(final NCmqAppTool tool) {
        if (tool == null || appTool != null)
            return false;
        appTool = tool;
        return true;
    }

    /** Ends the session and forgets the tool. */
    public synchronized void releaseAppTool() {
        pauseSession();
        appTool = null;
    }

    /** Starts the tool's session: a TOOL sample each second, with latency if the tool wants it. */
    public synchronized boolean startSession(final boolean debugNetwork) {
        if (appTool == null)
            return false;
        session = true;
        toolSampler.start(appTool.isLatencyData());
        return true;
    }

    public synchronized void pauseSession() {
        session = false;
        toolSampler.stop();
    }

    /** True while a tool session takes latency data. */
    public boolean hasLatencyData() {
        final NCmqAppTool tool = appTool;
        return session && tool != null && tool.isLatencyData();
    }

    //**** settings; each setter returns whether it changed the value

    public boolean setActive(final boolean active) {
        return setFlag(settings.activeFlag, active);
    }

    public boolean setUploadUrl(final String url) {
        if (url == null || url.equals(settings.uploadUrl2.text))
            return false;
        settings.uploadUrl2.text = url;
        return true;
    }

    public boolean setOnlineMode(final boolean enabled) {
        return setFlag(settings.onlineFlag, enabled);
    }

    /** The latency measurement switch. */
    public boolean setLatencyEnabled(final boolean enabled) {
        return setFlag(settings.latencyFlag, enabled);
    }

    public boolean isLatencyEnabled() {
        return settings.latencyFlag.value;
    }

    /** Whether the second part of the BSSID is stored. */
    public boolean setStoreFullBssid(final boolean enabled) {
        return setFlag(settings.storeFullBssid, enabled);
    }

    public boolean isStoreFullBssid() {
        return settings.storeFullBssid.value;
    }

    /** Whether samples are taken in the background. */
    public boolean setTrackingAllowed(final boolean allowed) {
        return setFlag(settings.capSampleBg, allowed);
    }

    /** Whether the location runs in a foreground service. */
    public boolean setLocationForegroundService(final boolean enabled) {
        return setFlag(settings.locSrv2Flag, enabled);
    }

    /**
     * The location times: the GPS provider waits windowStartS for a fix and runs at most
     * windowStopS, the network provider waits limitStartS for a fix (all kept in minutes), and
     * samples in motion are delayMS apart.
     */
    public boolean setWindowBounds(final int windowStartS, final int windowStopS, final int limitStartS, final int delayMS) {
        return setInt(settings.tmGpsNoLoc, windowStartS / 60)
                | setInt(settings.tmGpsMaxRun, windowStopS / 60)
                | setInt(settings.tmNetNoLoc, limitStartS / 60)
                | setInt(settings.tmSampleMotionMs, delayMS);
    }

    public static boolean setFlag(final BooleanValue flag, final boolean value) {
        if (flag.value == value)
            return false;
        flag.value = value;
        return true;
    }

    public static boolean setInt(final IntValue number, final int value) {
        if (number.value == value)
            return false;
        number.value = value;
        return true;
    }

    //**** device modules

    public volatile boolean screenOn;

    /** Whether train sampling is on: the Wi-Fi module then looks for the train's SSID. */
    public boolean isTrainSampling() {
        return settings.trainSamplingActivated.value;
    }

    /** @return the most Wi-Fi neighbours one sample holds */
    public int getMaxWifiNeighbours() {
        return settings.wifiNbSamples.value;
    }

    /** Whether the screen is on, as the screen time controller saw it last. */
    public boolean setScreenOn(final boolean screenOn) {
        if (this.screenOn == screenOn)
            return false;
        this.screenOn = screenOn;
        // a throughput run lasts only while the screen is off
        if (screenOn && ThroughputTester.INSTANCE.isRunning())
            ThroughputTester.INSTANCE.stopAndFlush();
        return true;
    }

    /**
     * Records the call type of an audio mode: MODE_NORMAL to MODE_IN_COMMUNICATION are NONE,
     * RINGTONE, REGULAR_CALL and OTT_CALL in CallType's order, any other mode is UNKNOWN.
     */
    public void recordEventType(final int audioMode) {
        recordEvent(audioMode <= AudioManager.MODE_IN_COMMUNICATION ? CallType.fromValue(audioMode) : CallType.UNKNOWN);
    }

    //**** background

    /** The days between two performance tests. */
    public int getPeriodDays() {
        return settings.performanceTestRepeatTime.value;
    }

    /** Whether performance tests are scheduled by themselves. */
    public boolean isAutoSchedule() {
        return settings.performanceTestActive.value;
    }

    /** @return the time of the next performance test, Long.MAX_VALUE or Long.MIN_VALUE while none is set */
    public long getPerfTestTime() {
        return settings.int1TmPerfTest.value;
    }

    /** Sets and saves the time of the next performance test. */
    public boolean setPerformanceTestTime(final long time) {
        if (settings.int1TmPerfTest.value == time)
            return false;
        settings.int1TmPerfTest.value = time;
        settings.reset();
        return true;
    }

    /** The repeat interval of the latency work in minutes. */
    public short getLatencyRepeatInterval() {
        return settings.latencyRepeatInterval.value;
    }

    /** The flex interval of the latency work in minutes. */
    public short getLatencyFlexInterval() {
        return settings.latencyFlexInterval.value;
    }

    //**** active measurements

    /** The configured ping servers, a fresh list on each call (the latency probe drains it). */
    public java.util.List<String> getTargetUrls() {
        final java.util.List<String> urls = new java.util.ArrayList<>();
        for (final MutableString server : new MutableString[] { settings.pingServer1, settings.pingServer2,
                settings.pingServer3, settings.pingServer4, settings.pingServer5, settings.pingServer6 }) {
            if (!server.isEmpty())
                urls.add(server.text);
        }
        return urls;
    }

    /** The number of pings of one latency measurement. */
    public int getNumberOfPings() {
        return settings.numberOfPings.value;
    }

    public String getDownloadURL() {
        return settings.downloadUrl.text;
    }

    public String getUploadURL() {
        return settings.uploadUrl.text;
    }

    /** The run time of a download or upload test in ms. */
    public long getPerformanceTestTimeout() {
        return settings.performanceTestTimeout.value;
    }

    /** The upload test size in MB. */
    public short getUploadSizeMb() {
        return settings.performanceTestUploadSize.value;
    }

    /** The hours a throughput run may last. */
    public short getMaxThroughputHours() {
        return settings.maxThroughputPeriod.value;
    }

    /** The pause between two train portal reads in ms. */
    public long getTrainSamplingDelay() {
        return settings.trainSamplingDelay.value;
    }

    /** The train portal URL: 0 the first, else the second. */
    public String getTrainPortalUrl(final int index) {
        return index == 0 ? settings.trainSamplingUrl1.text : settings.trainSamplingUrl2.text;
    }

    /** Saves now as the time both train portals failed. */
    public void blockPortal() {
        settings.int1TrainSamplingNotWorking.value = System.currentTimeMillis();
        settings.reset();
    }

    /** @return the time both train portals failed, Long.MIN_VALUE if they never did */
    public long getPortalBlockedUntil() {
        return settings.int1TrainSamplingNotWorking.value;
    }

    //**** location

    /** The location module of the samples; the geofence receiver sets its active geofence. */
    public final GpsLocationProvider locationModule = new FusedLocationProvider();

    /** The last known location already sent in a sample. */
    public volatile Location location;

    /** Takes a sample for the geofence event once the current sample is done. */
    public void recordTrackingEvent(final long time, final SampleTrigger trigger) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sampleAt(time, trigger);
            }
        });
    }

    public boolean setLocation(final Location location) {
        if (this.location == location)
            return false;
        this.location = location;
        return true;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * The geofences of the settings' locations list; the first call registers the unexpired ones
     * with Play services.
     */
    public List<GeofenceLocation> getGeofenceLocations() {
        final Context context = AppContext.getContext();
        final GeofenceManager manager = GeofenceManager.getInstance(context, LocationServices.getGeofencingClient(context));
        if (manager.getParsedLocations() == null)
            manager.updateGeofences(settings.locations.text);
        return manager.getParsedLocations();
    }

    /** Whether finished data files wait for the upload. */
    public boolean hasPendingData() {
        final File[] files = getFinishedFiles();
        return files != null && files.length > 0;
    }

    /** Whether geofencing is on. */
    public boolean isGeofenceEnabled() {
        return settings.geofence.value;
    }

    //**** cells

    /** Asks for extra samples while the LTE or NR signal is weak; fed by the cell monitor. */
    public final CoverageBoostMonitor boostMonitor;

    /** Whether the last signal strengths held both an LTE and an NR cell (NR non-standalone). */
    public volatile Boolean nrNsa;

    public void setNrNsa(final boolean flag) {
        nrNsa = flag;
    }

    /** @return how far into the cell list the neighbour scan goes */
    public int getNeighbourScanLimit() {
        return settings.int1Cells.value;
    }

    /** The service state of a slot changed: a loss of service asks for a sample. */
    public void onServiceStateChanged(final int slot, final ServiceState state) {
        boostMonitor.onServiceStateChanged(slot, state);
    }

    /** The signal of a slot changed: during a call or a boost this may ask for a sample. */
    public void onSignalStrengthsChanged(final int slot) {
        boostMonitor.onCellSample(slot);
    }

    /** The serving cell of a sample: a weak LTE or NR signal may start a coverage boost. */
    public void checkCoverageBoost(final SampleTrigger trigger, final CellRecord cell) {
        boostMonitor.onTrigger(trigger, cell);
    }
}
