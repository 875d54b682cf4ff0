/*
 * Sends one file as a multipart/form-data HTTP request and returns the server's status code. The
 * constructor fixes the target URL, the optional TLS context and a random boundary. setFile or
 * setStream then supplies the file name and content. send writes the part header, copies the
 * content, writes the closing boundary and reads the status. send closes the content stream in
 * every outcome, so a new stream must be set before each further send.
 */
package de.evnelia;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class MultipartUploader {

	/**
	 * send throws this single shared instance whenever the copy loop sees the thread's interrupt
	 * flag, and also when any InterruptedException reaches its catch block.
	 */
	public static final InterruptedException interruptSignal = new InterruptedException();

	public int connectTimeoutMs;
	public int readTimeoutMs;
	/**
	 * A decimal string of a random int in [0, Integer.MAX_VALUE), for example "12345". It is fixed
	 * per instance and used both in the Content-Type header and as the part delimiter in the body.
	 */
	public final String boundary;

	public final SSLContext sslContext;
	public final URL url;

	public String method;
	public String fileName;
	public InputStream content;
	public int responseCode;

	public MultipartUploader(SSLContext sslContext, URL url, int port) {
		assert url != null;

		if (port <= 0) {
			port = url.getPort();
		}
		if (port <= 0) {
			port = url.getDefaultPort();
		}
		this.sslContext = sslContext;
		this.url = url;
		this.boundary = Integer.toString(new Random().nextInt(Integer.MAX_VALUE));

		this.connectTimeoutMs = 60000;
		this.readTimeoutMs = 60000;
		this.method = "POST";
	}

	/**
	 * Passes the URL's own port, which is -1 when none is given, so the main constructor falls
	 * back to the scheme default.
	 */
	public MultipartUploader(SSLContext sslContext, URL url) {
		this(sslContext, url, url.getPort());
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Wraps the whole byte array in memory and takes the multipart filename from the file's name
	 * only, without its directory.
	 */
	public void setFile(File file, byte[] data) {
		setStream(file.getName(), new ByteArrayInputStream(data), data.length);
	}

	public void setStream(String fileName, InputStream content, int sz) {
		this.fileName = fileName;
		this.content = content;
	}

	public int send() throws InterruptedException, NetException {
		// An empty or null name, or missing content, fails before any connection is opened. Any
		// content that was set is still closed here.
		if (FileUtils.isNullOrEmpty(fileName) || (content == null)) {
			FileUtils.closeQuietly(content);
			throw NetException.NetErrorCode.NET_UPL_FILE.create();
		}
		OutputStream out = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			// The custom socket factory is applied only to HTTPS connections that have a context.
			// Plain HTTP, or a null context, uses the platform defaults.
			if ((conn instanceof HttpsURLConnection) && (sslContext != null)) {
				((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			conn.setConnectTimeout(connectTimeoutMs);
			conn.setReadTimeout(readTimeoutMs);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setAllowUserInteraction(false);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			conn.setRequestProperty("User-Agent", UserAgents.getUserAgent());
			conn.setRequestProperty("Host", url.getHost());
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			out = conn.getOutputStream();
			final DataOutputStream dos = new DataOutputStream(out);
			// Part header: the delimiter line, a Content-Disposition naming the form field file1
			// with the given filename, a binary content type, then the empty line that separates
			// headers from data.
			dos.writeBytes("--" + boundary + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"file1\"; filename=\"" + fileName + '"' + "\r\n");
			dos.writeBytes("Content-Type: application/octet-stream\r\n");
			dos.writeBytes("\r\n");
			// The header is flushed through the DataOutputStream before raw content is written
			// straight to out, so the two writers' bytes cannot interleave out of order.
			dos.flush();

			final Thread thread = Thread.currentThread();
			final byte[] buffer = new byte[10000];
			// Copies the content in chunks of up to 10000 bytes. The interrupt flag is checked
			// before each chunk is written, so a cancelled upload stops within one chunk.
			for (int count; (count = content.read(buffer)) > 0; ) {
				if (thread.isInterrupted()) {
					throw interruptSignal;
				}
				out.write(buffer, 0, count);
			}
			out.flush();

			// The CRLF ends the data, then "--boundary--" marks the last part. Closing dos
			// completes the request body.
			dos.writeBytes("\r\n");
			dos.flush();
			dos.writeBytes("--" + boundary + "--" + "\r\n");
			dos.flush();
			dos.close();

			// Reading the status code completes the exchange with the server.
			this.responseCode = conn.getResponseCode();

			conn.getResponseMessage();

			return this.responseCode;
		} catch (InterruptedException ignored) {
			throw interruptSignal;
		} catch (Throwable t) {
			throw NetException.NetErrorCode.NET_UPL_ERROR.createWithCause(t);
		} finally {
			FileUtils.closeQuietly(out);
			FileUtils.closeQuietly(content);
			if (conn != null) conn.disconnect();
		}
	}
}
