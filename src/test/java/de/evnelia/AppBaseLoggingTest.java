/*
 * Checks AppBase's file logging and FileUtils' line handlers under Robolectric, with TestApp as
 * the application so AppBase's constructor runs for each test. The logging test saves settings
 * with file logging, flushing and debug on, then starts the app with fresh settings. It expects
 * the four Logger calls as the log file's last four lines, each with a timestamp prefix. The
 * second test writes and reads a file through LineHandlers that transform each line.
 */
package de.evnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppBaseLoggingTest.TestApp.class)
public class AppBaseLoggingTest {

    public static class TestApp extends AppBase<AppBase.AppSettings> {
        public TestApp() {
            // dropEarlierApp() runs as an argument expression, so AppBase.instance is cleared
            // before the superclass constructor runs; it supplies null as the activity class.
            super(dropEarlierApp(), "TestApp", 0, new Date());
        }

        /** Robolectric keeps statics between tests: each test's app replaces the one before. */
        static Class<BaseActivity> dropEarlierApp() {
            AppBase.instance = null;
            return null;
        }
    }

    @After
    public void tearDown() {
        // Shuts the file logger down after each test so it does not carry into the next app.
        FileLogger.shutdown();
    }

    @Test
    public void fileLoggingFromTheSettingsWritesEachLoggerLine() throws Exception {
        final AppBase.AppSettings saved = new AppBase.AppSettings();
        saved.flogFlag.value = true;
        saved.flogFlush.value = true;
        saved.debugFlag.value = true;
        // Saved before start, which is passed default settings, so the logging flags that take
        // effect come from the stored ones.
        saved.saveAll();

        final TestApp app = (TestApp) AppBase.instance;
        app.start(new AppBase.AppSettings());
        Logger.debug("T1", "debug %d", 1);
        Logger.info("T2", "info");
        Logger.warning("T3", "warning %s", "w");
        Logger.error("T4", "error 50%");

        final File file = app.getSettings().logFile.getFile();
        final List<String> lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
        // Only the last four lines are this test's, since the start message and earlier runs may
        // sit above them in the same file.
        final List<String> mine = lines.subList(lines.size() - 4, lines.size());
        // Each line begins with day.month;hh:mm:ss.mmm; before level, tag and message. The last
        // case shows that a literal % passes through when no arguments follow.
        final String stamp = "\\d\\d\\.\\d\\d;\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d;";
        assertTrue(mine.get(0), mine.get(0).matches(stamp + "DEBUG;T1;debug 1"));
        assertTrue(mine.get(1), mine.get(1).matches(stamp + "INFO;T2;info"));
        assertTrue(mine.get(2), mine.get(2).matches(stamp + "WARNING;T3;warning w"));
        assertTrue(mine.get(3), mine.get(3).matches(stamp + "ERROR;T4;error 50%"));
        // the start message is the first line of this run
        assertEquals(1, lines.stream().filter(l -> l.contains(";INFO;TestApp;(TestApp - ")).count());
    }

    @Test
    public void lineHandlerChangesTheLinesWrittenAndRead() throws Exception {
        final String file = new File(AppBase.getAppDataDir(), "lines.txt").getPath();
        // The handler runs on each line before it is written, so the file itself holds the
        // upper-case lines.
        FileUtils.writeFileLines(file, "a\nb\n", new FileUtils.LineHandler() {
            @Override
            public String onLine(String line) { return line.toUpperCase(); }
        });
        assertEquals("A\nB\n", FileUtils.readFile(file));
        // On reading, the handler's result replaces each line while the line breaks are kept.
        assertEquals("A!\nB!\n", FileUtils.readFileLines(file, new FileUtils.LineHandler() {
            @Override
            public String onLine(String line) { return line + "!"; }
        }));
    }
}
