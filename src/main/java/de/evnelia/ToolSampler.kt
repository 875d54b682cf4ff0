/*
 * Takes a TOOL sample about once a second on an IO coroutine until stop. With withLatency it first
 * asks LatencySampler for a probe each round, and a later TOOL sample picks up that probe's
 * record. running and job together decide whether start launches a new loop.
 */
package de.evnelia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ToolSampler {
    var job : Job? = null
    var running = false
    val isRunning get() = running
    fun start(withLatency: Boolean) {
        launchSampling(withLatency)
    }
    fun stop() {
        // The job is cancelled too, so a start right after this one launches a new loop.
        running = false
        job?.cancel()
    }
    fun launchSampling(withLatency: Boolean) {
        // Only one sampling job runs at a time. A start while it is active is ignored, along with
        // its withLatency value.
        if (job?.isActive != true) {
            running = true
            // samples once per second until stopped
            job = CoroutineScope(Dispatchers.IO).launch {
                // After stop, a round already past this check still takes its sample; the
                // cancelled delay then ends the loop.
                while (running) {
                    if (withLatency) {
                        LatencySampler.scheduleProbe()
                    }
                    AppDatabase.getInstance().sampleAt(-1, TrackingEvents.SampleTrigger.TOOL)
                    delay(1000)
                }
                job?.cancelAndJoin()
            }
        }
    }
}
