/*
 * Base packet carrying only its type. Static tables map between wire byte codes, Type values and
 * display strings. getType(int) and getTypeByte are inverse for the fifteen coded types. An
 * unknown code maps to OTHER, and OTHER has no code, so getTypeByte throws for it.
 */
package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

class Packet {
	/**
	 * Expects an unsigned value from 0 to 255. A signed byte such as (byte)129, which is -127,
	 * falls to OTHER.
	 */
	static Type getType(int typeByte) {
		switch (typeByte) {
			case 0:		return Type.KICK;
			case 1:		return Type.MOBILE_CONNECT;
			case 2:		return Type.CAN_LIST;
			case 3:		return Type.CAN_LIST_CLEAR;
			case 4:		return Type.REPORT;
			case 5:		return Type.LISTENER_CONNECT;
			case 6:		return Type.FILE_HEADER;
			case 7:		return Type.LISTENER_DISCONNECT;
			case 8:		return Type.REPORT_COMPLETE;
			case 9:		return Type.REPORT_DIFF;
			case 10:	return Type.ZIP;
			case 11:	return Type.MOBILE_LIST;
			// Each reply code is its request code plus 128: 1 to 129, 2 to 130, 3 to 131.
			case 129:	return Type.MOBILE_CONNECT_REPLY;
			case 130:	return Type.CAN_LIST_REPLY;
			case 131:	return Type.CAN_LIST_CLEAR_REPLY;
			default:	return Type.OTHER;
		}
	}

	/**
	 * Casting 129 to 131 into a byte gives negative values; readers must mask with 0xFF before
	 * calling getType(int).
	 */
	static byte getTypeByte(Type type) throws CandyException {
		switch (type) {
			case KICK:						return (byte)0;
			case MOBILE_CONNECT:			return (byte)1;
			case CAN_LIST:					return (byte)2;
			case CAN_LIST_CLEAR:			return (byte)3;
			case REPORT:					return (byte)4;
			case LISTENER_CONNECT:			return (byte)5;
			case FILE_HEADER:				return (byte)6;
			case LISTENER_DISCONNECT:		return (byte)7;
			case REPORT_COMPLETE:			return (byte)8;
			case REPORT_DIFF:				return (byte)9;
			case ZIP:						return (byte)10;
			case MOBILE_LIST:				return (byte)11;
			case MOBILE_CONNECT_REPLY:		return (byte)129;
			case CAN_LIST_REPLY:			return (byte)130;
			case CAN_LIST_CLEAR_REPLY:		return (byte)131;
			default: throw new CandyException("Unimplemented frame type");
		}
	}

	static String getTypeString(Type type) {
		switch (type) {
			// KICK is shown as "IGNORE", not by its own name.
			case KICK:						return "IGNORE";
			case MOBILE_CONNECT:			return "MOBILE CONNECT";
			case CAN_LIST:					return "CAN LIST";
			case CAN_LIST_CLEAR:			return "CAN LIST CLEAR";
			case REPORT:					return "REPORT";
			case LISTENER_CONNECT:			return "LISTENER CONNECT";
			case FILE_HEADER:				return "FILE HEADER";
			case LISTENER_DISCONNECT:		return "LISTENER DISCONNECT";
			case REPORT_COMPLETE:			return "REPORT COMPLETE";
			case REPORT_DIFF:				return "REPORT DIFF";
			case ZIP:						return "ZIP";
			case MOBILE_LIST:				return "MOBILE LIST";
			case MOBILE_CONNECT_REPLY:		return "MOBILE CONNECT REPLY";
			case CAN_LIST_REPLY:			return "CAN LIST REPLY";
			case CAN_LIST_CLEAR_REPLY:		return "CAN LIST CLEAR REPLY";
			default: return "UNKNOWN";
		}
	}

	/**
	 * Declaration order differs from the wire codes (FILE_HEADER is code 6 but declared near the
	 * end), so ordinal() is not the code; use getTypeByte.
	 */
	enum Type {
		KICK,
		MOBILE_CONNECT,
		CAN_LIST,
		CAN_LIST_CLEAR,
		REPORT,
		LISTENER_CONNECT,
		LISTENER_DISCONNECT,
		REPORT_COMPLETE,
		REPORT_DIFF,
		ZIP,
		MOBILE_LIST,
		MOBILE_CONNECT_REPLY,
		CAN_LIST_REPLY,
		CAN_LIST_CLEAR_REPLY,
		FILE_HEADER,
		OTHER;
	}

	private final Type type;

	Packet(Type type) {
		this.type = type;
	}

	Type getType() {
		return type;
	}

	byte getTypeByte() throws CandyException {
		return getTypeByte(type);
	}

	String getTypeString() {
		return getTypeString(type);
	}
}
