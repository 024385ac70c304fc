/*
 * Stand-in for the GSM module's API (a device): thrown when the module takes no command.
 */
package com.siemens.icm.io;

public class ATCommandFailedException extends Exception {
    public ATCommandFailedException(String message) {
        super(message);
    }
}
