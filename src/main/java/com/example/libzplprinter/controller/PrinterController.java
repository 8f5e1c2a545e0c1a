/*
 * Drives a label printer over a TCP socket: it resolves and probes the host, opens a socket, then
 * exchanges command strings and parses the replies. pingPrinter must run before conectPrinter,
 * because it stores the address that the socket uses. procesarGenericMessage sends, receives or
 * does both, depending on the message's mode, and keeps the reply in the shared sbMessageRecieved
 * buffer. It then reflectively calls the public parser named in the message; that parser reads the
 * buffer and sets the message's status and change flag. Failures are recorded in messageError and
 * messageStackTrace rather than thrown, and progress and configuration go to an optional listener.
 */
package com.example.libzplprinter.controller;

import com.example.libzplprinter.model.MessagePrinter;
import com.example.libzplprinter.model.PrinterConfig;
import com.example.libzplprinter.model.PrinterConnection;
import com.example.libzplprinter.model.PrinterStatus;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterController {

	private final PrinterConnection printerConnection;
	private final PrinterConfig printerConfig;
	/**
	 * Set only by pingPrinter; conectPrinter opens the socket to this address, so it stays null
	 * until a ping has resolved the host.
	 */
	private InetAddress printerAddress;
	private int pingTries;
	/**
	 * Retry budget for print-status polls that get no usable reply; each such poll decrements it,
	 * and a reply resets it to 4.
	 */
	private volatile int tries = 5;
	private String messageStackTrace;
	public String getMessageStackTrace() {
		return messageStackTrace;
	}

	public String getMessageError() {
		return messageError;
	}

	private String messageError;
	/**
	 * Last reply read from the socket, replaced on every send/receive; the reflectively invoked
	 * parsers read it, so they are only meaningful right after a read.
	 */
	private StringBuilder sbMessageRecieved;
	private Socket socket = null;
	private PrinterControllerAdapter listener;
	
	/**
	 * Only one listener is kept; a second call replaces the first.
	 */
	public void addPrinterControllerListener(PrinterControllerAdapter listener){
		this.listener = listener;
	}
	
	public void resetPingTries(){
		pingTries = 5;
	}
	
	public int decreasePingTries(){
		// Returns the value before decrementing, so after resetPingTries the first call returns 5
		// and leaves 4.
		return pingTries--;
	}
	
	public void setPingTries() {
		this.pingTries = 10;
	}

	public PrinterController(String url, int port, String serial) {

		this.printerConnection = new PrinterConnection(url, port, serial);
		this.printerConfig = new PrinterConfig();
		this.pingTries = 5;
		this.messageError = "";
	}
	
	/**
	 * Resolution failures and unreachable hosts both return false with the reason stored in
	 * messageError; the reachability probe waits up to 5000 ms.
	 */
	public boolean pingPrinter(){
		
		try {
			printerAddress = InetAddress.getByName(printerConnection.getUrl());
			
			try {
				if(!printerAddress.isReachable(5000)){
					messageStackTrace = "";
					messageError = "No se encuentra la impresora";
					return false;
				}
			} catch (IOException e) {
				messageStackTrace = e.getMessage();
				messageError = "Host de destino inaccesible";
				e.printStackTrace();
				return false;
			}
			
		} catch (UnknownHostException e) {
			messageStackTrace = e.getMessage();
			messageError = "No se puede encontrar el host";
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Uses printerAddress from the last pingPrinter call, so a ping must come first.
	 */
	public boolean conectPrinter(){
		
		try {
			socket = new Socket(printerAddress, printerConnection.getPort());
		} catch (IOException e) {
			messageStackTrace = e.getMessage();
			messageError = "Error al conectar a la impresora " + printerConnection.getUrl();
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * The message's getMet() value picks the I/O mode; for the two reading modes, the reply is
	 * handed to the method whose name the message carries.
	 */
	public void procesarGenericMessage(MessagePrinter messagePrinter){
		
			switch(messagePrinter.getMet()){
				case send_receive:
					int tempCode = sendReceiveMessage(messagePrinter.getZplCode());
					// sendReceiveMessage returns the trimmed reply length, 0 on read timeout and
					// -1 on socket errors; a single-character reply counts as no reply here.
					if(tempCode > 1){ //Hay respuesta
						// This break skips the setChngSt call after the if chain, so the invoked
						// parser alone decides whether the status changed.
						tries = 4;
						//procesar respuesta
						Method method = verifyMethod(messagePrinter.getMethodName());
						if (method != null) {
							try {
								// The parser runs on this controller and receives the message so
								// it can update its status; any return value is ignored.
								method.invoke(this, messagePrinter);
							} catch (IllegalArgumentException | IllegalAccessException e) {
								messageStackTrace = e.getMessage();
								messageError = "Error de argumentos en método";
								e.printStackTrace();
								System.out.println("method name" + messagePrinter.getMethodName());
							} catch (InvocationTargetException e) {
								messageStackTrace = e.getMessage();
								messageError = "Error al invocar método";
								e.printStackTrace();
								System.out.println("method name" + messagePrinter.getMethodName());
							}
						} else {
							messagePrinter.setChngSt(true);
							messagePrinter.setPrinterStatus(PrinterStatus.error);
						}
						break;
					}else if(tempCode == 0 && messagePrinter.getPrinterStatus() == PrinterStatus.calibrating){
						//nothing here to do
					}else if(messagePrinter.getPrinterStatus() == PrinterStatus.printing){
						// With tries at 4, four replies in a row with no usable data set the error
						// status; a reply in between resets the count.
						tries-- ;
						System.out.println("Tries " + tries);
						if(tries == 0) messagePrinter.setPrinterStatus(PrinterStatus.error);
					}else{
						messagePrinter.setPrinterStatus(PrinterStatus.error);
					}
					messagePrinter.setChngSt(true);
					break;
				case send:
					// Pure write; no reply is read and the status only changes on failure.
					if(sendMessage(messagePrinter.getZplCode()) != 0){
						messagePrinter.setChngSt(true);
						messagePrinter.setPrinterStatus(PrinterStatus.error);
					}
					break;
				case receive:
					// Reads until end of stream or timeout; data gathered before a timeout still
					// counts, so a partial reply reaches the parser.
					tempCode = receiveMessage();
					if(tempCode > 0){ //Hay respuesta
						//procesar respuesta
						Method method = verifyMethod(messagePrinter.getMethodName());
						if (method != null) {
							try {
								method.invoke(this, messagePrinter);
							} catch (IllegalArgumentException | IllegalAccessException e) {
								messageStackTrace = e.getMessage();
								messageError = "Error de argumentos en método";
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								messageStackTrace = e.getMessage();
								messageError = "Error al invocar método";
								e.printStackTrace();
							}
						} else {
							messagePrinter.setChngSt(true);
							messagePrinter.setPrinterStatus(PrinterStatus.error);
						}
					}else if(tempCode == 0 && messagePrinter.getPrinterStatus() == PrinterStatus.calibrating){
						//nothing here to do
					}else{
						messagePrinter.setChngSt(true);
						messagePrinter.setPrinterStatus(PrinterStatus.error);
					}
					break;
			}
	}
	
	/**
	 * getMethod only finds public methods taking exactly one MessagePrinter, so only the public
	 * check and identification methods below can be targets; on failure this returns null and
	 * records the reason.
	 */
	private Method verifyMethod(String methodName) {
		Method method = null;
		try {
			method = getClass().getMethod(methodName, MessagePrinter.class);
		} catch (SecurityException e) {
			messageStackTrace = e.getMessage();
			messageError = "Error seguridad en clase";
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			messageStackTrace = e.getMessage();
			messageError = "Error al invocar método de clase";
			e.printStackTrace();
		}
		return method;
	}

	/**
	 * Matches "ERRORS:" or "ERRORES:". Group 1 is the error flag and groups 2 to 6 are one hex
	 * digit each, read as four bit flags.
	 */
	private final Pattern pStatus = Pattern.compile("\\s*ERRORE?S:\\s*(\\d)\\s\\p{XDigit}{8}\\s\\p{XDigit}{3}(\\p{XDigit})(\\p{XDigit})(\\p{XDigit})(\\p{XDigit})(\\p{XDigit})\\s*"); 
	/**
	 * The reply is matched whole after sendReceiveMessage has trimmed it; trim strips the leading
	 * STX and the trailing ETX and CRLF, because they are at or below the space character. The
	 * \x03\r\n\x02 separators split the three reply lines. There are eleven groups; the parser
	 * reads groups 1 to 10, and group 10 is the 8-digit batch counter.
	 */
	private final Pattern ppStatus = Pattern.compile("\\d{3},(\\d),(\\d),\\d{4},(\\d{3}),(\\d),\\d,\\d,\\d{3},(\\d),(\\d),(\\d)\\x03\\r\\n\\x02\\d{3},\\d,(\\d),(\\d),\\d,\\d,\\S,\\d,(\\d{8}),(\\d),\\d{3}\\x03\\r\\n\\x02\\d{4},\\d");
	/**
	 * For a line such as "position=B12 MM,A2,18,20" this yields direction B, distance 12, antenna
	 * A2, read power 18 and write power 20.
	 */
	private final Pattern pCalib = Pattern.compile("position=([BF])(\\d+)\\sMM,([A-E][1-4]),(\\d+),(\\d+)");
	private final Pattern cCalib = Pattern.compile("tid information=([a-zA-Z0-9.:]+)");
	
	private final String [][] erroresString = new String[][]{{"No se encontró la marca negra", "Error de calibración de marca negra","La función de retracción exedió el tiempo","La impresora se encuentra en pausa"}, {"Falla en la trayectoria del papel","Falla en la alimentación del papel","Presentador no está corriendo","Atascamiento de papel durante retracción"},{"","","Termistor de cabezal abierto","Configuración de firmware inválida"},{"Error de detección de cabezal","Elemento de cabezal incorrecto","Error de temperatura de motor","Alta temperatura de cabezal"},{"Falla en cortador","Cabezal abierto","No hay ribbon","No hay papel"}};
	
	/**
	 * Indexed by group number minus one; only indices 0, 1 and 4 to 8 are used, so the two blank
	 * entries are never read.
	 */
	private final String [] erroresPrintingString = new String[]{"No hay papel en la impresora","Impresora en pausa","","","Memoria RAM corrupta","Rango de temperatura bajo","Rango de temperatura alto","Cabezal abierto","Ribbon agotado"};
	
	/**
	 * Returns true when the reply does not fit ppStatus, leaving the message untouched, and false
	 * after it has been parsed.
	 */
	public boolean checkPrinterStatusPrinting(MessagePrinter msg){
		int buffer = 0, batch = 0;
		boolean errorFound = false;
		StringBuilder sbError = new StringBuilder();
		Matcher matcher = ppStatus.matcher(sbMessageRecieved.toString());

		if(matcher.matches()){
			int tmp;
			for(int i=1; i<11; ++i){
				tmp = 0;
				try {
					// A group that fails to parse is read as 0, which means no error flag and an
					// empty buffer or batch.
					tmp = Integer.parseInt(matcher.group(i));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				switch(i){
					case 1:
					case 2:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						if(tmp == 1){
							errorFound = true;
							if(sbError.length() >0){
								sbError.append(", ");
							}
							sbError.append(erroresPrintingString[i -1]);
						}
						break;
					case 3: //buffer
						buffer = tmp;
						System.out.println("buffer " + buffer);
						if(listener != null) listener.reportBuffer(buffer);
						break;
					case 4: //buffer full flag
						System.out.println("buffer full flag");
						if(listener != null)listener.reportBufferFull(tmp == 1);
						break;
					case 10: //batch counter
						batch = tmp;
						System.out.println("batch " + batch);
						if(listener != null)listener.reportBatch(batch);
						break;
				}
			}	if(errorFound){
				messageStackTrace = "Other error";
				messageError = sbError.toString();
				msg.setChngSt(true);
				msg.setPrinterStatus(PrinterStatus.pausePrinting);
			}else{
				messageStackTrace = "";
				messageError = "";
				msg.setChngSt(true);
				msg.setPrinterStatus(PrinterStatus.printing);					
			}
			// Without a listener diferencia stays 1, so finishPrinting is never reached; it needs
			// an empty buffer, a zero batch count, no error and a listener reporting 0.
			int diferencia = 1;
			if(listener != null) diferencia = listener.getDiferencia();
			if(batch == 0 && buffer == 0 && !errorFound && diferencia == 0){
				System.out.println("end of printing");
				messageStackTrace = "";
				messageError = "";
				msg.setChngSt(true);
				msg.setPrinterStatus(PrinterStatus.finishPrinting);
			}
		}else{
			return true;
		}
		return false;
	}
	
	public void checkCalibrationStatus(MessagePrinter msg){
		int found = 0;
		String chip = "";
		// Calibration output can span several lines, and each line is tested against both
		// patterns.
		final String responses[] = sbMessageRecieved.toString().split("\\r?\\n");
		
		for (String line : responses){
			final Matcher matcher = pCalib.matcher(line);
			if(matcher.matches()){
				int pos = Integer.parseInt(matcher.group(2));
				// A "B" prefix stores the RFID position as negative, so B12 becomes -12 and F12
				// stays 12.
				if(matcher.group(1).compareTo("B") == 0 ) pos *= -1;
				printerConfig.setAntena(matcher.group(3));
				printerConfig.setPosRfid(pos);
				printerConfig.setReadPower(Integer.parseInt(matcher.group(4)));
				printerConfig.setWritePower(Integer.parseInt(matcher.group(5)));
				found |= 1;
			}
			final Matcher matcher2 = cCalib.matcher(line);
			if(matcher2.matches()){
				chip = matcher2.group(1);
				found |= 2;
			}
			
			// found holds bit 1 for a position line and bit 2 for a chip line; the line that
			// completes both finishes the calibration once.
			if(found == 3){ // position and chip found, calibration is finished
				if(listener != null)listener.printerConfigChanged(printerConfig, chip);
				messageStackTrace = "";
				messageError = "";
				msg.setChngSt(true);
				msg.setPrinterStatus(PrinterStatus.finishCalibrating);
				break;
			}
		}
	}
	
	public void checkPrinterStatus(MessagePrinter msg) {
		// errArr[0] is the overall error flag and errArr[1..5] hold the five hex digits captured
		// by pStatus.
		int[] errArr = new int[6]; 
		StringBuilder sbError = new StringBuilder();
		final String responses[] = sbMessageRecieved.toString().split("\\r?\\n");
		for (String line : responses){
			final Matcher matcher = pStatus.matcher(line);
			if(matcher.matches()){
				
				for(int i =0; i<6; ++i){ // recuperar errores
					errArr[i] =  Integer.parseInt(matcher.group(i+1), 16);
				}
				if(errArr[0] == 1){ // Errores encontrados
					for(int i = 1; i<6; ++i){
						// The mask walks 8, 4, 2, 1, so the highest bit of a digit maps to column
						// 0; for example, a fifth digit of C (binary 1100) adds "Falla en
						// cortador" and "Cabezal abierto".
						for(int j = 0, m = 8; j<4 ; ++j, m >>= 1){
							if((errArr[i] & m) == m){
								if(sbError.length() >0){
									sbError.append(", ");
								}
								sbError.append(erroresString[i -1][j]);
							}
						}
					}if(messageError.compareTo(sbError.toString()) != 0){
						messageStackTrace = "Other error";
						messageError = sbError.toString();
						msg.setChngSt(true);
					}if(msg.getPrinterStatus() != PrinterStatus.pausa){
						msg.setChngSt(true);
						msg.setPrinterStatus(PrinterStatus.pausa);
					}
					// Only the first matching status line is used, both in the error branch and in
					// the idle branch below.
					break;
				}
				messageStackTrace = "";
				messageError = "";
				if(msg.getPrinterStatus() != PrinterStatus.idle){
					msg.setChngSt(true);
					msg.setPrinterStatus(PrinterStatus.idle);
				}
				break;
			}
		}
	}
	
	public void verificarSerial(MessagePrinter msg){
		final String responses[] = sbMessageRecieved.toString().split("\\r?\\n");
		for (String line : responses){
			// A substring match on any line is enough to accept the printer.
			if(line.contains(printerConnection.getSerial())) return;
		}
		messageStackTrace = "Other error";
		messageError = "Impresora desconocida";
		msg.setChngSt(true);
		msg.setPrinterStatus(PrinterStatus.error);
		
	}
	
	public void getIdPrinter(MessagePrinter msg){
		// Expects a comma-separated reply whose first three fields are model, version and dpm;
		// fewer than three fields count as unidentified.
		final String responses[] = sbMessageRecieved.toString().split(",");
		if(responses.length >2){
			printerConnection.setModel(responses[0]);
			printerConnection.setVersion(responses[1]);
			printerConnection.setDpm(responses[2]);
			messageStackTrace = "";
			messageError = "";
			if(listener != null)listener.printerConnectionsChanged(printerConnection);
		}else {
			messageStackTrace = "Other error";
			messageError = "No se puede identificar la impresora";
			msg.setChngSt(true);
			msg.setPrinterStatus(PrinterStatus.error);	
		}
		
	}
	
	private int sendReceiveMessage(String msg){
		byte [] readBuffer = new byte[1024];
		sbMessageRecieved = new StringBuilder();
		try {
			DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
			outputStream.writeBytes(msg);
			outputStream.flush();
			
			try {
				// Waits 350 ms after flushing so the reply can arrive before the first read, which
				// then blocks for up to 10 s.
				Thread.sleep(350);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	
			int ret;
			socket.setSoTimeout(10000);
			final InputStream stream = socket.getInputStream();
			try{
				do{
					ret = stream.read(readBuffer, 0, readBuffer.length);
					if(ret > 0) sbMessageRecieved.append(new String(readBuffer, 0, ret, StandardCharsets.UTF_8));
				}while (ret ==readBuffer.length);
				// Trimming removes control framing and whitespace at both ends, which lets
				// ppStatus match the whole string.
				sbMessageRecieved = new StringBuilder(sbMessageRecieved.toString().trim());
				
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return sbMessageRecieved.length();

			} catch (SocketTimeoutException e) {
				messageStackTrace = e.getMessage();
				messageError = "Tiempo de espera en lectura finalizó";
				return 0;
			}

		} catch (SocketException e) {
			messageStackTrace = e.getMessage();
			messageError = "Error de socket";
			e.printStackTrace();
		} catch (IOException e) {
			messageStackTrace = e.getMessage();
			messageError = "Error de lectura";
			e.printStackTrace();
		}
		
		return -1;
	}
	
	private int sendMessage(String msg){
		try {
			DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
			outputStream.writeBytes(msg);
			outputStream.flush();
			return 0;
		} catch (SocketException e) {
			messageStackTrace = e.getMessage();
			messageError = "Error de socket";
			e.printStackTrace();
		} catch (IOException e) {
			messageStackTrace = e.getMessage();
			messageError = "Error de lectura";
			e.printStackTrace();
		}
		return -1;
	}
	
	private int receiveMessage(){
		byte [] readBuffer = new byte[1024];
		sbMessageRecieved = new StringBuilder();

		try {
			int ret;
			socket.setSoTimeout(10000);
			final InputStream stream = socket.getInputStream();
			try{
				// Unlike sendReceiveMessage, this keeps reading until end of stream or timeout and
				// does not trim the result.
				while( (ret = stream.read(readBuffer, 0, readBuffer.length)) > 0){
					sbMessageRecieved.append(new String(readBuffer, 0, ret, StandardCharsets.UTF_8));
				}
				return sbMessageRecieved.length();
				
			} catch (SocketTimeoutException e) {
				messageStackTrace = e.getMessage();
				messageError = "Tiempo de espera en lectura finalizó";
				return sbMessageRecieved.length();
			}
		} catch (SocketException e) {
			messageStackTrace = e.getMessage();
			messageError = "Error de socket";
			e.printStackTrace();
		} catch (IOException e) {
			messageStackTrace = e.getMessage();
			messageError = "Error de lectura";
			e.printStackTrace();
		}
		return -1;
	}

	public void desconectarPrinter(){
		try {
			socket.close();
		} catch (IOException e) {
			messageStackTrace = e.getMessage();
			messageError = "Error al desconectar a la impresora " + printerConnection.getUrl();
			e.printStackTrace();
		}
	}

	/**
	 * Only the connection fields are updated; printerAddress and any open socket keep their old
	 * values until pingPrinter and conectPrinter run again.
	 */
	public void changeConnection(PrinterConnection printerConnectionR) {
		printerConnection.setSerial(printerConnectionR.getSerial());
		printerConnection.setUrl(printerConnectionR.getUrl());
		printerConnection.setPort(printerConnectionR.getPort());
		
	}
}
