package com.weltetia.candy.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs the stand-in CAN data server stubs/CanServer.java and stops it on close.
 */
public class CanServerProcess implements AutoCloseable {
	private final Process process;

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Returns once the server replays, that is, once it has bound its port.
	 */
	public CanServerProcess(String... args) throws IOException {
		File folder = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (!new File(folder, "stubs/CanServer.java").isFile()) folder = folder.getParentFile();
		final List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", new File(folder, "stubs/CanServer.java").getPath()));
		command.addAll(Arrays.asList(args));
		command.add("--interval=200");
		process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		final BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		final String line = err.readLine();
		if (line == null || !line.startsWith("Replaying")) throw new IOException("CanServer: " + line);
	}

	/**
	 * Returns once the server has ended, so its port is free again.
	 */
	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
