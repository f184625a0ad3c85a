package com.example.voicetour;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Line-based TCP client. Each request gets one reply line that starts with "OK " or "ERR ".
 */
public class cInternet {
    private Socket socket;
    private BufferedWriter output;
    private BufferedReader input;
    public boolean isConnected;
    public boolean isError;

	public cInternet()
    {
        isConnected = false;
    }

    /**
     * Es wird eine TCP/IP Verbindung aufgebaut
     *
     * @param server - Name des TCP/IP Servers
     * @param port - Port des TCP/IP Servers
     * @return - true, wenn die Verbindung aufgebaut wurde
     */
    public boolean connect(String server, int port)
    {
    	boolean rtc = false;
    	
    	try {
    		socket = new Socket(server, port);
    		output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
    		input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            rtc = true;
            // Set only after the socket and both streams exist.
            isConnected = true;

    	} catch (UnknownHostException e) {
			e.printStackTrace(); 
		} catch (IOException e) {
			e.printStackTrace();
		}

    	return rtc;
    }
    
    /**
     * Es wird ein String an den TCP/IP Server gesendet
     *
     * @param line - String an den TCP/IP Server
     * @return - Zurückgegebener String vom TCP/IP Server. Erste Zeichen sind "OK " oder "ERR ",
     *           gefolgt von Komentare bzw. Daten.
     */
    public String sendline(String line) {

        String response;

        try {
			output.write(line);
			// The newline ends the request line, and flush() sends it past the buffer.
			output.write("\n");
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// Nothing was sent, so no reply is awaited.
			isError = true;
			return "";
		}
		response = receiveline();
        // "OK 42" returns "42" with isError false, and "ERR busy" returns "busy" with isError true.
        // No reply, or one too short for "ERR ", returns "" with isError true.
        if (response != null && response.startsWith("OK ")) {
            response = response.substring(3);
            isError = false;
        } else {
            response = response != null && response.length() >= 4 ? response.substring(4) : "";
            isError = true;
        }
		return response;
    }

    /**
     * Ein Zeichen wird an den TCP/IP Server gesendet
     *
     * @param ch - Zeichen an den TCP/IP Server
     */
	public void sendCharacter(int ch) {
		try {
			// Sends a single character without a line end, and expects no reply.
			output.write(ch);
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Der Antwort des TCP/IP Servers wird empfangen
     *
     * @return - Zurückgegebener String vom TCP/IP Server
     */
	private String receiveline() {
        String line = null;
		try {
           // readLine() gives null at end of stream. null is also returned after an IOException.
           line = input.readLine(); 

		} catch (IOException e) {
			e.printStackTrace();
		}
		return line;
	}
    
    /**
     * Beendet die bestehende TCP/IP Verbindung
     *
     * @return - false, wenn das Schließen der Verbindung fehlschlägt
     */    
	public boolean disconnect() {
		boolean rtc = false;
		try {
			socket.close();
            // isConnected is cleared only if closing succeeds.
            isConnected = false;
			rtc = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rtc;
	}
   
    
}
