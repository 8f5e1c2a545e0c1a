/*
 * Holds settings as plain fields filled through setters after construction; chip has no getter and
 * is only tested through compareChip.
 */
package com.example.libzplprinter.model;

public class PrinterConfig {
    private int readPower;
    private int writePower;
    private int posRfid;
    private String antena;
    private String chip;

    public PrinterConfig() {
    }

    public int getReadPower() {
        return readPower;
    }

    public void setReadPower(int readPower) {
        this.readPower = readPower;
    }

    public int getWritePower() {
        return writePower;
    }

    public void setWritePower(int writePower) {
        this.writePower = writePower;
    }

    public int getPosRfid() {
        return posRfid;
    }

    public void setPosRfid(int posRfid) {
        this.posRfid = posRfid;
    }

    public String getAntena() {
        return antena;
    }

    public void setAntena(String antena) {
        this.antena = antena;
    }

    public void setChip(String chip) {
        this.chip = chip;
    }

    /**
     * An empty stored chip matches any argument; otherwise compareTo must return 0, an exact
     * match, so "A1" matches "A1" but not "a1". setChip must run first, because chip starts out
     * null.
     */
    public boolean compareChip(String chip) {
        if (this.chip.length()==0) return true;
        if (this.chip.compareTo(chip)==0) return true;
        return false;
    }
}
