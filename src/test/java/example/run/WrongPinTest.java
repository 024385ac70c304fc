package example.run;

import static example.run.Tracker.await;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A pin_code that the SIM refuses destroys the MIDlet before the keys are set up. */
public class WrongPinTest {
    @Test
    public void wrongPin() throws Exception {
        // The SIM wants 4321, while the shipped tr.ini gives 1234.
        Tracker.start(Tracker.shippedIni(), "4321");
        await("[module] at+cpin=1234", "+CME ERROR: incorrect password", "\"PIN CODE\" error!!",
                "Test-TR101: destroyApp(true)", "Streams and connection closed", "notifyDestroyed");
        // Init_GPIO_pins must never print, since the MIDlet is destroyed first.
        assertTrue(0 > Tracker.console.indexOf("Init_GPIO_pins"));
    }
}
