/*
 * Stand-in for the GSM module's flash file system (a device): "a:/<name>" is the file <name> in the
 * folder named by the system property flash.dir, or in the working directory when it is unset.
 */
package com.siemens.icm.io;

import java.io.FileInputStream;
import java.io.IOException;

public class File {
    private java.io.File file = null;
    private FileInputStream in = null;

    public File() {
    }

    public static boolean exists(String name) throws IOException {
        return local(name).exists();
    }

    public void open(String name) throws IOException {
        file = local(name);
        in = new FileInputStream(file);
    }

    public int length() throws IOException {
        return (int) file.length();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }

    private static java.io.File local(String name) {
        // System.getProperty(key, default) is not there under MicroEmulator's class loader
        String dir = System.getProperty("flash.dir");
        return new java.io.File(null == dir ? "." : dir, name.substring("a:/".length()));
    }
}
