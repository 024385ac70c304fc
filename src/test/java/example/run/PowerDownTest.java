/*
 * One MIDlet, started with Period_DialOut 0 and key 0 raised, serves both tests. Key 3 must then
 * report no valid period and send no SMS, and key 9 must power the module down through at^smso.
 */
package example.run;

import static example.run.Tracker.await;
import static example.run.Tracker.type;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Power down, with Period_DialOut 0 in tr.ini. */
public class PowerDownTest {
    @BeforeClass
    public static void start() throws Exception {
        Tracker.start("[Period_DialOut]=0;\r\n[PhoneNum_AutoDialOut]=+4930123456;\r\n[pin_code]=1234;\r\n", "1234");
        type("^SCPOL: 0,1");
        await("[module] at^sgio=0");
    }

    @Test
    public void periodZeroSendsNoReport() throws Exception {
        type("^SCPOL: 3,1");
        await("GPIO-Event: ^SCPOL: 3,1", "None valid \"Period_DialOut\"!");
        // indexOf gives -1 when no at+cmgs appears after the mark that type() set, so no SMS
        // command was sent.
        assertTrue(0 > Tracker.console.indexOf("at+cmgs", Tracker.mark));
    }

    @Test
    public void powerDown() throws Exception {
        long start = System.currentTimeMillis();
        type("^SCPOL: 9,1");
        await("Preparing Enter_POWER_DOWN_mode!", "[module] at^swdac=0,1", "[module] at^swdac=0,0", "[module] at^smso", "^SMSO: MS OFF");
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }
}
