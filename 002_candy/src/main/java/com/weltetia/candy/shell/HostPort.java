package com.weltetia.candy.shell;

/**
 * A host name and a port, as parsed from a "host:port" command-line word.
 */
public class HostPort {
	public final String host;

	public final int port;

	public HostPort(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
