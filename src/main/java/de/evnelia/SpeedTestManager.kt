package de.evnelia

object SpeedTestManager {
    /**
     * Both tests share this listener, which lets a finished download start the upload.
     */
    var resultListener : (TransferType, PerformanceTest) -> Unit = { t, r -> onTestFinished(t, r) }
    var downloadTest = DownloadTest(
        AppDatabase.getInstance().downloadURL,
        resultListener,
        AppDatabase.getInstance().performanceTestTimeout, // fixme timeout in ms? seconds?
        100 // configurable, adapt to os keys?
    )
    var uploadTest = UploadTest(
        AppDatabase.getInstance().uploadURL,
        resultListener,
        AppDatabase.getInstance().performanceTestTimeout, // fixme timeout in ms? seconds?
        AppDatabase.getInstance().uploadSizeMb,
        100 // fixme configurable, adapt to os keys?
    )

    var testRunning = false

    fun startTests() {
        if (!isBusy()) {
            // Set before the download starts. This keeps isBusy true during the handover, when
            // both tests already report not running.
            testRunning = true
            downloadTest.start()
        }
    }

    fun isBusy(): Boolean {
            return testRunning || downloadTest.isRunning || uploadTest.isRunning
    }

    /**
     * Both results are queued. A download result starts the upload, and only the upload result
     * ends the run and records a PERFORMANCE sample.
     */
    fun onTestFinished(type: TransferType, results: PerformanceTest) {
        SampleCollector.getPending().add(results)
        if (type == TransferType.DOWNLOAD) {
            uploadTest.start()
        } else {
            testRunning = false
            AppDatabase.getInstance().sampleAt(System.currentTimeMillis(), TrackingEvents.SampleTrigger.PERFORMANCE)
            // todo suppress latency test parallel to speed test
        }
    }
}
