/*
 * Measures download throughput by streaming a GET response on one worker thread, while a
 * CountDownTimer limits the run and logs progress on each tick. start resets the PerformanceData,
 * records the device-wide received byte count, and starts both the worker and the timer. The run
 * ends with SUCCESS when the stream is used up, with TIMEOUT when the timer expires or the socket
 * times out, or with URL_ERROR for a malformed URL. Every ending goes through finish, which stops
 * the worker and the timer, records the end time and bytes, and passes a PerformanceTest to the
 * endTest callback. Received bytes are taken from the device counters at start and end, not
 * counted from the reads here.
 */
package de.evnelia

import android.net.TrafficStats
import android.os.CountDownTimer
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class DownloadTest(val url: String, private val endTest: (TransferType, PerformanceTest) -> Unit, private val durationMs: Long, private val intervalMs: Long) {

    private var tag = "DownloadTest"
    /**
     * Built once from durationMs and intervalMs and restarted by each start; onFinish fires after
     * durationMs and reports TIMEOUT.
     */
    private var timer : CountDownTimer = createTimer()
    private var running = false
    /**
     * A single worker runs the one download. stop shuts it down, and the read loop polls for that
     * to cancel.
     */
    private var executor = Executors.newFixedThreadPool(1)
    private var performanceData = PerformanceData(TransferType.DOWNLOAD)
    private fun createTimer() : CountDownTimer {
        return object : CountDownTimer(durationMs, intervalMs) {
            override fun onTick(millisUntilFinished: Long) {
                // Counts device-wide received bytes, so other apps' traffic is included; for
                // example, startData 1,000,000 and a current count of 1,600,000 log 600000.
                Logger.debug(tag, "Downloaded for $intervalMs ms: ${(TrafficStats.getTotalRxBytes() - performanceData.startData)}")
            }

            override fun onFinish() {
                Logger.debug(tag, "Download test timeout called from onFinish method!")
                finish(ResultCode.TIMEOUT)
            }

        }
    }
    val isRunning
        get() = running

    private fun submitDownload() {
        executor.submit(Callable { download(this) })
    }

    private fun download(test: DownloadTest){
            var connection : HttpURLConnection? = null
            try {
                val url = URL(test.url)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.doOutput = false
                connection.connect()
                val inbuffer = BufferedInputStream(connection.inputStream, 100 * 1024) // 100kB
                val bytes = ByteArray(1024 * 64)
                // Set after connect, so testStarted excludes connection setup, while testInitiated
                // marks the call to start.
                test.performanceData.testStarted = System.currentTimeMillis()
                var canceled = false
                // read until the stream ends or the test has been stopped
                while (inbuffer.read(bytes) != -1) {
                    // stop calls shutdown, which does not interrupt, so cancellation is seen only
                    // here between reads; a cancelled run does not report SUCCESS.
                    if (test.executor.isShutdown) {
                        canceled = true
                        break
                    }
                }
                connection.disconnect()
                if (!canceled) {
                    test.finish(ResultCode.SUCCESS)
                }

            } catch (e: MalformedURLException) {
                test.finish(ResultCode.URL_ERROR)
            } catch (e: SocketTimeoutException) {
                connection?.disconnect()
                test.finish(ResultCode.TIMEOUT)
            } catch (e: Exception) {
                connection?.disconnect()
                Logger.debug(test.tag, "Exception raised: ${e.localizedMessage}")
            }

    }

    fun start() {
        // A stopped test's pool rejects new work, so a fresh one is made for the next run.
        if (this.executor.isShutdown) {
            this.executor = Executors.newFixedThreadPool(1)
        }
        this.performanceData = PerformanceData(TransferType.DOWNLOAD)
        this.performanceData.network =
            ActivityMapper.getDataConnectionType()
        this.running = true
        this.performanceData.testInitiated = System.currentTimeMillis()
        this.performanceData.startData = TrafficStats.getTotalRxBytes()
        this.submitDownload()
        this.timer.start()
    }
    fun stop() {
        executor.shutdown()
        this.timer.cancel()
        this.running = false
    }

    /**
     * Stops the download and timer first, then records end time and bytes, reports, and resets the
     * data for the next run. Only the first call of a run reports, as the stream can end just when
     * the timer fires.
     */
    @Synchronized
    fun finish(testResult: ResultCode) {
        if (!this.running)
            return
        this.stop()
        this.performanceData.testEnded = System.currentTimeMillis()
        this.performanceData.endData = TrafficStats.getTotalRxBytes()
        endTest(
            performanceData.testType,
            PerformanceTest(
                performanceData.testType,
                testResult,
                performanceData.network,
                performanceData.testInitiated,
                performanceData.testStarted,
                performanceData.testEnded,
                performanceData.startData,
                performanceData.endData))
        this.performanceData = PerformanceData(TransferType.DOWNLOAD)
    }

}
