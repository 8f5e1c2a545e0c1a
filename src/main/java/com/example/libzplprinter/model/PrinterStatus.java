/*
 * Lists printer states, each with a numeric code, a display message and an icono value, all
 * exposed through getters.
 */
package com.example.libzplprinter.model;

public enum PrinterStatus {
    error(-1, "Error",-1),
    ping(0, "Verificando...",0),
    conectar(1, "Conectando...",0),
    idle(2, "Conectada",1),
    pausa(3, "Pausa",0),
    printing(4, "Imprimiendo",1),
    calibrating(5, "Calibrando",1),
    pausePrinting(6, "Impresión en Pausa",0),
    finishPrinting(7, "Impresión finalizada",1),
    finishCalibrating(8, "Calibración finalizada",0),
    /**
     * Has the same message as conectar, so getMsg alone cannot tell the two apart.
     */
    finishConectar(9, "Conectando...",0),
    waitSleep(10, "Sleeping",0),
    extra(11, "Extra",0)
    ;


    private final int code;
    private final String msg;
    /**
     * Is -1, 0 or 1 across the constants, and -1 appears only on error.
     */
    private final int icono;

    PrinterStatus(int code, String msg, int icono) {
        this.code = code;
        this.msg = msg;
        this.icono = icono;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public int getIcono() {
        return icono;
    }
}
