/*
 * Callback interface the controller uses to report identification, calibration and printing
 * progress; getDiferencia returning 0 lets it declare printing finished.
 */
package com.example.libzplprinter.controller;

import com.example.libzplprinter.model.PrinterConfig;
import com.example.libzplprinter.model.PrinterConnection;

public interface PrinterControllerAdapter {
	public void printerConnectionsChanged(PrinterConnection printerConnection);
	public void printerConfigChanged(PrinterConfig printerConfig, String chip);
	public void reportBuffer(int buffer);
	public void reportBufferFull(boolean bufferFull);
	public void reportBatch(int batch);
	public int getDiferencia();
}
