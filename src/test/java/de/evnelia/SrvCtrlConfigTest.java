/*
 * Checks two things about SrvCtrlConfig. First, values written as text through its ConfigStore are
 * read back by a second, freshly built instance. Second, text that fails parsing, limits,
 * emptiness or a pattern is refused with a ServiceException whose resolved message equals the
 * formatted resource string, and the old value stays. Every test runs after AppContext.init in
 * setUp, and the resource strings in the assertions are formatted in that context too.
 */
package de.evnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.garrotec.mc.R;

@RunWith(RobolectricTestRunner.class)
public class SrvCtrlConfigTest {

    /**
     * Runs before each test, and the first test calls it again by hand after AppContext.shutdown
     * so the registry can load with a prepared context.
     */
    @Before
    public void setUp() {
        // as NCmqHelper.prepare does for a host app that is no AppBase
        AppContext.init(RuntimeEnvironment.getApplication(), "test", "1");
    }

    @Test
    public void valuesSavedThroughTheBinderAreReadBackByANewConfig() throws ServiceException {
        final SrvCtrlConfig config = new SrvCtrlConfig();
        final ConfigStore binder = config.getRegistry();
        // Each entry is looked up by the field object of this instance, so each text lands in the
        // matching setting; only the second instance below shows whether it was stored.
        binder.findEntry(config.activeFlag).setValueText("true", true);
        binder.findEntry(config.holdDays).setValueText("45", true);
        binder.findEntry(config.latencyRepeatInterval).setValueText("90", true);
        binder.findEntry(config.geofenceSamplesDelay).setValueText("120000", true);
        binder.findEntry(config.pingServer1).setValueText("127.0.0.1", true);
        binder.findEntry(config.logTable).setValueText("ERROR", true);
        // The assertions after this line read only the new instance, never this one.
        config.reset();

        final SrvCtrlConfig loaded = new SrvCtrlConfig();
        assertTrue(loaded.activeFlag.value);
        assertEquals(45, loaded.holdDays.value);
        assertEquals(90, loaded.latencyRepeatInterval.value);
        assertEquals(120000L, loaded.geofenceSamplesDelay.value);
        assertEquals("127.0.0.1", loaded.pingServer1.text);
        // logTable is a choice setting: the text ERROR comes back through getSelected as
        // LogApi.LogLevel.ERROR.
        assertEquals(LogApi.LogLevel.ERROR, loaded.logTable.getSelected());
        // a value never set keeps its default
        assertEquals("www.facebook.de", loaded.pingServer2.text);

        // a file setting made before the library was prepared loads the data directory
        AppContext.shutdown();
        // The FileSetting starts with no file and is bound while AppContext is shut down, so its
        // value can only be filled by the later loadAll.
        final FileSetting folder = new FileSetting(null);
        FilePreference.create(loaded.getRegistry(), folder, SrvCtrlConfig.ConfigKey.KEY, true, "");
        setUp();
        // Runs after setUp has initialized AppContext again; the folder must then hold
        // AppBase.getAppDataDir().
        loaded.getRegistry().loadAll();
        assertEquals(AppBase.getAppDataDir(), folder.getFile());
    }

    @Test
    public void badValuesAreRefusedWithTheirMessageAndTheOldValueStays() {
        final SrvCtrlConfig config = new SrvCtrlConfig();
        final ConfigStore binder = config.getRegistry();
        final String gpsKey = SrvCtrlConfig.ConfigKey.TM_GPS_NO_LOC.getKey();

        // abc is no integer, so it is refused with FXA_PARSE_INT formatted with the text, and
        // holdDays keeps its default 30.
        assertRefused(binder.findEntry(config.holdDays), "abc",
                ResourceUtils.formatString(R.string.FXA_PARSE_INT, "abc"));
        assertEquals(30, config.holdDays.value);
        // 70000 is a valid Java int, yet it gets the integer parse message rather than a limit
        // message.
        assertRefused(binder.findEntry(config.latencyRepeatInterval), "70000",
                ResourceUtils.formatString(R.string.FXA_PARSE_INT, "70000"));
        assertRefused(binder.findEntry(config.capSampleBg), "maybe",
                ResourceUtils.formatString(R.string.FXA_PARSE_BOOL, "maybe"));
        // tmGpsNoLoc is limited to 1 to 1440, so 1441 and 0 are both refused. The message takes
        // the value and both limits as doubles and the key between them. The value stays 10.
        assertRefused(binder.findEntry(config.tmGpsNoLoc), "1441",
                ResourceUtils.formatString(R.string.FXA_CNF_NUM_LIM, 1441.0, gpsKey, 1.0, 1440.0));
        assertRefused(binder.findEntry(config.tmGpsNoLoc), "0",
                ResourceUtils.formatString(R.string.FXA_CNF_NUM_LIM, 0.0, gpsKey, 1.0, 1440.0));
        assertEquals(10, config.tmGpsNoLoc.value);

        // allowEmpty and the pattern are changed on this entry object only, and each refusal
        // message names the key.
        final StringPref server = (StringPref) binder.findEntry(config.pingServer1);
        server.allowEmpty = false;
        assertRefused(server, "", ResourceUtils.formatString(R.string.FXA_CNF_STR_EMP,
                SrvCtrlConfig.ConfigKey.PING_SERVER1.getKey()));
        server.setPattern("[a-z.]+");
        assertRefused(server, "Host 1", ResourceUtils.formatString(R.string.FXA_CNF_STR_REG, "Host 1",
                SrvCtrlConfig.ConfigKey.PING_SERVER1.getKey(), "[a-z.]+"));
        assertEquals("www.google.de", config.pingServer1.text);

        // A second entry for the same key with index 2: its empty-value message names the key
        // followed by " 2".
        final StringPref second = StringPref.create(binder, new MutableString("x"), SrvCtrlConfig.ConfigKey.PING_SERVER1, 2);
        second.allowEmpty = false;
        assertRefused(second, "", ResourceUtils.formatString(R.string.FXA_CNF_STR_EMP,
                SrvCtrlConfig.ConfigKey.PING_SERVER1.getKey() + " 2"));
    }

    /**
     * Fails the test when the text is accepted. Otherwise the exception's resolved message must
     * match, so a refusal for another reason also fails.
     */
    private static void assertRefused(ConfigEntry entry, String text, String message) {
        try {
            entry.setValueText(text, true);
            fail("accepted " + text);
        } catch (ServiceException ex) {
            assertEquals(message, ex.resolveMessage());
        }
    }
}
