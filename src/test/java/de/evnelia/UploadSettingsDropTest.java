/*
 * Checks the upload, settings-load and data-drop paths of AppDatabase against a LocalServer on
 * 127.0.0.1. setUp points the upload URL at the server's /collect, turns online mode on and
 * activates the library, so each test starts online and active; tearDown closes the server. A
 * finished day file must be sent byte for byte and then deleted, while a refused or unreachable
 * upload keeps it. A settings file changes only the keys it names with usable values, and nothing
 * when blocked. One test uses its own HttpServer to read the Cookie header NCmqHttpUpload sends.
 */
package de.evnelia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import de.garrotec.stub.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadSettingsDropTest {

    LocalServer server;
    AppDatabase db;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        db = Library.prepare();
        NCmqHelper.cnfSetUploadURL(server.url("/collect"));
        NCmqHelper.cnfSetOnlineMode(true);
        NCmqHelper.cnfActivate();
        NCmqHelper.cnfFinish();
        Library.idle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void finishedFileIsUploadedAndDeleted() throws Exception {
        final File yesterday = Library.sampleYesterday();
        // past midnight, before the day's first sample: the data store still writes yesterday's file
        db.runUpload();
        // Nothing was sent and yesterday's file stays in place.
        assertTrue(server.files.isEmpty());
        assertTrue(yesterday.exists());

        // the day's first sample closes it: it is sent whole, ending with its closing records
        NCmqHelper.newSample();
        // Taken after the sample, so this is the new day's file.
        final File today = db.dataStore.dailyFile.getFile();
        final List<DataBlock<?>> records = Library.read(yesterday);
        // Yesterday's file ends with a ScreenStats record.
        assertTrue(records.get(records.size() - 1) instanceof ScreenStats);
        // Read before the upload, so the comparison is against exactly the bytes that existed when
        // it was sent.
        final byte[] sent = Files.readAllBytes(yesterday.toPath());
        assertTrue(db.shouldUploadNow());
        db.runUpload();
        assertArrayEquals(sent, server.files.get(yesterday.getName()));
        // A successful upload removes the local file.
        assertFalse(yesterday.exists());

        // the app starts again, inactive: today's file is still no finished file
        NCmqHelper.cnfDeactivate();
        NCmqHelper.cnfFinish();
        Library.idle();
        // Prepared again after deactivation; today's file must be neither sent nor deleted, and no
        // upload is due.
        db = Library.prepare();
        db.runUpload();
        assertFalse(server.files.containsKey(today.getName()));
        assertTrue(today.exists());
        assertFalse(db.shouldUploadNow());
    }

    @Test
    public void refusedOrUnreachableUploadKeepsTheFile() throws Exception {
        final File yesterday = Library.sampleOverDayChange();
        // Every request to /collect now answers 500.
        server.setStatus("/collect", 500);
        db.runUpload();
        assertTrue(yesterday.exists());

        // With the server closed the connection fails; the file stays and an upload is still due.
        server.close();
        db.runUpload();
        assertTrue(yesterday.exists());
        assertTrue(db.shouldUploadNow());

        NCmqHelper.cnfSetOnlineMode(false);
        NCmqHelper.cnfFinish();
        Library.idle();
        // In offline mode no upload is due, although the file still waits.
        assertFalse(db.shouldUploadNow());
    }

    @Test
    public void httpUploadSendsItsCookies() throws Exception {
        // Port 0 binds to a free port, read back through getAddress when building the URL.
        final HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final List<String> cookies = new CopyOnWriteArrayList<>();
        // Records the first Cookie header of each request, drains the body and answers 200 with no
        // body.
        collector.createContext("/", exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        try {
            final NCmqHttpUpload upload = new NCmqHttpUpload(new URL("http://127.0.0.1:" + collector.getAddress().getPort() + "/f"), "text/plain");
            upload.addCookies("session", "s1");
            upload.addCookies("lang", "de");
            upload.setFile(new File("f"), new byte[] { 1, 2, 3 });
            assertEquals(ResponseCode.SUCCESS, upload.send());
            // The two addCookies calls are joined in call order into one Cookie header, with the
            // pairs separated by "; ".
            assertEquals(List.of("session=s1; lang=de"), cookies);
        } finally {
            collector.stop(0);
        }
    }

    @Test
    public void settingsFileChangesNamedSettingsOnly() throws Exception {
        // ping_server1 and hold_days are usable values; pings=abc is no number, so numberOfPings
        // keeps 10, and ping_server2 is not named at all.
        server.setResponse("/cnf", "ping_server1=127.0.0.1\nhold_days=7\npings=abc\n");
        db.settings.configPathUrl.text = server.url("/cnf");
        final String server2 = db.settings.pingServer2.text;

        // Holding the database's lock, loadCnf still returns with no request made, so the load is
        // not running on the calling thread.
        synchronized (db) {
            NCmqHelper.loadCnf();
            // the load runs off the calling thread, which may be the UI thread
            assertTrue(server.requests.isEmpty());
        }
        // Entering the empty block below then waits until the loader releases the lock, after the
        // settings are stored.
        ActiveMeasurementsTest.waitFor(() -> !server.requests.isEmpty());
        synchronized (db) {
            // the load holds the controller until the settings are stored
        }

        final SrvCtrlConfig stored = new SrvCtrlConfig();
        assertEquals("127.0.0.1", stored.pingServer1.text);
        assertEquals(7, stored.holdDays.value);
        assertEquals(10, stored.numberOfPings.value);
        assertEquals(server2, stored.pingServer2.text);
    }

    @Test
    public void blockedSettingsAreNotLoaded() {
        server.setResponse("/cnf", "hold_days=7\n");
        db.settings.configPathUrl.text = server.url("/cnf");
        // With this block set, loadCnf sends no request and holdDays keeps 30.
        db.settings.int1ConfigBlock.value = true;

        NCmqHelper.loadCnf();

        assertEquals(30, db.settings.holdDays.value);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void dropMyDataDeletesTheFiles() {
        final File yesterday = Library.sampleOverDayChange();
        final File today = db.dataStore.dailyFile.getFile();

        // Both yesterday's finished file and today's open file are deleted.
        NCmqHelper.dropMyData();

        assertFalse(yesterday.exists());
        assertFalse(today.exists());
    }
}
