/*
 * Exercises one printer held idle on a PrinterStub: pausing on hardware errors, the ZPL each
 * setting sends, range checks on arguments, RFID calibration, sleep, and refusals while paused.
 * The tests run in no set order and share the printer, the stub and one Statuses log, so each
 * waits its way back to idle before returning. Sent commands are compared by taking a mark of
 * commands() before a test's calls and reading from that mark with sentSince.
 */
package com.example.libzplprinter;

import com.example.libzplprinter.model.PrinterConfig;
import com.example.libzplprinter.model.PrinterStatus;
import com.example.libzplprinter.view.ZplPrinter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.PrinterStub;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import static com.example.libzplprinter.Statuses.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 5 and 9 to 12 on one connected printer; each test starts and ends in idle.
 */
class IdleJobsTest {
    static final String OUT_OF_RANGE = "Valores de parámetros fuera de rango";
    static final String NOT_IDLE = "La impresora no está en espera";
    static PrinterStub stub;
    static ZplPrinter printer;
    static final Statuses log = new Statuses();

    @BeforeAll
    static void connect() throws Exception {
        stub = new PrinterStub(0, "SN-1", "CHIP1", 300);
        // Connects, acknowledges finishConectar with continueNext and waits for idle, so every
        // test starts from idle.
        printer = Statuses.idlePrinter(stub, "SN-1", log);
    }

    @AfterAll
    static void stop() throws IOException {
        printer.finalizar();
        stub.close();
    }

    /** What the stand-in received, less the idle status polls. */
    static List<String> commands() {
        // The idle printer keeps polling with ~HQES, which would make any count of commands shift
        // at any moment.
        return stub.received().stream().filter(c -> !c.equals("~HQES")).collect(Collectors.toList());
    }

    /** The commands received from the mark on, once there are as many as expected. */
    static List<String> sentSince(int mark, int count) throws InterruptedException {
        // Sending is asynchronous, so this polls until at least count commands follow the mark;
        // the list returned may hold more if others arrived.
        eventually(() -> commands().size() >= mark + count, count + " commands");
        List<String> sent = commands();
        return sent.subList(mark, sent.size());
    }

    static String message() {
        return printer.getStatus().getMsg();
    }

    @Test
    void pausesOnPrinterErrorsWhileIdle() throws Exception {
        // Errors are bit flags ORed together; the printer reports pausa with one text per error,
        // joined by commas, and clears back to idle with an empty message once the stub reports
        // none.
        stub.setErrors(PrinterStub.PAPER_OUT | PrinterStub.RIBBON_OUT);
        Statuses.Status paused = log.await(PrinterStatus.pausa);
        assertEquals("No hay ribbon, No hay papel", paused.msg());
        assertEquals("Other error", paused.exception());
        stub.setErrors(0);
        assertEquals("", log.await(PrinterStatus.idle).msg());
        stub.setErrors(PrinterStub.CUTTER_FAULT | PrinterStub.RIBBON_OUT);   // one hex digit, A
        assertEquals("Falla en cortador, No hay ribbon", log.await(PrinterStatus.pausa).msg());
        stub.setErrors(0);
        log.await(PrinterStatus.idle);
    }

    @Test
    void sendsPrinterSettingsInRange() throws Exception {
        int mark = commands().size();
        // Each rejected value sits just past its limit, darkness 0 to 30 and offset or shift -120
        // to 120; rejected calls only set the message and send nothing, so exactly six commands
        // follow the mark.
        printer.setDarkness(31);
        assertEquals("El valor de opacidad deber ser un entero entre 0 y 30", message());
        printer.setLabelOffet(121);
        assertEquals("El valor del desplazamiento debe ser un entero entre -120 y 120", message());
        printer.setLabelShift(-121);
        assertEquals("El valor del desplazamiento debe ser un entero entre -120 y 120", message());

        printer.setDarkness(15);
        printer.setLabelOffet(-120);
        printer.setLabelShift(120);
        printer.cortadorAutomatico(true);
        printer.iniciarDelayedCutter(false);
        printer.calibrarPapel();
        // Commands go out in call order: setLabelOffet sends ^LS and setLabelShift sends ^LT,
        // cortadorAutomatico(true) sends ^MMD and iniciarDelayedCutter(false) sends ^MMT.
        assertEquals(List.of("~SD15", "^XA^LS-120^XZ", "^XA^LT120^XZ", "^XA^MMD^XZ", "^XA^MMT^XZ", "~JC"), sentSince(mark, 6));
    }

    @Test
    void setsRfidParameters() throws Exception {
        int mark = commands().size();
        // Each rejected call changes a single argument of the accepted call below: read power 31,
        // position -31 or antenna Z9.
        printer.setParams(31, 25, "A1", 0, 8);
        assertEquals(OUT_OF_RANGE, message());
        printer.setParams(20, 25, "A1", -31, 8);
        assertEquals(OUT_OF_RANGE, message());
        printer.setParams(20, 25, "Z9", 0, 8);
        assertEquals(OUT_OF_RANGE, message());

        printer.setParams(20, 25, "A1", 0, 8);
        PrinterConfig config = printer.getConfig();
        assertEquals(List.of(20, 25, 0, "A1"), List.of(config.getReadPower(), config.getWritePower(), config.getPosRfid(), config.getAntena()));
        printer.setParams(5, 6, "E4", -30, 12);
        // A position is written with F when not negative and B with its magnitude when negative: 0
        // gives F0 and -30 gives B30; the last argument follows it unchanged, 8 or 12.
        assertEquals(List.of("^XA^RW20,25,A1^FS^RS8,F0,8,2,E,S^XZ", "^XA^RW5,6,E4^FS^RS8,B30,12,2,E,S^XZ"), sentSince(mark, 2));
    }

    @Test
    void calibratesRfid() throws Exception {
        int mark = commands().size();
        printer.setParams(10, 12, "B2", 5, 8);
        // Start and end use the same F or B form, so -30 and -10 become B30 and B10; the position
        // found, -20, comes from the stub's answer, while antenna and powers keep the values of
        // the preceding setParams.
        printer.calibrarRfid(-30, -10, "CHIP1");
        log.await(PrinterStatus.finishCalibrating);
        PrinterConfig config = printer.getConfig();
        assertEquals(List.of(-20, "B2", 10, 12), List.of(config.getPosRfid(), config.getAntena(), config.getReadPower(), config.getWritePower()));
        printer.continueNext();
        log.await(PrinterStatus.idle);
        printer.calibrarRfid(-30, 999, "CHIP1");   // an answer of 16 reads of the socket
        log.await(PrinterStatus.finishCalibrating);
        assertEquals(484, printer.getConfig().getPosRfid());
        printer.continueNext();
        log.await(PrinterStatus.idle);

        // -31 and 1000 lie just outside the -30 and 999 accepted before, and are sent as empty
        // fields of ^HR.
        printer.calibrarRfid(-31, 1000, "CHIP1");
        log.await(PrinterStatus.finishCalibrating);
        printer.continueNext();
        log.await(PrinterStatus.idle);
        // The simple form sends a bare ^HR, and the position read back here is 0.
        printer.calibrarRfidSimple("CHIP1");
        log.await(PrinterStatus.finishCalibrating);
        assertEquals(0, printer.getConfig().getPosRfid());
        printer.continueNext();
        log.await(PrinterStatus.idle);
        assertEquals(List.of("^XA^RW10,12,B2^FS^RS8,F5,8,2,E,S^XZ", "^XA^HR,,B30,B10,^XZ", "^XA^HR,,B30,F999,^XZ", "^XA^HR,,,,^XZ",
                "^XA^HR^XZ"), sentSince(mark, 5));
    }

    @Test
    void sleepsUntilContinueNext() throws Exception {
        // Sleep is only accepted from idle; while in waitSleep a second request returns false with
        // a message, and continueNext wakes the printer back to idle.
        assertTrue(printer.sleepProcess());
        log.await(PrinterStatus.waitSleep);
        assertFalse(printer.sleepProcess());
        assertEquals("La impresora debe estar conectada y sin un proceso activo", message());
        printer.continueNext();
        log.await(PrinterStatus.idle);
    }

    @Test
    void refusesCommandsOutsideIdle() throws Exception {
        // While paused, the range check still runs first, so 31 gets the range message and only a
        // valid 10 gets the not-idle one; no refused call sends anything, as the unchanged count
        // after returning to idle shows.
        stub.setErrors(PrinterStub.HEAD_OPEN);
        assertEquals("Cabezal abierto", log.await(PrinterStatus.pausa).msg());
        int mark = commands().size();
        printer.setDarkness(31);
        assertEquals("El valor de opacidad deber ser un entero entre 0 y 30", message());
        printer.setDarkness(10);
        assertEquals(NOT_IDLE, message());
        printer.setParams(20, 25, "A1", 0, 8);
        assertEquals(NOT_IDLE, message());
        printer.calibrarRfidSimple("CHIP1");
        assertEquals(NOT_IDLE, message());
        assertEquals(-1, printer.getImpresas());
        assertEquals("La impresora no está imprimiendo", message());
        printer.changeConfigParameters("127.0.0.1", 1, "SN-2");
        assertEquals("La impresora debe estar desconectada", message());
        stub.setErrors(0);
        log.await(PrinterStatus.idle);
        assertEquals(mark, commands().size());
    }
}
