/*
 * Callback that receives a printer status code with its message and exception text.
 */
package com.example.libzplprinter.model;

public interface ZplPrinterListener {

    void printerStatusChanged(int statusCode, String statusMsg, String statusMsgException);
}
