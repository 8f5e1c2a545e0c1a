package com.example.libzplprinter;

import com.example.libzplprinter.model.PrinterConnection;
import com.example.libzplprinter.model.PrinterStatus;
import com.example.libzplprinter.model.PrinterStatusGral;
import com.example.libzplprinter.model.ZplPrinterListener;
import com.example.libzplprinter.view.ZplPrinter;
import stubs.PrinterStub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Records what a printer reports to its listener, and waits, bounded, for what a test expects.
 */
public class Statuses implements ZplPrinterListener {
    public record Status(int code, String msg, String exception) {
    }

    private final List<Status> seen = new ArrayList<>();
    private int next;

    @Override
    public synchronized void printerStatusChanged(int code, String msg, String exception) {
        seen.add(new Status(code, msg, exception));
        notifyAll();
    }

    /** The first report of this status after the one the previous await returned. */
    public synchronized Status await(PrinterStatus status) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            for (; next < seen.size(); next++) {
                if (seen.get(next).code() == status.getCode()) return seen.get(next++);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) fail("no " + status + " in " + seen);
            wait(left);
        }
    }

    public synchronized boolean saw(PrinterStatus status) {
        return seen.stream().anyMatch(s -> s.code() == status.getCode());
    }

    /** The first printer of this JVM, on the stand-in, connected and idle. */
    public static ZplPrinter idlePrinter(PrinterStub stub, String serial, Statuses log) throws InterruptedException {
        ZplPrinter printer = ZplPrinter.init_ZplPrinter(new PrinterConnection("127.0.0.1", stub.getPort(), serial))[0];
        printer.setZplPrinterListener(log);
        log.await(PrinterStatus.finishConectar);
        printer.continueNext();
        log.await(PrinterStatus.idle);
        return printer;
    }

    /** For a status that may come before the listener is set: waits on getStatus() instead. */
    public static PrinterStatusGral awaitStatus(ZplPrinter printer, PrinterStatus status) throws InterruptedException {
        PrinterStatusGral[] last = {null};
        eventually(() -> {
            PrinterStatusGral now = printer.getStatus();
            if (now != null) last[0] = now;
            return last[0] != null && last[0].getStatus() == status;
        }, status.toString());
        return last[0];
    }

    public static void eventually(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("never: " + what);
            Thread.sleep(50);
        }
    }
}
