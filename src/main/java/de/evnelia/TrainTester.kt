/*
 * Fetches train data as JSON from one of two portal URLs on an IO coroutine, turns it into a
 * TrainBlock and passes it to the monitor when a DB_TRAIN sample arrives. startSampling loops:
 * tryUrl stores the parsed block in trainBlock, then sampleAt requests a DB_TRAIN sample, and
 * stAddSample adds that block and clears it. The flags running and job are shared between the loop
 * and the public start, stop and status calls. If both URLs fail, the portal is blocked and
 * sampling ends.
 */
package de.evnelia

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Reader
import java.net.URL
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import de.evnelia.TrackingEvents.SampleTrigger

object TrainTester : AbstractSampleListener(), TrackingEvents {
    var trainBlock : TrainBlock? = null
    var job: Job? = null
    var running = false
    val tag = "NCsysStateDevTrain"

    override fun start() {

    }

    override fun stop() {

    }

    override fun stAddSample(monitor: SystemStateMonitor, state: TrackingState) {
        // The block is added only for DB_TRAIN samples and then cleared, so the same block is
        // never added twice.
        if (trainBlock!=null) if (state.sampleType == SampleTrigger.DB_TRAIN) {
            monitor.addEntry(state, trainBlock!!)
            trainBlock=null
        }
    }

    fun startSampling() {
        // Set before the check, so a loop still waiting in its delay after stopSampling goes on.
        running = true
        if (job!=null && job!!.isActive)
            return
        job = CoroutineScope(Dispatchers.IO).launch {
            Logger.debug(tag, "Train sampling started")
            var rounds = 0
            // The pause is read once per run, so a changed delay applies only from the next start.
            val pauseMs = AppDatabase.getInstance().trainSamplingDelay
            var portal = 0
            // the first portal is tried each round, the second one only after the first failed
            loop@ while (portal == 1 || (running && rounds<60)) {
                when (portal) {
                    0 -> {
                        val url = AppDatabase.getInstance().getTrainPortalUrl(0)
                        if (tryUrl(url) == false) {
                            Logger.debug(tag, "First train URL failed!")
                            portal = 1
                            delay(1000)
                            continue@loop
                        }
                    }
                    1 -> {
                        val url = AppDatabase.getInstance().getTrainPortalUrl(1)
                        if (tryUrl(url) == false) {
                            Logger.debug(tag, "Second train URL failed!")
                            // When both URLs fail, sampling stops even if stopSampling was never
                            // called.
                            running = false
                            AppDatabase.getInstance().blockPortal()
                            Logger.debug(tag, "Train portals are not working!")
                            break@loop
                        }
                    }
                }
                AppDatabase.getInstance().sampleAt(System.currentTimeMillis(), SampleTrigger.DB_TRAIN)
                // The next round starts with the first URL again, and trainSamplingDelay serves as
                // the pause in milliseconds.
                portal = 0
                delay(pauseMs)
                rounds+=1
            }
            running = false
            job?.cancelAndJoin()
        }
    }

    fun stopSampling() {
        running = false
    }

    fun isRunning(): Boolean = running

    fun tryUrl(url : String) : Boolean {
        Logger.debug(tag, "Calling portal URL=" + url)
        // On an exception, the return leaves before the assignment, so trainBlock keeps its
        // previous value. A null from parseBlock clears it and yields false.
        trainBlock = try {
            val stream = URL(url).openStream()
            val reader = BufferedReader(InputStreamReader(stream, Charset.forName("UTF-8")))
            Logger.debug(tag, "Reading portal data...")
            val jsonText = reader.use { readAll(it) }
            Logger.debug(tag, "DB Info: " + jsonText)
            val jsonData = JSONObject(jsonText)
            parseBlock(jsonData)
        } catch (e: Exception) {
            Logger.debug(tag, "Error on reading the portal data: " + e.localizedMessage)
            return false
        }
        return trainBlock != null
    }

    /**
     * Reads one character at a time until end of stream. Closing the reader is left to the
     * caller's use block.
     */
    fun readAll(rd: Reader): String {
        val sb = StringBuilder()
        var cp: Int = rd.read()
        while (cp != -1) {
            sb.append(cp.toChar())
            cp = rd.read()
        }
        return sb.toString()
    }

    private fun parseBlock(json : JSONObject) : TrainBlock? {
        return try {
            val trainType = stringField(json, "trainType")
            val tzn = stringField(json, "tzn")
            var lat = floatField(json, "latitude", -90f, +90f)
            var lon = floatField(json, "longitude", -180f, +180f)
            val gpsStatus = stringField(json, "gpsStatus")
            val tileX = shortField(json, "tileX")
            val tileY = shortField(json, "tileY")
            // A speed outside 0 to 500 gives NaN, which toInt turns into 0. A speed of 120.7
            // becomes 120.
            val speed = floatField(json, "speed", 0f, 500f).toInt().toShort()
            val serverTime = longField(json, "serverTime")
            // One valid coordinate is enough: a latitude of 95 becomes NaN, but a longitude of 13
            // still keeps the block. The thrown exception makes this method return null.
            if (lat.isNaN() && lon.isNaN())
                throw Exception()
            TrainBlock(trainType, tzn, lat, lon, gpsStatus, tileY, tileX, speed, serverTime)
        } catch (e : Exception) {
            null
        }
    }

    private fun stringField(json : JSONObject, name : String) : String
    {
        // A missing field gives an empty string.
        var r = ""
        try {
            r = json.getString(name)
        } catch (e : JSONException) {
        }
        return r
    }

    private fun floatField(json : JSONObject, name : String, min : Float, max : Float) : Float
    {
        var r = Float.NaN
        try {
            // Both bounds are exclusive. A whole number counts as well, a value that is no number
            // gives NaN.
            val value = json.getDouble(name)
            if (value > min && value < max)
                r = value.toFloat()
        } catch (e : JSONException) {
        }
        return r
    }

    private fun shortField(json : JSONObject, name : String) : Short
    {
        // A missing field gives Short.MIN_VALUE. A value that is not an Int throws
        // ClassCastException, which this catch does not handle, so parseBlock returns null.
        // toShort keeps only the low 16 bits, so 70000 becomes 4464.
        var r = Short.MIN_VALUE
        try {
            r = (json.get(name) as Int).toShort()
        } catch (e : JSONException) {
        }
        return r
    }

    private fun longField(json : JSONObject, name : String) : Long
    {
        // A missing or unreadable field gives Long.MIN_VALUE.
        var r = Long.MIN_VALUE
        try {
            r = json.getLong(name)
        } catch (e : JSONException) {
        }
        return r
    }
}
