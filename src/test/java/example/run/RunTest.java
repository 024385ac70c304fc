/*
 * One MIDlet, started with the shipped tr.ini and SIM PIN 1234, serves every test here, and the
 * class set-up raises key 0 so the keys start unlocked. Each test types URC lines through Tracker
 * and waits for the console lines that follow them. Some tests end by undoing what they set, such
 * as raising key 0 again or ending a call with NO CARRIER, because the MIDlet and the stub's
 * module state are shared by all of them.
 */
package example.run;

import static example.run.Tracker.await;
import static example.run.Tracker.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that leave the MIDlet running, one MIDlet with the shipped tr.ini, keys unlocked. */
public class RunTest {
    @BeforeClass
    public static void start() throws Exception {
        Tracker.start(Tracker.shippedIni(), "1234");
        type("^SCPOL: 0,1");
        await("GPIO-Event: ^SCPOL: 0,1", "[module] at^sgio=0");
    }

    @Test
    public void startUp() throws Exception {
        // The start-up lines print before any type(), so the search starts at the very beginning
        // of the console.
        Tracker.mark = 0;
        await("Real baud rate: 4800", "Period_DialOut: 10", "PhoneNum_AutoDialOut: +4930123456",
                "[module] AT", "[module] ATI", "+CPIN: SIM PIN", "[module] at+cpin=1234", "\"PIN CODE\" checking pass!!",
                "[module] at^scpol=1,5", "[module] at^scpol=1,9", "[module] at^swdac=28,1", "Test-TR101: startApp");
    }

    @Test
    public void keyLock() throws Exception {
        // With key 0 low, the stub answers at^sgio=0 with ^SGIO: 0, and the MIDlet then reports
        // the buttons as locked when key 3 rises.
        type("^SCPOL: 0,0", "^SCPOL: 3,1");
        await("GPIO-Event: ^SCPOL: 3,1", "^SGIO: 0", "<<Button-Locked!>>");
        // Key 0 goes high again so that the tests that follow see unlocked keys.
        type("^SCPOL: 3,0", "^SCPOL: 0,1");
        await("GPIO-Event: ^SCPOL: 0,1", "[module] at^sgio=0");
    }

    @Test
    public void gpsRelay() throws Exception {
        type("^SCPOL: 1,1");
        await("Start output NEMA...", "[module] at^scpin=0,8,1,0", "[module] at^scpin=1,8,1,1");
        // The console search leaves out the last three characters (CR, LF and Q), but the port
        // output must equal the whole text, trailing Q included.
        String nmea = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\nQ";
        Tracker.appendToPort(nmea);
        await(nmea.substring(0, nmea.length() - 3));
        type("^SCPOL: 1,0", "^SCPOL: 1,1");
        await("close GPS", "[module] at^scpin=0,8,1,0", "Stop output NEMA...");
        assertEquals(nmea, Tracker.portOutput());
    }

    @Test
    public void periodicSmsReport() throws Exception {
        type("^SCPOL: 3,1");
        await("Start Periodically-DialOut!");
        // The IMEI in the report is Tracker.IMEI, which reaches the stub's at+cgsn answer through
        // the imei property.
        await("[module] at+cgsn", "[module] at+cmgs=+4930123456",
                "[module] SMS to +4930123456: Periodly report\r\nIMEI:\r\n" + Tracker.IMEI + "\r\n", "sendSms[+4930123456] OK!");
        type("^SCPOL: 3,0", "^SCPOL: 3,1");
        await("Prepare endding Periodically-DialOut!");
    }

    @Test
    public void radioBand() throws Exception {
        // Keys 4 and 5 each set a band pair, and the stub accepts both because 12, 3 and 15 all
        // lie in 1 to 15.
        type("^SCPOL: 4,1", "^SCPOL: 5,1");
        await("[module] at^scfg=\"Radio/Band\",12,15", "[module] at^swdac=43,1",
                "[module] at^scfg=\"Radio/Band\",3,15", "[module] at^swdac=43,1");
    }

    @Test
    public void incomingCall() throws Exception {
        long start = System.currentTimeMillis();
        type("+CRING: VOICE +CLIP: \"+4930123456\",145");
        await("Incoming_VoiceCall", "nCallState: 4", "callerNumber: +4930123456", "[module] at^saic=2,1,2",
                "Timer_Ring.schedule(Ring_Detect, 2000)", "Cancel Ring_Detect", "[module] ata", "[module] at^swdac=56,1");
        // Measured from just before the +CRING is typed until the last awaited line, including
        // ata, which shows.
        assertTrue(System.currentTimeMillis() - start >= 4000);
        // NO CARRIER sets the stub's call state back to 0 before the SMS notice is typed.
        type("NO CARRIER", "+CMTI: \"SM\",1");
        await("URC-Event: NO CARRIER", "[module] at^swdac=28,1", "[module] at^saic=2,1,1", "Neglect Incoming_SM!!");
    }

    @Test
    public void checkCallStatusWithAndWithoutACall() throws Exception {
        // With no call, the stub's at+clcc answers no +CLCC line, so the MIDlet returns index -1.
        Tracker.checkCallStatus();
        await("=-=return Index-ActiveCall -1 =-=");
        type("+CRING: VOICE");
        await("nCallState: 4", "Did not receive CLIP information!?");
        type("^SCPOL: 2,1", "^SCPOL: 2,0");
        await("Answer the phone!", "[module] ata");
        Tracker.checkCallStatus();
        // ata has moved the stub's call state from 3 to 4, so at+clcc reports status 0 with an
        // empty number, since no CLIP came with the ring.
        await("+CLCC: 1,1,0,0,0", "nCallState: 0", "nMode: 0", "==return Index-ActiveCall 1 ==");
        type("NO CARRIER");
        await("Exit_Voice_Calling_Mode!!");
    }

    @Test
    public void settingKeyReleasedSooner() throws Exception {
        type("^SCPOL: 2,1");
        await("Start lag of Enter_Setting_Mode...", "[module] at^sgio=2", "^SGIO: 1");
        type("^SCPOL: 2,0", "^SCPOL: 4,1");
        await("Stop Enter_Setting_mode!", "GPIO-Event: ^SCPOL: 4,1");
        // The mark comes from the last type(), so this checks that no at^swdac=100 followed the
        // early release and key 4.
        assertTrue(0 > Tracker.console.indexOf("at^swdac=100", Tracker.mark));
    }
}
