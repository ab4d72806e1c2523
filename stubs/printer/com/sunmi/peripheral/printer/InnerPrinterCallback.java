/*
 * Stand-in for the Sunmi printer client library (not served by any registry reached here):
 * what the app is told when the built-in printer service connects or goes away.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {

    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
