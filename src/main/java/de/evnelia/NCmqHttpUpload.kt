/*
 * Uploads one in-memory file to a fixed URL over HttpURLConnection, using a request method,
 * timeouts, headers and cookies set beforehand. Callers configure the instance, pass the bytes
 * with setFile, then call send. send streams the bytes as the request body, stores the HTTP status
 * code and message, and maps the code to a ResponseCode. send closes the stored body stream, so
 * each file can be sent once.
 */
package de.evnelia

import de.evnelia.NetException.NetErrorCode.NET_UPL_ERROR
import de.evnelia.NetException.NetErrorCode.NET_UPL_FILE
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class NCmqHttpUpload(val url: URL, private val contentType: String) {
    val TAG = "NCmqHttpUpload"

    /**
     * Applied after the default headers, so an entry with the same name, such as Content-Type,
     * replaces the default; for repeated names the last one added wins.
     */
    private val headers: MutableList<Pair<String, String>> = mutableListOf()
    private val cookies: MutableList<Pair<String, String>> = mutableListOf()
    /**
     * These stay 0 and empty until a send reads a response, then hold the values of the latest
     * send.
     */
    private var httpResponseCode = 0
    private var httpResponseMessage = ""
    var fileName = ""
    private var inputStream: InputStream? = null
    private val DEF_TO = 60000
    private var requestMethod = "PUT"
    private var connectionTimeout = DEF_TO
    private var readTimeout = DEF_TO

    /**
     * Only the listed uppercase names pass; null, lowercase or unknown names return false, so
     * setMethod keeps the current method, PUT by default.
     */
    private fun checkMethod(method: String?): Boolean {
        if (method != null) {
            when (method) {
                "OPTIONS", "GET", "PUT", "HEAD", "POST", "PATCH", "TRACE", "CONNECT", "DELETE" -> return true
            }
        }
        return false
    }

    /**
     * Replaces any earlier file, so only the last one set is uploaded.
     */
    private fun setFile(name: String, input: InputStream, size: Int) {
        fileName = name
        inputStream = input
    }

    private fun setRequestProperties(connection: HttpURLConnection) {
        connection.setRequestProperty("User-Agent", UserAgents.getUserAgent())
        connection.setRequestProperty("Host", url.host)
        connection.setRequestProperty("Content-Type", contentType)
        for (header in headers) {
            connection.setRequestProperty(header.first, header.second)
        }
        if (cookies.isNotEmpty()) {
            // All cookies share one Cookie header; for example ("a","1") and ("b","2") become
            // "a=1; b=2".
            connection.setRequestProperty("Cookie", cookies.joinToString("; ") { "${it.first}=${it.second}" })
        }
    }

    fun setMethod(method: String?) {
        if (method != null && checkMethod(method)) {//optionale Parameter, sonst Defaultmethode verwenden
            this.requestMethod = method
        }
    }

    fun setTimeOuts(toC: Int, toR: Int) {//optionale Parameter
        // For example, setTimeOuts(0, 5000) gives a 60000 ms connect timeout and a 5000 ms read
        // timeout.
        this.connectionTimeout = if (toC <= 0) DEF_TO else toC
        this.readTimeout = if (toR <= 0) DEF_TO else toR
    }

    fun getResponseCode(): Int = httpResponseCode

    fun getResponseMessage(): String = httpResponseMessage

    fun addHeader(name: String?, value: String?) {
        if (name == null || value == null || name.isEmpty() || value.isEmpty()) {
            Logger.debug(TAG, "Header invalid: name=$name, value=$value")
            return
        }
        val header = Pair(name, value)
        headers.add(header)
    }

    fun addCookies(name: String?, value: String?) {
        if (name == null || value == null || name.isEmpty() || value.isEmpty()) {
            Logger.debug(TAG, "Cookie invalid: name=$name, value=$value")
            return
        }
        val cookie = Pair(name, value)
        cookies.add(cookie)
    }

    fun setFile(f: File, fc: ByteArray) {
        setFile(f.name, ByteArrayInputStream(fc), fc.size)
    }

    fun send(): ResponseCode {
        // Fails with NET_UPL_FILE before any connection is opened.
        if (inputStream == null || fileName.isEmpty()) {
            throw NET_UPL_FILE.create()
        }
        var connection: HttpURLConnection? = null
        var stream: OutputStream? = null
        try {
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = connectionTimeout
            connection.readTimeout = readTimeout
            connection.doOutput = true
            connection.doInput = true
            connection.allowUserInteraction = false
            connection.useCaches = false

            //Warnung: wenn requestMethod falsch gesetzt wird, gibt es einen Fehler beim Verbindungsaufbau
            connection.requestMethod = requestMethod

            setRequestProperties(connection)
            stream = connection.outputStream
            val current = Thread.currentThread()
            val buffer = ByteArray(10000)
            var read: Int
            // Copies the body in chunks of up to 10000 bytes until read returns 0 or -1; the
            // interrupt check between chunks lets a cancelled thread stop partway through.
            while (inputStream!!.read(buffer).also { read = it } > 0) {
                if (current.isInterrupted) throw InterruptedException()
                stream.write(buffer, 0, read)
            }
            stream.flush()
            httpResponseCode = connection.responseCode
            httpResponseMessage = connection.responseMessage
            return ResponseCode.getByCode(httpResponseCode)
        } catch (ie: InterruptedException) {
            throw ie
        } catch (t: Throwable) {
            throw NET_UPL_ERROR.createWithCause(t)
        } finally {
            // Both streams are closed and the connection released on success and on failure, so
            // the file input is used up after one send.
            FileUtils.closeQuietly(stream)
            FileUtils.closeQuietly(inputStream)
            connection?.disconnect()
        }
    }
}
