/*
 * Prints a few labels from example/label.zpl on one printer, the way a program uses the library.
 *
 *   java -cp target/classes example/PrintLabels.java <host> <port> <serial>
 */
import com.example.libzplprinter.model.PrinterConnection;
import com.example.libzplprinter.model.PrinterStatus;
import com.example.libzplprinter.view.ZplPrinter;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PrintLabels {
    public static void main(String[] args) throws Exception {
        // Host, port and serial come from the command line; init_ZplPrinter takes any number of
        // connections and returns one printer per connection, so [0] is the only one. A missing or
        // non-numeric port fails here, before anything connects.
        ZplPrinter printer = ZplPrinter.init_ZplPrinter(new PrinterConnection(args[0], Integer.parseInt(args[1]), args[2]))[0];
        BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
        // The main thread blocks in take while codes still arrive, so the listener runs on another
        // thread; it only hands each code to the queue for main to read in order.
        printer.setZplPrinterListener((code, msg, exception) -> {
            System.out.println("status " + code + ": " + msg + " " + exception);
            statuses.add(code);
        });

        // A wrong serial or an unreachable address ends in error, so await returns false and the
        // program goes straight to finalizar.
        if (await(statuses, PrinterStatus.finishConectar)) {
            System.out.println("connected to a " + printer.getModel());
            // The printer stays in finishConectar until continueNext; label commands are refused
            // outside idle.
            printer.continueNext();
            await(statuses, PrinterStatus.idle);

            printer.iniciarBufferEtiquetas(Path.of("example/label.zpl").toUri().toURL());
            for (String name : new String[]{"Ana", "Luis", "Marta"}) {
                HashMap<String, String> label = new HashMap<>();
                label.put("%name", name);
                // %cant is the copy count, so three labels of two copies each make
                // imprimirEtiquetas report 6.
                label.put("%cant", "2");
                printer.agregarEtiqueta(label);
            }
            System.out.println("labels to print: " + printer.imprimirEtiquetas());
            await(statuses, PrinterStatus.printing);

            Integer code;
            // poll returns null after a second with no news, which keeps looping; the null test
            // comes first, so the Integer is unboxed only when present. Any other code, such as
            // finishPrinting or error, ends the loop.
            while ((code = statuses.poll(1, TimeUnit.SECONDS)) == null || code == PrinterStatus.printing.getCode()
                    || code == PrinterStatus.pausePrinting.getCode()) {
                System.out.println("printed so far: " + printer.getImpresas());
            }
            // A finished run needs continueNext to return to idle; after any other code the
            // printer is just stopped.
            if (code == PrinterStatus.finishPrinting.getCode()) {
                printer.continueNext();
                await(statuses, PrinterStatus.idle);
            }
        }
        printer.finalizar();
    }

    /** Waits for the status wanted; false if the printer reports an error first. */
    private static boolean await(BlockingQueue<Integer> statuses, PrinterStatus wanted) throws InterruptedException {
        int code;
        do {
            // Codes other than the wanted one and error are dropped; take has no time limit.
            code = statuses.take();
        } while (code != wanted.getCode() && code != PrinterStatus.error.getCode());
        return code == wanted.getCode();
    }
}
