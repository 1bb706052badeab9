/*
 * Runs stubs/SimServer.java as its own Java process on a free port and waits for the server's
 * first line of output, so that tests connect only once it listens.
 */
package com.garsania.net.client3D;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** The stand-in server of stubs/, started as its README says, on a free port of this machine. */
class StandIn {
	final Process process;
	final int port;

	StandIn() throws IOException {
		// Port 0 makes the system pick a free port, and closing the probe frees it for the server.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		String java = System.getProperty("stub.java", "java");
		// The path is relative, so tests must run from the project root.
		process = new ProcessBuilder(java, "stubs" + File.separator + "SimServer.java", "" + port)
			.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Blocks until the server prints its "listening" line, or returns null if the process
		// exits first.
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new IOException("The stand-in server did not start: " + line);
		}
	}

	void stop() {
		process.destroy();
	}
}
