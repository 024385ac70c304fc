package example.run;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Run as the README's start does, in MicroEmulator's Headless runner with the stand-ins:
 * tr.ini in a temporary flash.dir, URC lines typed on the module's standard input, the serial
 * port's files; the console is kept for the tests to read.
 */
class Tracker {
    /**
     * Passed as the property imei, so the stub's AT+CGSN answers this number; RunTest expects it
     * in the SMS.
     */
    static final String IMEI = "356938035643809";
    /**
     * Everything written to System.out, for await(); a StringBuffer, since MIDlet threads write
     * while tests read.
     */
    static final StringBuffer console = new StringBuffer();
    static File dir;
    static PipedOutputStream keyboard;
    /**
     * Console index where await() starts searching; set by type() and checkCallStatus(), or by
     * hand.
     */
    static int mark = 0;

    static String shippedIni() throws IOException {
        return new String(Files.readAllBytes(new File("tr.ini").toPath()), "ISO-8859-1");
    }

    static void start(String ini, String simPin) throws Exception {
        dir = Files.createTempDirectory("tracker").toFile();
        Files.write(new File(dir, "tr.ini").toPath(), ini.getBytes("ISO-8859-1"));
        new File(dir, "gps.in").createNewFile();
        // Set before the MIDlet starts; the stubs read these properties when the MIDlet opens the
        // flash file, the port and the module.
        System.setProperty("flash.dir", dir.getPath());
        System.setProperty("sim.pin", simPin);
        System.setProperty("imei", IMEI);
        System.setProperty("comm.com0.in", new File(dir, "gps.in").getPath());
        System.setProperty("comm.com0.out", new File(dir, "gps.out").getPath());
        keyboard = new PipedOutputStream();
        // The stub module reads its URCs from System.in; type() blocks once 4096 bytes are unread.
        System.setIn(new PipedInputStream(keyboard, 4096));
        final PrintStream out = System.out;
        // Each byte goes to the real standard output and into console, one byte kept as one char.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                console.append((char) b);
            }
        }, true));
        Headless.main(new String[] {"--logCallLocation", "false", "example.run.Run"});
    }

    /** Types URC lines; await() then looks for what follows them. */
    static void type(String... lines) throws IOException {
        mark = console.length();
        for (String line : lines) {
            keyboard.write((line + "\n").getBytes());
        }
        keyboard.flush();
    }

    /** Waits until the texts show on the console in this order after the last type(). */
    static void await(String... texts) throws InterruptedException {
        // Each text is searched from the end of the one before, with its own 10 s limit, so two
        // texts may take up to 20 s.
        int at = mark;
        for (String text : texts) {
            long end = System.currentTimeMillis() + 10000;
            int found;
            while (0 > (found = console.indexOf(text, at)) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertTrue("not on the console: " + text + "\n", 0 <= found);
            at = found + text.length();
        }
    }

    static void appendToPort(String text) throws IOException {
        // Appended, so the port's already open input reads the new bytes past its old end.
        try (FileOutputStream in = new FileOutputStream(new File(dir, "gps.in"), true)) {
            in.write(text.getBytes());
        }
    }

    static String portOutput() throws IOException {
        return new String(Files.readAllBytes(new File(dir, "gps.out").toPath()));
    }

    /** Makes the running MIDlet's own CheckCallStatus, as its call listener does. */
    static void checkCallStatus() throws Exception {
        Object run = MIDletBridge.getCurrentMIDlet();
        // Loaded through the MIDlet's own class loader, since Run's classes under MicroEmulator
        // are not the test's; constructing it runs the check.
        Class<?> check = run.getClass().getClassLoader().loadClass("example.run.Run$CheckCallStatus");
        mark = console.length();
        check.getConstructor(run.getClass()).newInstance(run);
    }
}
