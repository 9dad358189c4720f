/*
 * Base for connection readers: subclasses supply open, close, isOpen and readMessageInternal,
 * which turns decoded packets into CAN-list or mobile-list messages. hostname and protocol feed
 * SocketController's status lines and host-change check.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public abstract class SocketReader {
	
	public static class CanListMessage extends Message {
		final CanList canList;

		CanListMessage(Mobile mobile, Date date, Map<Long, byte[]> map) {
			canList = new CanList(mobile, date, map);
		}
	}
	
	public abstract static class Message {}

	public static class MobileListMessage extends Message {
		final Mobile[] mobiles;

		MobileListMessage(Collection<Mobile> list) {
			mobiles = list.toArray(new Mobile[] {});
		}
	}
	
	final String hostname, protocol;
	
	SocketReader(final String protocol, final String hostName) {
		this.hostname = hostName;
		this.protocol = protocol;		
	}

	public abstract void close();

	public abstract boolean isOpen();

	public abstract void open() throws CandyException;

	/**
	 * Keeps calling readMessageInternal while it returns null. On a failure it closes itself
	 * before rethrowing, so the controller reopens on its next pass.
	 */
	public final Message readMessage() throws CandyException {
		try {
			Message m;
			do {
				m = readMessageInternal();
			} while (m == null);
			return m;
		} catch (CandyException e) {
			close();
			throw e;
		}
	}

	abstract Message readMessageInternal() throws CandyException;
}
