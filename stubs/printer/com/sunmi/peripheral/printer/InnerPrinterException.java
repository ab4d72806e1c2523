/*
 * Stand-in for the Sunmi printer client library: the error of binding to the printer service.
 */
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
}
