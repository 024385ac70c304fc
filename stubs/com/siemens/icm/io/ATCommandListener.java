/*
 * Stand-in for the GSM module's API (a device): the listener that an ATCommand hands each URC to.
 */
package com.siemens.icm.io;

public interface ATCommandListener {
    void ATEvent(String Event);

    void RINGChanged(boolean SignalState);

    void DCDChanged(boolean SignalState);

    void DSRChanged(boolean SignalState);

    void CONNChanged(boolean SignalState);
}
