/*
 * Stand-in for the Sunmi built-in printer: it reports the status code it was made with and keeps
 * what it prints, for the run to read.
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public class SunmiPrinterService {

    private final int status;
    private final StringBuilder paper = new StringBuilder();

    public SunmiPrinterService(int status) {
        this.status = status;
    }

    /** What has been printed so far. */
    public String printed() {
        return paper.toString();
    }

    public int updatePrinterState() throws RemoteException {
        return status;
    }

    public void printerInit(Object callback) throws RemoteException {
    }

    public void printText(String text, Object callback) throws RemoteException {
        paper.append(text);
    }

    public void lineWrap(int lines, Object callback) throws RemoteException {
        paper.append("\n".repeat(lines));
    }
}
