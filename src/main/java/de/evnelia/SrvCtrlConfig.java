/*
 * Holds the service-control settings as typed value holders with defaults and binds each one to a
 * persisted ConfigStore entry. Field initializers build the holders first, then ParamBinder,
 * created last, binds every holder to a key and finishes by calling loadAll. ConfigKey turns each
 * constant into a stored key through a string resource, so keys follow resource text. Callers
 * reach the store through getRegistry, save through reset, notify through apply, and toggle an
 * entry's enabled state with setBooleanParam.
 */
package de.evnelia;

import de.garrotec.mc.R;

public final class SrvCtrlConfig
{
    /**
     * Holders built with no argument take their class's own default; the others start from the
     * value passed here.
     */
    public final BooleanValue activeFlag  = new BooleanValue();
    /**
     * onlineFlag, latencyFlag, capSampleBg, int1ConfigLoad and geofence start true; locSrv2Flag,
     * int1ConfigBlock, performanceTestActive and trainSamplingActivated start false.
     */
    public final BooleanValue onlineFlag  = new BooleanValue( true );
    public final BooleanValue locSrv2Flag = new BooleanValue( false );
    public final BooleanValue latencyFlag  = new BooleanValue( true );
    /**
     * Short holders need the explicit cast because the literals are int; latencyRepeatInterval
     * starts at 60 and latencyFlexInterval at 20.
     */
    public final ShortNumber  latencyRepeatInterval  = new ShortNumber( (short) 60 );
    public final ShortNumber  latencyFlexInterval = new ShortNumber( (short) 20 );
    public final BooleanValue  storeFullBssid = new BooleanValue();
    /**
     * Built from LogApi.LogLevel.all() with WARNING as the given option, and stored through
     * EnumPreference.
     */
    public final EnumSetting< LogApi.LogLevel > logTable = EnumSetting.ofOption( LogApi.LogLevel.all(), LogApi.LogLevel.WARNING );
    /**
     * holdDays 30, wifiNbSamples 7 and numberOfPings 10 are ints, yet they are stored through
     * DoublePref like every number here.
     */
    public final IntValue      holdDays       = new IntValue( 30 );
    public final IntValue      wifiNbSamples  = new IntValue( 7 );
    public final IntValue      numberOfPings  = new IntValue( 10 );
    /**
     * The six ping servers are separate string settings, each bound to its own PING_SERVER key.
     */
    public final MutableString pingServer1  = new MutableString( "www.google.de" );
    public final MutableString pingServer2  = new MutableString( "www.facebook.de" );
    public final MutableString pingServer3  = new MutableString( "www.youtube.de" );
    public final MutableString pingServer4  = new MutableString( "cdn-probe.example" );
    public final MutableString pingServer5  = new MutableString( "probe.example" );
    public final MutableString pingServer6 = new MutableString( "" );
    public final MutableString uploadUrl2  = new MutableString( "https://collector.example" );
    public final MutableString configPathUrl = new MutableString( "https://settings.example/config/" );
    
    public final BooleanValue  capSampleBg  = new BooleanValue( true );
    /**
     * 3600*1000 gives 3,600,000, equal to the upper range argument passed when binding it, while
     * 60*1000 below gives 60,000.
     */
    public final IntValue    tmSampleStillMs = new IntValue( 3600*1000 );
    public final IntValue    tmSampleMotionMs = new IntValue( 60*1000 );
    /**
     * These four start at 10, 2, 5 and 10, all inside the 1.0 to 1440.0 range passed when they are
     * bound.
     */
    public final IntValue    tmGpsNoLoc = new IntValue( 10 );
    public final IntValue    tmGpsMaxRun = new IntValue( 2 );
    public final IntValue    tmNetNoLoc = new IntValue( 5 );
    public final IntValue    tmNetMaxRun = new IntValue( 10 );
    
    /**
     * The int1 fields are bound and loaded like the other settings, so their values persist
     * through the same store.
     */
    public final LongValue   int1TmSendResult = new LongValue( Long.MAX_VALUE );
    public final LongValue    int1TmSendDisabled = new LongValue();
    public final BooleanValue int1ConfigLoad = new BooleanValue( true );
    public final BooleanValue int1ConfigBlock = new BooleanValue( false );
    
    public final MutableString int1AdUuidVal = new MutableString( );
    public final LongValue    int1AdUuidTm = new LongValue( );
    /**
     * Starts at -1 and is the one setting bound under a fixed string key instead of a ConfigKey.
     */
    public final IntValue     internalIoe = new IntValue( -1 );
    public final IntValue      int1Cells = new IntValue( 15 );
    
    /**
     * JSON array of thirteen objects, each with id, longitude, latitude, maxDistance and
     * expirationDate. Some numbers are split across adjacent literals and are whole only in the
     * joined string, so edits must keep the pieces together.
     */
    public final MutableString locations = new MutableString( "[{\"id\":\"Germersheim\",\"longitude\":" +
                                                                      "8.36930807537469,\"latitude\":49.2483550437717,\"maxDistance\":924, \"expirationDate\": \"01.11.2022\"}," +
                                                                   "{\"id\":\"Rastatt\",\"longitude\":8." +
                                                                       "17897405973962,\"latitude\":48.862563742896,\"maxDistance\":1163, \"expirationDate\": \"01.11.2022\"}," +
                                                                   "{\"id\":\"Sindelfingen\",\"longitude\":8.98979678389798,\"latitude\":48.6988574452094,\"maxDistance\":1183, \"expirationDate\": \"01.11.2022\"}," +
                                                                   "{\"id\":\"Untertürkheim\",\"longitude\":9.2401514591457," +
                                                                       "6,\"latitude\":48.7851766140381,\"maxDistance\":946, \"expirationDate\": \"01.11.2022\"}," +
                                                                   "{\"id\":\"Wörth am Rhein\",\"longitude\":8.28743655645866,\"latitude\":49.0499248540004,\"maxDistance\":1034, \"expirationDate\": \"01.11.2022\"}, " +
                                                                   "{\"id\":\"Kamenz_Prof\",\"longitude\":14.0963463132249,\"latitude\":51.299147236297,\"maxDistance\":193, \"expirationDate\": \"01.11.2022\"}, " +
                                                                   "{\"id\":\"Kamenz_Nord\",\"longitude\":14.0895108627185,\"latitude\":51.2998341588531,\"maxDistance\":370, \"expirationDate\": \"01.11.2022\"}, " +
                                                                   "{\"id\":\"Neu Ulm_Carl\",\"longitude\":10.0403261414971,\"latitude\":48.3931145907948,\"maxDistance\":488, \"expirationDate\": \"01.11.2022\"}, " +
                                                                   "{\"id\":\"Neu Ulm_Otto_40\",\"longitude\":10.0321321311625,\"latitude\":48.3752782576163,\"maxDistance\":318, \"expirationDate\": \"01.11.2022\"}, " +
                                                                   "{\"id\":\"Neu Ulm_Otto_4\",\"longitude\":10.0376726257218,\"latitude\":48.3853332860447,\"maxDistance\":169, \"expirationDate\": \"01.11.2022\"}, " +
                                                                   "{\"id\":\"Neu Ulm_Otto_3\",\"longitude\":10.037716936947,\"latitude\":48.3884123058664,\"maxDistance\":225, \"expirationDate\": \"01.11.2022\"}, " +
                                                                   "{\"id\":\"Neu Ulm_Otto_8\",\"longitude\":10.0344664011673,\"latitude\":48.3909060094424,\"maxDistance\":225, \"expirationDate\": \"01.11.2022\"}," +
                                                                   " {\"id\":\"Geofence_Centar\",\"longitude\":21.184589,\"latitude\":44.621230,\"maxDistance\":200, \"expirationDate\": \"01.12.2022\"}]");
    public final BooleanValue  geofence  = new BooleanValue( true );
    public final IntValue    geofenceNumOfSamples  = new IntValue( 30 );
    /**
     * 60*1000 gives 60,000; trainSamplingDelay below gets the same 60,000 from 1*60*1000, and
     * performanceTestTimeout gets 10,000.
     */
    public final LongValue    geofenceSamplesDelay = new LongValue( 60*1000 );
    /**
     * Like the other ShortNumber fields, this one is bound through DoublePref.
     */
    public final ShortNumber maxThroughputPeriod = new ShortNumber( (short) 4 );
    
    public final BooleanValue performanceTestActive = new BooleanValue( false );
    public final MutableString downloadUrl = new MutableString( "https://freetestdata.com/wp-content/uploads/2021/09/Free_Test_Data_1MB_PDF.pdf" );
    public final MutableString uploadUrl = new MutableString( "https://bucket.example/1gb.bin" );
    public final ShortNumber performanceTestRepeatTime = new ShortNumber( (short) 7 );
    
    public final BooleanValue trainSamplingActivated = new BooleanValue( false );
    public final LongValue    trainSamplingDelay = new LongValue( 1*60*1000 );
    public final MutableString trainSamplingUrl1 = new MutableString( "https://portal.imice.de/api1/rs/status" );
    public final MutableString trainSamplingUrl2 = new MutableString( "https://iceportal.de/api1/rs/status" );
    
    public final LongValue   int1TrainSamplingNotWorking = new LongValue( Long.MIN_VALUE );
    public final LongValue int1TmPerfTest = new LongValue( Long.MAX_VALUE );
    public final LongValue performanceTestTimeout = new LongValue( 10*1000 );
    public final ShortNumber performanceTestUploadSize = new ShortNumber( (short) 1 );
    
    /**
     * Must stay the last field: initializers run in textual order, and ParamBinder's constructor
     * reads every field above, which would still be null if declared after it.
     */
    public final ParamBinder paramBinder = new ParamBinder();
    
    /**
     * Exposes the binder as its ConfigStore base type, which setBooleanParam also uses for lookup.
     */
    public ConfigStore getRegistry()
    {  return paramBinder;  }
    
    /**
     * Delegates entirely to saveAll on the binder.
     */
    public void reset()
    {
        paramBinder.saveAll();
    }
    
    /**
     * Delegates entirely to notifyListeners on the binder.
     */
    public void apply()
    {
        paramBinder.notifyListeners();
    }
    
    /**
     * Sets the enabled state of the store entry bound to v, not the value v holds; v is expected
     * to be one of the holders bound in ParamBinder.
     */
    public void setBooleanParam( final ConfigValue v, final boolean isChecked )
    {
        final ConfigStore store = getRegistry();
        store.findEntry( v ).setEnabled( isChecked );
    }
    
    /**
     * Each constant maps to a string resource whose text is the stored key; KEY is handed to the
     * ConfigStore constructor rather than bound to a field.
     */
    public enum ConfigKey implements ConfigStore.ConfigKey
    {
        KEY( R.string.NCMQ_SRV_CTRL_PARAM_KEY ), ACTIVE( R.string.NCMQ_SRV_CTRL_PARAM_ACTIVE ), ONLINE( R.string.NCMQ_SRV_CTRL_PARAM_ONLINE ),
        LOCSRV2( R.string.NCMQ_SRV_CTRL_PARAM_LOCSRV ), LATENCY( R.string.NCMQ_SRV_CTRL_PARAM_LATENCY ),
        LATENCY_REPEAT_INTERVAL( R.string.NCMQ_SRV_CTRL_LATENCY_REPEAT_INTERVAL ), LATENCY_FLEX_INTERVAL( R.string.NCMQ_SRV_CTRL_LATENCY_FLEX_INTERVAL ),
        LOG_TABLE( R.string.NCMQ_SRV_CTRL_PARAM_LOG_TABLE ),
        HOLD_DAYS( R.string.NCMQ_SRV_CTRL_PARAM_HOLD_DAYS ), STORE_FULL_BSSID(R.string.NCMQ_SRV_CTRL_PARAM_BSSID),
        URL_UPLOAD2( R.string.NCMQ_SRV_CTRL_PARAM_UPLOAD ), URL_CNF_PATH( R.string.NCMQ_SRV_CTRL_PARAM_CONFIG ),
        NUMBER_OF_WIFI_NB_SAMPLES( R.string.NCMQ_SRV_CTRL_PARAM_MAX_NB_WIFI ), NUMBER_OF_PINGS( R.string.NCMQ_SRV_CTRL_PARAM_PINGS ), PING_SERVER1( R.string.NCMQ_SRV_CTRL_PARAM_PING_SERVER1 ),
        PING_SERVER2( R.string.NCMQ_SRV_CTRL_PARAM_PING_SERVER2 ), PING_SERVER3( R.string.NCMQ_SRV_CTRL_PARAM_PING_SERVER3 ),
        PING_SERVER4( R.string.NCMQ_SRV_CTRL_PARAM_PING_SERVER4 ), PING_SERVER5( R.string.NCMQ_SRV_CTRL_PARAM_PING_SERVER5 ),
        PING_SERVER6( R.string.NCMQ_SRV_CTRL_PARAM_PING_SERVER6 ),
        CAP_SAMPLE_BG( R.string.NCMQ_SRV_CTRL_PARAM_CAP_SAMPLE_BG ), TM_SAMPLE_STILL_MS( R.string.NCMQ_SRV_CTRL_PARAM_TM_SAMPLE_STILL_MS ),
        TM_SAMPLE_MOTION_MS( R.string.NCMQ_SRV_CTRL_PARAM_TM_SAMPLE_MOTION_MS ), TM_GPS_NO_LOC( R.string.NCMQ_SRV_CTRL_PARAM_TM_GPS_NO_LOC_MIN ),
        TM_GPS_MAX_RUN( R.string.NCMQ_SRV_CTRL_PARAM_TM_GPS_MAX_RUN_MIN ), TM_NET_NO_LOC( R.string.NCMQ_SRV_CTRL_PARAM_TM_NET_NO_LOC_MIN ),
        TM_NET_MAX_RUN( R.string.NCMQ_SRV_CTRL_PARAM_TM_NET_MAX_RUN_MIN ),
        INT1_TM_SEND_RESULT( R.string.NCMQ_SRV_CTRL_INT_SEND_RESULT ), INT1_TM_SEND_DISABLED( R.string.NCMQ_SRV_CTRL_INT_SEND_DISFILE ),
        INT1_CONFIG_LOAD( R.string.NCMQ_SRV_CTRL_INT_CONFIG_LOAD ), INT1_CONFIG_BLCK( R.string.NCMQ_SRV_CTRL_INT_CONFIG_BLOCK ),
        INT1_AD_UUID_VAL( R.string.NCMQ_SRV_CTRL_INT_AD_UUID_VAL ), INT1_AD_UUID_TM( R.string.NCMQ_SRV_CTRL_INT_AD_UUID_TM ),
        INT1_CELLS(R.string.NCMQ_SRV_CTRL_INT_CELLS), INT1_TM_PERF_TEST( R.string.NCMQ_SRV_CTRL_INT_RUN_PERFORMANCE_TEST ),
        INT1_TRAIN_SAMPLING_NOT_WORKING(R.string.NCMQ_SRV_CTRL_INT_TRAIN_NOT_WORKING),
        LOCATIONS( R.string.NCMQ_SRV_CTRL_GEOFENCE_LOCATION ), GEOFENCE( R.string.NCMQ_SRV_CTRL_GEOFENCE),
        GEOFENCE_NUM_OF_SAMPLES( R.string.NCMQ_SRV_CTRL_GEOFENCE_NUM_OF_SAMPLES),
        GEOFENCE_SAMPLES_DELAY( R.string.NCMQ_SRV_CTRL_GEOFENCE_DELAY),
        MAX_THROUGHPUT_PERIOD( R.string.NCMQ_SRV_CTRL_THROUGHPUT_TIME),
        PERFORMANCE_TEST_ACTIVE( R.string.NCMQ_SRV_CTRL_PERFORMANCE_TEST_ACTIVE),
        PERFORMANCE_TEST_REPEAT_TIME( R.string.NCMQ_SRV_CTRL_PERFORMANCE_REPEAT_TIME),
        PERFORMANCE_TEST_TIMEOUT( R.string.NCMQ_SRV_CTRL_PERFORMANCE_TEST_TIMEOUT),
        PERFORMANCE_TEST_UPLOAD_SIZE( R.string.NCMQ_SRV_CTRL_PERFORMANCE_UPLOAD_SIZE),
        DOWNLOAD_URL( R.string.NCMQ_SRV_CTRL_PERFORMANCE_DOWNLOAD_URL),
        UPLOAD_URL( R.string.NCMQ_SRV_CTRL_PERFORMANCE_UPLOAD_URL),
        TRAIN_SAMPLING_ACTIVATED( R.string.NCMQ_SRV_CTRL_TRAIN_SAMPLING_ACTIVE),
        TRAIN_SAMPLING_URL1( R.string.NCMQ_SRV_CTRL_TRAIN_SAMPLING_URL1),
        TRAIN_SAMPLING_URL2( R.string.NCMQ_SRV_CTRL_TRAIN_SAMPLING_URL2),
        TRAIN_SAMPLING_DELAY(R.string.NCMQ_SRV_CTRL_TRAIN_SAMPLING_DELAY)
        ;
        
        /**
         * Read by getKey on every call, so the resources must be reachable whenever a key is
         * needed.
         */
        public final int resId;
        
        ConfigKey( final int resId )
        {  this.resId = resId;  }
        
        /**
         * The stored key is the text getString returns for resId. Changing that resource text
         * changes which stored entry is read, while renaming a constant does not.
         */
        @Override
        public String getKey()
        {  return ResourceUtils.getString( resId );  }
    }
    
    /**
     * Inner, non-static class, so the binder reads the enclosing instance's fields directly; each
     * create call registers one holder with this store under its key.
     */
    public final class ParamBinder extends ConfigStore
    {
        public ParamBinder()
        {
            // The store's own key is set before any entry is registered.
            super( SrvCtrlConfig.ConfigKey.KEY );
            // Booleans go through BooleanPreference, strings through StringPref, the log level
            // through EnumPreference, and every number, whether short, int or long, through
            // DoublePref. Every field above paramBinder is bound once here, all but internalIoe
            // under their own ConfigKey.
            BooleanPreference.create( this, activeFlag, SrvCtrlConfig.ConfigKey.ACTIVE );
            BooleanPreference.create( this, onlineFlag, SrvCtrlConfig.ConfigKey.ONLINE );
            BooleanPreference.create( this, locSrv2Flag, SrvCtrlConfig.ConfigKey.LOCSRV2 );
            
            BooleanPreference.create( this, latencyFlag, SrvCtrlConfig.ConfigKey.LATENCY );
            DoublePref.create( this, latencyRepeatInterval, SrvCtrlConfig.ConfigKey.LATENCY_REPEAT_INTERVAL );
            DoublePref.create( this, latencyFlexInterval, SrvCtrlConfig.ConfigKey.LATENCY_FLEX_INTERVAL );
            
            EnumPreference.create( this, logTable, SrvCtrlConfig.ConfigKey.LOG_TABLE );
            
            DoublePref.create( this, holdDays, SrvCtrlConfig.ConfigKey.HOLD_DAYS );
            BooleanPreference.create( this, storeFullBssid, SrvCtrlConfig.ConfigKey.STORE_FULL_BSSID );
            StringPref.create( this, uploadUrl2, SrvCtrlConfig.ConfigKey.URL_UPLOAD2 );
            StringPref.create( this, configPathUrl, SrvCtrlConfig.ConfigKey.URL_CNF_PATH );
            
            DoublePref.create( this, wifiNbSamples, SrvCtrlConfig.ConfigKey.NUMBER_OF_WIFI_NB_SAMPLES );
            DoublePref.create( this, numberOfPings, SrvCtrlConfig.ConfigKey.NUMBER_OF_PINGS );
            
            StringPref.create( this, pingServer1, SrvCtrlConfig.ConfigKey.PING_SERVER1 );
            StringPref.create( this, pingServer2, SrvCtrlConfig.ConfigKey.PING_SERVER2 );
            StringPref.create( this, pingServer3, SrvCtrlConfig.ConfigKey.PING_SERVER3 );
            StringPref.create( this, pingServer4, SrvCtrlConfig.ConfigKey.PING_SERVER4 );
            StringPref.create( this, pingServer5, SrvCtrlConfig.ConfigKey.PING_SERVER5 );
            StringPref.create( this, pingServer6, SrvCtrlConfig.ConfigKey.PING_SERVER6 );
            
            BooleanPreference.create( this, capSampleBg, SrvCtrlConfig.ConfigKey.CAP_SAMPLE_BG );
            // Only these six numeric bindings pass two extra range arguments; the lower one is
            // 1000.0 here and 100.0 for the motion interval.
            DoublePref.create( this, tmSampleStillMs, SrvCtrlConfig.ConfigKey.TM_SAMPLE_STILL_MS, 1000.0, 60*60*1000.0 ); // 60 minutes
            DoublePref.create( this, tmSampleMotionMs, SrvCtrlConfig.ConfigKey.TM_SAMPLE_MOTION_MS, 100.0, 60*60*1000.0 ); // 60 minutes
            // The range is 1.0 up to 24*60.0, which is 1440.
            DoublePref.create( this, tmGpsNoLoc, SrvCtrlConfig.ConfigKey.TM_GPS_NO_LOC, 1.0, 24*60.0 ); // 24 hours
            DoublePref.create( this, tmGpsMaxRun, SrvCtrlConfig.ConfigKey.TM_GPS_MAX_RUN, 1.0, 24*60.0 ); // 24 hours
            DoublePref.create( this, tmNetNoLoc, SrvCtrlConfig.ConfigKey.TM_NET_NO_LOC, 1.0, 24*60.0 ); // 24 hours
            DoublePref.create( this, tmNetMaxRun, SrvCtrlConfig.ConfigKey.TM_NET_MAX_RUN, 1.0, 24*60.0 ); // 24 hours
            
            DoublePref.create( this, int1TmSendResult, SrvCtrlConfig.ConfigKey.INT1_TM_SEND_RESULT );
            DoublePref.create( this, int1TmSendDisabled, SrvCtrlConfig.ConfigKey.INT1_TM_SEND_DISABLED );
            BooleanPreference.create( this, int1ConfigLoad, SrvCtrlConfig.ConfigKey.INT1_CONFIG_LOAD );
            BooleanPreference.create( this, int1ConfigBlock, SrvCtrlConfig.ConfigKey.INT1_CONFIG_BLCK );
            
            StringPref.create( this, int1AdUuidVal, SrvCtrlConfig.ConfigKey.INT1_AD_UUID_VAL );
            DoublePref.create( this, int1AdUuidTm, SrvCtrlConfig.ConfigKey.INT1_AD_UUID_TM );
            // The literal key means resource text never moves this entry; its entry is disabled
            // right after creation, as setBooleanParam would do with false.
            DoublePref.create( this, internalIoe, "INTERNAL_IOE" ).setEnabled( false );
            DoublePref.create( this, int1Cells, SrvCtrlConfig.ConfigKey.INT1_CELLS );
            DoublePref.create( this, int1TmPerfTest, SrvCtrlConfig.ConfigKey.INT1_TM_PERF_TEST );
            DoublePref.create( this, int1TrainSamplingNotWorking, SrvCtrlConfig.ConfigKey.INT1_TRAIN_SAMPLING_NOT_WORKING );
            
            // The locations JSON is bound as one text value; nothing in this class parses it.
            StringPref.create(this,locations,SrvCtrlConfig.ConfigKey.LOCATIONS);
            BooleanPreference.create(this,geofence,SrvCtrlConfig.ConfigKey.GEOFENCE);
            DoublePref.create(this,geofenceNumOfSamples,SrvCtrlConfig.ConfigKey.GEOFENCE_NUM_OF_SAMPLES);
            DoublePref.create(this,geofenceSamplesDelay,SrvCtrlConfig.ConfigKey.GEOFENCE_SAMPLES_DELAY);
            DoublePref.create(this,maxThroughputPeriod,SrvCtrlConfig.ConfigKey.MAX_THROUGHPUT_PERIOD);
            BooleanPreference.create( this, performanceTestActive, SrvCtrlConfig.ConfigKey.PERFORMANCE_TEST_ACTIVE );
            StringPref.create( this, downloadUrl, SrvCtrlConfig.ConfigKey.DOWNLOAD_URL );
            StringPref.create( this, uploadUrl, SrvCtrlConfig.ConfigKey.UPLOAD_URL );
            DoublePref.create( this, performanceTestRepeatTime, SrvCtrlConfig.ConfigKey.PERFORMANCE_TEST_REPEAT_TIME );
            DoublePref.create(this,performanceTestTimeout,SrvCtrlConfig.ConfigKey.PERFORMANCE_TEST_TIMEOUT);
            DoublePref.create(this,performanceTestUploadSize,SrvCtrlConfig.ConfigKey.PERFORMANCE_TEST_UPLOAD_SIZE);
            BooleanPreference.create( this, trainSamplingActivated, SrvCtrlConfig.ConfigKey.TRAIN_SAMPLING_ACTIVATED );
            DoublePref.create( this, trainSamplingDelay, SrvCtrlConfig.ConfigKey.TRAIN_SAMPLING_DELAY);
            StringPref.create( this, trainSamplingUrl1, SrvCtrlConfig.ConfigKey.TRAIN_SAMPLING_URL1 );
            StringPref.create( this, trainSamplingUrl2, SrvCtrlConfig.ConfigKey.TRAIN_SAMPLING_URL2 );
            
            // loadAll comes last so it runs with every binding above already registered; a new
            // setting needs its create call above it.
            loadAll();
        }
    }
}
