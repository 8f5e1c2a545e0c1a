/*
 * Runs one ordered scenario against three printers started by a single init_ZplPrinter call: one
 * on PrinterStub a with its right serial, one on a port where nothing listens, one on stub b with
 * a serial that stub does not report. The static printers, stubs and per-printer Statuses logs
 * carry state from test to test, so @Order matters: each await resumes after what the previous
 * test consumed, and each stub's received list keeps growing. Later tests reconfigure the failed
 * printer, move the first one to stub c and stop it, checking the commands sent and the worker
 * threads left.
 */
package com.example.libzplprinter;

import com.example.libzplprinter.model.PrinterConnection;
import com.example.libzplprinter.model.PrinterStatus;
import com.example.libzplprinter.view.ZplPrinter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import stubs.PrinterStub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import static com.example.libzplprinter.Statuses.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 1 to 4 and 13, one scenario: three printers, the first on stand-in a, the second on a port
 * where nothing listens, the third on stand-in b with a wrong serial.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectJobsTest {
    static PrinterStub a, b, c;
    /**
     * Bound on an ephemeral port and closed at once, so connecting there is refused while no other
     * socket takes it.
     */
    static int closedPort;
    static ZplPrinter[] printers;
    static final Statuses[] logs = {new Statuses(), new Statuses(), new Statuses()};

    @BeforeAll
    static void start() throws IOException {
        // Port 0 makes each stub listen on a free port, read back with getPort.
        a = new PrinterStub(0, "SN-A", "CHIP1", 300);
        b = new PrinterStub(0, "SN-B", "CHIP1", 300);
        c = new PrinterStub(0, "SN-C", "CHIP1", 300);
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = free.getLocalPort();
        }
        // Listeners are set only after this call, so the second printer's connection error may
        // come before its listener exists; the second test reads it through getStatus for that
        // reason.
        printers = ZplPrinter.init_ZplPrinter(new PrinterConnection("127.0.0.1", a.getPort(), "SN-A"),
                new PrinterConnection("127.0.0.1", closedPort, "SN-X"),
                new PrinterConnection("127.0.0.1", b.getPort(), "SN-WRONG"));
        for (int i = 0; i < printers.length; i++) printers[i].setZplPrinterListener(logs[i]);
    }

    @AfterAll
    static void stop() throws IOException {
        for (ZplPrinter printer : printers) printer.finalizar();
        a.close();
        b.close();
        c.close();
    }

    /**
     * Each running printer has one worker thread with this name, so the count is 3 after start and
     * 2 once one printer is stopped.
     */
    static long workers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Impresora")).count();
    }

    @Test
    @Order(1)
    void connectsAndIdentifiesThePrinter() throws Exception {
        Statuses.Status connected = logs[0].await(PrinterStatus.finishConectar);
        assertEquals("", connected.msg());
        assertEquals("", connected.exception());
        PrinterConnection connection = printers[0].getConnection();
        assertEquals(List.of("STANDIN", "V1.0", "8"), List.of(connection.getModel(), connection.getVersion(), connection.getDpm()));
        assertEquals("STANDIN", printers[0].getModel());
        // ~HQSN goes first; ~HI follows only when the serial matches, as the wrong-serial printer
        // on b receives ~HQSN alone.
        assertEquals(List.of("~HQSN", "~HI"), a.received());
        printers[0].continueNext();
        logs[0].await(PrinterStatus.idle);
        assertEquals(PrinterStatus.idle, printers[0].getStatus().getStatus());
    }

    @Test
    @Order(2)
    void reportsAClosedPortAndAnUnknownSerial() throws Exception {
        assertEquals("Error al conectar a la impresora 127.0.0.1", Statuses.awaitStatus(printers[1], PrinterStatus.error).getMsg());
        assertEquals("Impresora desconocida", logs[2].await(PrinterStatus.error).msg());
        assertEquals(List.of("~HQSN"), b.received());
    }

    @Test
    @Order(3)
    void runsEachPrinterOnItsOwnThreadStatusAndListener() {
        assertEquals(3, printers.length);
        assertEquals(3, workers());
        assertTrue(logs[0].saw(PrinterStatus.idle) && !logs[0].saw(PrinterStatus.error));
        assertFalse(logs[1].saw(PrinterStatus.finishConectar));
        assertTrue(logs[2].saw(PrinterStatus.error) && !logs[2].saw(PrinterStatus.idle));
    }

    @Test
    @Order(4)
    void reconnectsWithNewParametersAfterAnError() throws Exception {
        // Reconnecting is only accepted from error; on a connected printer it leaves a message
        // instead.
        printers[0].reconnect();
        assertEquals("La impresora no está en error", printers[0].getStatus().getMsg());

        // Changing the address is accepted here because this printer is in error and so
        // disconnected.
        printers[2].changeConfigParameters("127.0.0.1", b.getPort(), "SN-B");
        printers[2].reconnect();
        logs[2].await(PrinterStatus.ping);
        Statuses.Status connected = logs[2].await(PrinterStatus.finishConectar);
        assertEquals("", connected.msg());
        assertEquals("", connected.exception());
        // b's list keeps the ~HQSN of the failed attempt, followed by a full ~HQSN, ~HI exchange.
        assertEquals(List.of("~HQSN", "~HQSN", "~HI"), b.received());
    }

    @Test
    @Order(5)
    void movesAPrinterToAnotherAddress() throws Exception {
        // Calling init_ZplPrinter again with a new address for the first entry reconnects the
        // existing first printer, whose listener logs[0] sees ping and finishConectar; entries
        // unchanged in place get no new commands.
        ZplPrinter.init_ZplPrinter(new PrinterConnection("127.0.0.1", c.getPort(), "SN-C"),
                new PrinterConnection("127.0.0.1", closedPort, "SN-X"),
                new PrinterConnection("127.0.0.1", b.getPort(), "SN-WRONG"));
        logs[0].await(PrinterStatus.ping);
        logs[0].await(PrinterStatus.finishConectar);
        assertEquals(List.of("~HQSN", "~HI"), c.received());
        eventually(() -> a.connections() == 0, "the old socket is closed");
        assertEquals(List.of("~HQSN", "~HQSN", "~HI"), b.received());
    }

    @Test
    @Order(6)
    void stopsTheWorkerAndClosesTheSocket() throws Exception {
        assertEquals(1, c.connections());
        printers[0].finalizar();
        eventually(() -> c.connections() == 0, "the socket is closed");
        // Stopping one printer ends its worker; the other two keep theirs.
        assertEquals(2, workers());
    }
}
