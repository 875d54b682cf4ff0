/*
 * Holds performance test results until a sample with the PERFORMANCE trigger arrives, then adds
 * each one to the monitor for that state and starts a new list. It also stores the next test time
 * as the period plus a random hour offset, and may start tests immediately.
 */
package de.evnelia

import java.util.Random

internal object SampleCollector : AbstractSampleListener(), TrackingEvents {
    private var pending = ArrayList<PerformanceTest>()

    fun getPending(): ArrayList<PerformanceTest> {
        return pending
    }

    override fun start() {
    }

    override fun stop() {
    }

    override fun stAddSample(monitor: SystemStateMonitor, state: TrackingState) {
        if (pending.isNotEmpty()) {
            if (state.sampleType == TrackingEvents.SampleTrigger.PERFORMANCE) {
                pending.forEach {
                    monitor.addEntry(state, it)
                }

                // A new list is assigned instead of calling clear(), so a list already returned by
                // getPending is left untouched.
                pending = ArrayList()
            }
        }
    }

    fun scheduleNextUpload() {
        // add a random offset of up to randomDay days, in whole hours
        var randomDay = 2
        if (AppDatabase.getInstance().getPeriodDays() > 15) {
            randomDay = 7
        }

        // With a 20-day period the offset is nextInt(168), giving 0 to 167 extra hours.
        AppDatabase.getInstance().setPerformanceTestTime(System.currentTimeMillis() + AppDatabase.getInstance()
                .getPeriodDays() * 86400000L + Random().nextInt(randomDay * 24) * 3600000L)

        if (AppDatabase.getInstance().isAutoSchedule()) {
            if (!SystemStateMonitor.getInstance().isRoaming()) {
                SpeedTestManager.startTests()
            }
        }
    }
}
