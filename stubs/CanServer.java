/*
 * Stand-in for the CAN data server, which is another program that this project does not hold.
 * It replays the CAN lists of one recording file as a live feed of REPORT_COMPLETE packets:
 *
 *   java stubs/CanServer.java tcp PORT FILE [--interval=MILLISECONDS]
 *   java stubs/CanServer.java udp HOST PORT FILE [--interval=MILLISECONDS]
 *
 * tcp: listens on PORT, keeps every listener's connection open, reads and ignores what listeners
 * send, and writes each list to all of them A5-framed. udp: sends each list as one raw datagram to
 * HOST:PORT (a multicast group too). Vehicle and serial come from the file name
 * (VEHICLE_SERIAL_....candy or .candy.gz). One list goes out per interval (1000 ms by default),
 * stamped with consecutive seconds from the current time and never more than 60 s ahead of it;
 * at the end of the recording the replay starts again at its first list.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class CanServer {
	private static final int MAX_AHEAD = 60; // seconds

	/** A CAN list of the recording: identifier to data. */
	private static class CanList {
		final Map<Long, byte[]> map;

		CanList(Map<Long, byte[]> map) {
			this.map = map;
		}
	}

	/**
	 * Reads the frames of a recording. A changes-only file (header mode 1) gives a list dated one
	 * second after the one before as a difference, where an empty record removes the identifier.
	 */
	static List<CanList> readRecording(String fileName) throws IOException {
		final List<CanList> lists = new ArrayList<>();
		InputStream input = new FileInputStream(fileName);
		input = fileName.endsWith(".gz") ? new GZIPInputStream(input) : new BufferedInputStream(input);
		final byte[] all = input.readAllBytes();
		input.close();
		boolean changesOnly = false;
		long lastTime = Long.MIN_VALUE;
		TreeMap<Long, byte[]> map = new TreeMap<>();
		final ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean inFrame = false, escape = false;
		for (byte b : all) {
			final int x = b & 0xFF;
			if (x == 0xA5) {
				if (inFrame && frame.size() > 0) {
					final byte[] p = frame.toByteArray();
					if (p[0] == 6 && p.length >= 3) changesOnly = p[2] == 1;
					if (p[0] == 2 && p.length >= 5) {
						final long time = readUINT32(p, 1);
						map = changesOnly && time == lastTime + 1 ? new TreeMap<>(map) : new TreeMap<>();
						for (int i = 5; i + 5 <= p.length; ) {
							final long identifier = readUINT32(p, i);
							final int length = p[i + 4] & 0xFF;
							final byte[] data = new byte[length];
							System.arraycopy(p, i + 5, data, 0, length);
							if (length == 0) map.remove(identifier);
							else map.put(identifier, data);
							i += 5 + length;
						}
						lastTime = time;
						lists.add(new CanList(map));
					}
					inFrame = false;
				} else {
					inFrame = true;
				}
				frame.reset();
				escape = false;
			} else if (inFrame && x == 0x5A) {
				escape = true;
			} else if (inFrame) {
				frame.write(escape ? (x == 0 ? 0xA5 : 0x5A) : x);
				escape = false;
			}
		}
		return lists;
	}

	static long readUINT32(byte[] p, int i) {
		return ((p[i] & 0xFFL) << 24) | ((p[i + 1] & 0xFFL) << 16) | ((p[i + 2] & 0xFFL) << 8) | (p[i + 3] & 0xFFL);
	}

	/** REPORT_COMPLETE: 08, vehicle 00, serial 00, time, then identifier, length and data. */
	static byte[] createReport(String vehicle, String serial, long time, CanList canList) {
		final ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(8);
		packet.writeBytes(vehicle.getBytes());
		packet.write(0);
		packet.writeBytes(serial.getBytes());
		packet.write(0);
		writeUINT32(packet, time);
		for (Map.Entry<Long, byte[]> entry : canList.map.entrySet()) {
			writeUINT32(packet, entry.getKey());
			packet.write(entry.getValue().length);
			packet.writeBytes(entry.getValue());
		}
		return packet.toByteArray();
	}

	static void writeUINT32(ByteArrayOutputStream output, long value) {
		for (int shift = 24; shift >= 0; shift -= 8) output.write((int) (value >> shift));
	}

	/** A5 around the packet; inside it 5A is written 5A 01 and A5 is written 5A 00. */
	static byte[] frame(byte[] packet) {
		final ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xA5);
		for (byte b : packet) {
			final int x = b & 0xFF;
			if (x == 0x5A || x == 0xA5) {
				frame.write(0x5A);
				frame.write(x == 0x5A ? 1 : 0);
			} else frame.write(x);
		}
		frame.write(0xA5);
		return frame.toByteArray();
	}

	interface Sender {
		void send(byte[] packet) throws IOException;
	}

	static Sender createTcpSender(int port) throws IOException {
		final ServerSocket serverSocket = new ServerSocket(port);
		final List<OutputStream> listeners = new CopyOnWriteArrayList<>();
		final Thread acceptor = new Thread(() -> {
			for (;;) {
				try {
					final Socket socket = serverSocket.accept();
					final InputStream input = socket.getInputStream();
					final Thread reader = new Thread(() -> {
						try {
							while (input.read() >= 0) {
								// what listeners send is ignored
							}
						} catch (IOException e) {
							// the listener is gone
						}
					});
					reader.setDaemon(true);
					reader.start();
					listeners.add(socket.getOutputStream());
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return packet -> {
			final byte[] frame = frame(packet);
			for (OutputStream listener : listeners) {
				try {
					listener.write(frame);
					listener.flush();
				} catch (IOException e) {
					listeners.remove(listener);
				}
			}
		};
	}

	static Sender createUdpSender(String host, int port) throws IOException {
		final DatagramSocket socket = new DatagramSocket();
		final InetAddress address = InetAddress.getByName(host);
		return packet -> socket.send(new DatagramPacket(packet, packet.length, address, port));
	}

	public static void main(String[] args) throws Exception {
		long interval = 1000;
		final List<String> arguments = new ArrayList<>();
		for (String arg : args) {
			if (arg.startsWith("--interval=")) interval = Long.parseLong(arg.substring("--interval=".length()));
			else arguments.add(arg);
		}
		final boolean tcp = arguments.size() == 3 && arguments.get(0).equals("tcp");
		final boolean udp = arguments.size() == 4 && arguments.get(0).equals("udp");
		if (!tcp && !udp) {
			System.err.println("Usage: java stubs/CanServer.java tcp PORT FILE [--interval=MILLISECONDS]");
			System.err.println("       java stubs/CanServer.java udp HOST PORT FILE [--interval=MILLISECONDS]");
			System.exit(2);
		}
		final String fileName = arguments.get(arguments.size() - 1);
		final String[] mobile = new java.io.File(fileName).getName().split("_");
		final String vehicle = mobile[0], serial = mobile.length > 2 ? mobile[1] : "";
		final List<CanList> lists = readRecording(fileName);
		if (lists.isEmpty()) {
			System.err.println("No CAN lists in " + fileName);
			System.exit(1);
		}
		final Sender sender = tcp ? createTcpSender(Integer.parseInt(arguments.get(1)))
				: createUdpSender(arguments.get(1), Integer.parseInt(arguments.get(2)));
		System.err.println("Replaying " + lists.size() + " lists of " + vehicle + "_" + serial);
		long time = 0;
		for (int index = 0; ; index = (index + 1) % lists.size()) {
			time = Math.max(time + 1, System.currentTimeMillis() / 1000);
			while (time > System.currentTimeMillis() / 1000 + MAX_AHEAD) Thread.sleep(100);
			sender.send(createReport(vehicle, serial, time, lists.get(index)));
			Thread.sleep(interval);
		}
	}
}
