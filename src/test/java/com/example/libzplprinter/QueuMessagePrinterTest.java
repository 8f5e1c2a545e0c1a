/*
 * Checks QueuMessagePrinter's counting on its own: queued labels add their copies to a total,
 * taking messages moves those copies from still to send (getDiferencia) into the printer's buffer
 * (getEtiquetasEnBuffer), and the printer's batch and buffer reports turn into printed counts. The
 * second test shows emptying the queue keeps these counts and only resetFormatos clears them.
 */
package com.example.libzplprinter;

import com.example.libzplprinter.model.CommMethod;
import com.example.libzplprinter.model.MessagePrinter;
import com.example.libzplprinter.model.PrinterStatus;
import com.example.libzplprinter.model.QueuMessagePrinter;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class QueuMessagePrinterTest {
    static MessagePrinter label(int copies) {
        return new MessagePrinter("^XA^XZ", CommMethod.send, false, PrinterStatus.printing, "", copies, true);
    }

    @Test
    void countsLabelsSentAndPrintedPerBatch() {
        QueuMessagePrinter queue = new QueuMessagePrinter();
        // A zero-copy label adds nothing and the ~HS message is not a label, so the total is 0 + 2
        // + 3 = 5.
        queue.addMessagetoQueu(label(0));
        queue.addMessagetoQueu(label(2));
        queue.addMessagetoQueu(new MessagePrinter("~HS", CommMethod.send_receive, false, PrinterStatus.printing, "checkPrinterStatusPrinting", 0, true));
        queue.addMessagetoQueu(label(3));
        assertEquals(5, queue.getFormatosTotales());
        assertEquals(0, queue.getCantEtiquetasSiguientes());
        queue.getNextMessage();
        // After taking the zero-copy label, the next label's 2 copies are reported, none are in
        // the buffer yet and all 5 remain to send.
        assertEquals(List.of(2, 0, 5), List.of(queue.getCantEtiquetasSiguientes(), queue.getEtiquetasEnBuffer(), queue.getDiferencia()));
        queue.getNextMessage();
        queue.getNextMessage();
        queue.getNextMessage();
        assertNull(queue.getNextMessage());
        assertEquals(List.of(0, 5, 0), List.of(queue.getCantEtiquetasSiguientes(), queue.getEtiquetasEnBuffer(), queue.getDiferencia()));

        // the printer reports one label left of the first batch, then only the second batch held
        queue.setEtiquetasBatch(1);
        // One copy left of the first two-copy batch means 1 printed and 4 still held; a buffer of
        // one format then closes that batch at 2; 1 left of the three-copy batch gives 2 + 2 = 4.
        assertEquals(List.of(1, 4), List.of(queue.getImpresas(), queue.getEtiquetasEnBuffer()));
        queue.setEtiquetasBuffer(1);
        assertEquals(2, queue.getImpresas());
        queue.setEtiquetasBatch(1);
        assertEquals(List.of(4, 1), List.of(queue.getImpresas(), queue.getEtiquetasEnBuffer()));
        queue.setEtiquetasBuffer(0);
        assertEquals(List.of(5, 0), List.of(queue.getImpresas(), queue.getEtiquetasEnBuffer()));
    }

    @Test
    void emptyingKeepsTheCountsUntilReset() {
        QueuMessagePrinter queue = new QueuMessagePrinter();
        queue.addMessagetoQueu(label(2));
        queue.addMessagetoQueu(label(3));
        queue.getNextMessage();
        queue.setBufferFull(true);
        queue.emptyMessageQueu();
        // The copies of the untaken label stay counted as still to send (3), and those taken stay
        // in the buffer (2).
        assertEquals(List.of(0, 3, 2), List.of(queue.getMessagesSize(), queue.getDiferencia(), queue.getEtiquetasEnBuffer()));
        queue.resetFormatos();
        assertEquals(List.of(0, 0, 0, 0), List.of(queue.getFormatosTotales(), queue.getDiferencia(), queue.getEtiquetasEnBuffer(), queue.getImpresas()));
        assertFalse(queue.isBufferFull());
    }
}
