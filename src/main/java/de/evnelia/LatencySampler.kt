/*
 * Measures network latency on an IO coroutine and feeds the result into sampling. scheduleProbe
 * draws a host with pickHost and runs LatencyProbe.measure. It stores the result as a
 * LatencyRecord in latestSample under the object lock. stAddSample, locked the same way, later
 * moves that record into the monitor. start and stop are empty, so probes happen only when
 * scheduleProbe is called, for example from ToolSampler's loop.
 */
package de.evnelia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object LatencySampler : AbstractSampleListener(), TrackingEvents {
    /**
     * The most recent probe job; scheduleProbe checks its isActive to refuse overlapping probes.
     */
    var latencyJob: Job? = null
    var latestSample : LatencyRecord? = null
    /**
     * Set when a probe returns data and passed as the time of the LATENCY sample that
     * scheduleProbe may trigger.
     */
    var requestTime  : Long? = null
    /**
     * The list pickHost draws from and shrinks; null until first use, then filled by loadHosts.
     */
    var hosts : MutableList<String>? = null
    override fun start() = Unit
    override fun stop() = Unit

    /**
     * The pending record is attached to the next LATENCY or TOOL sample and then cleared, so each
     * record is stored once.
     */
    @Synchronized
    override fun stAddSample(monitor: SystemStateMonitor, state: TrackingState) {
        val record = latestSample ?: return
        if (state.sampleType == TrackingEvents.SampleTrigger.LATENCY
            || state.sampleType == TrackingEvents.SampleTrigger.TOOL
            ) {
            monitor.addEntry(state, record)
            latestSample = null
        }
    }

    fun scheduleProbe() {
        if (SystemStateMonitor.getInstance().isFlightMode()) return
        // Only one probe runs at a time. Calls made while a probe is active are dropped.
        if(latencyJob?.isActive==true) return
        val host = pickHost() ?: return
        latencyJob = CoroutineScope(Dispatchers.IO).launch {
            // The first probe sends numberOfPings pings; once hasLatencyData is true a single ping
            // is used, so numberOfPings 5 gives 5 and then 1.
            val pingCount = if (AppDatabase.getInstance().hasLatencyData()) 1 else AppDatabase.getInstance().numberOfPings
            val latencyData = LatencyProbe.measure(System.currentTimeMillis(),
                host, pingCount)
            // A null result leaves latestSample and requestTime as they were and requests no
            // sample.
            if (latencyData!=null)  {
                requestTime = System.currentTimeMillis()
                synchronized(this@LatencySampler) {
                    latestSample = LatencyRecord(latencyData.time, latencyData.server, latencyData.ping, latencyData.serverip4, latencyData.serverip6, latencyData.technology, latencyData.connection, latencyData.exitCode)
                }
                Logger.debug("NCsysStateDevLatency","$latestSample")
                // Without stored latency data, a LATENCY sample is taken at once to pick up this
                // record. Otherwise it waits for the next TOOL sample.
                if (!AppDatabase.getInstance().hasLatencyData()) {
                    AppDatabase.getInstance()?.sampleAt(requestTime!!, TrackingEvents.SampleTrigger.LATENCY)
                }
            }
        }
    }

    // takes a random host out of the list, reloading it once it is used up
    fun pickHost() : String? {
        // With no target URLs there is nothing to probe, so scheduleProbe returns.
        if (AppDatabase.getInstance().targetUrls.isEmpty()) return null
        if(hosts==null || hosts!!.isEmpty()){
            loadHosts()
        }
        // Math.random() is below 1, so the index lies in 0..size-1. For example, size 3 gives 0, 1
        // or 2.
        return hosts!!.removeAt((Math.random()*hosts!!.size).toInt())
    }


    fun loadHosts() {
        hosts = AppDatabase.getInstance().targetUrls
    }
}
