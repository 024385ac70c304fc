package example.run;

import static example.run.Tracker.await;
import static example.run.Tracker.type;

import org.junit.Test;

/**
 * tr.ini's values end at ';', at CR or at the end of the file; a missing key, a negative and a
 * non-numeric value keep the defaults.
 */
public class IniFileTest {
    @Test
    public void iniFile() throws Exception {
        // tr.ini has no PhoneNum_AutoDialOut, so that value prints empty and the dial-out below
        // finds no number.
        Tracker.start("[Period_DialOut]=-1\r\n[IntervalOpenGPS]=abc;\n[pin_code]=4321\r\n[IntervalCloseGPS]=7", "4321");
        await("Period_DialOut: -1\n", "PhoneNum_AutoDialOut: \n", "IntervalOpenGPS: abc\n", "For input string: \"abc\"",
                "IntervalCloseGPS: 7\n", "[module] at+cpin=4321\n", "\"PIN CODE\" checking pass!!");

        // Pin 0 must go high first, since with it low key 3 is ignored as locked.
        type("^SCPOL: 0,1", "^SCPOL: 3,1");
        await("Start Periodically-DialOut!");
        await("None valid phoneNum for \"Periodically-Dial-Out\"!");
    }
}
