/*
 * Drives PrinterController directly, with no ZplPrinter worker: it pings and connects to a
 * PrinterStub once, then registers an adapter that records the buffer, full and batch values the
 * controller reports and returns diferencia when asked. process wraps a command in a
 * MessagePrinter carrying the state the caller is in and runs it synchronously through
 * procesarGenericMessage; the controller marks on that message whether the state changes and to
 * what, and keeps the error text. Both tests share the stub's error bits and held formats, so each
 * clears the errors it sets.
 */
package com.example.libzplprinter;

import com.example.libzplprinter.controller.PrinterController;
import com.example.libzplprinter.controller.PrinterControllerAdapter;
import com.example.libzplprinter.model.CommMethod;
import com.example.libzplprinter.model.MessagePrinter;
import com.example.libzplprinter.model.PrinterConfig;
import com.example.libzplprinter.model.PrinterConnection;
import com.example.libzplprinter.model.PrinterStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.PrinterStub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How the controller reads the printer's ~HQES and ~HS answers into states and error texts.
 */
class PrinterControllerTest {
    static PrinterStub stub;
    static PrinterController controller;
    /**
     * Index 0 holds the buffer count, 1 the full flag as 1 or 0, 2 the batch count; -1 means not
     * reported yet.
     */
    static final List<Integer> reported = new ArrayList<>(List.of(-1, -1, -1));   // buffer, full, batch
    /**
     * Returned to the controller as the count still to send, which decides whether an empty buffer
     * means the job is finished.
     */
    static int diferencia;

    @BeforeAll
    static void connect() throws IOException {
        stub = new PrinterStub(0, "SN-1", "CHIP1", 600000);   // holds every format it gets
        controller = new PrinterController("127.0.0.1", stub.getPort(), "SN-1");
        // Ping comes before connect, and both must succeed before any message is processed.
        assertTrue(controller.pingPrinter() && controller.conectPrinter());
        controller.addPrinterControllerListener(new PrinterControllerAdapter() {
            public void printerConnectionsChanged(PrinterConnection printerConnection) {
            }

            public void printerConfigChanged(PrinterConfig printerConfig, String chip) {
            }

            public void reportBuffer(int buffer) {
                reported.set(0, buffer);
            }

            public void reportBufferFull(boolean bufferFull) {
                reported.set(1, bufferFull ? 1 : 0);
            }

            public void reportBatch(int batch) {
                reported.set(2, batch);
            }

            public int getDiferencia() {
                return diferencia;
            }
        });
    }

    @AfterAll
    static void stop() throws IOException {
        controller.desconectarPrinter();
        stub.close();
    }

    static MessagePrinter process(String command, CommMethod met, String method, PrinterStatus status) {
        MessagePrinter msg = new MessagePrinter(command, met, false, status, method, 0, false);
        controller.procesarGenericMessage(msg);
        return msg;
    }

    static void assertState(PrinterStatus status, String error, MessagePrinter msg) {
        assertTrue(msg.isChngSt());
        assertEquals(status, msg.getPrinterStatus());
        assertEquals(error, controller.getMessageError());
    }

    @Test
    void readsHqesErrorsIntoPausaAndBackToIdle() {
        stub.setErrors(PrinterStub.HEAD_OPEN | PrinterStub.RIBBON_OUT | PrinterStub.PAPER_OUT);
        assertState(PrinterStatus.pausa, "Cabezal abierto, No hay ribbon, No hay papel",
                process("~HQES", CommMethod.send_receive, "checkPrinterStatus", PrinterStatus.idle));
        assertEquals("Other error", controller.getMessageStackTrace());
        // Same errors and same state: no change is flagged. Fewer errors while in pausa do flag a
        // change, to update the text.
        assertFalse(process("~HQES", CommMethod.send_receive, "checkPrinterStatus", PrinterStatus.pausa).isChngSt());
        stub.setErrors(PrinterStub.PAPER_OUT);
        assertState(PrinterStatus.pausa, "No hay papel",
                process("~HQES", CommMethod.send_receive, "checkPrinterStatus", PrinterStatus.pausa));
        stub.setErrors(0);
        assertState(PrinterStatus.idle, "",
                process("~HQES", CommMethod.send_receive, "checkPrinterStatus", PrinterStatus.pausa));
        assertFalse(process("~HQES", CommMethod.send_receive, "checkPrinterStatus", PrinterStatus.idle).isChngSt());
    }

    @Test
    void readsHsIntoBufferCountsAndPrintingStates() {
        // Twenty formats of three copies each are held; ~HS then reports 20 in the buffer, the
        // buffer as full and 3 in the current batch.
        for (int i = 0; i < 20; i++) process("^XA^FDx^FS^PQ3^XZ", CommMethod.send, "", PrinterStatus.printing);
        assertState(PrinterStatus.printing, "",
                process("~HS", CommMethod.send_receive, "checkPrinterStatusPrinting", PrinterStatus.printing));
        assertEquals(List.of(20, 1, 3), reported);

        stub.setErrors(PrinterStub.HEAD_OPEN | PrinterStub.RIBBON_OUT);
        // The ~HS path names a missing ribbon differently from the ~HQES path.
        assertState(PrinterStatus.pausePrinting, "Cabezal abierto, Ribbon agotado",
                process("~HS", CommMethod.send_receive, "checkPrinterStatusPrinting", PrinterStatus.printing));
        stub.setErrors(0);
        // ~JA empties what the stub holds, so ~HS then reports 0, 0, 0; with diferencia 1 the job
        // stays printing, with 0 it becomes finishPrinting.
        process("~JA", CommMethod.send, "", PrinterStatus.printing);
        diferencia = 1;
        assertState(PrinterStatus.printing, "",
                process("~HS", CommMethod.send_receive, "checkPrinterStatusPrinting", PrinterStatus.printing));
        assertEquals(List.of(0, 0, 0), reported);
        diferencia = 0;
        assertState(PrinterStatus.finishPrinting, "",
                process("~HS", CommMethod.send_receive, "checkPrinterStatusPrinting", PrinterStatus.printing));
    }
}
