package de.evnelia

/**Ein NCdataLatency beinhaltet für jeden übergebenen Server in den Arrays
 *  IP, ermittelte Ping-Zeit, verwendete Technologie und Verbindungsart
 * */
data class NCdataLatency(val time: Long,   // Zeitstempel der Latency-Messung
                       val server: String,    // Zielserver des Latency-Tests
                       val serverip4 : Array<String?>,    // die IP4 der übergebenen Server
                       val serverip6 : Array<String?>,    // die IP6 der übergebenen Server
                       val ping      : FloatArray,
                       val technology: Array<NetworkType?>,
                       val connection: Array<TransportType?>,
                       val exitCode: Array<PingExitCode?>,
                       ) {



    /**
     * All arrays get the same length. ping starts as NaN for not yet measured, and every other
     * slot starts as null.
     */
    constructor(time: Long, server: String, size: Int) :
            this(time,server,arrayOfNulls<String>(size),arrayOfNulls<String>(size), FloatArray(size){Float.NaN},
                Array(size){null},Array(size){null},Array(size){null})

    /**
     * The data class default would print array identities, so contentToString lists the elements
     * instead.
     */
    override fun toString(): String = "NCdataLatency(time=$time, server=$server"+
            ", serverip4=${serverip4.contentToString()}"+
            ", serverip6=${serverip6.contentToString()}, "+
            "ping=${ping.contentToString()}, technology=${technology.contentToString()}"+
            ", connection=${connection.contentToString()}, exitCode=${exitCode.contentToString()})"

}
