/*
 * Stand-in for the Sunmi printer client library and the built-in printer device: no printer is
 * attached until the run attaches one with attach(); an attached printer connects through the
 * callback on the main thread.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InnerPrinterManager {

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private volatile SunmiPrinterService printer;

    private InnerPrinterManager() {}

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /** Plugs a printer in; null unplugs it. */
    public void attach(SunmiPrinterService printer) {
        this.printer = printer;
    }

    /** False when no printer is attached; otherwise the callback hears of it on the main thread. */
    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        SunmiPrinterService attached = printer;
        if (attached == null) return false;
        new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(attached));
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
    }
}
