/*
 * Base for the UDP readers: it resolves the host name once and keeps the port and a 64 KiB receive
 * buffer for subclasses. Static helpers map a host name to a multicast group, turning "localhost"
 * into a group derived from the machine's single IPv4 address.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public abstract class UdpSocketReader extends SocketReader {
	public static final Integer DEFAULT_PORT = 13017;

	private static String getLocalGroup() throws CandyException {
		InetAddress inetAddress = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (!networkInterface.isLoopback() && networkInterface.isUp()) {
					Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress address = addresses.nextElement();
						if (!(address instanceof Inet4Address)) {
							continue;
						}
						if (inetAddress != null) {
							// multiple network interfaces - do not know which to choose
							throw new CandyException("Multiple network interfaces");
						}
						inetAddress = address;
					}
				}
			}
		} catch (SocketException e) {
			// ignore exception
		}
		if (inetAddress == null) {
			throw new CandyException("Missing network interface");
		}
		byte[] addr = inetAddress.getAddress();
		if (addr.length != 4) {
			throw new CandyException("Unable to detect local host interface " + inetAddress.getHostName());
		}
		// Masking with 0xff turns the signed bytes into values from 0 to 255.
		return "226." + (0xff & addr[1]) + "." + (0xff & addr[2]) + "." + (0xff & addr[3]);
	}

	public static String getMulticastGroup(String hostnameArg) {
		InetAddress hostAddress;
		try {
			// check hostname
			String hostname = hostnameArg;
			if (hostname.equals("localhost")) {
				hostname = getLocalGroup();
			}
			hostAddress = InetAddress.getByName(hostname);
			// Returns the name as given rather than the resolved address, and returns null for
			// non-multicast hosts or any lookup failure.
			if (!hostAddress.isMulticastAddress()) {
				return null;
			}
			return hostname;
		} catch (CandyException e) {
			return null;
		} catch (UnknownHostException e) {
			return null;
		}
	}

	final byte[] buffer = new byte[64*1024];
	final int port;
	final InetAddress hostAddress;

	UdpSocketReader(String protocolName, String hostname, int port) throws CandyException {
		super(protocolName, hostname);
		try {
			this.port = port;
			this.hostAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			throw new CandyException(e.getMessage());
		}
	}
}
