/*
 * Runs one printer connection on a worker thread as a state machine keyed on the status held in
 * PrinterStatusGral. Each pass of run() picks an action for the current status and hands a
 * MessagePrinter to PrinterController.procesarGenericMessage. When the processed message reports a
 * change, the loop copies its status and the controller's error text into PrinterStatusGral and
 * notifies the ZplRunnableAdapter listener. Other threads steer the loop only through atomic flags
 * (cancel, continue, retry, connection change, stop) and by queuing messages on
 * QueuMessagePrinter, which every access in this class locks. The public command methods build ZPL
 * strings and queue them; they are sent only when run() reaches a status that dequeues them.
 */
package com.example.libzplprinter.controller;

import com.example.libzplprinter.model.CommMethod;
import com.example.libzplprinter.model.MessagePrinter;
import com.example.libzplprinter.model.PrinterConfig;
import com.example.libzplprinter.model.PrinterConnection;
import com.example.libzplprinter.model.PrinterStatus;
import com.example.libzplprinter.model.PrinterStatusGral;
import com.example.libzplprinter.model.QueuMessagePrinter;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZplRunnable implements Runnable {

    /**
     * Queued first by imprimirEtiquetas with PrinterStatus.printing as its target status, ahead of
     * the caller's labels.
     */
    private static final String DUMMY="^XA^XZ";

    /**
     * Query commands are sent with send_receive so the controller reads a reply; each is paired
     * with a handler name such as verificarSerial or checkPrinterStatus.
     */
    private static final String GET_IDPRINTER="~HI";
    private static final String GET_SERIAL="~HQSN";
    private static final String GET_STATUS="~HQES";
    private static final String GET_PSTATUS="~HS";

    private static final String CANCEL_PRINT="~JA";
    private static final String CALIBRAR_PAPEL="~JC";
    private static final String PRINTER_DARK="~SD";

    private final PrinterStatusGral printerStatusGral;

    /**
     * Antenna names that setParams accepts. Matching is exact and case-sensitive, so "a1" is
     * rejected.
     */
    private final String[] antennaArray={
            "A1","A2","A3","A4",
            "B1","B2","B3","B4",
            "C1","C2","C3","C4",
            "D1","D2","D3","D4",
            "E1","E2","E3","E4"
    };

    /**
     * Cleared only by finalizar; run() finishes the current pass and then leaves the loop.
     */
    private final AtomicBoolean loop;
    /**
     * Set by continueNext and reset by the finish and waitSleep states when they move to idle.
     */
    private final AtomicBoolean contNext;
    private final QueuMessagePrinter queuMessagePrinter;
    private final PrinterController printerController;
    /**
     * Only one listener is kept, and a later addZplRunnableListener replaces it. It may be null,
     * so every notification checks it first.
     */
    private ZplRunnableAdapter listener;

    /**
     * Acted on only in the printing, calibrating and pausePrinting states; in other states it
     * stays set until one of those is reached.
     */
    private final AtomicBoolean cancelAll=new AtomicBoolean(false);
    /**
     * Checked after every switch pass, whatever the current status.
     */
    private final AtomicBoolean connChang=new AtomicBoolean(false);
    /**
     * Read only while the status is error.
     */
    private final AtomicBoolean retry=new AtomicBoolean(false);

    public ZplRunnable(String url,int port,String serial){
        loop=new AtomicBoolean(true);
        contNext=new AtomicBoolean(false);
        printerStatusGral=new PrinterStatusGral();
        printerController=new PrinterController(url,port,serial);
        queuMessagePrinter=new QueuMessagePrinter();
        // Forwards controller events. Buffer counters are written under the queue lock because the
        // printing state reads them under the same lock when pacing labels.
        printerController.addPrinterControllerListener(new PrinterControllerAdapter() {
            @Override
            public void printerConnectionsChanged(PrinterConnection printerConnection) {
                if (listener!=null)
                    listener.printerConnectionsChanged(printerConnection);
            }

            @Override
            public void printerConfigChanged(PrinterConfig printerConfig,String chip) {
                if (listener!=null)
                    listener.printerConfigChanged(printerConfig,chip);
            }

            @Override
            public void reportBuffer(int buffer) {
                synchronized(queuMessagePrinter) {
                    queuMessagePrinter.setEtiquetasBuffer(buffer);
                }
            }

            @Override
            public void reportBufferFull(boolean bufferFull) {
                synchronized (queuMessagePrinter) {
                    queuMessagePrinter.setBufferFull(bufferFull);
                }
            }

            @Override
            public void reportBatch(int batch) {
                synchronized (queuMessagePrinter) {
                    queuMessagePrinter.setEtiquetasBatch(batch);
                }
            }

            @Override
            public int getDiferencia() {
                synchronized(queuMessagePrinter){
                    return queuMessagePrinter.getDiferencia();
                }
            }
        });

    }

    public void addZplRunnableListener(ZplRunnableAdapter listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        while (loop.get()){
            switch(printerStatusGral.getStatus()){
                // Stays in error until setRetry. A retry resets the ping counter and empties the
                // queue, so pending jobs are dropped, then restarts at ping.
                case error:
                    if (retry.get()) {
                        retry.set(false);
                        printerController.resetPingTries();
                        synchronized(queuMessagePrinter){
                            queuMessagePrinter.emptyMessageQueu();
                        }
                        printerStatusGral.setStatus(PrinterStatus.ping);
                        printerStatusGral.setMsg("","");
                        if (listener!=null)
                            listener.printerStatusChanged(printerStatusGral);
                    }
                    break;
                case ping:
                    // A successful ping restores the try counter and moves to conectar. A failure
                    // decrements it; when the returned count reaches zero or below, the
                    // controller's error is published as error status. Otherwise the loop waits
                    // and pings again on the next pass.
                    if (printerController.pingPrinter()){
                        printerController.setPingTries();
                        printerStatusGral.setStatus(PrinterStatus.conectar);
                        printerStatusGral.setMsg("","");
                        if (listener!=null)
                            listener.printerStatusChanged(printerStatusGral);
                    }else{
                        int tries=printerController.decreasePingTries();
                        if (tries<=0){
                            printerStatusGral.setStatus(PrinterStatus.error);
                            printerStatusGral.setMsg(printerController.getMessageError(),printerController.getMessageStackTrace());
                            if (listener!=null)
                                listener.printerStatusChanged(printerStatusGral);
                        }else{
                            sleepThread();
                        }
                    }
                    break;
                case conectar:
                    MessagePrinter msg;
                    // Checks the serial first. If the serial handler marks a status change, the id
                    // query is skipped. Otherwise the same message object is reused for the id
                    // query with finishConectar as its target.
                    if (printerController.conectPrinter()) {
                        //obtener serial y comparar con el serial de la conexion
                        msg = new MessagePrinter(GET_SERIAL, CommMethod.send_receive, false, PrinterStatus.conectar, "verificarSerial", 0, false);
                        printerController.procesarGenericMessage(msg);

                        if (!msg.isChngSt()) {
                            //obtener el getIdPrinter
                            msg.setZplCode(GET_IDPRINTER);
                            msg.setMethodName("getIdPrinter");
                            msg.setPrinterStatus(PrinterStatus.finishConectar);
                            printerController.procesarGenericMessage(msg);
                        }
                        // Takes whatever status the last processed message carries. The status and
                        // error text are published even on success, where both messages may be
                        // empty.
                        printerStatusGral.setStatus(msg.getPrinterStatus());
                    }else{
                        printerStatusGral.setStatus(PrinterStatus.error);
                    }
                    printerStatusGral.setMsg(printerController.getMessageError(),printerController.getMessageStackTrace());
                    if (listener!=null)
                        listener.printerStatusChanged(printerStatusGral);
                    break;
                case idle:
                    // Sends one queued message, or polls status with checkPrinterStatus when the
                    // queue is empty, so printer changes are still detected while idle. The
                    // message's target status takes effect only if processing marks a change.
                    synchronized(queuMessagePrinter){
                        msg=queuMessagePrinter.getNextMessage();
                    }
                    if (msg==null){
                        msg=new MessagePrinter(GET_STATUS,CommMethod.send_receive,false,PrinterStatus.idle, "checkPrinterStatus",0,false);
                    }
                    printerController.procesarGenericMessage(msg);
                    sleepThread();
                    if (msg.isChngSt()){
                        System.out.println("change state "+msg.getPrinterStatus().getMsg());
                        printerStatusGral.setStatus(msg.getPrinterStatus());
                        printerStatusGral.setMsg(printerController.getMessageError(),printerController.getMessageStackTrace());
                        if (listener!=null)
                            listener.printerStatusChanged(printerStatusGral);
                    }
                    break;
                case pausa:
                    synchronized(queuMessagePrinter){
                        msg=queuMessagePrinter.getNextMessage();
                    }
                    if (msg==null){
                        msg=new MessagePrinter(GET_STATUS,CommMethod.send_receive,false,PrinterStatus.pausa, "checkPrinterStatus",0,false);
                    }else {
                        // While paused, only a waitSleep message from the queue is sent; any other
                        // message is replaced by a status poll on this pass.
                        if (msg.getPrinterStatus()!=PrinterStatus.waitSleep){
                            msg=new MessagePrinter(GET_STATUS,CommMethod.send_receive,false,PrinterStatus.pausa, "checkPrinterStatus",0,false);
                        }
                    }
                    printerController.procesarGenericMessage(msg);
                    sleepThread();
                    if (msg.isChngSt()){
                        printerStatusGral.setStatus(msg.getPrinterStatus());
                        printerStatusGral.setMsg(printerController.getMessageError(),printerController.getMessageStackTrace());
                        if (listener!=null)
                            listener.printerStatusChanged(printerStatusGral);
                    }
                    break;
                case printing:
                    // Order of choice: a pending cancel wins, then a full buffer forces a status
                    // poll, and only then is the next queued message considered.
                    System.out.println("printing.......................");
                    if (cancelAll.get()){
                        cancelAll.set(false);
                        synchronized(queuMessagePrinter){
                            queuMessagePrinter.emptyMessageQueu();
                            // The cancel empties the queue and sends CANCEL_PRINT with idle as its
                            // target status.
                            msg=new MessagePrinter(CANCEL_PRINT,CommMethod.send,true,PrinterStatus.idle,"",0,false);
                        }
                    }else{
                        boolean bufferFull;
                        synchronized(queuMessagePrinter){
                            bufferFull=queuMessagePrinter.isBufferFull();
                        }
                        if (bufferFull)
                            msg=new MessagePrinter(GET_PSTATUS,CommMethod.send_receive,false,PrinterStatus.printing, "checkPrinterStatusPrinting",0,true);
                        else{
                            int nextCant;
                            int bufCant;
                            synchronized(queuMessagePrinter){
                                nextCant=queuMessagePrinter.getCantEtiquetasSiguientes();
                                bufCant=queuMessagePrinter.getEtiquetasEnBuffer();

                                // Paces labels by the printer's buffer count. At 10 or fewer, the
                                // next message is always sent. Above 10, it is sent only if
                                // buffered plus next labels stay under 70. Example: bufCant 40 and
                                // nextCant 25 gives 65, so it sends; with nextCant 35 the total is
                                // 75, so it polls instead.
                                if (bufCant<=10){
                                    msg=queuMessagePrinter.getNextMessage();
                                }else{
                                    if ((bufCant+nextCant)<70){  //limite de 70 etiquetas entre buffer y siguientes
                                        msg=queuMessagePrinter.getNextMessage();
                                    }else{
                                        //si me va a rebasar el pool chekeo status
                                        msg=new MessagePrinter(GET_PSTATUS,CommMethod.send_receive,false,PrinterStatus.printing, "checkPrinterStatusPrinting",0,true);
                                    }
                                }
                            }

                            // An empty queue falls back to a poll whose last constructor argument
                            // is false, unlike the polls above.
                            if (msg==null)
                                msg=new MessagePrinter(GET_PSTATUS,CommMethod.send_receive,false,PrinterStatus.printing, "checkPrinterStatusPrinting",0,false);
                        }
                    }
                    printerController.procesarGenericMessage(msg);
                    sleepThread();
                    if (msg.isChngSt()){
                        // An error while printing first tries to reconnect. If that works, the
                        // status stays printing and the loop retries after another pause. Only a
                        // failed reconnect publishes error.
                        if (msg.getPrinterStatus()== PrinterStatus.error){
                            if (printerController.conectPrinter()){
                                sleepThread();
                            }else{
                                printerStatusGral.setStatus(msg.getPrinterStatus());
                                printerStatusGral.setMsg(printerController.getMessageError(),printerController.getMessageStackTrace());
                                if (listener!=null)
                                    listener.printerStatusChanged(printerStatusGral);
                            }
                        }else{
                            printerStatusGral.setStatus(msg.getPrinterStatus());
                            printerStatusGral.setMsg(printerController.getMessageError(),printerController.getMessageStackTrace());
                            if (listener!=null)
                                listener.printerStatusChanged(printerStatusGral);
                        }
                    }
                    break;
                // Without a cancel, the queue is emptied on every pass. The loop then sends
                // nothing and only receives, letting checkCalibrationStatus read the calibration
                // result.
                case calibrating:
                    if (cancelAll.get()){
                        cancelAll.set(false);
                        synchronized(queuMessagePrinter){
                            queuMessagePrinter.emptyMessageQueu();
                            msg=new MessagePrinter(CANCEL_PRINT,CommMethod.send,true,PrinterStatus.idle,"",0,false);
                        }
                    }else{
                        synchronized(queuMessagePrinter){
                            queuMessagePrinter.emptyMessageQueu();
                        }
                        msg=new MessagePrinter("",CommMethod.receive,false,PrinterStatus.calibrating, "checkCalibrationStatus",0,false);
                    }
                    printerController.procesarGenericMessage(msg);
                    sleepThread();
                    if (msg.isChngSt()){
                        // Same reconnect-first rule as printing. A successful reconnect leaves the
                        // status unchanged without an extra pause.
                        if (msg.getPrinterStatus()== PrinterStatus.error){
                            if (!printerController.conectPrinter()){
                                printerStatusGral.setStatus(msg.getPrinterStatus());
                                printerStatusGral.setMsg(printerController.getMessageError(),printerController.getMessageStackTrace());
                                if (listener!=null)
                                    listener.printerStatusChanged(printerStatusGral);
                            }
                        }else{
                            printerStatusGral.setStatus(msg.getPrinterStatus());
                            printerStatusGral.setMsg(printerController.getMessageError(),printerController.getMessageStackTrace());
                            if (listener!=null)
                                listener.printerStatusChanged(printerStatusGral);
                        }
                    }
                    break;
                // Polls with printing as the target status. The last flag is true only while
                // labels are still pending (nextCant > 0).
                case pausePrinting:
                    if (cancelAll.get()){
                        cancelAll.set(false);
                        synchronized(queuMessagePrinter){
                            queuMessagePrinter.emptyMessageQueu();
                            msg=new MessagePrinter(CANCEL_PRINT,CommMethod.send,true,PrinterStatus.idle,"",0,false);
                        }
                    }else{
                        int nextCant;
                        synchronized(queuMessagePrinter){
                            nextCant=queuMessagePrinter.getCantEtiquetasSiguientes();
                        }
                        // Example: with nextCant 0 the flag is false; with nextCant 3 it is true.
                        msg=new MessagePrinter(GET_PSTATUS,CommMethod.send_receive,false,PrinterStatus.printing, "checkPrinterStatusPrinting",0,nextCant>0);
                    }
                    printerController.procesarGenericMessage(msg);
                    sleepThread();
                    if (msg.isChngSt()){
                        if (msg.getPrinterStatus()== PrinterStatus.error){
                            if (printerController.conectPrinter()){
                                sleepThread();
                            }else{
                                printerStatusGral.setStatus(msg.getPrinterStatus());
                                printerStatusGral.setMsg(printerController.getMessageError(),printerController.getMessageStackTrace());
                                if (listener!=null)
                                    listener.printerStatusChanged(printerStatusGral);
                            }
                        }else{
                            printerStatusGral.setStatus(msg.getPrinterStatus());
                            printerStatusGral.setMsg(printerController.getMessageError(),printerController.getMessageStackTrace());
                            if (listener!=null)
                                listener.printerStatusChanged(printerStatusGral);
                        }
                    }
                    break;
                // Finished jobs wait here without sending anything until continueNext, then return
                // to idle with cleared messages.
                case finishPrinting:
                case finishCalibrating:
                    if (contNext.get()) {
                        contNext.set(false);
                        printerStatusGral.setStatus(PrinterStatus.idle);
                        printerStatusGral.setMsg("", "");
                        if (listener != null)
                            listener.printerStatusChanged(printerStatusGral);
                    }
                    break;
                // A finished connection or a waitSleep also waits for continueNext, so after
                // connecting the loop reaches idle only on request.
                case finishConectar:
                case waitSleep:
                    if (contNext.get()) {
                        contNext.set(false);
                        printerStatusGral.setStatus(PrinterStatus.idle);
                        printerStatusGral.setMsg("", "");
                        if (listener != null)
                            listener.printerStatusChanged(printerStatusGral);
                    }
                    break;
            }

            if (connChang.get()){
                connChang.set(false);
                // Disconnects only when the status code is above conectar's, the states where a
                // connection may be open. The loop then restarts from ping with the parameters
                // already given to the controller.
                if (printerStatusGral.getStatus().getCode()>PrinterStatus.conectar.getCode()){
                    printerController.desconectarPrinter();
                }
                printerStatusGral.setStatus(PrinterStatus.ping);
                printerStatusGral.setMsg("","");
                if (listener!=null)
                    listener.printerStatusChanged(printerStatusGral);
            }

        }
        // On exit, the same code comparison decides whether to close the connection.
        if (printerStatusGral.getStatus().getCode()>PrinterStatus.conectar.getCode()){
            printerController.desconectarPrinter();
        }
    }

    /**
     * Fixed 500 ms pause between printer exchanges. An interrupt is printed and the loop carries
     * on.
     */
    private void sleepThread(){
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the queue under its lock, like every other access in this class.
     */
    public void resetFormatos(){
        synchronized (queuMessagePrinter) {
            queuMessagePrinter.resetFormatos();
        }
    }

    public void setCancelAll(){
        cancelAll.set(true);
    }

    public void continueNext(){
        contNext.set(true);
    }

    /**
     * Queued with idle as its target status; it is sent when the loop dequeues it in idle or
     * printing.
     */
    public void calibrarPapel(){
        synchronized(queuMessagePrinter){
            queuMessagePrinter.addMessagetoQueu(new MessagePrinter(CALIBRAR_PAPEL,CommMethod.send,false, PrinterStatus.idle,"",0,false));
        }
    }

    /**
     * Updates the controller's connection but leaves connChang unset, unlike connectionChanged, so
     * run() does not go back to ping.
     */
    public void changeParams(String url,int port,String serial ){
        printerController.changeConnection(new PrinterConnection(url,port,serial));
    }

    /**
     * Example: dark 15 yields "~SD15".
     */
    public void setDarkness(int dark){
        synchronized(queuMessagePrinter) {
            queuMessagePrinter.addMessagetoQueu(new MessagePrinter(String.format(Locale.getDefault(),"%s%d",PRINTER_DARK,dark),CommMethod.send,false, PrinterStatus.idle,"",0,false));
        }
    }

    /**
     * Example: shift -20 yields "^XA^LS-20^XZ".
     */
    public void setLabelOffset(int shift){
        synchronized(queuMessagePrinter) {
            queuMessagePrinter.addMessagetoQueu(new MessagePrinter(String.format(Locale.getDefault(),"^XA^LS%d^XZ",shift),CommMethod.send,false, PrinterStatus.idle,"",0,false));
        }
    }

    public void setLabelShift(int shift){
        synchronized(queuMessagePrinter){
            queuMessagePrinter.addMessagetoQueu(new MessagePrinter(String.format(Locale.getDefault(),"^XA^LT%d^XZ",shift),CommMethod.send,false, PrinterStatus.idle,"",0,false));
        }
    }

    /**
     * Returns false and queues nothing for an antenna not in antennaArray.
     */
    public boolean setParams(int readPower, int writePower, String antenna, int rfidPos,int len){
        boolean found=false;
        // compareTo with a null antenna throws NullPointerException before any matching.
        for (String an:antennaArray){
            if (an.compareTo(antenna)==0){
                found=true;
                break;
            }
        }

        if (found){
            String dir;
            // The sign picks the direction letter and the magnitude follows: -5 gives "B5", 12
            // gives "F12", 0 gives "F0".
            if (rfidPos<0)
                dir=String.format(Locale.getDefault(),"B%d",Math.abs(rfidPos));
            else
                dir=String.format(Locale.getDefault(),"F%d",rfidPos);

            synchronized(queuMessagePrinter) {
                // Example: readPower 10, writePower 20, antenna "A1", rfidPos -5 and len 4 yield
                // "^XA^RW10,20,A1^FS^RS8,B5,4,2,E,S^XZ".
                queuMessagePrinter.addMessagetoQueu(new MessagePrinter(
                        String.format(
                                Locale.getDefault(),
                                "^XA^RW%d,%d,%s^FS^RS8,%s,%d,2,E,S^XZ",
                                readPower,
                                writePower,
                                antenna,
                                dir,
                                len
                        ),
                        CommMethod.send,
                        false,
                        PrinterStatus.idle,
                        "",
                        0,
                        false
                ));

            }
        }
        return found;
    }


    /**
     * Each bound in -30..999 becomes a direction letter plus its magnitude; a bound outside that
     * range is left empty. Example: start -10 and stop 1000 yield "^XA^HR,,B10,,^XZ". The message
     * targets calibrating, so sending it can move the loop into the calibrating state.
     */
    public void calibarRfid(int start,int stop){
        System.out.println("calibrar RFID start stop");
        /*
            ^XA^HR,,inicio,fin,^XZ
            inicio y fin con direccion F o B
            fuera del rango se pasan vacios
         */

            /*
            definir direccion e inicio y final
                -30 a +999
             */
            String startString;
            if (start<-30||start>999){
                //no se agrega
                startString="";
            }else{
                startString=String.format(Locale.getDefault(),"%s%d",start<0?"B":"F",Math.abs(start));
            }

            String stopString;
            if (stop<-30||stop>999){
                //no se agrega
                stopString="";
            }else{
                stopString=String.format(Locale.getDefault(),"%s%d",stop<0?"B":"F",Math.abs(stop));
            }

            synchronized(queuMessagePrinter){
                queuMessagePrinter.addMessagetoQueu(new MessagePrinter(String.format(Locale.getDefault(),"^XA^HR,,%s,%s,^XZ",startString,stopString),CommMethod.send_receive,true,PrinterStatus.calibrating,"checkCalibrationStatus",0,false));
            }
    }

    /**
     * Same as calibarRfid but without bounds, and with the same calibrating target status.
     */
    public void calibarRfidSimple(){
        System.out.println("calibrar RFID Simple");
        synchronized(queuMessagePrinter){
            queuMessagePrinter.addMessagetoQueu(new MessagePrinter("^XA^HR^XZ",CommMethod.send_receive,true,PrinterStatus.calibrating,"checkCalibrationStatus",0,false));
        }
    }

    /**
     * true puts "D" into ^MM and false puts "T".
     */
    public void cortadorAutomatico(boolean cortador){
        synchronized(queuMessagePrinter) {
            queuMessagePrinter.addMessagetoQueu(new MessagePrinter(String.format(Locale.getDefault(),"^XA^MM%s^XZ",cortador?"D":"T"),CommMethod.send,false, PrinterStatus.idle,"",0,false));
        }
    }

    /**
     * Everything is queued in one locked block, so run() cannot dequeue part of a job before the
     * rest is added. The return value is getFormatosTotales, read inside that same lock.
     */
    public int imprimirEtiquetas(List<MessagePrinter> etiquetas){
        int formatosTotales;
        /*
            arranco con un formato vacio
            cada 10 etiquetas leo status
        */
        synchronized(queuMessagePrinter) {
            queuMessagePrinter.addMessagetoQueu(new MessagePrinter(DUMMY,CommMethod.send,true,PrinterStatus.printing,"",0,true));
            for (int i = 0; i <etiquetas.size() ; i++) {
                queuMessagePrinter.addMessagetoQueu(etiquetas.get(i));
                // Adds a status poll after the labels at indexes 10, 20 and so on. Example: 25
                // labels get polls after index 10 and index 20, so 1 + 25 + 2 = 28 messages are
                // queued.
                if ((i%10==0)&&(i!=0))
                    queuMessagePrinter.addMessagetoQueu(new MessagePrinter(GET_PSTATUS,CommMethod.send_receive,false,PrinterStatus.printing, "checkPrinterStatusPrinting",0,true));
            }
            formatosTotales=queuMessagePrinter.getFormatosTotales();
        }
        return formatosTotales;
    }

    /**
     * The stop takes effect only at the top of the next pass, after any current exchange and pause
     * finish.
     */
    public void finalizar(){
        loop.set(false);
    }

    /**
     * The controller is updated before the flag, so when run() sees the flag and returns to ping,
     * the new parameters are already in place.
     */
    public void connectionChanged(PrinterConnection printerConnection){
        printerController.changeConnection(printerConnection);
        connChang.set(true);
    }

    /**
     * Has an effect only while the status is error; the flag stays set until then.
     */
    public void setRetry() {
        retry.set(true);
    }

    public int getImpresas() {
        synchronized (queuMessagePrinter){
            return queuMessagePrinter.getImpresas();
        }
    }

    /**
     * Queues a message with no code, CommMethod.none and waitSleep as its target. It is the only
     * kind of queued message the pausa state will send. Once the loop reaches waitSleep, it waits
     * for continueNext.
     */
    public void setSleepProcess() {
        synchronized(queuMessagePrinter){
            queuMessagePrinter.addMessagetoQueu(new MessagePrinter(null,CommMethod.none,true,PrinterStatus.waitSleep,"",0,false));
        }
    }

}
