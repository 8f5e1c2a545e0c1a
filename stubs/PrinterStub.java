/*
 * Stand-in for a ZPL label printer with an RFID encoder. It is not a printer: it prints nothing
 * and knows only the commands the library sends. It listens on 127.0.0.1, writes every command it
 * receives on its standard output, one line each, answers ~HQSN, ~HI, ~HQES, ~HS and ^HR, and
 * works off the label formats it holds at a steady pace while no error is set.
 *
 *   java stubs/PrinterStub.java <port> <serial> [<chip>] [<ms per label>]
 *
 * A line typed on its standard input toggles an error (paper, ribbon, head); clear clears them.
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterStub implements Closeable {
    public static final int PAPER_OUT = 1;
    public static final int RIBBON_OUT = 2;
    public static final int HEAD_OPEN = 4;
    public static final int CUTTER_FAULT = 8;

    private static final int CAPACITY = 20;
    private static final List<String> QUESTIONS = List.of("~HQSN", "~HQES", "~HI", "~HS", "~JA", "~JC");
    private static final Pattern COPIES = Pattern.compile("\\^PQ(\\d+)");
    private static final Pattern RW = Pattern.compile("\\^RW(\\d+),(\\d+),([A-E][1-4])");
    private static final Pattern HR = Pattern.compile("\\^HR,,([BF]\\d+)?,([BF]\\d+)?,");

    private final ServerSocket server;
    private final String serial;
    private final String chip;
    private final List<String> received = new ArrayList<>();
    private final Deque<int[]> formats = new ArrayDeque<>();   // copies left of each format held
    private int errors;
    private int connections;
    private int readPower = 16;
    private int writePower = 16;
    private String antenna = "A1";

    public PrinterStub(int port, String serial, String chip, int msPerLabel) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.serial = serial;
        this.chip = chip;
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "stub-accept").start();
        Thread printer = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Thread.sleep(msPerLabel);
                } catch (InterruptedException e) {
                    return;
                }
                printOne();
            }
        }, "stub-print");
        printer.setDaemon(true);
        printer.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized int connections() {
        return connections;
    }

    public synchronized int getErrors() {
        return errors;
    }

    public synchronized void setErrors(int errors) {
        this.errors = errors;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private synchronized void printOne() {
        if (errors == 0 && !formats.isEmpty() && --formats.peek()[0] <= 0) {
            formats.poll();
        }
    }

    /**
     * Commands may arrive a byte at a time: a format runs from ^XA to ^XZ, and a ~ command ends
     * when it is one of QUESTIONS, when the next command starts or when nothing comes for 100 ms.
     */
    private void serve(Socket socket) {
        synchronized (this) {
            connections++;
        }
        try (socket) {
            socket.setSoTimeout(100);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder cmd = new StringBuilder();
            while (true) {
                int c;
                try {
                    c = in.read();
                } catch (SocketTimeoutException e) {
                    c = -2;
                }
                if (c == -1) break;
                if (cmd.length() > 0 && cmd.charAt(0) == '~' && (c == -2 || c == '~' || c == '^')) {
                    handle(cmd.toString(), out);
                    cmd.setLength(0);
                }
                if (c == -2 || (cmd.length() == 0 && c != '~' && c != '^')) continue;
                cmd.append((char) c);
                String s = cmd.toString();
                if (s.startsWith("^") ? s.endsWith("^XZ") : QUESTIONS.contains(s)) {
                    handle(s, out);
                    cmd.setLength(0);
                }
            }
        } catch (IOException e) {
            // the library closed or dropped the connection
        }
        synchronized (this) {
            connections--;
        }
    }

    private void handle(String cmd, OutputStream out) throws IOException {
        String line = cmd.replaceAll("[\\r\\n]", "");
        System.out.println(line);
        String answer = answer(line);
        if (answer != null) {
            out.write(("\u0002" + answer + "\u0003\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private synchronized String answer(String cmd) {
        received.add(cmd);
        switch (cmd) {
            case "~HQSN":
                return serial;
            case "~HI":
                return "STANDIN,V1.0,8,8192KB";
            case "~HQES":
                return String.format("\r\n  ERRORS:         %d 00000000 %08X\r\n  WARNINGS:       0 00000000 00000000\r\n",
                        errors == 0 ? 0 : 1, errors);
            case "~HS":
                return String.format("030,%d,0,1234,%03d,%d,0,0,000,0,0,0\u0003\r\n\u0002001,0,%d,%d,0,0,0,0,%08d,0,000\u0003\r\n\u00021234,0",
                        errors & PAPER_OUT, formats.size(), formats.size() >= CAPACITY ? 1 : 0,
                        (errors & HEAD_OPEN) / HEAD_OPEN, (errors & RIBBON_OUT) / RIBBON_OUT,
                        formats.isEmpty() ? 0 : formats.peek()[0]);
            case "~JA":
                formats.clear();
                return null;
        }
        Matcher rw = RW.matcher(cmd);
        if (rw.find()) {
            readPower = Integer.parseInt(rw.group(1));
            writePower = Integer.parseInt(rw.group(2));
            antenna = rw.group(3);
        } else if (cmd.startsWith("^XA^HR")) {
            return calibrate(HR.matcher(cmd));
        } else if (cmd.contains("^FD")) {
            Matcher copies = COPIES.matcher(cmd);
            formats.add(new int[]{copies.find() ? Integer.parseInt(copies.group(1)) : 1});
        }
        return null;
    }

    /**
     * The tag is found half way between the start and stop positions asked, at the one given when
     * only one is, and at F0 when none is. With both given, the answer first lists each position
     * tried, one line each.
     */
    private String calibrate(Matcher range) {
        List<Integer> ends = new ArrayList<>();
        if (range.find()) {
            for (int g = 1; g <= 2; g++) {
                String end = range.group(g);
                if (end != null) ends.add((end.charAt(0) == 'B' ? -1 : 1) * Integer.parseInt(end.substring(1)));
            }
        }
        int pos = ends.stream().mapToInt(Integer::intValue).sum() / Math.max(1, ends.size());
        StringBuilder tried = new StringBuilder();
        if (ends.size() == 2) {
            for (int p = ends.get(0); p <= ends.get(1); p++) {
                tried.append(String.format("%s%d MM,%s\r\n", p < 0 ? "B" : "F", Math.abs(p), p == pos ? "tag" : "no tag"));
            }
        }
        return tried + String.format("position=%s%d MM,%s,%d,%d\r\ntid information=%s",
                pos < 0 ? "B" : "F", Math.abs(pos), antenna, readPower, writePower, chip);
    }

    public static void main(String[] args) throws IOException {
        PrinterStub stub = new PrinterStub(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? args[2] : "CHIP0001", args.length > 3 ? Integer.parseInt(args[3]) : 300);
        System.out.println("Printer stand-in on 127.0.0.1:" + stub.getPort() + ", serial " + args[1]
                + ". Type paper, ribbon or head to toggle an error, clear to clear them.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String word = line.trim();
            int flag = word.equals("paper") ? PAPER_OUT : word.equals("ribbon") ? RIBBON_OUT : word.equals("head") ? HEAD_OPEN : 0;
            stub.setErrors(word.equals("clear") ? 0 : stub.getErrors() ^ flag);
            System.out.println("errors: " + stub.getErrors());
        }
    }
}
