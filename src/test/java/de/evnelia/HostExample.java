/*
 * Runs the library as a host app would. It clears the statics, prepares the library through
 * NCmqHelper with its service classes, sets the upload target, turns background capture off and
 * starts it. It then sets an outdoor environment, takes two samples and prints the device ID and
 * every record of today's file, asserting nothing.
 */
package de.evnelia;

import de.garrotec.data.impl.NCqdImplStateIOE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host example: an app that embeds the library, under Robolectric. Run it with
 * {@code mvn -q test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        // Cleared so prepare builds a new database and handler even if another test ran first in
        // the same JVM.
        AppDatabase.instance = null;
        NCmqHelper._sHandlerInit = null;
        NCmqHelper.prepare(org.robolectric.RuntimeEnvironment.getApplication(), "example", "example-key",
                NCmqSrvMgr.class, NCmqSrvDevAct.class, NCmqSrvJob.class);
        NCmqHelper.cnfSetUploadURL("http://127.0.0.1:8080/collect");
        NCmqHelper.cnfCapEnableBackground(false);
        NCmqHelper.start(false);
        Library.idle();

        NCmqHelper.setEnvironment(NCqdImplStateIOE.enEnv.OUTDOOR);
        NCmqHelper.newSample();
        NCmqHelper.newSample();
        Library.idle();

        System.out.println("device id: " + NCmqHelper.getMyID());
        for (DataBlock<?> record : Library.today())
            System.out.println(record);
    }
}
