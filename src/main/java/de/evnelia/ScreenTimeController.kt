/*
 * Keeps running totals of time and event counts for screen events in one SignalRecord, with
 * flagOne reported as the screen-on state. Each event books the time since timeFour to the bucket
 * matching the current flags, then moves timeFour to the event time. Every change is saved to an
 * ObjectCache. initialize must run first so the cache exists before loadState reads it.
 * takeSummary reports growth since its previous call, while takeSnapshot returns the totals and
 * then clears them.
 */
package de.evnelia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ScreenTimeController {
    lateinit var file: ObjectCache
    private var state: SignalRecord = SignalRecord()
    private var job: Job? = null
    private const val MAX_GAP_MS: Int = 1000 * 60 * 60 * 3 // 3 hours

    public fun initialize(){
        file = ObjectCache("NCmqScreenCtrl")
        loadState()
    }

    public fun onScreenOn(time: Long) {
        appendStateCode(1)
        // After the append, a history of "021" (off, present, on) means onUserPresent already set
        // flagOne, so this event changes nothing.
        if(state.eventCombination == "021") return
        // From fully off, the elapsed time goes to timeTwo. With both flags set, flagTwo is
        // cleared and the elapsed time goes to timeThree. With only flagOne set, nothing changes.
        if (!state.flagOne && !state.flagTwo) {
            state.timeTwo += time - state.timeFour
            state.timeFour = time
            state.flagOne = true
            state.codeOne++
        } else if (state.flagOne && state.flagTwo) {
            state.flagTwo = false
            state.timeThree += time - state.timeFour
        }
        AppDatabase.getInstance().setScreenOn(state.flagOne)
        scheduleSave()
    }

    public fun onScreenOff(time: Long) {
        if (!state.flagOne && !state.flagTwo) return
        appendStateCode(0)
        state.flagOne = false
        state.codeTwo++
        if (state.flagTwo) {
            state.flagTwo = false
            state.timeThree += time - state.timeFour
        }
        state.timeOne += time - state.timeFour
        state.timeFour = time
        AppDatabase.getInstance().setScreenOn(state.flagOne)
        scheduleSave()
    }

    public fun onUserPresent(time: Long) {
        if (state.flagOne && state.flagTwo) return
        appendStateCode(2)
        state.flagTwo = true
        state.codeThree++
        if (!state.flagOne) {
            state.flagOne = true
            state.codeOne++
            state.timeTwo += time - state.timeFour
            state.timeFour = time
            AppDatabase.getInstance().setScreenOn(state.flagOne)
            scheduleSave()
            return
        }
        state.timeOne += time - state.timeFour
        state.timeFour = time
        AppDatabase.getInstance().setScreenOn(state.flagOne)
        scheduleSave()
    }

    public fun takeSummary(): ScreenSample {
        updateTime(System.currentTimeMillis())
        // For example, codeOne 7 and codeFour 5 give 2 new screen-ons. Moving the baselines to the
        // current totals makes the next call count from here.
        val isOnIncrease = state.codeOne - state.codeFour
        val timeIncrease = state.timeOne - state.timeFive
        state.codeFour = state.codeOne
        state.timeFive = state.timeOne
        scheduleSave()
        return ScreenSample(state.flagOne, state.flagTwo, timeIncrease, state.timeOne, isOnIncrease.toShort())
    }


    public fun takeSnapshot(): ScreenStats {
        updateTime(System.currentTimeMillis())
        val snapshot = ScreenStats(state.codeOne, state.timeOne, state.codeTwo, state.timeTwo, state.codeThree, state.timeThree)
        resetState()
        return snapshot
    }

    public fun isScreenOn(): Boolean = state.flagOne

    public fun getScreenTime(): Long = state.timeOne

    public fun updateTime(time: Long) {
        var current = time
        // Gaps over 10800000 ms add nothing to any total, yet timeFour still moves to time.
        // Example: with timeFour 1000, time 5000, flagOne set and flagTwo clear, 4000 is added to
        // timeOne.
        if (current - state.timeFour > MAX_GAP_MS) {
            current = state.timeFour
        }
        if (state.flagOne) {
            if (state.flagTwo) {
                state.timeThree += current - state.timeFour
            }
            state.timeOne += current - state.timeFour
        } else {
            state.timeTwo += current - state.timeFour
        }
        state.timeFour = time
        scheduleSave()
    }

    public fun resetState() {
        // Counters and totals start over, while the flags, timeSix and the code history carry into
        // the new record.
        state = SignalRecord(state.flagOne, state.flagTwo, state.timeSix, state.eventCombination)
        scheduleSave()
    }

    public fun loadState() {
        if (!file.exists()) return
        try {
            // If reading fails, the current state is kept; in either case the database receives
            // the flagOne value.
            state = file.readObject() as SignalRecord
        } catch (e: Exception) {
            SignalRecord()
        }finally {
            AppDatabase.getInstance().setScreenOn(state.flagOne)
        }
    }

    public fun scheduleSave() {
        val currTask = job
        if (!this::file.isInitialized) file = ObjectCache("NCmqScreenCtrl")
        // Each call starts a new coroutine on the IO dispatcher, chained after the previous job.
        val scope = CoroutineScope(Dispatchers.IO)
        job = scope.launch {
            // A save that is still running is waited for, so this write comes after it with the latest state.
            currTask?.join()
            file.writeObject(state)
        }
    }

    // drops the first character of the code history and appends the new code
    public fun appendStateCode(code: Int) {
        state.eventCombination = state.eventCombination.substring(1) + "$code"
    }
}
