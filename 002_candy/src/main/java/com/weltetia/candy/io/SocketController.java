/*
 * Runs a reconnecting receive loop on its own thread. run opens the current SocketReader when
 * needed, reads one message at a time, and forwards CAN lists and mobile lists to the
 * CanListEmitter. Other threads replace or drop the reader through connect and disconnect, which
 * hold the same lock as connectInternal. Status and errors go out through the shared static
 * Feedback.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;

public class SocketController implements Runnable {

	public static final Feedback feedback = new Feedback();
	private final CanListEmitter canListEmitter;
	private SocketReader socketReader;
	private String host = null;
	
	public SocketController(final CanListEmitter canListEmitter) {
		super();
		this.canListEmitter = canListEmitter;
	}

	/**
	 * Closes any previous reader before taking the new one, which run opens on its next pass. A
	 * reset is emitted only when the hostname changes, with null handled: null to "a" resets, "a"
	 * to "a" does not.
	 */
	public synchronized void connect(final SocketReader socketReader) {
		if (this.socketReader != null) {
			this.socketReader.close();
			this.socketReader = null;
		}
		final String oldHost = host;
		host = socketReader.hostname;
		if ((oldHost != host) && ((oldHost == null) || (host == null) || !oldHost.equals(host))) {
			canListEmitter.emitReset();
		}
		this.socketReader = socketReader;
	}

	/**
	 * false with no reader makes run sleep and retry; an already open reader is left alone, and an
	 * open failure reaches run as a CandyException.
	 */
	private synchronized boolean connectInternal() throws CandyException {
		if (socketReader == null) {
			return false;
		}
		if (socketReader.isOpen()) {
			return true;
		}
		emitConnecting();
		socketReader.open();
		emitConnected();
		return true;
	}

	/**
	 * Also called from finalize and from run on interrupt.
	 */
	public synchronized void disconnect() {
		feedback.emit(Feedback.Level.INFORMATION, "Disconnected");
		if (socketReader != null) {
			socketReader.close();
			socketReader = null;
		}
	}

	private void emitConnected() {
		if (socketReader == null) {
			return;
		}
		feedback.emit(Feedback.Level.INFORMATION, socketReader.protocol + " " + host);
	}

	private void emitConnecting() {
		if (socketReader == null) {
			return;
		}
		feedback.emit(Feedback.Level.INFORMATION, "Connecting " + socketReader.protocol + " " + host);
	}

	@Override
	protected void finalize() throws Throwable {
		disconnect();
		super.finalize();
	}

	@Override
	public void run() {
		boolean hasFailed = false;
		for (;;) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			try {
				// After a failure the reader connects again only after the second that the loop
				// waits without a reader, so a server that is down is not asked again at once.
				if (hasFailed) {
					hasFailed = false;
					Thread.sleep(1000);
				}
				if (!connectInternal()) {
					Thread.sleep(1000);
					continue;
				}
				// disconnect may clear the field at any time, so it is read once.
				final SocketReader reader = socketReader;
				if (reader == null) {
					continue;
				}
				// On a CandyException readMessage has already closed the reader, so the next
				// connectInternal reopens it.
				final SocketReader.Message message = reader.readMessage();
				if (message instanceof SocketReader.CanListMessage) {
					final CanList canList = ((SocketReader.CanListMessage) message).canList;
					canListEmitter.emitCanList(canList);
					continue;
				}
				if (message instanceof SocketReader.MobileListMessage) {
					final Mobile[] mobiles = ((SocketReader.MobileListMessage) message).mobiles;
					canListEmitter.emitMobileList(mobiles);
				}
			} catch (CandyException e) {				
				feedback.emit(Feedback.Level.ERROR, e.getMessage());
				hasFailed = true;
			} catch (InterruptedException e) {
				disconnect();
				break;
			}
		}
	}

	/**
	 * For reader types other than TcpSocketReader4 this does nothing.
	 */
	public void subscribe(final Mobile... mobiles) {
		if (socketReader instanceof TcpSocketReader4) {
			final TcpSocketReader4 sr4 = (TcpSocketReader4)socketReader;
			sr4.subscribe(mobiles);
		}
	}

}
