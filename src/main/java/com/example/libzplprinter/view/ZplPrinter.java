package com.example.libzplprinter.view;

import com.example.libzplprinter.controller.ZplRunnable;
import com.example.libzplprinter.controller.ZplRunnableAdapter;
import com.example.libzplprinter.model.CommMethod;
import com.example.libzplprinter.model.MessagePrinter;
import com.example.libzplprinter.model.PrinterConfig;
import com.example.libzplprinter.model.PrinterConnection;
import com.example.libzplprinter.model.PrinterStatus;
import com.example.libzplprinter.model.PrinterStatusGral;
import com.example.libzplprinter.model.ZplPrinterListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZplPrinter {
    private static ZplPrinter[] impresoras;                         //Instancias estáticas de la clase, mantienen la referencia de las impresoras entre llamadas

    private static int cantidad = 0;                                    //Cantidad de impresoras creadas en el proceso
    private final ZplRunnable zplRunnable;                             //Manejador de trabajos de impresora
    private final Thread thread;                                       //Hilo por el cual corre el procesador
    private final PrinterStatusGral printerStatusGral;                 //Clase que provee información actualizada sobre el estado de la impresora
    private final PrinterConnection printerConnection;                 //Clase que provee la conexión con la impresora de forma actualizada
    private final PrinterConfig printerConfig;                         //Clase que contiene la configuración actual de la impresora

    private final List<MessagePrinter> etiquetas;                      //Lista que contiene las etiquetas a imprimir

    private ZplPrinterListener zplPrinterListener = null;             //Listener al que se informan los cambios de estado

    private URL zplFile;                                              //Posición del archivo con el zpl de la etiqueta

    private final AtomicBoolean changesStatus = new AtomicBoolean(false);           //Bandera que indica si cambió /es el estado o mensajes desde el último get
    private final AtomicBoolean changesConnection = new AtomicBoolean(false);       //bandera que indica si hubo cambios en la conexión desde el último get
    private final AtomicBoolean changesConfig = new AtomicBoolean(false);           //Bandera que indica si hubo cambios en la configuración desde el último get


    /*--------------------------------------------------------------------------------------------
        Método estático para crear las instancias de este objeto, según el número de conexiones dadas.
            En la primera llamada se crea un objeto ZplPrinter por cada PrinterConnection recibido, se lo almacena
        en el array estático impresoras y se inicia su thread propio.
            En las llamadas siguientes no se crean nuevos objetos: se comparan las conexiones recibidas con las de los
        objetos existentes (hasta la menor de ambas cantidades) y se actualizan las que hayan cambiado.

        En cuanto a la coherencia de los datos, el objeto maneja los objetos printerStatusGral, printerConnection
     * y printerConfig, compartidos con el thread del ZplRunnable y con los comandos recibidos. Sobre ellos se pone
     * un semáforo para evitar inconsistencias.
     * Cada uno posee una bandera atómica que indica si hubo cambios desde la última consulta; los métodos get
     * devuelven el objeto solo si hubo cambios, y null en caso contrario.
     * @param printerConnections    conjunto de parámetros indicando cada dirección de red a la cual se conectará cada impresora.
     *-------------------------------------------------------------------------------------------*/
    public static ZplPrinter[] init_ZplPrinter(PrinterConnection... printerConnections){
        // cantidad stays 0 only until the first call with at least one connection. After that the
        // array size is fixed, and later calls never add or remove printers. A first call with no
        // arguments leaves cantidad at 0, so the next call creates the printers.
        if (cantidad == 0){
            cantidad = printerConnections.length;
            impresoras = new ZplPrinter[cantidad];
            for (int i = 0; i < cantidad; i++){
                impresoras[i] = new ZplPrinter(printerConnections[i]);
                impresoras[i].startThread();
            }
        }else{                                                                 //Se crearon instancias previas
            // Connections beyond the existing count are ignored, and printers without a matching
            // argument keep their current connection.
            for (int i = 0; i < printerConnections.length && i < cantidad; i++){
                impresoras[i].compareConnection(printerConnections[i]);      //Debo comparar la connection existente con la desada
            }
        }
        return impresoras;
    }


    /**
     * setZplPrinterListener : asigna el listener al que se informan los cambios de estado de la impresora
     *
     * @param zplPrinterListener :interface que recibe los cambios de estado
     */
    public void setZplPrinterListener(ZplPrinterListener zplPrinterListener) {
        this.zplPrinterListener = zplPrinterListener;
    }

    /**
     * compareConnection :  chequea que los parámetros existentes en el objeto printerConnection sean los de la nueva definición recibida
     * enn el parámetro printerConnectionR
     *
     * @param printerConnectionR : nuevo PrinterConnection que define los nuevos url, port y serial
     */
    private void compareConnection(PrinterConnection printerConnectionR) {
        // This is the same lock as in the printerConnectionsChanged callback, so a runnable update
        // and this comparison never interleave. getUrl and getSerial must be non-null on both
        // objects, since compareTo is called with them.
        synchronized (printerConnection){
            boolean changes = false;
            if (printerConnection.getUrl().compareTo(printerConnectionR.getUrl()) != 0){
                printerConnection.setUrl(printerConnectionR.getUrl());
                changes = true;
            }
            if (printerConnection.getPort() != printerConnectionR.getPort()){
                printerConnection.setPort(printerConnectionR.getPort());
                changes = true;
            }
            if (printerConnection.getSerial().compareTo(printerConnectionR.getSerial()) != 0){
                printerConnection.setSerial(printerConnectionR.getSerial());
                changes = true;
            }
            if (changes){
                // Called once however many fields changed, with the shared object and while still
                // locked.
                zplRunnable.connectionChanged(printerConnection);
            }
        }
    }

    /**
     * constructor privado, init_ZplPrinter se usa para llamarlo
     * @param printerConnection  objeto con los datos de conexión de la impresora, uurl, puerto y serial
     *
     */
    private ZplPrinter(PrinterConnection printerConnection){
        this.printerConnection = printerConnection;
        this.printerConfig = new PrinterConfig();

        this.printerStatusGral = new PrinterStatusGral();
        this.etiquetas = new ArrayList<>();

        // The runnable receives the connection values as they are now; later changes reach it only
        // through connectionChanged.
        zplRunnable = new ZplRunnable(printerConnection.getUrl(), printerConnection.getPort(), printerConnection.getSerial());      //Cerea zplRunnable
        thread = new Thread(zplRunnable, "Impresora");
        // The listener is registered here, before init_ZplPrinter starts the thread, so the
        // runnable has it from its first step.
        zplRunnable.addZplRunnableListener(new ZplRunnableAdapter(){                                                    //Nos conectamos para obtener informacion
            @Override
            public void printerConnectionsChanged(PrinterConnection printerConnectionR) {
                synchronized (printerConnection){
                    // Only dpm, version and model are taken from the runnable; url, port and
                    // serial stay as set by the constructor or compareConnection.
                    printerConnection.setDpm(printerConnectionR.getDpm());
                    printerConnection.setVersion(printerConnectionR.getVersion());
                    printerConnection.setModel(printerConnectionR.getModel());

                    changesConnection.set(true);
                }
            }

            @Override
            public void printerStatusChanged(PrinterStatusGral printerStatusGralR) {
                synchronized (printerStatusGral){
                    printerStatusGral.setStatus(printerStatusGralR.getStatus());
                    printerStatusGral.setMsg(printerStatusGralR.getMsg(), printerStatusGralR.getMsgException());
                    changesStatus.set(true);
                    if (zplPrinterListener != null) {
                        // The external listener is called while printerStatusGral is locked. Java
                        // monitors are reentrant, so it may call back into this class on the same
                        // thread, but it must not wait on another thread that needs this lock.
                        zplPrinterListener.printerStatusChanged(printerStatusGralR.getStatus().getCode(), printerStatusGralR.getMsg(), printerStatusGralR.getMsgException());
                    }
                }
            }

            @Override
            public void printerConfigChanged(PrinterConfig printerConfigR, String chip) {
                synchronized (printerConfig){
                    // The chip is not copied here; it keeps the value stored by calibrarRfid or
                    // calibrarRfidSimple.
                    printerConfig.setWritePower(printerConfigR.getWritePower());
                    printerConfig.setReadPower(printerConfigR.getReadPower());
                    printerConfig.setPosRfid(printerConfigR.getPosRfid());
                    printerConfig.setAntena(printerConfigR.getAntena());
                    changesConfig.set(true);
                }
            }
        });
    }

    /**
     * startThread: inicia la ejecución del thread, se llama desde init_ZplPrinter
     * luego de construir el objeto.
     */
    private void startThread(){
        thread.start();
    }

    //region Procesamiento de instrucciones hacia el thread


    /*---------------------------------------------------------------------------------------------
        CancelarTodo : cancela todo antes de seguir adelante
     * -------------------------------------------------------------------------------------------*/
    public void cancelarTodo(){
        // Every command checks the state and forwards to the runnable under the printerStatusGral
        // lock, and the status callback takes the same lock, so the state cannot change between
        // the check and the call. A rejection only sets a message and raises changesStatus, and
        // the caller sees it through getStatus.
        synchronized (printerStatusGral){
            switch (printerStatusGral.getStatus()){
                // Only these three states hold an operation that can be cancelled.
                case printing:
                case calibrating:
                case pausePrinting:
                   zplRunnable.setCancelAll();
                   break;
                default:
                    printerStatusGral.setMsg("No hay nada que cancelar", "Otro error");
                    changesStatus.set(true);
                   break;
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
        continueNext : usado para avanzar a un paso siguiente luego de alguno de los hitos que requiere intervención
     * del usuario para continuar.
     * ------------------------------------------------------------------------------------------*/
    public void continueNext(){
        synchronized (printerStatusGral){
            switch (printerStatusGral.getStatus()) {
                case finishCalibrating: case finishPrinting: case finishConectar:   case waitSleep:
                    zplRunnable.continueNext();
                    break;
                default:
                    printerStatusGral.setMsg("", "Otro error");
                    changesStatus.set(true);
                    break;
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
        sleepProcess : activa el flag en ZplRunnable para poner un hold en su ejecución si la impresora está
     * en estado idle o pausa. Devuelve true en esos estados y también en error, ping o conectar;
     * en cualquier otro estado devuelve false.
     * -------------------------------------------------------------------------------------------*/
    public boolean sleepProcess(){
        synchronized (printerStatusGral){
            if (printerStatusGral.getStatus() == PrinterStatus.idle || printerStatusGral.getStatus() == PrinterStatus.pausa){
                zplRunnable.setSleepProcess();
                return true;
            }else if (printerStatusGral.getStatus() == PrinterStatus.error || printerStatusGral.getStatus() == PrinterStatus.ping || printerStatusGral.getStatus() == PrinterStatus.conectar){
                return true;
            } else {
                printerStatusGral.setMsg("La impresora debe estar conectada y sin un proceso activo", "Otro error");
                changesStatus.set(true);
                return false;
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
        iniciarDelayedCutter : activa o desactiva el cortador automático de etiquetas
     * ------------------------------------------------------------------------------------------*/
    public void iniciarDelayedCutter(boolean cortador){
        synchronized (printerStatusGral){
            if(printerStatusGral.getStatus() ==PrinterStatus.idle){
                zplRunnable.cortadorAutomatico(cortador);
            }else {
                printerStatusGral.setMsg("La impresora debe estar desconectada", "Otro error");
                changesStatus.set(true);
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
        ChangeConfigParameters : instalación de nuevos parámetros de conexión con la impresora.
    * ------------------------------------------------------------------------------------------*/
    public void changeConfigParameters(String url, int port, String serial){
        synchronized (printerStatusGral){
            // New parameters are accepted only in error state. printerConnection is not updated
            // here, so getConnection keeps the old url, port and serial unless init_ZplPrinter
            // passes new ones.
            if(printerStatusGral.getStatus() ==PrinterStatus.error){
                zplRunnable.changeParams(url, port, serial);
            }else {
                printerStatusGral.setMsg("La impresora debe estar desconectada", "Otro error");
                changesStatus.set(true);
            }
        }
    }

    public void calibrarPapel(){
        synchronized (printerStatusGral){
            if(printerStatusGral.getStatus()==PrinterStatus.idle){
                zplRunnable.calibrarPapel();
            }else {
                printerStatusGral.setMsg("La impresora no está en espera", "Otro error");
                changesStatus.set(true);
            }
        }
    }

    public void setDarkness(int dark){
        synchronized (printerStatusGral){
            // The range 0 to 30 inclusive is checked before the state, so an out-of-range value is
            // reported even when the printer is busy.
            if (dark < 0 || dark > 30) {
                printerStatusGral.setMsg("El valor de opacidad deber ser un entero entre 0 y 30", "Otro error");
                changesStatus.set(true);
                return;
            }else {
                if (printerStatusGral.getStatus() == PrinterStatus.idle) {
                    zplRunnable.setDarkness(dark);
                } else {
                    printerStatusGral.setMsg("La impresora no está en espera", "Otro error");
                    changesStatus.set(true);
                }
            }
        }
    }

    public void setLabelOffet(int shift){
        synchronized (printerStatusGral){
            // Both bounds are inclusive: -120 and 120 pass, 121 is rejected.
            if (shift < -120 || shift > 120) {
                printerStatusGral.setMsg("El valor del desplazamiento debe ser un entero entre -120 y 120", "Otro error");
                changesStatus.set(true);
                return;
            }else {
                if (printerStatusGral.getStatus() == PrinterStatus.idle) {
                    zplRunnable.setLabelOffset(shift);
                } else {
                    printerStatusGral.setMsg("La impresora no está en espera", "Otro error");
                    changesStatus.set(true);
                }
            }
        }
    }

    public void setLabelShift(int shift){
        synchronized (printerStatusGral){
            if (shift < -120 || shift > 120) {
                printerStatusGral.setMsg("El valor del desplazamiento debe ser un entero entre -120 y 120", "Otro error");
                changesStatus.set(true);
                return;
            }else {
                if (printerStatusGral.getStatus() == PrinterStatus.idle) {
                    zplRunnable.setLabelShift(shift);
                } else {
                    printerStatusGral.setMsg("La impresora no está en espera", "Otro error");
                    changesStatus.set(true);
                }
            }
        }
    }

    public void setParams(int readPower, int writePower, String antenna, int rfidPos, int len){
        synchronized (printerStatusGral){
            // Read and write power must be 0 to 30 and rfidPos -30 to 999; antenna and len are
            // passed on unchecked.
            if (readPower < 0 || readPower > 30 || writePower < 0 || writePower > 30 || rfidPos < -30 || rfidPos > 999) {
                printerStatusGral.setMsg("Valores de parámetros fuera de rango", "Otro error");
                changesStatus.set(true);
                return;
            }else {
                if (printerStatusGral.getStatus() == PrinterStatus.idle) {
                    // printerConfig is updated only after the runnable accepts the values.
                    // printerConfig is locked inside printerStatusGral here, so any other place
                    // that holds both must take them in this order.
                    if (zplRunnable.setParams(readPower, writePower, antenna, rfidPos, len)) {
                        synchronized (printerConfig){
                            printerConfig.setAntena(antenna);
                            printerConfig.setReadPower(readPower);
                            printerConfig.setWritePower(writePower);
                            printerConfig.setPosRfid(rfidPos);
                            changesConfig.set(true);
                        }
                    }else {
                        printerStatusGral.setMsg("Valores de parámetros fuera de rango", "Otro error");
                        changesStatus.set(true);
                    }
                } else {
                    printerStatusGral.setMsg("La impresora no está en espera", "Otro error");
                    changesStatus.set(true);
                }
            }
        }
    }

    public void calibrarRfid(int start, int stop, String chip){
        // The chip is stored before the state check, so it remains even when the calibration is
        // rejected.
        synchronized (printerConfig){
            printerConfig.setChip(chip);
        }

        synchronized (printerStatusGral){
            if(printerStatusGral.getStatus()==PrinterStatus.idle){
                zplRunnable.calibarRfid(start, stop);
            }else {
                printerStatusGral.setMsg("La impresora no está en espera", "Otro error");
                changesStatus.set(true);
            }
        }
    }

    public void calibrarRfidSimple(String chip){
        synchronized (printerConfig){
            printerConfig.setChip(chip);
        }

        synchronized (printerStatusGral){
            if(printerStatusGral.getStatus()==PrinterStatus.idle){
                zplRunnable.calibarRfidSimple();
            }else {
                printerStatusGral.setMsg("La impresora no está en espera", "Otro error");
                changesStatus.set(true);
            }
        }
    }


    public void cortadorAutomatico(boolean cortador){
        synchronized (printerStatusGral){
            if(printerStatusGral.getStatus()==PrinterStatus.idle){
                zplRunnable.cortadorAutomatico(cortador);
            }else {
                printerStatusGral.setMsg("La impresora no está en espera", "Otro error");
                changesStatus.set(true);
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
        iniciarBufferEtiquetas : limpia el buffer de etiquetas para ingresar uno nuevo
     * -------------------------------------------------------------------------------------------*/
    public void iniciarBufferEtiquetas(URL zplFile){
        synchronized (printerStatusGral) {
            // The template, the runnable formats and the queued labels are reset together, and
            // only in idle.
            if (printerStatusGral.getStatus() == PrinterStatus.idle) {
                this.zplFile = zplFile;
                zplRunnable.resetFormatos();
                etiquetas.clear();
            } else {
                printerStatusGral.setMsg("La impresora no está en espera", "Otro error");
                changesStatus.set(true);
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
        agregarEtiqueta : lee el zpl, reemplaza cada clave del mapa por su valor y agrega la etiqueta al buffer.
     * La clave "%cant" indica además la cantidad de copias (1 si no es un entero válido o no está).
     * -------------------------------------------------------------------------------------------*/
    public void agregarEtiqueta(HashMap<String, String> hashMap){
        synchronized (printerStatusGral) {
            if (printerStatusGral.getStatus() == PrinterStatus.idle) {
                try (InputStream inputStream = zplFile.openStream()) {
                    // Requires a previous iniciarBufferEtiquetas with a non-null URL. The file is
                    // reopened and read for each label while the status lock is held, so runnable
                    // status callbacks wait until reading ends.
                    // No charset is given, so the template is decoded with the platform default.
                    BufferedReader buf = new BufferedReader(new InputStreamReader(inputStream));
                    String line = buf.readLine();
                    StringBuilder sb = new StringBuilder();
                    int batch = 0;
                    while (line != null){
                        // batch is reset on every line, but the map is the same for every line, so
                        // the final value only depends on whether "%cant" is present and parses.
                        batch = -1;
                        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                            // Every key is replaced in every line in HashMap iteration order,
                            // which is unspecified, so keys that overlap one another can give
                            // different text between runs. The "%cant" placeholder is also
                            // substituted into the label text.
                            line = line.replace(entry.getKey(), entry.getValue());
                            if (entry.getKey().compareTo("%cant") == 0){
                                try{
                                    batch = Integer.parseInt(entry.getValue());
                                }catch (NumberFormatException e){
                                    batch = 1;
                                    e.printStackTrace();
                                }
                            }
                        }
                        sb.append(line).append("\n");
                        line = buf.readLine();
                    }
                    // An empty template never enters the loop, so batch stays 0 and the label is
                    // queued with 0 copies. Without a "%cant" key batch is -1 and becomes 1;
                    // "%cant"="5" gives 5, and "%cant"="abc" gives 1.
                    etiquetas.add(new MessagePrinter(sb.toString(), CommMethod.send, false, PrinterStatus.printing, "", (batch == -1? 1 : batch), true));
                } catch (IOException e) {
                    printerStatusGral.setMsg("Error de lectura en archivo", e.getMessage());
                    changesStatus.set(true);
                }
            } else {
                printerStatusGral.setMsg("La impresora no está en espera", "Otro error");
                changesStatus.set(true);
            }
        }
    }

    /* ---------------------------------------------------------------------------------------------
        imprimirEtiquetas: accede al listado de etiquetas y lo envía al zplrunnable
     * -------------------------------------------------------------------------------------------*/
    public int imprimirEtiquetas(){
        // -1 means nothing was forwarded, because the state is not idle or the list is empty;
        // otherwise the value comes from the runnable.
        int formatosTotales = -1;
        synchronized (printerStatusGral) {
            if (printerStatusGral.getStatus() == PrinterStatus.idle) {
                if (etiquetas.size() > 0) {
                    // The same list instance is passed on; only iniciarBufferEtiquetas empties it.
                    formatosTotales = zplRunnable.imprimirEtiquetas(etiquetas);
                } else {
                    printerStatusGral.setMsg("No hay etiquetas para imprimir", "Otro error");
                    changesStatus.set(true);
                }
            } else {
                printerStatusGral.setMsg("La impresora no está en espera", "Otro error");
                changesStatus.set(true);
            }
        }
        return formatosTotales;
    }

    //endregion

    public PrinterStatusGral getStatus(){
        PrinterStatusGral printerStatusGralR = null;
        // Returns the shared live object, not a copy, or null when nothing changed since the
        // previous call. The flag is read and cleared in two steps, so two concurrent callers can
        // both receive the object.
        if (changesStatus.get()){
            changesStatus.set(false);
            synchronized (printerStatusGral) {
                printerStatusGralR = printerStatusGral;
            }
        }
        return printerStatusGralR;
    }

    public PrinterConnection getConnection(){
        PrinterConnection printerConnectionR = null;
        // Same rule as getStatus: the live object, or null when unchanged.
        if (changesConnection.get()) {
            changesConnection.set(false);
            synchronized (printerConnection) {
                printerConnectionR = printerConnection;
            }
        }
        return printerConnectionR;
    }

    public PrinterConfig getConfig(){
        PrinterConfig printerConfigR = null;
        // Same rule as getStatus: the live object, or null when unchanged.
        if (changesConfig.get()) {
            changesConfig.set(false);
            synchronized (printerConfig) {
                printerConfigR = printerConfig;
            }
        }
        return printerConfigR;
    }

    public int getImpresas()
    {
        synchronized (printerStatusGral){
            // Outside printing and pausePrinting the result is -1 and a message is set.
            if (printerStatusGral.getStatus() == PrinterStatus.printing || printerStatusGral.getStatus() == PrinterStatus.pausePrinting)
            {
                return zplRunnable.getImpresas();
            }else {
                printerStatusGral.setMsg("La impresora no está imprimiendo", "Otro error");
                changesStatus.set(true);
                return -1;
            }
        }
    }

    public void finalizar(){
        // Blocks until the printer thread ends. No lock is held here, so pending callbacks can
        // still finish.
        zplRunnable.finalizar();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void reconnect() {
        synchronized (printerStatusGral){
            // A retry is requested only in error state.
            if(printerStatusGral.getStatus() ==PrinterStatus.error){
                zplRunnable.setRetry();
            }else {
                printerStatusGral.setMsg("La impresora no está en error", "Otro error");
                changesStatus.set(true);
            }
        }
    }

    public String getModel(){
        String model;
        // Locked so the model is not read while the callback is updating it.
        synchronized (printerConnection){
            model = printerConnection.getModel();
        }
        return model;
    }

}
