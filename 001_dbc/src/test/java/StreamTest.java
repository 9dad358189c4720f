/*
 * Starts a CanServerProcess on a free port that replays a two-list recording over TCP or UDP, then
 * runs cat against it and waits for the expected rows. assertPrints swaps only System.out, so
 * anything on System.err still reaches the console.
 */
import static com.weltetia.candy.TestFiles.write;
import static com.weltetia.candy.io.Recording.bytes;
import static org.junit.Assert.assertTrue;

import com.weltetia.candy.io.CanServerProcess;
import com.weltetia.candy.io.Recording;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * cat on the live stream of the stand-in server, which replays a recording. The program runs
 * until it is stopped, so it runs on a daemon thread while its output is read.
 */
public class StreamTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File recording() throws Exception {
		return new Recording()
				.list(CatTest.T, 0x0CF00400L, bytes(0x10, 0, 150, 0x40, 0x1F, 0, 0, 0))
				.list(CatTest.T + 1, 0x0CF00400L, bytes(0x00, 0, 100, 0x80, 0x3E, 0, 0, 0))
				.write(new File(folder.getRoot(), "bus1_S1_x.candy"));
	}

	/**
	 * Waits up to 20 s for every expected text in what the program prints.
	 */
	static void assertPrints(String[] args, String... expected) throws InterruptedException {
		final PrintStream out = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		// main does not return while the stream is live, so it runs on a daemon thread, which
		// cannot keep the JVM alive after the tests.
		final Thread thread = new Thread(() -> CandyDecoder.main(args));
		thread.setDaemon(true);
		thread.start();
		String printed = "";
		try {
			// 200 rounds of 100 ms give the 20 s limit. The whole buffer is reread each round, so
			// the texts may arrive in any order.
			for (int wait = 0; wait < 200; wait++) {
				printed = buffer.toString(StandardCharsets.UTF_8);
				boolean complete = true;
				for (String text : expected) complete &= printed.contains(text);
				if (complete) return;
				Thread.sleep(100);
			}
		} finally {
			// Restores the console even when the wait returns early. interrupt only asks the
			// thread to stop, and the test does not wait for it.
			System.setOut(out);
			thread.interrupt();
		}
		// Reached only when time runs out; the message shows what was printed.
		assertTrue("Printed: " + printed, false);
	}

	@Test
	public void catOverTcp() throws Exception {
		final int port = CanServerProcess.freePort();
		try (CanServerProcess server = new CanServerProcess("tcp", Integer.toString(port), recording().getPath())) {
			assertPrints(new String[] { "cat", "--tcp", "127.0.0.1:" + port, "0CF00400" },
					"Vehicle\tSerial\tTime\t0CF00400\n", "\t100096401F000000\n", "\t000064803E000000\n");
		}
	}

	@Test
	public void catOverUdpWithDecoder() throws Exception {
		final File decoder = folder.newFolder("decoder");
		write(new File(decoder, "candy-decoder-demo.xml"), CatTest.DECODER);
		final int port = CanServerProcess.freePort();
		// Without --tcp, the host:port argument is read from the UDP server started here.
		try (CanServerProcess server = new CanServerProcess("udp", "127.0.0.1", Integer.toString(port), recording().getPath())) {
			assertPrints(new String[] { "cat", "--decoder=" + decoder.getPath(), "127.0.0.1:" + port, "torque", "starter" },
					"Vehicle\tSerial\tTime\ttorque\tstarter\n", "\t25\ton\n", "\t-25\toff\n");
		}
	}
}
