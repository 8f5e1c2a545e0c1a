/*
 * Holds one message for the printer: the zplCode string, a communication mode, a printer status, a
 * method name, an etiqueta value and a moreLabels flag. The fields can be replaced through
 * setters, except etiqueta and moreLabels, which are fixed at construction. The chngSt flag is
 * read once, because reading it also clears it.
 */
package com.example.libzplprinter.model;

public class MessagePrinter {
    private String zplCode;
    private CommMethod met;
    private boolean chngSt;
    private PrinterStatus printerStatus;
    private String methodName;
    /**
     * Final with no setter, so it keeps the value given to the constructor.
     */
    private final int etiqueta;
    private boolean moreLabels;

    public MessagePrinter(String zplCode, CommMethod met, boolean chngSt, PrinterStatus printerStatus,
                          String methodName, int etiqueta, boolean moreLabels) {
        this.zplCode = zplCode;
        this.met = met;
        this.chngSt = chngSt;
        this.printerStatus = printerStatus;
        this.methodName = methodName;
        this.etiqueta = etiqueta;
        this.moreLabels = moreLabels;
    }

    public boolean isMoreLabels() {
        return moreLabels;
    }

    public int getEtiqueta() {
        return etiqueta;
    }

    public String getZplCode() {
        return zplCode;
    }

    public void setZplCode(String zplCode) {
        this.zplCode = zplCode;
    }

    public CommMethod getMet() {
        return met;
    }

    public void setMet(CommMethod met) {
        this.met = met;
    }

    /**
     * Returns the stored flag and resets it to false, so two calls after setChngSt(true) yield
     * true, then false.
     */
    public boolean isChngSt() {
        boolean retval = chngSt;
        chngSt = false;
        return retval;
    }

    public void setChngSt(boolean chngSt) {
        this.chngSt = chngSt;
    }

    public PrinterStatus getPrinterStatus() {
        return printerStatus;
    }

    public void setPrinterStatus(PrinterStatus printerStatus) {
        this.printerStatus = printerStatus;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
