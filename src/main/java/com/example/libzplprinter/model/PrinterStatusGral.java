/*
 * Tracks the current printer status with a message and exception text, starting at ping with both
 * texts empty.
 */
package com.example.libzplprinter.model;

public class PrinterStatusGral {
    private PrinterStatus status;
    private String msg;
    private String msgException;
    private boolean changes =false;

    public PrinterStatusGral() {
        status = PrinterStatus.ping;
        System.out.println("----------"+status.getMsg());
        this.msg = "";
        this.msgException = "";
    }
    public PrinterStatus getStatus() {
        return status;
    }

    /**
     * Sets changes only when the new status differs from the old one, and never clears it. Setting
     * the same status still prints a line.
     */
    public void setStatus(PrinterStatus status) {
        if (this.status!=status) changes=true;
        this.status = status;
        System.out.println("-----CHANGE-----"+status.getMsg());
    }

    public String getMsg() {
        return msg;
    }

    public String getMsgException() {
        return msgException;
    }

    public void setMsg(String msg, String msgException) {
        this.msg = msg;
        this.msgException = msgException;
    }

    public boolean isChanges() {
        return changes;
    }
}
