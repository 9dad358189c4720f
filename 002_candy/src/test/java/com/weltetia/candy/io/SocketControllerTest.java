/*
 * Runs each socket reader against a CAN server process that replays one recording on a free local
 * port, and checks what reaches the controller's emitter. start wires an emitter, a queue and a
 * controller on a daemon thread, which stop interrupts after each test. receive waits up to 20
 * seconds for the first list and returns null if none comes. The reconnection test restarts the
 * server on the same port and counts error messages on the shared static feedback while the server
 * is down.
 */
package com.weltetia.candy.io;

import static com.weltetia.candy.io.Recording.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.weltetia.candy.util.Feedback;

import java.io.File;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The TCP readers of version 3 and 4 receive the lists of the stand-in server.
 */
public class SocketControllerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Only the thread of the last controller started is kept, and each test calls start once.
	 */
	Thread thread;

	/**
	 * Runs a controller of the reader on a daemon thread, which the test's end stops, and
	 * returns the queue of the lists that it emits.
	 */
	BlockingQueue<CanList> start(SocketReader socketReader, Mobile... subscription) {
		final CanListEmitter emitter = new CanListEmitter();
		final BlockingQueue<CanList> queue = new LinkedBlockingQueue<>();
		// The emitter may send other objects, but only CanList instances are queued.
		emitter.addObserver((observable, object) -> {
			if (object instanceof CanList) queue.add((CanList) object);
		});
		final SocketController controller = new SocketController(emitter);
		controller.connect(socketReader);
		controller.subscribe(subscription);
		thread = new Thread(controller);
		// As a daemon, the thread cannot keep the JVM running if the interrupt in stop does not
		// end it.
		thread.setDaemon(true);
		thread.start();
		return queue;
	}

	@After
	public void stop() {
		if (thread != null) thread.interrupt();
	}

	CanList receive(SocketReader socketReader, Mobile... subscription) throws Exception {
		return start(socketReader, subscription).poll(20, TimeUnit.SECONDS);
	}

	File recording() throws Exception {
		// Second 1 holds two identifiers. The file name begins with bus1_S1, the mobile that the
		// reader 3 test expects on the received list.
		return new Recording().list(1L, 0x0CF00400L, bytes(1, 2), 0x18FEF100L, bytes(3))
				.write(new File(folder.getRoot(), "bus1_S1_x.candy"));
	}

	@Test
	public void reader3KeepsTheMaskedIdentifiers() throws Exception {
		final int port = CanServerProcess.freePort();
		try (CanServerProcess server = new CanServerProcess("tcp", Integer.toString(port), recording().getPath())) {
			// A mask of all ones passes only 0x0CF00400, so 0x18FEF100 from the recording is
			// dropped.
			final CanList canList = receive(new TcpSocketReader3("127.0.0.1", port,
					new CanIdentifierMask(0x0CF00400L, 0xFFFFFFFFL)));
			assertNotNull(canList);
			assertEquals("bus1_S1", canList.getMobile().toString());
			assertArrayEquals(new long[] { 0x0CF00400L }, canList.listIdentifiers());
			assertArrayEquals(bytes(1, 2), canList.listData()[0]);
		}
	}

	/**
	 * bus2 has no serial, which the subscription sends as an empty one.
	 */
	@Test
	public void reader4ReceivesTheSubscribedVehicle() throws Exception {
		final int port = CanServerProcess.freePort();
		try (CanServerProcess server = new CanServerProcess("tcp", Integer.toString(port), recording().getPath())) {
			// No mask is given here, and both identifiers of the list arrive.
			final CanList canList = receive(new TcpSocketReader4("127.0.0.1", port), new Mobile("bus1", "S1"), new Mobile("bus2", null));
			assertNotNull(canList);
			assertArrayEquals(new long[] { 0x0CF00400L, 0x18FEF100L }, canList.listIdentifiers());
		}
	}

	/**
	 * While no server listens, the reader tries once a second, not without pause.
	 */
	@Test
	public void readerConnectsAgainWhenTheServerClosedTheConnection() throws Exception {
		final int port = CanServerProcess.freePort();
		final BlockingQueue<CanList> queue;
		final AtomicInteger errors = new AtomicInteger();
		final Observer errorCounter = (observable, message) -> {
			if (((Feedback.Message) message).getLevel() == Feedback.Level.ERROR) errors.incrementAndGet();
		};
		try (CanServerProcess server = new CanServerProcess("tcp", Integer.toString(port), recording().getPath())) {
			queue = start(new TcpSocketReader4("127.0.0.1", port));
			assertNotNull(queue.poll(20, TimeUnit.SECONDS));
			// The counter is added only after the first list has arrived, so it counts errors from
			// the closing of the first server onward.
			SocketController.feedback.addObserver(errorCounter);
		}
		try (CanServerProcess server = new CanServerProcess("tcp", Integer.toString(port), recording().getPath())) {
			// Lists still queued from the first server are dropped, so the poll below needs a list
			// from the second server.
			queue.clear();
			assertNotNull(queue.poll(20, TimeUnit.SECONDS));
		} finally {
			// feedback is static, so the observer is removed even when the poll fails, which keeps
			// it out of later tests.
			SocketController.feedback.deleteObserver(errorCounter);
		}
		// Fewer than 30 errors over the outage and reconnection shows that attempts are spaced
		// apart rather than repeated without pause.
		assertTrue(errors + " errors", errors.get() < 30);
	}
}
