/*
 * Runs print jobs on one printer held idle on a PrinterStub: a template with %name and %cant is
 * filled per label, printed with progress read from getImpresas, paused by a paper error and
 * cancelled part way. The tests share the printer, the stub and one Statuses log in no set order,
 * so each ends by returning to idle. Expected ZPL is built by format, which is the template with
 * its values put in and its line breaks removed.
 */
package com.example.libzplprinter;

import com.example.libzplprinter.model.PrinterStatus;
import com.example.libzplprinter.view.ZplPrinter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.PrinterStub;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import static com.example.libzplprinter.Statuses.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 6 to 8 on one connected printer; each test starts and ends in idle.
 */
class PrintJobsTest {
    static final String NOT_IDLE = "La impresora no está en espera";
    static PrinterStub stub;
    static ZplPrinter printer;
    static URL template;
    static final Statuses log = new Statuses();

    @BeforeAll
    static void connect(@TempDir Path dir) throws Exception {
        template = Files.writeString(dir.resolve("label.zpl"), "^XA\n^FO50,50^FD%name^FS\n^PQ%cant\n^XZ\n").toUri().toURL();
        stub = new PrinterStub(0, "SN-1", "CHIP1", 100);
        printer = Statuses.idlePrinter(stub, "SN-1", log);
    }

    @AfterAll
    static void stop() throws IOException {
        printer.finalizar();
        stub.close();
    }

    /** What the stand-in received from the mark on, less the idle status polls. */
    static List<String> sentSince(int mark) {
        List<String> received = stub.received();
        return received.subList(mark, received.size()).stream()
                .filter(c -> !c.equals("~HQES")).collect(Collectors.toList());
    }

    static String message() {
        return printer.getStatus().getMsg();
    }

    static void queueLabels(int count, String copies) {
        printer.iniciarBufferEtiquetas(template);
        for (int i = 1; i <= count; i++) {
            HashMap<String, String> label = new HashMap<>();
            label.put("%name", "L" + i);
            label.put("%cant", copies);
            printer.agregarEtiqueta(label);
        }
    }

    static String format(int i, String copies) {
        return "^XA^FO50,50^FDL" + i + "^FS^PQ" + copies + "^XZ";
    }

    @Test
    void printsLabelsFromATemplate() throws Exception {
        printer.iniciarBufferEtiquetas(template);
        // With an empty buffer there is nothing to print: -1 and a message, and no state change.
        assertEquals(-1, printer.imprimirEtiquetas());
        assertEquals("No hay etiquetas para imprimir", message());

        int mark = stub.received().size();
        queueLabels(12, "2");
        // The count returned is labels times copies: 12 times 2 gives 24.
        assertEquals(24, printer.imprimirEtiquetas());
        log.await(PrinterStatus.printing);
        // Once printing, both queueing and starting another print are refused as not idle.
        printer.agregarEtiqueta(new HashMap<>());
        assertEquals(NOT_IDLE, message());
        assertEquals(-1, printer.imprimirEtiquetas());
        assertEquals(NOT_IDLE, message());

        List<Integer> progress = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        // Samples every 100 ms until getImpresas returns -1, which it does outside printing, or 30
        // seconds pass; the list must include a value between 0 and 24 and never decrease.
        for (int printed; (printed = printer.getImpresas()) >= 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            progress.add(printed);
        }
        log.await(PrinterStatus.finishPrinting);
        assertTrue(progress.stream().anyMatch(n -> n > 0 && n < 24), "progress " + progress);
        assertEquals(progress.stream().sorted().collect(Collectors.toList()), progress);

        // The run opens with an empty ^XA^XZ format, and one ~HS follows the eleventh label: 1 +
        // 12 + 1 gives the 14 entries checked; after them only ~HS polls remain.
        List<String> expected = new ArrayList<>(List.of("^XA^XZ"));
        for (int i = 1; i <= 12; i++) {
            expected.add(format(i, "2"));
            if (i == 11) expected.add("~HS");
        }
        List<String> sent = sentSince(mark);
        assertEquals(expected, sent.subList(0, 14));
        assertEquals(List.of("~HS"), sent.subList(14, sent.size()).stream().distinct().collect(Collectors.toList()));
        printer.continueNext();
        log.await(PrinterStatus.idle);
    }

    @Test
    void pausesWhileThePrinterIsOutOfPaper() throws Exception {
        queueLabels(2, "10");
        printer.imprimirEtiquetas();
        log.await(PrinterStatus.printing);
        stub.setErrors(PrinterStub.PAPER_OUT);
        // The printing pause has its own text, unlike the idle one, and an empty message comes
        // with the return to printing.
        Statuses.Status paused = log.await(PrinterStatus.pausePrinting);
        assertEquals("No hay papel en la impresora", paused.msg());
        assertEquals("Other error", paused.exception());
        stub.setErrors(0);
        assertEquals("", log.await(PrinterStatus.printing).msg());
        log.await(PrinterStatus.finishPrinting);
        printer.continueNext();
        log.await(PrinterStatus.idle);
    }

    @Test
    void cancelsPrinting() throws Exception {
        // Cancelling with no active job only sets a message.
        printer.cancelarTodo();
        assertEquals("No hay nada que cancelar", message());

        int mark = stub.received().size();
        queueLabels(30, "1");
        printer.imprimirEtiquetas();
        log.await(PrinterStatus.printing);
        // Waiting for the second label makes sure printing has started sending before the cancel;
        // the cancel ends in idle, with ~JA as the last command and fewer than 25 entries sent, so
        // not all 30 labels went out.
        eventually(() -> sentSince(mark).contains(format(2, "1")), "two labels sent");
        printer.cancelarTodo();
        log.await(PrinterStatus.idle);
        List<String> sent = sentSince(mark);
        assertEquals("~JA", sent.get(sent.size() - 1));
        assertTrue(sent.size() < 25, sent.toString());
    }
}
