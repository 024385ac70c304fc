/*
 * Starts a MIDlet with the shipped tr.ini and drives key 2 through typed ^SCPOL lines. Each short
 * press makes the MIDlet ask the stub's at+cpas for the call state, while a press left down is
 * polled with at^sgio=2.
 */
package example.run;

import static example.run.Tracker.await;
import static example.run.Tracker.type;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The setting key: answers a ringing call, hangs up a call, and held 3 s destroys the MIDlet. */
public class SettingKeyTest {
    @BeforeClass
    public static void start() throws Exception {
        Tracker.start(Tracker.shippedIni(), "1234");
    }

    @Test
    public void settingKey() throws Exception {
        // Key 0 high unlocks the keys, and the ring carries no +CLIP, so the stub keeps an empty
        // caller number.
        type("^SCPOL: 0,1", "+CRING: VOICE");
        await("Did not receive CLIP information!?");
        type("^SCPOL: 2,1", "^SCPOL: 2,0");
        await("[module] at+cpas", "Answer the phone!", "[module] ata", "[module] at^swdac=56,1");
        type("^SCPOL: 2,1", "^SCPOL: 2,0");
        await("[module] at+cpas", "Exit_Voice_Calling_Mode!!", "[module] ath", "[module] at^swdac=28,1");

        long start = System.currentTimeMillis();
        type("^SCPOL: 2,1");
        // The key is never released, so the stub answers ^SGIO: 1 to each of the three polls
        // before at^swdac=100,1 comes.
        await("[module] at^sgio=2", "[module] at^sgio=2", "[module] at^sgio=2", "[module] at^swdac=100,1",
                "Destroy App and Enter SettingMode right now!!", "Test-TR101: destroyApp(true)", "Streams and connection closed");
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }
}
