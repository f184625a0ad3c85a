/*
 * Stand-in for VoiceTour's upload server, which can't be had here. It serves the line protocol that
 * cInternet and cServerConnection speak on TCP port 2002, one connection at a time, and stores what
 * arrives in the folder given on the command line; UDP datagrams (tracking) on port 3003 are appended
 * to tracking.log in that folder. Start: java stubs/UploadServer.java <folder>
 *
 * Each command line gets one reply line, "OK <text>" or "ERR <text>":
 *   user <name>, pass <password>  log in (file commands before that are refused)
 *   open-file <name>              starts the file <name> in the current folder
 *   add-line <text>               appends the text and a line end to it
 *   file-size <n>                 then n characters follow without a line end, each one byte of the file
 *   close-file                    the file is then complete in the folder
 *   change-dir <dir>              into <dir> (made when missing); ".." goes back up, never above the folder
 *   quit                          ends the connection
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class UploadServer {
	private final Path root;
	private Path folder;
	private String user;
	private boolean loggedIn;
	private OutputStream file;

	private UploadServer(Path root) {
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		Files.createDirectories(root);
		InetAddress host = InetAddress.getLoopbackAddress();
		DatagramSocket tracking = new DatagramSocket(3003, host);
		Thread log = new Thread(() -> logDatagrams(tracking, root.resolve("tracking.log")));
		log.setDaemon(true);
		log.start();
		try (ServerSocket server = new ServerSocket(2002, 50, host)) {
			System.out.println("serving " + root + " on TCP 2002 and UDP 3003");
			while (true) {
				try (Socket client = server.accept()) {
					new UploadServer(root).serve(client);
				} catch (IOException e) {
					System.out.println("connection ended: " + e);
				}
			}
		}
	}

	private static void logDatagrams(DatagramSocket socket, Path log) {
		byte[] buffer = new byte[65535];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				Files.write(log, java.util.Arrays.copyOf(packet.getData(), packet.getLength()),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				System.out.println("tracking: " + e);
			}
		}
	}

	private void serve(Socket client) throws IOException {
		folder = root;
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
		String line;
		while ((line = in.readLine()) != null) {
			int space = line.indexOf(' ');
			String command = space < 0 ? line : line.substring(0, space);
			String argument = space < 0 ? "" : line.substring(space + 1);
			String reply = answer(command, argument);
			out.write(reply + "\n");
			out.flush();
			if (command.equals("file-size") && reply.startsWith("OK ")) {
				long size = Long.parseLong(argument.trim());
				for (long i = 0; i < size; i++) {
					int ch = in.read();
					if (ch < 0) {
						break;
					}
					file.write(ch);
				}
			}
			if (command.equals("quit")) {
				break;
			}
		}
		closeFile();
	}

	private String answer(String command, String argument) throws IOException {
		switch (command) {
		case "user":
			user = argument;
			loggedIn = false;
			return argument.isEmpty() ? "ERR user name missing" : "OK password for " + user;
		case "pass":
			loggedIn = user != null && !user.isEmpty() && !argument.isEmpty();
			return loggedIn ? "OK logged in as " + user : "ERR login refused";
		case "quit":
			return "OK bye";
		default:
			break;
		}
		if (!loggedIn) {
			return "ERR not logged in";
		}
		switch (command) {
		case "open-file": {
			Path target = inside(folder.resolve(argument));
			if (target == null || argument.isEmpty()) {
				return "ERR bad file name " + argument;
			}
			closeFile();
			file = Files.newOutputStream(target);
			return "OK file " + argument + " opened";
		}
		case "add-line":
			if (file == null) {
				return "ERR no open file";
			}
			file.write((argument + "\n").getBytes(StandardCharsets.UTF_8));
			return "OK line added";
		case "file-size":
			if (file == null) {
				return "ERR no open file";
			}
			try {
				return Long.parseLong(argument.trim()) < 0 ? "ERR bad size" : "OK send " + argument.trim() + " bytes";
			} catch (NumberFormatException e) {
				return "ERR bad size " + argument;
			}
		case "close-file":
			if (file == null) {
				return "ERR no open file";
			}
			closeFile();
			return "OK file closed";
		case "change-dir": {
			Path target = inside(argument.equals("..") ? folder.getParent() : folder.resolve(argument));
			if (target == null) {
				return "ERR bad folder " + argument;
			}
			Files.createDirectories(target);
			folder = target;
			return "OK in " + root.relativize(folder);
		}
		default:
			return "ERR unknown command " + command;
		}
	}

	/** The path if it lies within the served folder, else null. */
	private Path inside(Path path) {
		if (path == null) {
			return null;
		}
		Path normal = path.toAbsolutePath().normalize();
		return normal.startsWith(root) ? normal : null;
	}

	private void closeFile() throws IOException {
		if (file != null) {
			file.close();
			file = null;
		}
	}
}
