/*
 * Starts the upload server as a child JVM that runs its source file directly and stores into a
 * fresh temporary folder. The constructor returns only after the server prints its serving line;
 * close destroys the process.
 */
package com.example.voicetour;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** Runs the upload server stand-in of stubs/ as a child process, storing into a new folder. */
final class StandIn implements AutoCloseable {
	final File folder;
	private final Process process;

	StandIn() throws IOException {
		folder = Files.createTempDirectory("upload").toFile();
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadServer.java", folder.getPath())
				.redirectErrorStream(true).start();
		// Errors are merged into this stream, so when the start fails, its first line ends up in
		// the exception message.
		String first = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (first == null || !first.startsWith("serving ")) {
			process.destroy();
			throw new IOException("the upload stand-in did not start: " + first);
		}
	}

	@Override
	public void close() {
		process.destroy();
	}
}
