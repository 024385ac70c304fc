/*
 * Runs a tracker-style device on a Siemens module: the constructor opens serial port com0 at 4800
 * baud, reads settings from "a:/tr.ini", then uses AT commands to check the SIM PIN, set up the
 * GPIO pins, turn on call and SMS indications and set the DAC output. Button presses arrive as
 * "^SCPOL:" events at ATListener_GPIOPins, which does one job per pin: it starts or stops the
 * serial echo thread and the GPS supply, powers off, answers or hangs up, leaves for setting mode,
 * toggles a periodic IMEI SMS, or picks a radio band. Call events go to ATListener_CallRelated,
 * which turns on the ring, schedules ring-check timer tasks and answers a call that is still
 * ringing after about 4 seconds. Both listeners, the timer tasks and the echo thread share the two
 * SyncAtCommand engines, the ring task fields and Thread_Ouput_NEMA. Ini_ParaFile must run before
 * Init_TC65, and before any PeriodicallyDialOut is built, because both read the values it loads.
 */
package example.run;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;
import com.siemens.icm.io.ATCommandListener;
import com.siemens.icm.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The real start-up work happens in the constructor; startApp only logs, so the module is already
 * set up by the time the MIDlet is started.
 */
public class Run extends MIDlet {
    // Variable definitions
    CommConnection commConn;
    /**
     * Both streams belong to commConn and are used by the Ouput_NEMA thread, which echoes every
     * byte it reads back out; destroyApp closes them.
     */
    InputStream inStream;
    OutputStream outStream;

    // class variable
    public SyncAtCommand ATcmd = null;
    /**
     * A second AT engine whose listener handles call and SMS indications. Init_TC65 sends AT+CLIP,
     * AT+CRC and at+cnmi through it, and both listeners use it to answer calls.
     */
    public SyncAtCommand ATcmd_CallRelated = null;
    /**
     * Created in Init_GPIO_pins and registered on the matching engine; Switch_PWM_Signal reads
     * Listner_CallRelated, so Init_GPIO_pins must have run before that.
     */
    ATListener_GPIOPins Listner_GPIO = null;
    ATListener_CallRelated Listner_CallRelated = null;
    /**
     * GPIO numbers. Pins 0 to 5 are the button inputs polled by the loop in Init_GPIO_pins, pin 9
     * is polled apart, and pins 6 and 8 are driven as outputs through PinWrapper.
     */
    int nPin_Lock = 0;
    int nPin_SOS = 1;
    int nPin_Dial_1 = 3;
    int nPin_Dial_2 = 4;
    int nPin_Dial_3 = 5;
    int nPin_Buzzer = 6;
    int nPin_GPS_PowerSupply = 8;
    int nPin_Enter_Setting_Mode = 2;
    int nPin_PowerDown = 9;

    /**
     * Used only to build the comm URL in the constructor; the port is opened at this rate.
     */
    int nBaudrate_GPS = 4800;

    /**
     * The echo thread keeps running only while this field refers to it, so setting it to null
     * (setting mode or destroyApp) is what ends its loop.
     */
    Ouput_NEMA Thread_Ouput_NEMA = null;
    boolean _New_Ring_Chanel_ = false;
    boolean _Silent_Mode_ = false;

    /**
     * When false, Switch_PWM_Signal sends at^swdac straight away; when true, most states only
     * update nRing_Duty_1/2 and send no command.
     */
    boolean bEnable_watchDog = false;
    boolean bEnablePWMCommand = true;
    //[ About ring detection
    private Timer Timer_Detect_Ring = null;
    /**
     * Built at construction; the call listener cancels these and puts in new instances, because a
     * TimerTask object can be scheduled only once.
     */
    private TimerTask_Ring_Detect Ring_Detect = new TimerTask_Ring_Detect(this); // release module from ring throughly
    private TimerTask_Stop_Ring_Detect Stop_Ring_Detect = new TimerTask_Stop_Ring_Detect(this);

    /**
     * Ini_ParaFile reads this file; if it is missing, every setting below keeps its default.
     */
    static String strParaFilePathName = "a:/tr.ini";
    /**
     * Minutes between periodic SMS reports; 0 turns off the Dial_1 button, and the default 10
     * gives a period of 600000 ms.
     */
    public int nPeriod_DialOut = 10;
    public String strPhoneNum_AutoDialOut = "";
    public int nIntervalOpenGPS = 15;
    public int nIntervalCloseGPS = 15;
    /**
     * Default PIN, replaced by a non-empty "pin_code" entry in the file; Init_TC65 sends it only
     * when the SIM asks for a PIN.
     */
    public String pin_code = "1234";

    private String strPortID = "";
    /**
     * Created once here and reused, so every periodic report task runs on this one timer thread.
     */
    public Timer Timer_JobGuard = new Timer();

    //[ About module status
    private static int ModuleStatus = 0;
    /**
     * Status codes passed to Switch_PWM_Signal, which stores the last one in ModuleStatus;
     * SwitchPWMCommand is also called with GPSFixed and LowGSMSignal directly, and then their
     * values are sent as the DAC value.
     */
    private static final int Starting = 0;
    private static final int StandBy = 1;
    private static final int Communicating = 2;
    private static final int EnterSettingMode = 3;
    private static final int EnterPowerDownMode = 4;
    private static final int LowGSMSignal = 5;
    private static final int GPSFixed = 43;
    private static boolean bSMSSending = false;
    int nRing_mode_1 = 0;
    int nRing_mode_2 = 1;

    /**
     * The current duty pair. Enter_Voice_Calling_Mode, Exit_Voice_Calling_Mode and
     * Switch_PWM_Signal overwrite it; only the pairs below are passed to at^swdac in this class.
     */
    int nRing_Duty_1 = 14;
    int nRing_Duty_2 = 28;
    /**
     * First arguments for at^swdac, one pair per module state; when the watchdog flag is off,
     * Switch_PWM_Signal sends only the second value of a pair.
     */
    public int nDutyRate1_of_Communicating = 14;
    public int nDutyRate2_of_Communicating = 56;
    public int nDutyRate_of_Setting_mode = 100;
    public int nDutyRate_of_PowerDown_mode = 86;
    public int nDutyRate1_of_GSM_RSSI_limitation = 14;
    public int nDutyRate2_of_GSM_RSSI_limitation = 72;
    public int nDutyRate1_of_GSM_Stand_By = 14;
    public int nDutyRate2_of_GSM_Stand_By = 28;
    public int nDutyRate1_of_GPS_Fixed = 14;
    public int nDutyRate2_of_GPS_Fixed = 43;
    /**
     * Limit and reading for GSM signal strength; neither field is read or written anywhere else in
     * this class.
     */
    public int nGSM_RSSI_limitation = 7;
    public int nGSM_RSSI_Current_value = 0;

    /**
     * Runs the whole start-up in order: serial port, parameter file, then module set-up. Init_TC65
     * may itself call destroyApp, which closes the port opened here.
     */
    public Run() {
        System.out.println("Test-TR101: Constructor");
        System.out.println("Available COM-Ports: " + System.getProperty("microedition.commports"));

        // initializing uart port
        try {
            // For example, at the default rate the URL is "comm:com0;blocking=on;baudrate=4800";
            // blocking mode is why inStream.read() in the echo thread waits for data.
            String strPortCommand = "comm:com0;blocking=on;baudrate=" + this.nBaudrate_GPS;
            commConn = (CommConnection) Connector.open(strPortCommand);
            System.out.println("CommConnection(" + strPortCommand + ") opened");
            System.out.println("Real baud rate: " + commConn.getBaudRate());
            inStream = commConn.openInputStream();
            outStream = commConn.openOutputStream();
            System.out.println("InputStream and OutputStream opened");
        } catch (IOException e) {
            System.out.println(e);
            // Without the port the MIDlet ends here, before the module is set up.
            notifyDestroyed();
            return;
        }
        // read the parameter file first, the PIN code is needed by Init_TC65()
        Ini_ParaFile();
        // Sets up the AT engines, the PIN and the GPIO listeners; any ATCommandFailedException
        // inside it stops the remaining set-up commands but does not end the MIDlet.
        Init_TC65();
    }// Run

    //--Applications life cycle methods ------------------------------------
    /**
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    public void startApp() throws MIDletStateChangeException {
        // The constructor has already done all the set-up, so nothing is started here.
        System.out.println("Test-TR101: startApp");
    }

    /**
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public void pauseApp() {
        System.out.println("RS232Demo: pauseApp()");
    }

    /**
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    public void destroyApp(boolean unconditional) {
        // Called by the platform and also from the listener and from Init_TC65, which then call
        // notifyDestroyed again themselves.
        System.out.println("Test-TR101: destroyApp(" + unconditional + ")");

        // close port
        try {
            // stopOuput drives the GPS supply pin low before the field is cleared; clearing the
            // field is what lets the thread's outer loop end.
            if (null != Thread_Ouput_NEMA) {

                Thread_Ouput_NEMA.stopOuput();
                Thread_Ouput_NEMA = null;
            }
            // close all streams
            inStream.close();
            // Closes run in order, so an IOException from an earlier close skips the later ones;
            // the exception is only logged.
            outStream.close();
            commConn.close();
            System.out.println("Streams and connection closed");
        } catch (IOException e) {
            System.out.println(e);

        }
        System.out.println("Test-TR101: Prepare to notifyDestroyed!");
        notifyDestroyed();
    }

    /**
     * Registers both listeners first, so no pin event is lost while the pins are being set up,
     * then configures the outputs and the polled inputs. It returns false on the first failed
     * command and leaves the rest of the pins as they are.
     */
    public boolean Init_GPIO_pins() {
        System.out.println("Init_GPIO_pins");

        try {
            // init GPIO pins
            Listner_GPIO = new ATListener_GPIOPins();
            // ATcmd gets the GPIO listener and ATcmd_CallRelated gets the call listener; each
            // listener then ignores the events meant for the other.
            ATcmd.addListener(Listner_GPIO);
            Listner_CallRelated = new ATListener_CallRelated();
            ATcmd_CallRelated.addListener(Listner_CallRelated);

            // Both at^spio settings are sent before any at^scpin, so the pin commands follow them.
            System.out.println(ATcmd.send("at^spio=0\r"));
            System.out.println(ATcmd.send("at^spio=1\r"));

            // (Direction(1: Output), pin as the key-value, always 1(original), level(1: HI; 0: LO) )
            System.out.println(ATcmd.send("at^scpin=1," + nPin_Buzzer + ",1,0\r"));
            // Both outputs start low, so the buzzer is silent and the GPS supply is off until an
            // SOS press starts the echo thread.
            System.out.println(ATcmd.send("at^scpin=1," + nPin_GPS_PowerSupply + ",1,0\r"));
            // (Direction(0: Input), pin as the key-value, always 0(original) )
            for (int i = 0; i < 6; i++) {
                // The loop covers pins 0 to 5, which are exactly the lock, SOS, setting and three
                // dial buttons; each gets at^scpin and then at^scpol, and that polling is what
                // produces the "^SCPOL:" events.
                System.out.println(ATcmd.send("at^scpin=1," + i + ",0\r"));
                // (enable-1, pin as the key-value ) ; at+sgio=pin
                System.out.println(ATcmd.send("at^scpol=1," + i + "\r"));
            }
            // The power-down input is pin 9, outside the loop range, so it gets its own at^scpin
            // and at^scpol pair.
            System.out.println(ATcmd.send("at^scpin=1," + nPin_PowerDown + ",0\r"));
            System.out.println(ATcmd.send("at^scpol=1," + nPin_PowerDown + "\r"));

        } catch (ATCommandFailedException e) {
            System.out.println(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Static nested thread that reaches every piece of MIDlet state through run. While output is
     * on it copies serial input back to the port and to the console, and starting or stopping
     * output also switches the GPS supply pin.
     */
    static class Ouput_NEMA extends Thread {
        /**
         * Set from the listener thread and read in the loop; stopping only takes effect once the
         * blocking read in run() returns.
         */
        boolean bRun = false;
        private final Run run;

        public Ouput_NEMA(Run run) {
            this.run = run;
            bRun = true;
        }

        /**
         * Clears the flag before dropping the supply pin, so the loop stops copying after the
         * current read returns.
         */
        public void stopOuput() {
            bRun = false;
            this.closeGPS();
        }

        /**
         * Used to restart an existing thread; the first start goes through run(), which calls this
         * itself.
         */
        public void startOuput() {
            bRun = true;
            this.openGPS();
        }

        /**
         * Drives the supply pin low and then high through two PinWrapper calls, so an SOS press
         * always begins from a fresh supply.
         */
        public void openGPS() {
            System.out.println("open GPS");
            // power-cycle the GPS supply pin
            run.PinWrapper(run.ATcmd, run.nPin_GPS_PowerSupply, false);
            run.PinWrapper(run.ATcmd, run.nPin_GPS_PowerSupply, true);
        }

        /**
         * Leaves the pin low; only openGPS or startOuput raises it again.
         */
        public void closeGPS() {
            System.out.println("close GPS");
            run.PinWrapper(run.ATcmd, run.nPin_GPS_PowerSupply, false);
        }

        /**
         * Opens the GPS before the first read, then loops while it is still the MIDlet's current
         * thread; an IOException is logged and the loop goes on after the 300 ms pause.
         */
        public void run() {
            System.out.println("start run Ouput_NEMA!");
            startOuput();
            char chPrint;
            int readdata = -1;
            // This loop runs until the MIDlet lets go of the thread (setting mode or destroyApp);
            // when output is stopped it only sleeps 300 ms between checks of bRun.
            while (this == run.Thread_Ouput_NEMA) {
                // readdata is reset on each pass, so a 'Q' that ended the last pass does not stop
                // the inner loop at once.
                try {
                    readdata = -1;

                    if (bRun) {
                        // Copies bytes from the serial port back to the same port and to the
                        // console until a 'Q' (0x51) byte arrives. read() blocks, so stopOuput
                        // takes effect at the next byte; at the end of the stream the loop waits
                        // 300 ms below before reading again.
                        while (bRun && readdata != 0x51) // "Q"
                        {
                            // Returns -1 at end of stream, which breaks out to the 300 ms wait
                            // instead of writing.
                            readdata = run.inStream.read();
                            if (readdata >= 0) {
                                run.outStream.write(readdata);
                                chPrint = (char) readdata;
                                System.out.print(chPrint);
                            } else {
                                break;
                            }
                        } // while loop
                    }

                } catch (IOException e) {
                    System.out.println(e);
                }
                /* wait some time */
                run.waitUp(300);
            }
        }
    }


    // listener class
    class ATListener_GPIOPins implements ATCommandListener {

        /**
         * Last response text, reused by several branches of ATEvent.
         */
        String strRev = "";
        /**
         * Toggled by each SOS press; it tracks whether output should be running, apart from
         * whether the thread object exists.
         */
        boolean bThread_Ouput_NEMA = false;
        // variables for PeriodicallyDialOut
        boolean bStartPeriodicallyDialOut = false;
        /**
         * Kept so the next Dial_1 press can cancel it; it is set to null after cancelling because
         * a cancelled TimerTask cannot be scheduled again.
         */
        PeriodicallyDialOut TimerTask_PeriodicallyDialOut = null;

        public ATListener_GPIOPins() {
        }

        /**
         * Handles one pin event at a time: it ignores empty text and text without "^SCPOL:", asks
         * whether the lock button is held, and then runs only the first branch whose "^SCPOL:
         * <pin>,1" text is in the event, checking SOS, power-down, setting, then Dial_1 to Dial_3.
         */
        public void ATEvent(String chars) {
            if (null == chars) {
                System.out.println("Null Event!"); // Got really empty value from chars
                return;
            } else if (0 == chars.length()) {
                System.out.println("Empty Event!"); // Got empty string from chars
                return;
            }
            // ignore non GPIO signal
            if (0 > chars.indexOf("^SCPOL:")) {
                // Call and SMS indications also reach this engine; they are left to
                // ATListener_CallRelated.
                return;
            }

            System.out.println("GPIO-Event: " + chars);

            // 0. check if locked
            try {
                // Reads the lock pin on every event; a failed read drops the event rather than
                // acting without knowing the lock state.
                String strRec = ATcmd.send("at^sgio=" + nPin_Lock + "\r");
                // Only a response with both "OK" and "^SGIO: 0" counts as locked, so a read that
                // returns neither lets the event go through.
                if ((-1 != strRec.indexOf("OK")) && (-1 != strRec.indexOf("^SGIO: 0"))) {
                    System.out.println(strRec);
                    System.out.println("<<Button-Locked!>>");
                    return;
                }
            } catch (ATCommandFailedException e) {
                System.out.println(e.getMessage());
                return;
            }

            // 1. check for new event - SOS Start/Stop 0/1;
            if (-1 < chars.indexOf("^SCPOL: " + nPin_SOS + ",1")) {// SOS_key

                // First press: builds and starts the thread if there is none, otherwise restarts
                // output on the existing one.
                if (!bThread_Ouput_NEMA) {
                    bThread_Ouput_NEMA = true;
                    System.out.println("Start output NEMA...");
                    if (null == Thread_Ouput_NEMA) {
                        // The new thread calls startOuput itself in run(), so openGPS is not
                        // called here.
                        Thread_Ouput_NEMA = new Ouput_NEMA(Run.this);
                        Thread_Ouput_NEMA.start();
                    } else {
                        // Reached when the thread object still exists after an earlier stop; this
                        // reopens the GPS and sets bRun again.
                        Thread_Ouput_NEMA.startOuput();
                    }

                } else { // else: if( bThread_Ouput_NEMA)
                    // Second press: stops output and the GPS supply but keeps the thread, which
                    // then idles in 300 ms sleeps.
                    bThread_Ouput_NEMA = false;
                    if (null != Thread_Ouput_NEMA) {
                        Thread_Ouput_NEMA.stopOuput();
                        System.out.println("Stop output NEMA...");
                    }
                }

                // 2. check for power-off
            } else if (-1 < chars.indexOf("^SCPOL: " + nPin_PowerDown + ",1")) {
                // Waits 2 s, sets the DAC to 0 with two at^swdac commands, and then sends at^smso.
                System.out.println("[GPIO-10 be HI] Preparing Enter_POWER_DOWN_mode!\n");

                try {
                    // Runs on the listener's thread, so no other GPIO event is handled during
                    // these 2 seconds.
                    waitUp(2000);
                    ATcmd.send("at^swdac=0,1\r"); // Turn-off PWM
                    System.out.println(ATcmd.send("at^swdac=0,0\r"));
                    // Sent last, after the DAC commands; a failure in any of the three is only
                    // logged.
                    System.out.println(ATcmd.send("at^smso\r"));

                } catch (ATCommandFailedException e) {
                    System.out.println(e.getMessage());
                }

                // 3. check for mode switching
            } else if (-1 < chars.indexOf("^SCPOL: " + nPin_Enter_Setting_Mode + ",1")) {
                // The setting button does two other jobs during a call. The standard +CPAS answer
                // 3 (ringing) answers the call and 4 (call in progress) hangs up, and either way
                // the method returns before setting mode can start.
                try {
                    // A failure of this query returns at once, so setting mode is never entered
                    // without first checking the call state.
                    strRev = ATcmd.send("at+cpas\r");
                    if (-1 != strRev.indexOf("+CPAS: 3")) { // check if here is a voice calling? (Incoming / Outgoing)
                        // 3.1 answer the incoming phone call;
                        System.out.println("Answer the phone!\n");
                        Active_RingChannel(false); // Mute the ring
                        // Both ring tasks are cancelled and set to null, so the timer callbacks
                        // cannot mute or unmute the ring after the call is answered.
                        if (null != Ring_Detect) { // cancel existed task
                            Ring_Detect.cancel();
                            Ring_Detect = null;
                        }
                        if (null != Stop_Ring_Detect) { // cancel existed task
                            Stop_Ring_Detect.cancel();
                            Stop_Ring_Detect = null;
                        }

                        // "ata" answers the call; the LED state changes to Communicating only if
                        // the response contains "OK".
                        strRev = ATcmd.send("ata\r");

                        System.out.println(strRev);
                        // If the answer fails, the DAC is left as it was and the method still
                        // returns.
                        if (-1 != strRev.indexOf("OK")) {
                            System.out.println("Prepare \"Switch_PWM_Signal(Communicating)\"!");
                            Switch_PWM_Signal(Communicating);
                        }
                        return;

                        // 3.2 hang-up and reset status-mode for rest info;
                    } else if (-1 != strRev.indexOf("+CPAS: 4")) { // checks if here is a voice calling? (Incoming / Outgoing)
                        // Resets the duty pair to the standby values before the hang-up command is
                        // sent.
                        System.out.println("Prepare \"Exit_Voice_Calling_Mode\"!");
                        Exit_Voice_Calling_Mode(); // Reset some status value
                        System.out.println("Prepare \"Hang_up_the_voicecall\"!");
                        // "ath" hangs up; its response is only logged, and the mute, task cancels
                        // and StandBy below run whatever it says.
                        strRev = ATcmd.send("ath\r");
                        System.out.println(strRev);
                        // 3.3 mute the ring and quit the detect process;
                        Active_RingChannel(false); // Mute the ring
                        if (null != Ring_Detect) { // cancel existed task
                            Ring_Detect.cancel();
                            Ring_Detect = null;
                        }
                        if (null != Stop_Ring_Detect) { // cancel existed task
                            Stop_Ring_Detect.cancel();
                            Stop_Ring_Detect = null;
                        }

                        // Also records StandBy in ModuleStatus.
                        System.out.println("Prepare \"Switch_PWM_Signal(StandBy)\"!");
                        Switch_PWM_Signal(StandBy);
                        return;
                    }
                } catch (ATCommandFailedException e) {
                    System.out.println(e.getMessage());
                    return;
                }
                // 3.4 confirm the setting-mode request and quit
                try {
                    // Only reached with no ringing or active call. The button has to stay held for
                    // the next three reads, about 3 seconds, before setting mode is entered.
                    System.out.println("Start lag of Enter_Setting_Mode...");

                    System.out.println("Prepare sending \"at^scfg=Radio/Band\"!");
                    // A query of the radio band setting; its response is only printed.
                    System.out.println(ATcmd.send("at^scfg=\"Radio/Band\"\r"));

                    // Three reads 1 s apart: if a response has "OK" and any '0' character, the
                    // button counts as released and the request is dropped.
                    for (int i = 0; i < 3; i++) {
                        // *** the setting button has to stay pressed for about 3 seconds ***
                        String strRec = ATcmd.send("at^sgio=" + nPin_Enter_Setting_Mode + "\r");
                        System.out.println(strRec);
                        // This test matches a '0' anywhere in the response, not only in the pin
                        // level.
                        if ((-1 != strRec.indexOf("OK")) && (-1 != strRec.indexOf("0"))) {
                            System.out.println("Stop Enter_Setting_mode!");
                            return;
                        }
                        waitUp(1000);
                    }

                    // Config PWM in Setting Mode
                    System.out.println("Prepare \"SwitchPWMCommand(nDutyRate_of_Setting_mode)\"!");
                    // Sets the DAC to the setting-mode value of 100 before the MIDlet ends; a
                    // failed command here still goes on to shut down.
                    ATcmd.send("at^swdac=" + nDutyRate_of_Setting_mode + ",1\r");

                } catch (ATCommandFailedException e) {
                    System.out.println(e.getMessage());
                }
                // 3.5 destroy the Thread;
                if (null != Thread_Ouput_NEMA) {
                    // Stops output and clears the field, so the thread's loop ends before
                    // destroyApp runs.
                    Thread_Ouput_NEMA.stopOuput();
                    System.out.println("Stop output NEMA...");
                    // Because the field is already null here, destroyApp skips its own stopOuput
                    // call.
                    Thread_Ouput_NEMA = null;
                }

                // 3.6 setting Mode set
                System.out.println("Destroy App and Enter SettingMode right now!!");
                // A short pause before the MIDlet is torn down from inside its own listener
                // callback.
                waitUp(500);
                destroyApp(true);
                notifyDestroyed();

            } else if (-1 < chars.indexOf("^SCPOL: " + nPin_Dial_1 + ",1")) { // keyPin_1 send reports
                // With a period of 0 from the parameter file, the button does nothing.
                if (0 < nPeriod_DialOut) {
                    // Each press flips between start and stop; the flag lives in this listener, so
                    // it survives between events.
                    this.bStartPeriodicallyDialOut = !this.bStartPeriodicallyDialOut;
                    if (this.bStartPeriodicallyDialOut) {
                        // The timer is only made anew if the field is null; it is created at
                        // construction, so this path is taken only if the field was cleared.
                        if (null == Timer_JobGuard) {
                            Timer_JobGuard = new Timer();
                        }
                        // After a stop the task is null, so each start builds a fresh task, which
                        // also picks up the current phone number.
                        if (null == this.TimerTask_PeriodicallyDialOut) {
                            this.TimerTask_PeriodicallyDialOut = new PeriodicallyDialOut(Run.this);
                        }
                        // The first report runs at once (delay 0) and then every nPeriod_DialOut
                        // minutes, for example 10 * 60 * 1000 = 600000 ms.
                        Timer_JobGuard.scheduleAtFixedRate(this.TimerTask_PeriodicallyDialOut, 0, nPeriod_DialOut * 60 * 1000);
                        System.out.println("Start Periodically-DialOut!");

                    } else if (null != this.TimerTask_PeriodicallyDialOut) {
                        // Cancelling the task stops its reports but leaves Timer_JobGuard running
                        // for the next start.
                        this.TimerTask_PeriodicallyDialOut.cancel();
                        this.TimerTask_PeriodicallyDialOut = null;
                        System.out.println("Prepare endding Periodically-DialOut!");
                    } else {
                        System.out.println("TimerTask_PeriodicallyDialOut is null. => No need to end Periodically-DialOut!");
                    }

                } else {
                    System.out.println("None valid \"Period_DialOut\"!");
                }
            } else if (-1 < chars.indexOf("^SCPOL: " + nPin_Dial_2 + ",1")) { // radio band
                // The two dial buttons each send one fixed radio-band setting; the reply only
                // chooses which constant goes to SwitchPWMCommand.
                try {
                    /* select radio band */
                    System.out.println("Prepare sending \"at^scfg=Radio/Band,12,15\"!");
                    strRev = ATcmd.send("at^scfg=\"Radio/Band\",12,15\r");
                    System.out.println(strRev);
                    if (-1 < strRev.indexOf("OK")) {
                        System.out.println("Prepare \"SwitchPWMCommand(GPSFixed)\"!");
                        // Passes GPSFixed straight to SwitchPWMCommand, so 43 is sent as the DAC
                        // value, without going through Switch_PWM_Signal or ModuleStatus.
                        SwitchPWMCommand(GPSFixed);
                    } else {
                        System.out.println("Prepare \"SwitchPWMCommand(LowGSMSignal)\"!");
                        SwitchPWMCommand(LowGSMSignal);
                    }
                } catch (ATCommandFailedException e) {
                    // On a failed command the LowGSMSignal constant (5) is sent as the DAC value.
                    SwitchPWMCommand(LowGSMSignal);
                    System.out.println(e.getMessage());
                }

            } else if (-1 < chars.indexOf("^SCPOL: " + nPin_Dial_3 + ",1")) { // radio band
                try {
                    /* select radio band */
                    System.out.println("Prepare sending \"at^scfg=Radio/Band,3,15\"!");
                    // Same flow as the Dial_2 branch, with the other band values.
                    strRev = ATcmd.send("at^scfg=\"Radio/Band\",3,15\r");
                    System.out.println(strRev);
                    if (-1 < strRev.indexOf("OK")) {
                        System.out.println("Prepare \"SwitchPWMCommand(GPSFixed)\"!");
                        SwitchPWMCommand(GPSFixed);
                    } else {
                        System.out.println("Prepare \"SwitchPWMCommand(LowGSMSignal)\"!");
                        SwitchPWMCommand(LowGSMSignal);
                    }
                } catch (ATCommandFailedException e) {
                    System.out.println("Prepare \"SwitchPWMCommand(LowGSMSignal)\"!");
                    SwitchPWMCommand(LowGSMSignal);
                    System.out.println(e.getMessage());
                }

            }

        }


        /**
         * Ring line changes are not used; calls are found through the text events in the other
         * listener.
         */
        public void RINGChanged(boolean newValue) {
        }

        public void DCDChanged(boolean newValue) {
            System.out.println("DCD-Event: " + newValue);
        }

        public void DSRChanged(boolean newValue) {
            System.out.println("DSR-Event: " + newValue);
        }

        public void CONNChanged(boolean newValue) {
            System.out.println("CONN-Event: " + newValue);
        }
    }

    /**
     * Sleeps the calling thread; an interrupt only prints a stack trace and returns early.
     */
    public void waitUp(final int sleeptime) {
        try {
            Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads five settings from strParaFilePathName. Each key keeps its default when the file is
     * missing, the key is absent, or the value is empty; numeric keys also keep it when the value
     * is negative or not a number.
     */
    public void Ini_ParaFile() {
        String str = "";
        System.out.println("\n==Start Ini_ParaFile==");
        FileReader reader = new FileReader();
        // A false result here means either a missing file or a read error, and both leave every
        // setting unchanged.
        if (reader.readFile(strParaFilePathName)) {
            System.out.println("Succeed to read file[" + strParaFilePathName + "]=>");
            String strFile = reader.GetContent();
            // GetInitialValue returns the value already trimmed, so parseInt gets no spaces around
            // the number.
            str = GetInitialValue(strFile, "Period_DialOut");
            System.out.println("Period_DialOut: " + str.trim());
            if (0 < str.length()) {
                try {
                    int iTemp = Integer.parseInt(str);
                    // 0 is accepted; for Period_DialOut it turns the Dial_1 button off.
                    if (0 <= iTemp) {
                        nPeriod_DialOut = iTemp;
                    }
                } catch (NumberFormatException e) {
                    System.out.println(e.getMessage());
                }
            }

            // Kept as text with no checks; PeriodicallyDialOut later treats a blank number as
            // none.
            str = GetInitialValue(strFile, "PhoneNum_AutoDialOut");
            System.out.println("PhoneNum_AutoDialOut: " + str.trim());
            if (0 < str.length()) {

                strPhoneNum_AutoDialOut = str;
                System.out.println("strPhoneNum_AutoDialOut: " + strPhoneNum_AutoDialOut);
            }
            // The PIN is never logged; only "****" is printed when a value is present.
            str = GetInitialValue(strFile, "pin_code");
            System.out.println("pin_code: " + (0 < str.trim().length() ? "****" : ""));
            if (0 < str.length()) {
                pin_code = str;

            }
            // The two GPS intervals are loaded and checked like the period, but nothing else in
            // this class reads them.
            str = GetInitialValue(strFile, "IntervalOpenGPS");
            System.out.println("IntervalOpenGPS: " + str.trim());
            if (0 < str.length()) {
                try {
                    int iTemp = Integer.parseInt(str);
                    if (0 <= iTemp) {
                        nIntervalOpenGPS = iTemp;
                    }
                } catch (NumberFormatException e) {
                    System.out.println(e.getMessage());
                }
            }
            str = GetInitialValue(strFile, "IntervalCloseGPS");
            System.out.println("IntervalCloseGPS: " + str.trim());
            if (0 < str.length()) {
                try {
                    int iTemp = Integer.parseInt(str);
                    if (0 <= iTemp) {
                        nIntervalCloseGPS = iTemp;
                    }
                } catch (NumberFormatException e) {
                    System.out.println(e.getMessage());
                }
            }
        }// if(reader.readFile(strParaFilePathName))
    }// Ini_ParaFile

    /**
     * Reads a whole file from the module's file system into a String, one char per byte.
     */
    public class FileReader {
        // About File-IO
        private String strFileContent = "";
        /**
         * Set from file.length() before the buffer is allocated, so the array is exactly the file
         * size.
         */
        private int nFilesize = 0;

        public String GetContent() {
            return strFileContent;
        }

        public int GetSize() {
            return nFilesize;
        }

        public void FileReader() {
        }

        /**
         * Returns true and fills strFileContent on success; a missing file or an IOException
         * returns false and leaves the earlier content in place.
         */
        public boolean readFile(final String strFilePathName) {
            File file = new File();
            System.out.println("\n==Start File-Reader==");
            try {
                // A missing file is checked before open, so it is reported without an exception.
                if (!File.exists(strFilePathName)) {
                    System.out.println("This file does not exist! [" + strFilePathName + "]");
                    file = null;
                    System.out.println("==End File-Reader==\n");
                    return false;
                }
                file.open(strFilePathName);
                nFilesize = file.length();
                byte filecontent[] = new byte[nFilesize];
                // Reads the whole buffer in one call; the result is not checked against nFilesize.
                file.read(filecontent, 0, filecontent.length);
                file.close();
                System.out.println("Succeed to close file!");
                file = null;
                char contChar[] = new char[filecontent.length];
                // Each byte is cast to char, so ASCII maps one to one, while bytes from 0x80 up
                // become chars from 0xFF80 up because of sign extension.
                for (int i = 0; i < filecontent.length; i++) {
                    contChar[i] = (char) filecontent[i];
                }
                strFileContent = String.valueOf(contChar);

            } catch (IOException e) {
                System.out.println(e.getMessage());
                file = null;
                System.out.println("==End File-Reader==\n");
                return false;
            }
            System.out.println("==End File-Reader==\n");
            return true;
        }
    }

    /**
     * Finds "[key]=" in the file text and returns the trimmed text from after '=' up to the next
     * ';' or '\r', or to the end of the file. It returns "" when the key is absent. For example,
     * with "[pin_code]=1234;" the prefix length is 3 + 8 = 11, iStart is 0, the ';' is at 15, and
     * substring(11, 15) gives "1234".
     */
    public String GetInitialValue(String strFile, final String strKeyWord) {
        int iStart = 0;
        int iEnd = 0;
        char chTest;
        // length of "[" + key + "]="
        int iKeyLength = 3 + strKeyWord.length();
        // Only the first occurrence counts; the brackets and '=' keep a key such as
        // "IntervalOpenGPS" from matching text inside another key.
        if (-1 < (iStart = strFile.indexOf("[" + strKeyWord + "]="))) {
            iEnd = iStart;
            // Scanning starts one character after '[', inside the key itself; the key's own
            // characters are never ';' or '\r', so the stop position is still the end of the
            // value.
            chTest = strFile.charAt(++iEnd);
            // the value ends at ';', '\r' or the end of the file
            while (';' != chTest && '\r' != chTest) {
                // Running off the end leaves iEnd equal to the length, so a last value with no
                // terminator is taken up to the end of the text.
                if (++iEnd >= strFile.length()) {
                    break;
                }
                chTest = strFile.charAt(iEnd);
            }
            // Always true once the key is found, since iEnd moved forward at least once; an empty
            // value such as "[key]=;" gives "".
            if (iStart < iEnd) {
                return strFile.substring(iStart + iKeyLength, iEnd).trim();
            }
        }
        return "";
    }

    /**
     * Sends one at^swdac with the given first argument and returns the response, or "" if the
     * command failed; callers pass status constants and duty values alike.
     */
    public String SwitchPWMCommand(int nDAC_value) {
        String strRev = "";
        try {
            strRev = ATcmd.send("at^swdac=" + nDAC_value + ",1\r");
        } catch (ATCommandFailedException e) {
            System.out.println(e.getMessage());
        }
        return strRev;
    }

    /**
     * Checks that the module answers, clears the SIM PIN and then runs the set-up commands, all
     * through ATcmd except the call-indication commands. Any failed command jumps to the single
     * catch, which skips every later step.
     */
    public void Init_TC65() {
        String Res = "";
        try {
            // init AT command engines
            ATcmd = new SyncAtCommand(false);
            // Both engines are made before anything is sent; Init_GPIO_pins relies on both to
            // register its listeners.
            ATcmd_CallRelated = new SyncAtCommand(false);
            // check if module is present
            Res = ATcmd.send("\rAT\r");
            System.out.println(Res);

            // ATI must return "OK" at a position after index 0; otherwise the module is taken to
            // be in charge-only mode and the MIDlet is destroyed.
            System.out.println(Res = ATcmd.send("\rATI\r"));
            if (0 < Res.indexOf("OK")) {
                System.out.println("Verify PIN CODE....");
                // Standard SIM query: "READY" means no PIN is needed, and "ERROR" is taken as no
                // SIM card, after which start-up goes on anyway.
                System.out.println(Res = ATcmd.send("at+cpin?"));

                if (Res.indexOf("ERROR") > -1) {
                    // have no SIM card
                    System.out.println("No \"SIM card\"!!");
                } else if (Res.indexOf("READY") < 0) {

                    // Reached only when the SIM reports some state other than READY.
                    System.out.println("pin_code: " + (null == pin_code ? "null" : "****"));
                    // try to verify pin code
                    if (null != pin_code && 0 < pin_code.length()) {
                        pin_code.replace('\r', ' ');
                        // The PIN is sent trimmed; without "OK" in the response the MIDlet ends
                        // instead of trying again.
                        System.out.println(Res = ATcmd.send("at+cpin=" + pin_code.trim()));
                        if (Res.indexOf("OK") < 0) {
                            // pin code error
                            System.out.println("\"PIN CODE\" error!!");
                            System.out.println("Destroy App and Enter SettingMode right now!!");
                            waitUp(500);
                            // destroyApp closes the port opened in the constructor; then the
                            // method returns and the rest of the set-up is skipped.
                            destroyApp(true);
                            notifyDestroyed();
                            return;
                        } else {
                            System.out.println("\"PIN CODE\" checking pass!!");
                        }
                    } else {
                        // *** no valid pin code available here
                        // end the program
                        System.out.println("None valid \"PIN CODE\"!!");
                        System.out.println("Destroy App and Enter SettingMode right now!!");
                        waitUp(500);
                        // An empty pin_code also ends the MIDlet, so a SIM that needs a PIN needs
                        // one in the file or the default.
                        destroyApp(true);
                        notifyDestroyed();
                        return;
                    }
                } else {
                    System.out.println("SIM PIN1 authentication was successful.");
                }
            } else {
                // This branch calls destroyApp only, without the notifyDestroyed the PIN branches
                // add.
                System.out.println("Had entered Charge_Only_Mode!!");
                // Returning here skips GPIO set-up, so no listener is ever registered on this
                // path.
                destroyApp(true);
                return;
            }

            // GPIO pin
            Init_GPIO_pins();

            // Pins come first, so the listeners are in place before call and SMS indications are
            // turned on below.
            ATcmd.send("at^scfg=\"call/blacklist\",0\r");
            System.out.println(ATcmd.send("at+cmgf=1\r")); // command to set the SMS mode to text mode
            // Standard caller-ID setting; the call listener relies on "+CLIP" in the same event
            // text to read the caller's number.
            System.out.println(ATcmd_CallRelated.send("AT+CLIP=1\r"));
            System.out.println(ATcmd_CallRelated.send("AT+CRC=1\r")); // enables or disables the "Incoming call indication" in detailed form
            // Standard new-message setting, so an incoming SMS is reported as "+CMTI", which the
            // call listener checks for.
            System.out.println(ATcmd_CallRelated.send("at+cnmi=3,1\r"));
            System.out.println(ATcmd.send("at^sm20=0,0\r"));
            System.out.println(ATcmd.send("AT^SSYNC=2\r"));
            // Standard command that sets the serial rate to 115200.
            System.out.println(ATcmd.send("at+ipr=115200\r"));
            System.out.println(ATcmd.send("at^snfs=4\r"));
            System.out.println(ATcmd.send("at^saic=2,1,1\r"));
            System.out.println(ATcmd.send("at^snfv=2\r"));
            System.out.println(ATcmd.send("at^srtc=4,0\r"));
            System.out.println(ATcmd.send("at^snfo=0,1000,3000,4500,6000,8500,4,1000\r"));
            System.out.println(ATcmd.send("at^snfa=15000\r"));
            // Ends set-up with the standby DAC value, 28 by default, without changing
            // ModuleStatus.
            System.out.println(ATcmd.send("at^swdac=" + nDutyRate2_of_GSM_Stand_By + ",1\r"));

        } catch (ATCommandFailedException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Only changes the duty pair to 16 and 50; it sends no command.
     */
    public void Enter_Voice_Calling_Mode() {
        {
            //============ Set Incoming Call Mode to Ring Mode ==================
            nRing_Duty_1 = 16;
            // Called before the ring is turned on for an incoming call with caller ID.
            nRing_Duty_2 = 50;
            System.out.println("Enter_Voice_Calling_Mode....");
        }
    }

    /**
     * Puts back the standby pair from the nDutyRate fields, undoing Enter_Voice_Calling_Mode; it
     * sends no command.
     */
    public void Exit_Voice_Calling_Mode() {
        {
            // Called on hang-up, on "NO CARRIER", and on the button-driven hang-up in the GPIO
            // listener.
            nRing_Duty_1 = nDutyRate1_of_GSM_Stand_By;
            nRing_Duty_2 = nDutyRate2_of_GSM_Stand_By;
            System.out.println("Exit_Voice_Calling_Mode!!");
        }
    }

    /**
     * Handles call and SMS indications. It works out whether each event is a new SMS or a ringing
     * voice call, resets state on "NO CARRIER", and for a voice call with caller ID rings,
     * schedules ring checks and answers the call.
     */
    class ATListener_CallRelated implements ATCommandListener {
        //--ATCommand Callback Code -------------------------------------------

        public boolean bIncoming_SM = false;
        /**
         * Recomputed from each event; Switch_PWM_Signal reads it when the watchdog flag is set.
         */
        public boolean bIncoming_VoiceCall = false;
        public boolean bPhone_return_enable = false;

        /**
         * Declared with a return type, so this is a plain method and never runs on construction.
         */
        public void ATListener_CallRelated() {
        }

        /**
         * Runs on the engine's event thread, and the voice-call path blocks that thread for more
         * than 4 seconds, so later events wait until it returns.
         */
        public void ATEvent(String chars) {
            if (null == chars) {
                return;
            }
            // GPIO events are left to ATListener_GPIOPins.
            if (-1 < chars.indexOf("^SCPOL:")) {
                return;
            }
            if (!_Silent_Mode_) {
                System.out.println("URC-Event: " + chars);
            } else {
                System.out.println("URC-Event: " + chars);
            }

            if (null == chars) {
                return;
            }

            // Both flags are set again from scratch for every event, so an event with neither
            // indication clears the earlier values.
            this.bIncoming_SM = (0 <= chars.indexOf("CMTI")) ? true : false;
            // Needs both "+CRING:" and "VOICE" in the same text, so a data or fax ring is not
            // treated as a voice call.
            this.bIncoming_VoiceCall = (0 <= chars.indexOf("+CRING:") && 0 <= chars.indexOf("VOICE")) ? true : false;

            /*Confirm if it is a voice call indeed*/
            if (this.bIncoming_VoiceCall) {
                try {
                    // Confirms ringing with the standard +CPAS state 3; any other state returns
                    // here and skips the rest, including the NO CARRIER handling.
                    String response = ATcmd.send("at+cpas\r");
                    if (-1 != response.indexOf("+CPAS: 3")) {    // check if here is a voice calling? (Incoming / Outgoing)
                        System.out.println("Incoming_VoiceCall");
                        // Only logs the ringer query; nothing reads its reply.
                        System.out.println(ATcmd_CallRelated.send("at^saic?\r")); // check if the ringer is active
                        System.out.println("at^sgio=6\r");
                    } else {
                        return;
                    }
                } catch (ATCommandFailedException e) {
                    System.out.println(e.getMessage());
                }
            }

            // Call ended: clears the call flag, sets the standby LED state, mutes the ring and
            // cancels both ring tasks so none of them runs later.
            if (-1 != chars.indexOf("NO CARRIER")) {
                bIncoming_VoiceCall = false;
                Exit_Voice_Calling_Mode(); // Reset some status value
                Switch_PWM_Signal(StandBy);
                Active_RingChannel(false); // Mute the ring
                if (null != Ring_Detect) { // cancel existed task
                    Ring_Detect.cancel();
                    Ring_Detect = null;
                }
                if (null != Stop_Ring_Detect) { // cancel existed task
                    Stop_Ring_Detect.cancel();
                    Stop_Ring_Detect = null;
                }
            }

            // Both modes log the same flag.
            if (_Silent_Mode_) {
                if (bIncoming_SM) {
                    System.out.println("bIncoming_SM: " + bIncoming_SM);

                } else if (bIncoming_VoiceCall) {
                    System.out.println("bIncoming_VoiceCall: " + bIncoming_VoiceCall);
                }
            } else {
                if (bIncoming_SM) {
                    System.out.println("bIncoming_SM: " + bIncoming_SM);

                } else if (bIncoming_VoiceCall) {
                    System.out.println("bIncoming_VoiceCall: " + bIncoming_VoiceCall);
                }
            }

            // SMS indications stop here; the message is not read.
            if (bIncoming_SM) {
                System.out.println("Neglect Incoming_SM!!");
                return;
            } else if (bIncoming_VoiceCall) {
                System.out.println("Process Incoming_VoiceCall....");
                System.out.println("CheckActiveCall[ATListener_CallRelated]");
                // Constructing it sends AT+CLCC and logs the parsed call list.
                CheckCallStatus cMyCall = new CheckCallStatus();
                System.out.println("\nExist voice call!!\n");
                if (0 <= chars.indexOf("+CLIP")) {
                    System.out.println("Received CLIP information, have number");
                    // The caller number is the text between the first two quotes, so for +CLIP:
                    // "12345",129 this gives 12345.
                    String tph = chars.substring(chars.indexOf("\"") + 1);
                    // If there is no closing quote, indexOf returns -1 and substring throws, which
                    // this method does not catch.
                    tph = tph.substring(0, tph.indexOf("\""));
                    System.out.println("callerNumber: " + tph);
                    // Set to false just before the test, so the ring path below runs for every
                    // call with caller ID.
                    bPhone_return_enable = false;
                    if (false == bPhone_return_enable) {
                        // ============ Set Incoming Call to Ring Mode ==================
                        Enter_Voice_Calling_Mode();
                        // Open Ring Chanel
                        Active_RingChannel(true);

// ============ detect user answer the ring or not -(3:Yes; 0: No)==================
                        System.out.println("Ring_Detect.cancel()");
                        if (null != Ring_Detect) { // cancel existed task
                            Ring_Detect.cancel();
                            Ring_Detect = null;
                        }
                        // Fresh task objects are built for each call, because a cancelled or
                        // already run TimerTask cannot be scheduled again.
                        Ring_Detect = new TimerTask_Ring_Detect(Run.this);
                        System.out.println("Stop_Ring_Detect.cancel()");
                        if (null != Stop_Ring_Detect) { // cancel existed task
                            Stop_Ring_Detect.cancel();
                            Stop_Ring_Detect = null;
                        }
                        // Both tasks are stored in the MIDlet's fields, so the GPIO listener and
                        // the NO CARRIER path can cancel them.
                        Stop_Ring_Detect = new TimerTask_Stop_Ring_Detect(Run.this);
                        //===============After 2 seconds, check the ring situation once==========
                        System.out.println("Timer_Ring.schedule(Ring_Detect, 2000)");
                        // The ring timer, and so its thread, is made only for a call with CLIP and
                        // cancelled with its tasks.
                        Timer Timer_Ring = new Timer();
                        // After 2 s, Ring_Detect queries the call state and mutes the ring once
                        // the module is idle again.
                        Timer_Ring.schedule(Ring_Detect, 2000);
                        //===============After 15 seconds, stop detect ring situation============
                        System.out.println("Timer_Ring.schedule(Stop_Ring_Detect,15000)");
                        // Scheduled for 15 s, after Ring_Detect on the same timer.
                        Timer_Ring.schedule(Stop_Ring_Detect, 15000);



                        // Blocks the listener for 4 s, then cancels both ring tasks and their
                        // timer; since 4 s is less than 15 s, the stop task scheduled above never
                        // runs.
                        waitUp(4000);
                        // After the wait, both tasks and the timer are cancelled and the call
                        // state is read once more; a call still ringing then is answered
                        // automatically.
                        try {
                            if (null != Ring_Detect) { // cancel existed task
                                Ring_Detect.cancel();
                                Ring_Detect = null;
                            }
                            if (null != Stop_Ring_Detect) { // cancel existed task
                                Stop_Ring_Detect.cancel();
                                Stop_Ring_Detect = null;
                            }
                            // Cancelling the timer also ends its thread, so a new Timer is needed
                            // for each call.
                            Timer_Ring.cancel();
                            waitUp(300);
                            // The 300 ms pause before this check gives the module time after the
                            // timer work stops.
                            String Res = ATcmd.send("at+cpas\r");

                            // State 3 means still ringing: the ring is muted first and then the
                            // call is answered through the call engine.
                            if (-1 != Res.indexOf("+CPAS: 3")) {
                                Active_RingChannel(false);
                                // The response of "ata" decides whether the LED state becomes
                                // Communicating.
                                System.out.println(Res = ATcmd_CallRelated.send("ata\r"));

                                // Communicating is set only when the call was answered.
                                if (-1 != Res.indexOf("OK")) {
                                    Switch_PWM_Signal(Communicating);
                                }
                            }
                        } catch (ATCommandFailedException e) {
                            System.out.println(e.getMessage());
                        }

                    }
                } else {
                    System.out.println("Did not receive CLIP information!?");
                }
            }

        }

        public void RINGChanged(boolean newValue) {
        }

        public void DCDChanged(boolean newValue) {
            System.out.println("DCD-Event: " + newValue);
        }

        public void DSRChanged(boolean newValue) {
            System.out.println("DSR-Event: " + newValue);
        }

        public void CONNChanged(boolean newValue) {
            System.out.println("CONN-Event: " + newValue);
        }
    }


    /**
     * Timer task that mutes the ring and cancels the pending Ring_Detect task; it sets the
     * MIDlet's field to null, so that task cannot be cancelled twice.
     */
    public static class TimerTask_Stop_Ring_Detect extends TimerTask {
        private final Run run;

        public TimerTask_Stop_Ring_Detect(Run run) {
            this.run = run;
        }

        /**
         * It does not send any call command, so a call left ringing keeps ringing on the network
         * side.
         */
        public void run() {
            run.Active_RingChannel(false);
            if (null != run.Ring_Detect) { // cancel existed task
                run.Ring_Detect.cancel();
                run.Ring_Detect = null;
            }
            System.out.println("Exit Stop_Ring_Detect");
        }
    }

    /**
     * Timer task that checks the call state once and mutes the ring if the response contains a
     * '0', for example "+CPAS: 0", which is the standard ready state.
     */
    public static class TimerTask_Ring_Detect extends TimerTask {
        String strRev;
        private final Run run;

        public TimerTask_Ring_Detect(Run run) {
            this.run = run;
            strRev = "";
        }

        /**
         * A failed query is only logged, and the ring stays as it was.
         */
        public void run() {
            try {
                strRev = run.ATcmd.send("at+cpas\r");
                if (-1 != strRev.indexOf("0")) { // module idle again: stop the ring
                    run.Active_RingChannel(false);
                }
            } catch (ATCommandFailedException e) {
                System.out.println(e.getMessage());
            }
            System.out.println("Cancel Ring_Detect");
        }
    }

    /**
     * true turns the ring on and false turns it off. The result is true only when the at^saic
     * response contains "OK"; the buzzer pin result is not part of it.
     */
    public boolean Active_RingChannel(boolean bMute_flag) {
        String strRev = "";
        try {
            // true sends at^saic=2,1,2 first and then drives the buzzer pin low through
            // PinWrapper.
            if (bMute_flag) {
                System.out.println(strRev = ATcmd.send("at^saic=2,1," + (bMute_flag ? 2 : 1) + "\r"));
                PinWrapper(ATcmd, nPin_Buzzer, (bMute_flag ? false : true));
            } else {
                // false drives the buzzer pin high first and then sends at^saic=2,1,1, the reverse
                // order of the other branch.
                PinWrapper(ATcmd, nPin_Buzzer, (bMute_flag ? false : true));
                System.out.println(strRev = ATcmd.send("at^saic=2,1," + (bMute_flag ? 2 : 1) + "\r"));
            }
            // strRev holds only the at^saic response here, in both branches.
            if (0 <= strRev.indexOf("OK")) {
                return true;
            } else {
                return false;
            }
        } catch (ATCommandFailedException e) {
            System.out.println("[Active_RingChannel]" + e.getMessage());
            return false;
        }
    }

    /**
     * Sends one at^scpin with the first and last arguments both set from bEnale. For pin 8 this
     * gives "at^scpin=1,8,1,1" when true and "at^scpin=0,8,1,0" when false.
     */
    public boolean PinWrapper(ATCommand ATcmd, int nPin, boolean bEnale) {
        String strRev = "";
        System.out.println("--PinWrapper--");

        try {
            // int nPin, bool: set nPin to HI
            strRev = ATcmd.send("at^scpin=" + (bEnale ? 1 : 0) + "," + nPin + ",1," + (bEnale ? 1 : 0) + "\r");
            // The response is printed before it is checked, so a failed pin change still shows up
            // in the log.
            System.out.println(strRev);
        } catch (ATCommandFailedException e) {
            System.out.println(e.getMessage());
            return false;
        }
        // true only when the response contains "OK"; a command failure returns false before this.
        return (-1 != strRev.indexOf("OK"));
    }

    /**
     * Records the status in ModuleStatus and, depending on bEnable_watchDog, either sends the
     * state's DAC value or only stores a duty pair. Status values outside the listed cases are
     * stored and do nothing else.
     */
    public void Switch_PWM_Signal(int iStatus) {
        String strRev = "";
        // Stored before the switch, so even an unknown status becomes the current one.
        ModuleStatus = iStatus;
        switch (iStatus) {
            // Starting sends a DAC value of 0.
            case Starting:
                SwitchPWMCommand(0);
                {
                    System.out.println("[Starting] Have switched the DAC-signal into Starting-mode!");
                }
                break;
            // With the watchdog flag off, standby sends the second standby value (28 by default).
            case StandBy:
                // With the flag on, the standby pair is set only when no incoming voice call is
                // flagged, so a ringing call keeps its own pair.
                if (bEnable_watchDog) {
                    if (!this.Listner_CallRelated.bIncoming_VoiceCall) { // standby when no incoming call
                        nRing_Duty_1 = nDutyRate1_of_GSM_Stand_By;
                        nRing_Duty_2 = nDutyRate2_of_GSM_Stand_By;
                    }
                } else {
                    SwitchPWMCommand(nDutyRate2_of_GSM_Stand_By);
                }
                {
                    System.out.println("[StandBy] Have switched the DAC-signal into StandBy-mode!");
                }
                break;
            // Communicating sends 56 by default, or with the watchdog flag on, only sets the 14
            // and 56 pair.
            case Communicating:
                if (bEnable_watchDog) {
                    nRing_Duty_1 = nDutyRate1_of_Communicating;
                    nRing_Duty_2 = nDutyRate2_of_Communicating;
                } else {
                    SwitchPWMCommand(nDutyRate2_of_Communicating);
                }
                {
                    System.out.println("Enter_Communicating_Mode....");
                }
                break;
            // Setting and power-down modes always send their DAC value, whatever the watchdog flag
            // says.
            case EnterSettingMode:
                SwitchPWMCommand(nDutyRate_of_Setting_mode);
                {
                    System.out.println("[QuitMIDLet_and_Enter_SettingMode] Have switched the DAC-signal into setting-mode!");
                }
                break;
            case EnterPowerDownMode:
                SwitchPWMCommand(nDutyRate_of_PowerDown_mode);
                {
                    System.out.println("[Enter_POWER_DOWN_mode] Have switched the DAC-signal into PowerDown_mode!");
                }
                break;
            // Low-signal state sends 72 by default; this case prints no log line.
            case LowGSMSignal:
                if (bEnable_watchDog) {
                    nRing_Duty_1 = nDutyRate1_of_GSM_RSSI_limitation;
                    nRing_Duty_2 = nDutyRate2_of_GSM_RSSI_limitation;
                } else {
                    SwitchPWMCommand(nDutyRate2_of_GSM_RSSI_limitation);
                }
                break;
            // GPSFixed only sets the duty pair, even with the watchdog flag off, so no DAC command
            // is sent from this case.
            case GPSFixed:
                nRing_Duty_1 = nDutyRate1_of_GPS_Fixed;
                nRing_Duty_2 = nDutyRate2_of_GPS_Fixed;
                System.out.println("[GPSFixed] Have switched the DAC-signal into GPSFixed_mode!");
                break;
            default:
                break;
        }
    }

    /**
     * Running the constructor sends AT+CLCC and parses each "+CLCC:" line; the getters return the
     * values from the last line parsed.
     */
    public class CheckCallStatus { // parses the current call list (AT+CLCC)
        int nIndexActiveCall = 0;
        int nCallState = 0;
        int nMode = 0;
        String strRec = "";
        String strCallState = "";
        String strIndexActiveCall = "";
        String strMode = "";
        int nStartIndex = 0;
        int nPos = 0;

        public int CallState() {
            return nCallState;
        }

        public int Mode() {
            return nMode;
        }

        public int IndexActiveCall() {
            return nIndexActiveCall;
        }

        /**
         * Reads single characters only, so index, state and mode are taken to be one digit each.
         * For "+CLCC: 1,1,0,0,0" it gets index 1, state 0 and mode 0.
         */
        public CheckCallStatus() {
            try {
                // list the current calls
                strRec = ATcmd.send("AT+CLCC\r");
                System.out.println(strRec);
                // No "+CLCC:" in the response means no calls, reported as index -1.
                nPos = strRec.indexOf("+CLCC:", nStartIndex);
                if (-1 < nPos) {
                    while (-1 < nPos) {
                        // First comma after "+CLCC:"; the character just before it is the call
                        // index.
                        nPos = strRec.indexOf(",", nPos);
                        // Takes one character, so an index of 10 or more would be read as its last
                        // digit.
                        strIndexActiveCall = strRec.substring(nPos - 1, nPos);
                        System.out.println("strIndexActiveCall: " + strIndexActiveCall);
                        nIndexActiveCall = Integer.parseInt(strIndexActiveCall);
                        System.out.println("Index-ActiveCall: " + nIndexActiveCall);
                        if (-1 < nPos) { // nPos is location of "," to verify if there is a true Call State
                            // Skips the direction field to the comma before the state.
                            nPos = strRec.indexOf(",", nPos + 1);
                            if (-1 < nPos) {
                                // With the comma at c, this reads the character at c+1 and leaves
                                // nPos at c+2, the comma after the state.
                                strCallState = strRec.substring(++nPos, ++nPos);
                                nCallState = Integer.parseInt(strCallState);
                                System.out.println("nCallState: " + nCallState);
                                // Mode is read only for state 0; the same pre-increment steps read
                                // the character at c+3 and leave nPos at c+4.
                                if (0 == nCallState && -1 < nPos) {
                                    // For other states nPos stays on the comma after the state,
                                    // and the next search starts from there.
                                    strMode = strRec.substring(++nPos, ++nPos);
                                    nMode = Integer.parseInt(strMode);
                                    System.out.println("nMode: " + nMode);
                                    if (0 == nMode) {
                                        System.out.println("==return Index-ActiveCall " + nIndexActiveCall + " ==");
                                    }
                                }
                            }
                        }
                        // The next search starts after the fields just read, so each "+CLCC:" line
                        // is parsed once and the loop ends when none is left.
                        nStartIndex = nPos;
                        nPos = strRec.indexOf("+CLCC:", nStartIndex);
                    }
                } else {
                    // Only set when there are no calls; with calls, the last parsed index is kept.
                    nIndexActiveCall = -1;
                    System.out.println("=-=return Index-ActiveCall " + nIndexActiveCall + " =-=");
                }
            } catch (ATCommandFailedException e) {
                System.out.println(e.getMessage());
            }
        }
    } // Check_Call_Status()


    // Synchronous AT Command
    public static class SyncAtCommand extends ATCommand {
        /**
         * Starts true and becomes false after any response without "OK"; nothing resets it, so it
         * tells whether every command so far returned "OK".
         */
        boolean bResult;

        /**
         * The flag is passed straight to ATCommand; both engines in this class are built with
         * false.
         */
        SyncAtCommand(boolean blocking) throws ATCommandFailedException {
            super(blocking);
            bResult = true;
        }

        /**
         * synchronized, so the listeners, timer tasks and echo thread that share one engine send
         * their commands one at a time on it.
         */
        public synchronized String send(String cmd)
                throws ATCommandFailedException {
            // Adds another "\r" to every command, so callers that already end with "\r" send two;
            // the message text in sendSms ends with Ctrl-Z and then "\r".
            String strRet = super.send(cmd + "\r");
            // The response is returned either way; only the flag records a missing "OK".
            if (-1 == strRet.indexOf("OK")) {
                bResult = false;
            }
            return strRet;
        }

        public boolean GetResult() {
            return bResult;
        }
    }

    // [About Periodically Dial_out
    public static class PeriodicallyDialOut extends TimerTask {
        /**
         * Null means no valid number, and then each run only logs.
         */
        String strDestPhoneNum;
        private final Run run;

        /**
         * The number is copied once here, so a later change to strPhoneNum_AutoDialOut only takes
         * effect when Dial_1 builds a new task.
         */
        public PeriodicallyDialOut(Run run) {
            this.run = run;
            strDestPhoneNum = null;
            // A number that is blank after trimming counts as none, but a valid number is kept
            // untrimmed.
            String strTemp = run.strPhoneNum_AutoDialOut;
            if (null != strTemp) {
                if (0 < strTemp.trim().length()) {
                    strDestPhoneNum = strTemp;
                }
            }

        }

        /**
         * Runs on Timer_JobGuard's thread at each period and sends one SMS built from the module's
         * IMEI.
         */
        public void run() {
            if (null != strDestPhoneNum) {
                System.out.println("[Periodically-Dial-Out]");
                // The body is "Periodly report", then "IMEI:", then the IMEI text, each ending
                // with CRLF; if the IMEI query fails, that line is empty or "false!!".
                String strMsg = "Periodly report\r\nIMEI:\r\n";
                strMsg += run.Get_IMEI_from_GSM(run.ATcmd);
                strMsg += "\r\n";

                // The result is not checked; a failed SMS is only logged inside sendSms, and the
                // next period tries again.
                run.sendSms(strDestPhoneNum, strMsg, run.ATcmd);
            } else {
                System.out.println("None valid phoneNum for \"Periodically-Dial-Out\"!");
            }
        }
    }

    /**
     * synchronized on the MIDlet, so two sends cannot mix their command sequences. It returns true
     * only if the response to the message text contains "OK"; a failed command returns false.
     */
    public synchronized boolean sendSms(String strNum, String strSms, SyncAtCommand ATcmd) {
        boolean bRet = false;
        // These two tests compare String references, not content, so only the same "" object
        // counts as empty.
        if (("" != strNum)) {
            bSMSSending = true;

            /*Start to send SMS*/
            String Res = "";
            // A message that is the "" object is replaced with a fixed text, so the SMS is never
            // sent with an empty body.
            if ("" == strSms) {
                strSms = "No Message!?";
            }
            try {
                String strRev = ATcmd.send("at+cmgf=1\r");
                System.out.println(strRev);
                // The number is put into the command exactly as given, with no quotes added.
                strRev = ATcmd.send("at+cmgs=" + strNum + "\r");
                System.out.println(strRev);
                // Ctrl-Z ends the text in the standard SMS text mode; the send waits for the final
                // response, whose "OK" is checked next.
                Res = ATcmd.send(strSms + (char) 26); // (char)26 is control-Z
                // Only the last response decides success; the responses to at+cmgf and at+cmgs are
                // only printed.
                if (-1 != Res.indexOf("OK")) {
                    System.out.println("sendSms[" + strNum + "] OK!");
                    bRet = true;
                } else {
                    System.out.println("sendSms[" + strNum + "] failed!");
                }

            } catch (ATCommandFailedException e) {
                System.out.println("FALLEN OVER!");
                System.out.println(e.getMessage());
            }

        } else {
            System.out.println("(number != \"\") || (text != \"\")");
        }
        return bRet;
    }

    /**
     * Sends the standard serial-number query and cuts one line out of the reply. It returns
     * "false!!" when no second '\r' is found, "" on a failed command or a reply without "OK", and
     * the cut text otherwise.
     */
    public String Get_IMEI_from_GSM(SyncAtCommand ATcmd) {
        int iStart = 0, iEnd = 0;
        String strRev = "";
        try {
            // Without "OK" in the reply, iStart and iEnd both stay 0 and the method returns "".
            strRev = ATcmd.send("at+cgsn\r");
            if (-1 != strRev.indexOf("OK")) {
                // iStart is two characters past the first '\r', and the search for the line's end
                // starts there.
                iStart = strRev.indexOf('\r') + 2;
                iEnd = strRev.indexOf('\r', iStart);
                // indexOf returns -1 when there is no '\r' after iStart, and then "false!!" goes
                // into the SMS text in place of the IMEI.
                if (-1 == iEnd) {
                    return "false!!";
                }
            }
        } catch (ATCommandFailedException e) {
            System.out.println(e.getMessage());
            return "";
        }
        // The returned text starts at iStart + 1, three characters after the first '\r', and stops
        // before the next '\r'.
        if (iStart < iEnd) {
            return strRev.substring(iStart + 1, iEnd);
        }
        return "";
    }


}// Run class
