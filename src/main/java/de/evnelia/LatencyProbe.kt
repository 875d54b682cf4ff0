/*
 * Measures latency by running the system ping binary once per slot of an NCdataLatency's ping
 * array. For each run it stores the parsed time, the first IPv4 address in the output, the network
 * and connection types, and the exit code.
 */
package de.evnelia

import android.os.Build
import android.util.Patterns
import java.io.IOException
import java.util.concurrent.TimeUnit

object LatencyProbe : TrackingEvents, Common {
   fun measure(time: Long, server: String, pingCount: Int): NCdataLatency? {
      val commandString = buildPingCommand(server)
      // A server that is not a web URL yields null before any process starts.
      if (commandString == null) {
         return null
      } else {
         val latencyData = NCdataLatency(time, server, pingCount)

         for (index in latencyData.ping.indices) {
            try {
               val commandArray = runCommand(commandString)
               val consoleOutput = commandArray[0] as String
               val exitCode = commandArray[1]
               latencyData.ping[index] = parseLatency(consoleOutput)
               latencyData.serverip4[index] = extractIp(consoleOutput)
               latencyData.technology[index] = ActivityMapper.nwTechnology(AppContext.getDefaultTelephonyManager(), 0)
               latencyData.connection[index] = ActivityMapper.getDataConnectionType()
               latencyData.exitCode[index] = PingExitCode.fromObject(exitCode)
            } catch (error: IOException) {
               // Any IOException discards the slots filled so far and ends the whole measurement
               // with null.
               Logger.error("NCsysStateHlpLatency", error.localizedMessage)
               return null
            }
         }

         return latencyData
      }
   }

   /**
    * Reads all of stdout first, then waits up to 2 seconds on API 26 and later and destroys the
    * process. If exitValue then throws because the process has not ended, the code becomes 2.
    */
   fun runCommand(command: String): Array<Any> {
      val process = Runtime.getRuntime().exec(command)
      val consoleOutput = process.inputStream
         .bufferedReader(Charsets.UTF_8)
         .use { it.readText() }
      var exitCode: Int

      try {
         if (Build.VERSION.SDK_INT >= 26) {
            process.waitFor(2L, TimeUnit.SECONDS)
         }

         process.destroy()
         exitCode = process.exitValue()
      } catch (error: Exception) {
         Logger.error("NCsysStateHlpLatency", error.localizedMessage)
         // Reported when the exit state of the process can't be read
         exitCode = 2
      }

      return arrayOf<Any>(consoleOutput, exitCode)
   }

   fun parseLatency(consoleOutput: String): Float {
      // The dot matches any character, so "time=23.4 ms" gives 23.4, and output without a time
      // gives NaN.
      val timePattern = Regex("time\\s?=\\s?([0-9]+.[0-9]*)\\s?ms", RegexOption.IGNORE_CASE)
      return timePattern.find(consoleOutput)?.destructured?.match?.groupValues?.get(1)?.toFloatOrNull() ?: Float.NaN
   }

   fun extractIp(consoleOutput: String): String? {
      val ipPattern = TrackingEvents.IPV4_PATTERN.toRegex()
      return ipPattern.find(consoleOutput)?.value
   }

   /**
    * Sends a single request (-c 1) with a 2-second deadline (-w 2).
    */
   fun buildPingCommand(server: String): String? {
      val serverUri = Patterns.WEB_URL.matcher(server)
      return if (serverUri.matches()) {
         "/system/bin/ping -w 2  -c 1 " + server
      } else {
         null
      }
   }
}
