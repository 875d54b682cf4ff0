/*
 * Holds one transfer test's type, result, network, timestamps and byte counters, which the owning
 * test fills in step by step.
 */
package de.evnelia

data class PerformanceData(
    // when adding a new parameter, init it in constructor!
    val testType: TransferType, var testResult: ResultCode,
    var network: TransportType, var testInitiated: Long, var testStarted: Long, var testEnded: Long,
    var startData: Long, var endData: Long) {
    /**
     * Starts with result and network UNKNOWN and every timestamp and byte counter at
     * Long.MIN_VALUE.
     */
    constructor(testType: TransferType) :
            this(testType, ResultCode.UNKNOWN, TransportType.UNKNOWN,
                Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE
            )
}
