/*
 * Holds where one printer is reached (host or address, TCP port) and the serial it must report,
 * plus its model, firmware version and dpm. The constructor fills only the first three; model,
 * version and dpm stay null until set, which the library does after identifying the printer. Every
 * field has a plain getter and setter with no checks.
 */
package com.example.libzplprinter.model;

public class PrinterConnection {
    private String url;
    private int port;
    private String serial;
    private String model;
    private String version;
    private String dpm;

    public PrinterConnection(String url, int port, String serial) {
        this.url = url;
        this.port = port;
        this.serial = serial;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDpm() {
        return dpm;
    }

    public void setDpm(String dpm) {
        this.dpm = dpm;
    }
}
