/*
 * Tests cInternet's handling of replies and cServerConnection's login against a loopback socket
 * that answers with scripted lines. answering binds the socket before it returns, so a client can
 * connect at once, and a background thread reads one line before writing each reply. Port 0 picks
 * a free port. The login test binds 2002 because openConnection takes no port.
 */
package com.example.voicetour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The reply rule of cInternet and the login of cServerConnection, against scripted answers. */
public class InternetRulesTest {
	/** A server on the port that answers each line it reads with the next reply. */
	private static ServerSocket answering(int port, String... replies) throws IOException {
		// Backlog 1 on the loopback address. Only one client is accepted, and its connection
		// closes once the thread has sent all replies and leaves the try.
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket client = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
				Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
				for (String reply : replies) {
					// A reply is written only after a line has been read, which keeps the client's
					// sends and the replies in step.
					in.readLine();
					out.write(reply + "\n");
					out.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		return server;
	}

	@Test
	public void okRepliesGiveTheirTextAndErrRepliesSetIsErrorAsDoShortAndMissingReplies() throws Exception {
		// "OK x" gives "x" with isError false; "ERR y" gives "y" with isError true; a bare "ERR"
		// gives "" with isError true.
		try (ServerSocket server = answering(0, "OK x", "ERR y", "ERR")) {
			cInternet internet = new cInternet();
			assertTrue(internet.connect("upload.example", server.getLocalPort()));
			assertEquals("x", internet.sendline("first"));
			assertFalse(internet.isError);
			assertEquals("y", internet.sendline("second"));
			assertTrue(internet.isError);
			assertEquals("", internet.sendline("third"));
			assertTrue(internet.isError);
			// Reset so the next assertion shows that the missing reply itself sets isError.
			internet.isError = false;
			// the server has closed the connection after its last reply
			assertEquals("", internet.sendline("fourth"));
			assertTrue(internet.isError);
			internet.disconnect();
		}
	}

	@Test
	public void loginIsRefusedWhenTheServerSaysErr() throws Exception {
		try (ServerSocket server = answering(2002, "OK password", "ERR login refused")) {
			cServerConnection connection = new cServerConnection();
			assertTrue(connection.openConnection());
			assertFalse(connection.loginAs("demo_user", "wrong"));
			assertEquals("login refused", connection.getLastMessage());
		}
	}
}
