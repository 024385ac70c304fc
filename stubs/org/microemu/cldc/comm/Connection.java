/*
 * Stand-in for the module's serial port (a device) behind "comm:", which MicroEmulator's Connector
 * loads for that scheme. The port in the name (com0) maps to two files named by the system
 * properties comm.<port>.in (what the GPS sends) and comm.<port>.out (what the program writes);
 * a device node such as /dev/ttyUSB0 may be named in both.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, CommConnection {
    private int nBaudRate = 0;
    /**
     * Off by default here; CommConnection's default is blocking=on.
     */
    private boolean bBlocking = false;
    private InputStream in = null;
    private OutputStream out = null;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // comm:<port>;<parameter>=<value>;...
        String[] parts = name.substring(name.indexOf(':') + 1).split(";");
        // Only baudrate and blocking=on are read; other CommConnection parameters such as parity
        // and stopbits are ignored here.
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("baudrate=")) {
                nBaudRate = Integer.parseInt(parts[i].substring("baudrate=".length()));
            } else if (parts[i].equals("blocking=on")) {
                bBlocking = true;
            }
        }
        String strIn = System.getProperty("comm." + parts[0] + ".in");
        String strOut = System.getProperty("comm." + parts[0] + ".out");
        if (null == strIn || null == strOut) {
            throw new IOException("Port " + parts[0] + ": comm." + parts[0] + ".in and comm." + parts[0] + ".out are not set");
        }
        in = new FileInputStream(strIn);
        out = new FileOutputStream(strOut);
        return this;
    }

    public InputStream openInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                int b;
                // blocking, a read at the end of the data waits for more, as a serial line does
                while (0 > (b = in.read()) && bBlocking) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                return b;
            }

            public void close() throws IOException {
                in.close();
            }
        };
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() {
        return out;
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(out);
    }

    public int getBaudRate() {
        return nBaudRate;
    }

    public int setBaudRate(int baudrate) {
        int nOld = nBaudRate;
        nBaudRate = baudrate;
        return nOld;
    }

    public void close() throws IOException {
        in.close();
        out.close();
    }
}
