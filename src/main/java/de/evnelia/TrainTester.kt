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
    val typeName = "NCsysStateDevTrain"

    override fun start() {

    }

    override fun stop() {

    }

    override fun stAddSample(s: SystemStateMonitor, d: TrackingState) {
        // The block is handed over only on a DB_TRAIN sample and then cleared, so it is added
        // once.
        if (trainBlock!=null) if (d.sampleType == SampleTrigger.DB_TRAIN) {
            s.addEntry(d, trainBlock!!)
            trainBlock=null
        }
    }

    fun startSampling() {
        // Set before the check, so a loop still waiting in its delay after stopSampling goes on.
        running = true
        if (job!=null && job!!.isActive)
            return
        job = CoroutineScope(Dispatchers.IO).launch {
            Logger.debug(typeName, "Train sampling started")
            var errors = 0
            val startTime = AppDatabase.getInstance().trainSamplingDelay
            var method = 0
            // the first portal is tried each round, the second one only after the first failed
            loop2@ while (method == 1 || (running && errors<60)) {
                when (method) {
                    0 -> {
                        val url = AppDatabase.getInstance().getTrainPortalUrl(0)
                        if (tryUrl(url) == false) {
                            Logger.debug(typeName, "First train URL failed!")
                            method = 1
                            // The second URL is tried after one second, with no sample taken and
                            // no round counted.
                            delay(1000)
                            continue@loop2
                        }
                    }
                    1 -> {
                        val url = AppDatabase.getInstance().getTrainPortalUrl(1)
                        if (tryUrl(url) == false) {
                            Logger.debug(typeName, "Second train URL failed!")
                            // Both URLs failed, so the portal is blocked and sampling ends.
                            running = false
                            AppDatabase.getInstance().blockPortal()
                            Logger.debug(typeName, "Train portals are not working!")
                            break@loop2
                        }
                    }
                }
                AppDatabase.getInstance().sampleAt(System.currentTimeMillis(), SampleTrigger.DB_TRAIN)
                // The next round starts with the first URL again, and trainSamplingDelay serves as
                // the pause in milliseconds.
                method = 0
                delay(startTime)
                errors+=1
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
        Logger.debug(typeName, "Calling portal URL=" + url)
        // On an exception the return skips the assignment, so trainBlock keeps its previous value.
        // The result is true only when parsing produced a block.
        trainBlock = try {
            val connection = URL(url).openStream()
            val reader = BufferedReader(InputStreamReader(connection, Charset.forName("UTF-8")))
            Logger.debug(typeName, "Reading portal data...")
            val jsonText = reader.use { readAll(it) }
            Logger.debug(typeName, "DB Info: " + jsonText)
            val jsonData = JSONObject(jsonText)
            parseBlock(jsonData)
        } catch (e: Exception) {
            Logger.debug(typeName, "Error on reading the portal data: " + e.localizedMessage)
            return false
        }
        return if (trainBlock!=null) true else false
    }

    fun readAll(rd: Reader): String {
        val sb = StringBuilder()
        // Reads until -1, so empty input gives an empty string.
        var cp: Int = rd.read()
        while (cp != -1) {
            sb.append(cp.toChar())
            cp = rd.read()
        }
        return sb.toString()
    }

    private fun parseBlock(obj : JSONObject) : TrainBlock? {
        return try {
            val trainType = stringField(obj, "trainType")
            val tzn = stringField(obj, "tzn")
            var lat = floatField(obj, "latitude", -90f, +90f)
            var lon = floatField(obj, "longitude", -180f, +180f)
            val gpsStatus = stringField(obj, "gpsStatus")
            val tileX = shortField(obj, "tileX")
            val tileY = shortField(obj, "tileY")
            // A missing or out-of-range speed is NaN, which toInt turns into 0, and 123.7 becomes
            // 123.
            val speed = floatField(obj, "speed", 0f, 500f).toInt().toShort()
            val serverTime = longField(obj, "serverTime")
            // The block is rejected only when both coordinates are missing or out of range, and
            // any other exception below also yields null.
            if (lat.isNaN() && lon.isNaN())
                throw Exception()
            TrainBlock(trainType, tzn, lat, lon, gpsStatus, tileY, tileX, speed, serverTime)
        } catch (e : Exception) {
            null
        }
    }

    private fun stringField(obj : JSONObject, name : String) : String
    {
        // A missing field gives an empty string.
        var r = ""
        try {
            r = obj.getString(name)
        } catch (e : JSONException) {
        }
        return r
    }

    private fun floatField(obj : JSONObject, name : String, min : Float, max : Float) : Float
    {
        var r = Float.NaN
        try {
            // Both bounds are exclusive. A whole number counts as well, a value that is no number
            // gives NaN.
            val r2 = obj.getDouble(name)
            if (r2 > min && r2 < max)
                r = r2.toFloat()
        } catch (e : JSONException) {
        }
        return r
    }

    private fun shortField(obj : JSONObject, name : String) : Short
    {
        // A missing field gives Short.MIN_VALUE, and larger values wrap, e.g. 70000 becomes 4464.
        var r = Short.MIN_VALUE
        try {
            r = (obj.get(name) as Int).toShort()
        } catch (e : JSONException) {
        }
        return r
    }

    private fun longField(obj : JSONObject, name : String) : Long
    {
        // A missing field gives Long.MIN_VALUE.
        var r = Long.MIN_VALUE
        try {
            r = obj.getLong(name)
        } catch (e : JSONException) {
        }
        return r
    }
}
