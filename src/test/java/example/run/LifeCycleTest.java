/*
 * Starts the MIDlet with the shipped tr.ini, turns the GPS relay on with key 1, then calls
 * pauseApp and destroyApp directly through MicroEmulator's MIDlet access and waits for the GPS to
 * close and the streams to shut.
 */
package example.run;

import static example.run.Tracker.await;
import static example.run.Tracker.type;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The life cycle calls, as MicroEmulator makes them. */
public class LifeCycleTest {
    @Test
    public void lifeCycle() throws Exception {
        Tracker.start(Tracker.shippedIni(), "1234");
        await("Test-TR101: startApp");
        type("^SCPOL: 0,1", "^SCPOL: 1,1");
        await("Start output NEMA...", "[module] at^scpin=1,8,1,1");

        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // Set by hand, because these calls come from no type() that would move the mark.
        Tracker.mark = Tracker.console.length();
        access.pauseApp();
        access.destroyApp(true);
        await("RS232Demo: pauseApp()", "Test-TR101: destroyApp(true)", "close GPS", "[module] at^scpin=0,8,1,0",
                "Streams and connection closed");
    }
}
