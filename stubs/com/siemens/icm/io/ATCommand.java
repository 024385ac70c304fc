/*
 * Stand-in for the GSM module's AT command engine (a device). One simulated module is shared by
 * every ATCommand: it prints each command line it takes, answers as the module does with echo on,
 * and, from when the first listener is added, reads its URCs from standard input, one a line.
 * Settings: system properties sim.pin (the SIM's PIN; none when unset) and imei.
 */
package com.siemens.icm.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

public class ATCommand {
    // commands that answer OK and change nothing here
    private static final String[] SET_UP = {"AT^SPIO", "AT^SCPIN", "AT^SCPOL", "AT^SWDAC", "AT+CMGF",
            "AT+CLIP", "AT+CRC", "AT+CNMI", "AT^SM20", "AT^SSYNC", "AT+IPR", "AT^SNFS", "AT^SNFV",
            "AT^SRTC", "AT^SNFO", "AT^SNFA", "AT^SCFG=\"CALL/BLACKLIST\""};

    // the module's state
    private static final Object module = new Object();
    private static final Vector commands = new Vector();
    private static final Hashtable pinLevels = new Hashtable();
    private static Thread urcReader = null;
    private static boolean bPinEntered = false;
    private static boolean bOff = false;
    private static int nCallState = 0; // as +CPAS: 0 idle, 3 ringing, 4 in a call
    private static String strCallNumber = "";
    private static int nSmsCount = 0;
    private static String strBand = "15,15";
    private static String strAudio = "2,1,1";

    // this instance's listeners, the URCs waiting for them, and an SMS waiting for its text
    private final Vector listeners = new Vector();
    private final LinkedBlockingQueue urcs = new LinkedBlockingQueue();
    private String strSmsNumber = null;

    /**
     * The argument is ignored in this stub, unlike the device API, where it asks for a channel
     * that supports CSD data calls.
     */
    public ATCommand(boolean blocking) {
        commands.addElement(this);
    }

    public void addListener(ATCommandListener listener) {
        listeners.addElement(listener);
        if (1 == listeners.size()) {
            new Thread() {
                public void run() {
                    try {
                        while (true) {
                            String urc = (String) urcs.take();
                            for (int i = 0; i < listeners.size(); i++) {
                                ((ATCommandListener) listeners.elementAt(i)).ATEvent(urc);
                            }
                        }
                    } catch (InterruptedException e) {
                        // the MIDlet is destroyed
                    }
                }
            }.start();
        }
        synchronized (module) {
            if (null == urcReader) {
                urcReader = new Thread() {
                    public void run() {
                        readUrcs();
                    }
                };
                urcReader.start();
            }
        }
    }

    private static void readUrcs() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String urc;
            while (null != (urc = in.readLine())) {
                synchronized (module) {
                    if (bOff) {
                        continue;
                    }
                    if (urc.startsWith("^SCPOL:")) {
                        int iComma = urc.indexOf(',');
                        pinLevels.put(urc.substring(7, iComma).trim(), urc.substring(iComma + 1).trim());
                    } else if (-1 < urc.indexOf("+CRING")) {
                        nCallState = 3;
                        int iStart = urc.indexOf("+CLIP: \"") + 8;
                        strCallNumber = (8 > iStart) ? "" : urc.substring(iStart, urc.indexOf('"', iStart));
                    } else if (-1 < urc.indexOf("NO CARRIER")) {
                        nCallState = 0;
                    }
                }
                for (int i = 0; i < commands.size(); i++) {
                    ATCommand command = (ATCommand) commands.elementAt(i);
                    if (!command.listeners.isEmpty()) {
                        command.urcs.add(urc);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println(e);
        }
    }

    public String send(String cmd) throws ATCommandFailedException {
        synchronized (module) {
            if (bOff) {
                throw new ATCommandFailedException("The module is switched off");
            }
            if (null != strSmsNumber) { // the SMS text, ended by Ctrl-Z
                String strText = cmd.substring(0, cmd.indexOf(26));
                System.out.println("[module] SMS to " + strSmsNumber + ": " + strText);
                strSmsNumber = null;
                return strText + "\r\n+CMGS: " + (++nSmsCount) + "\r\n\r\nOK\r\n";
            }
            // the command line is the text between the carriage returns
            int iStart = 0;
            while (iStart < cmd.length() && '\r' == cmd.charAt(iStart)) {
                iStart++;
            }
            int iEnd = cmd.indexOf('\r', iStart);
            String strLine = cmd.substring(iStart, (-1 == iEnd) ? cmd.length() : iEnd);
            String strCmd = strLine.toUpperCase();
            System.out.println("[module] " + strLine);

            String strAnswer = ""; // answer lines, each ending "\r\n"
            String strResult = "OK";
            if (strCmd.equals("AT")) {
            } else if (strCmd.equals("ATI")) {
                strAnswer = "GSM module stand-in\r\nREVISION 01.000\r\n";
            } else if (strCmd.equals("AT+CGSN")) {
                String strImei = System.getProperty("imei");
                // With imei unset, this stub answers a fixed number, where a real module answers
                // with its own IMEI.
                strAnswer = ((null == strImei) ? "490154203237518" : strImei) + "\r\n";
            } else if (strCmd.equals("AT+CPIN?")) {
                boolean bAsk = null != System.getProperty("sim.pin") && !bPinEntered;
                strAnswer = "+CPIN: " + (bAsk ? "SIM PIN" : "READY") + "\r\n";
            } else if (strCmd.startsWith("AT+CPIN=")) {
                if (strLine.substring(8).equals(System.getProperty("sim.pin"))) {
                    bPinEntered = true;
                } else {
                    strResult = "+CME ERROR: incorrect password";
                }
            } else if (strCmd.startsWith("AT^SGIO=")) {
                String strLevel = (String) pinLevels.get(strCmd.substring(8));
                strAnswer = "^SGIO: " + ((null == strLevel) ? "0" : strLevel) + "\r\n";
            } else if (strCmd.equals("AT+CPAS")) {
                strAnswer = "+CPAS: " + nCallState + "\r\n";
            } else if (strCmd.equals("ATA")) {
                if (3 == nCallState) {
                    nCallState = 4;
                } else {
                    strResult = "NO CARRIER";
                }
            } else if (strCmd.equals("ATH")) {
                nCallState = 0;
            } else if (strCmd.equals("AT+CLCC")) {
                if (0 != nCallState) {
                    strAnswer = "+CLCC: 1,1," + ((3 == nCallState) ? 4 : 0) + ",0,0,\"" + strCallNumber + "\",145\r\n";
                }
            } else if (strCmd.startsWith("AT+CMGS=")) {
                strSmsNumber = strLine.substring(8);
                return strLine + "\r\r\n> ";
            } else if (strCmd.equals("AT^SCFG=\"RADIO/BAND\"")) {
                strAnswer = "^SCFG: \"Radio/Band\"," + strBand + "\r\n";
            } else if (strCmd.startsWith("AT^SCFG=\"RADIO/BAND\",")) {
                strResult = "ERROR";
                String strBands = strCmd.substring(21);
                int iComma = strBands.indexOf(',');
                try {
                    int nPreferred = Integer.parseInt(strBands.substring(0, iComma));
                    int nAllowed = Integer.parseInt(strBands.substring(iComma + 1));
                    if (1 <= nPreferred && nPreferred <= 15 && 1 <= nAllowed && nAllowed <= 15) {
                        strBand = strBands;
                        strResult = "OK";
                    }
                } catch (RuntimeException e) {
                }
            } else if (strCmd.equals("AT^SAIC?")) {
                strAnswer = "^SAIC: " + strAudio + "\r\n";
            } else if (strCmd.startsWith("AT^SAIC=")) {
                strAudio = strLine.substring(8);
            } else if (strCmd.equals("AT^SMSO")) {
                strAnswer = "^SMSO: MS OFF\r\n";
                bOff = true;
            } else {
                // Any command not handled above and not starting with an entry of SET_UP gets
                // ERROR in this stub, even a standard command that a real module accepts, such as
                // AT+CSQ.
                strResult = "ERROR";
                for (int i = 0; i < SET_UP.length; i++) {
                    if (strCmd.startsWith(SET_UP[i])) {
                        strResult = "OK";
                    }
                }
            }
            return strLine + "\r\r\n" + strAnswer + "\r\n" + strResult + "\r\n";
        }
    }
}
