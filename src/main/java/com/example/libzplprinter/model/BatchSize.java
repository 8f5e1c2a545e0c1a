package com.example.libzplprinter.model;

/**
 * Labels of one format sent to the printer: its total and those it still has to print.
 */
public class BatchSize {
    private int total;
    private int restantes;

    public BatchSize(int total, int restantes) {
        this.total = total;
        this.restantes = restantes;
    }

    public int getTotal() {
        return total;
    }

    public int getRestantes() {
        return restantes;
    }

    public void setRestantes(int restantes) {
        this.restantes = restantes;
    }

    public int getImpresas() {
        return total - restantes;
    }
}
