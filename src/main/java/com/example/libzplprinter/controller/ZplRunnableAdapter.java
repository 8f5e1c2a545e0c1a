/*
 * Callback contract through which ZplRunnable reports connection changes, each status transition
 * of its loop, and printer configuration changes.
 */
package com.example.libzplprinter.controller;

import com.example.libzplprinter.model.PrinterConfig;
import com.example.libzplprinter.model.PrinterConnection;
import com.example.libzplprinter.model.PrinterStatusGral;

public interface ZplRunnableAdapter {
    void printerConnectionsChanged(PrinterConnection printerConnection);
    void printerStatusChanged(PrinterStatusGral printerStatusGral);
    void printerConfigChanged(PrinterConfig printerConfig,String chip);
}
