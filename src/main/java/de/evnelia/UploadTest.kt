/*
 * Measures upload throughput by writing a PUT body of about targetMb megabytes on one worker
 * thread, while a CountDownTimer polls the device-wide transmitted byte counter. The run ends with
 * SUCCESS once that counter has grown by more than targetMb million bytes since start. It ends
 * with TIMEOUT when the timer expires or the socket times out, or with URL_ERROR for a malformed
 * URL. The worker never reports success itself. finish stops the worker and the timer, records the
 * end time and bytes, and passes a PerformanceTest to endTest.
 */
package de.evnelia

import android.net.TrafficStats
import android.os.CountDownTimer
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class UploadTest(val url: String, private val endTest: (TransferType, PerformanceTest) -> Unit, private val durationMs: Long, private val targetMb: Short, private val intervalMs: Long) {

    private var timer : CountDownTimer = createTimer()
    private var running = false
    private var executor = Executors.newFixedThreadPool(1)
    private var tag = "UploadTest"
    private var performanceData = PerformanceData(TransferType.UPLOAD)
    private fun createTimer() : CountDownTimer {
        return object : CountDownTimer(durationMs, intervalMs) {
            override fun onTick(millisUntilFinished: Long) {
                // Success is judged from all device traffic; for example, targetMb 5 needs more
                // than 5,000,000 bytes sent since startData.
                if (TrafficStats.getTotalTxBytes() - performanceData.startData > targetMb * 1000000) {
                    finish(ResultCode.SUCCESS)
                }
                Logger.debug(tag, "Uploaded for $intervalMs ms: ${(TrafficStats.getTotalTxBytes() - performanceData.startData)}")
            }

            override fun onFinish() {
                finish(ResultCode.TIMEOUT)
            }

        }
    }

    val isRunning
        get() = running

    private fun submitUpload() {
        val callable = Callable { upload(this) }
        executor.submit(callable)
    }

    private fun upload(test: UploadTest) {
        var connection : HttpURLConnection? = null
        val bufferSize = 1024
        try {
            val url = URL(test.url)
            connection = url.openConnection() as HttpURLConnection
            val bytes = ByteArray(bufferSize)
            connection.doOutput = true
            connection.allowUserInteraction = false
            connection.useCaches = false
            connection.requestMethod = "PUT"

            val dos = connection.outputStream
            test.performanceData.testStarted = System.currentTimeMillis()
            // Writes 1024 zero bytes per write; for example, targetMb 5 gives 5000 writes and
            // 5,120,000 bytes, a little above the 5,000,000-byte threshold the timer checks.
            val times = test.targetMb * 1000

            repeat(times) {
                dos.write(bytes, 0, bufferSize)
            }
            
            // Reading responseCode waits for the server's reply to the written body; the code is
            // only logged and does not affect the reported result.
            Logger.debug(test.tag, "Response code is: " + connection.responseCode)
            dos.flush()
            dos.close()
            connection.disconnect()

        } catch (e: MalformedURLException) {
            connection?.disconnect()
            test.finish(ResultCode.URL_ERROR)
        } catch (e: SocketTimeoutException) {
            connection?.disconnect()
            test.finish(ResultCode.TIMEOUT)
        }catch (e: Exception) {
            connection?.disconnect()
            Logger.debug(test.tag, "Exception raised: ${e.localizedMessage}")
        }

    }


    fun start() {
        if (this.executor.isShutdown) {
            this.executor = Executors.newFixedThreadPool(1)
        }
        this.performanceData = PerformanceData(TransferType.UPLOAD)
        this.performanceData.network =
            ActivityMapper.getDataConnectionType()
        this.running = true
        this.performanceData.testInitiated = System.currentTimeMillis()
        this.performanceData.startData = TrafficStats.getTotalTxBytes()
        this.submitUpload()
        this.timer.start()
    }

    fun stop() {
        // shutdownNow interrupts the worker, since the write loop has no cancel check of its own.
        executor.shutdownNow()
        this.timer.cancel()
        this.running = false
    }

    /**
     * Reports on each call and is reached from the timer callbacks and from the worker's error
     * paths; afterwards it resets performanceData for the next run.
     */
    fun finish(testResult: ResultCode) {
        this.stop()
        this.performanceData.testEnded = System.currentTimeMillis()
        this.performanceData.endData = TrafficStats.getTotalTxBytes()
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
        this.performanceData = PerformanceData(TransferType.UPLOAD)
    }

}
