package de.evnelia

import android.os.Build
import androidx.annotation.RequiresApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs
import de.evnelia.TrackingEvents.SampleTrigger

object ThroughputTester : AbstractSampleListener(), TrackingEvents {
    val typeName = "NCsysStateDevThroughput2"
    var samples : MutableList<TrafficCounters> =  ArrayList<TrafficCounters>()
    private val networkInfo = CellNetworkInfo(AppContext.getContext())
    var job: Job? = null
    var running = false

    override fun start() {
    }

    override fun stop() {
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun stAddSample(monitor: SystemStateMonitor, state: TrackingState)
    {
        // Buffered samples are handed over only on a THROUGHPUT sample and cleared afterwards, so
        // each one is written once.
        if (state.sampleType==SampleTrigger.THROUGHPUT && samples.isEmpty()==false) {
            for(counters in samples) {
                val record = toRecord(counters)
                monitor.addEntry(state, record)
            }
            samples.clear()
        }
    }

    fun runTest()
    {
        // Only one sampling loop runs at a time; a call while it is active does nothing.
        if (job!=null && job!!.isActive)
            return
        // Remaining budget in ms is maxThroughputHours hours minus screen time, e.g. 2 gives 7,200,000
        // minus screenTime; if it is already used up, no loop starts.
        val timeLeft = AppDatabase.getInstance().maxThroughputHours * 3600000L - ScreenTimeController.getScreenTime()
        if (timeLeft<0)
            return
        val startTime = System.currentTimeMillis()
        // The first flush happens one minute after the start.
        var lastFlush = startTime + 60000
        job = CoroutineScope(Dispatchers.IO).launch {
            running=true
            // When timeLeft runs out, the block is cancelled at the next delay, so the stop log
            // below is skipped; the run then ends as stopAndFlush ends it.
            withTimeoutOrNull(timeLeft) {
                Logger.info(typeName, "Throughput started...")
                // one sample per second, collected samples are flushed once a minute
                while (isActive && running==true) {
                    sample(startTime)
                    if (lastFlush < System.currentTimeMillis()) {
                        lastFlush = System.currentTimeMillis() + 60000
                        flushSamples()
                    }
                    delay(1000)
                }
                Logger.info(typeName, "Throughput stopped...")
                job?.cancelAndJoin()
            }
            running=false
            flushSamples()
        }
    }

    fun stopAndFlush() {
        // The loop sees this after its current delay and exits, while the buffered samples are
        // flushed at once.
        running=false
        flushSamples()
    }

    fun isRunning(): Boolean = running

    fun flushSamples()
    {
        // getInstance is called only once an instance exists, and an empty buffer requests
        // nothing.
        if (AppDatabase.isInstanceSet() && samples.isEmpty()==false)
            AppDatabase.getInstance().sampleAt(System.currentTimeMillis(), SampleTrigger.THROUGHPUT)
    }

    private fun sample(startTime: Long) {
        val counters = TrafficCounters()
        val now = System.currentTimeMillis()
        val mobileRxRate = networkInfo.sampleMobileRx(counters, now)
        val mobileTxRate = networkInfo.sampleMobileTx(counters, now)
        val wifiRxRate = networkInfo.sampleWifiRx(counters, now)
        val wifiTxRate = networkInfo.sampleWifiTx(counters, now)
        counters.networkType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) networkInfo.detectNetworkType() else NetworkType.unknown
        counters.startTime = networkInfo.lastTime
        // This is the gap since the previous sample, e.g. now 10,000 and lastTime 9,000 give 1000,
        // so lastTime must be updated only after this line.
        counters.interval = (now-networkInfo.lastTime).toInt()
        counters.throughputStartTime = startTime
        networkInfo.lastTime = now
        // keep only samples with noticeable traffic taken about one second after the previous one
        if (mobileRxRate>48 || mobileTxRate>48 || wifiRxRate>48 || wifiTxRate>48)
        if (counters.interval in 901..1999)
        if (wifiRxRate + mobileRxRate > abs(mobileRxRate) * 0.1) {
            samples.add(counters)
        }
    }

    fun toRecord(counters: TrafficCounters): ThroughputRecord {
        return ThroughputRecord(
            counters.networkType,
            counters.startTime,
            counters.interval,
            counters.wifiRxDelta,
            counters.wifiTxDelta,
            counters.mobileRxDelta,
            counters.mobileTxDelta,
            counters.throughputStartTime
        )
    }
}
