package com.example.libzplprinter.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Es la cola que posee todos los mensajes a enviar, y lleva la cuenta de las
 * etiquetas enviadas e impresas por batch.
 */
public class QueuMessagePrinter {
    private final List<MessagePrinter> messages; //cola de mensajes para enviar a la impresora
    private int formatosTotales=0;
    private int formatosEnviados=0;
    private final List<BatchSize> etiquetasPorBatch; //se agrega las cantidades de etiquetas al llegar una nueva
                                                     //batch y se sacan cuando termina de imprimir

    private boolean bufferFull=false;
    private int etiquetasImpresas = 0; //variable para llevar un count del total de etiquetas impresas de bacthes anteriores

    public QueuMessagePrinter() {
        this.messages = new LinkedList<MessagePrinter>();
        this.etiquetasPorBatch = new LinkedList<BatchSize>();
    }

    public int getMessagesSize(){
        return messages.size();
    }

    /**
     * Only drops messages; counters keep their values, so getDiferencia still counts the dropped
     * labels until resetFormatos.
     */
    public void emptyMessageQueu(){
        this.messages.clear();
    }
    /**
     * Sum of labels still pending across every open batch.
     */
    public int getEtiquetasEnBuffer() {
        int etiquetas = 0;
        for (BatchSize bs:etiquetasPorBatch) {
            etiquetas+= bs.getRestantes();
        }
        return etiquetas;
    }
    /**
     * Peeks without removing; non-printing or label-less head messages count as zero.
     */
    public int getCantEtiquetasSiguientes(){
        if (messages.size()>0){
            if (messages.get(0).getEtiqueta()>0 && messages.get(0).getPrinterStatus() == PrinterStatus.printing )
                return messages.get(0).getEtiqueta();
            else return 0;
        }else return 0;
    }
    /**
     * Every removed message counts as sent, matching formatosTotales; only printing messages with
     * labels open a batch, its remaining count starting at the full total.
     */
    public MessagePrinter getNextMessage(){
        if (messages.size()>0){
            MessagePrinter msg = messages.remove(0);
            formatosEnviados += msg.getEtiqueta();
            if (msg.getEtiqueta()>0 && msg.getPrinterStatus() == PrinterStatus.printing){
                etiquetasPorBatch.add(new BatchSize(msg.getEtiqueta(),msg.getEtiqueta()));
            }
            return msg;
        }else return null;
    }

    public void addMessagetoQueu(MessagePrinter msg) {
        formatosTotales +=msg.getEtiqueta();
        messages.add(msg);
    }

    public int getFormatosTotales() {
        return formatosTotales;
    }
    public void resetFormatos() {
        this.etiquetasPorBatch.clear();
        this.formatosTotales=0;
        this.bufferFull = false;
        formatosEnviados = 0;
        etiquetasImpresas = 0;
    }

    public boolean isBufferFull() {
        return bufferFull;
    }

    public void setBufferFull(boolean bufferFull) {
        this.bufferFull = bufferFull;
    }

    /**
     * Saca los batches mas antiguos hasta dejar etiquetasBuffer batches,
     * sumando sus totales a las etiquetas impresas.
     */
    public void setEtiquetasBuffer(int etiquetasBuffer) {
        // Example: three batches with etiquetasBuffer 1 removes the two oldest and adds both
        // totals to etiquetasImpresas. Zero or less removes all.
        while (etiquetasPorBatch.size()>etiquetasBuffer){
            BatchSize bs = etiquetasPorBatch.remove(0);
            etiquetasImpresas += bs.getTotal();
        }
    }

    /**
     * Setea las etiquetas restantes del primer batch
     * ---> no cambia la cantidad de batches
     */
    public void setEtiquetasBatch(int etiquetasBatch){

        // Only the oldest batch changes, since getImpresas reads no other; does nothing when no
        // batch is open.
        if (etiquetasPorBatch.size()>0){
            etiquetasPorBatch.get(0).setRestantes(etiquetasBatch);
        }
    }

    public int getDiferencia(){
        return (formatosTotales-formatosEnviados);
    }

    /**
     * Totals of finished batches plus the oldest open batch's progress; later batches add nothing
     * yet.
     */
    public int getImpresas(){
        if (etiquetasPorBatch.size()>0){
            return etiquetasImpresas+etiquetasPorBatch.get(0).getImpresas();
        }else return etiquetasImpresas;
    }


}
