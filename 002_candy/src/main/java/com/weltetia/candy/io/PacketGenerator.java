package com.weltetia.candy.io;

import com.weltetia.candy.util.CandyException;

class PacketGenerator {
	
	static class Encoder {
		private static final int ENCODER_BUFFER_SIZE = 32 * 1024;
		private final byte[] frame;
		private int frameIndex;

		Encoder() {
			frame = new byte[ENCODER_BUFFER_SIZE];
			frameIndex = 0;
		}
		
		void add(String string) throws CandyException {
			// A missing string is sent empty, as a mobile's name writes a missing part.
			for (char byteChar : (string == null ? "" : string).toCharArray()) {
				if (Character.isLetterOrDigit(byteChar)) {
					addUINT8((byte) (byteChar & 0xff));
				}
			}
			addUINT8((byte) 0);
		}
		
		void addUINT32(long data) throws CandyException {
			addUINT8((byte) ((data >> 24) & 0xff));
			addUINT8((byte) ((data >> 16) & 0xff));
			addUINT8((byte) ((data >> 8) & 0xff));
			addUINT8((byte) ((data) & 0xff));
		}
		
		void addUINT8(byte data) throws CandyException {
			if (frameIndex < frame.length) {
				frame[frameIndex++] = data;
			} else {
				throw new CandyException("Transmit buffer full");
			}
		}
		
		byte[] getData() {
			byte[] frame = new byte[frameIndex];
			System.arraycopy(this.frame, 0, frame, 0, frameIndex);
			return frame;
		}
	}

	static byte[] generateCanList(CanList canList) {
		try {
			final Encoder encoder = new Encoder();
			encoder.addUINT8(Packet.getTypeByte(Packet.Type.CAN_LIST));			
			encoder.addUINT32(canList.getTimestamp().getTime() / 1000);
			for (int i = 0; i < canList.listIdentifiers().length; i++) {
				final long identifier = canList.listIdentifiers()[i];
				final byte[] data = canList.listData()[i];
				encoder.addUINT32(identifier);
				encoder.addUINT8((byte) data.length);
				for (byte b : data) {
					encoder.addUINT8(b);
				}
			}
			return encoder.getData();
		} catch (CandyException e) {
			//Can only happen if buffer is full. Silently ignore.
			return null;
		}
	}
	
	static byte[] generateFileHeader(boolean changesOnly) {
		try {
			final Encoder encoder = new Encoder();
			encoder.addUINT8(Packet.getTypeByte(Packet.Type.FILE_HEADER));			
			encoder.addUINT8((byte) 2);
			encoder.addUINT8((byte)(changesOnly ? 1 : 0));
			return encoder.getData();
		} catch (CandyException e) {
			//Can only happen if buffer is full. Silently ignore.
			return null;
		}
	}
	
	static byte[] generateKick() {
		try {
			final Encoder encoder = new Encoder();
			encoder.addUINT8(Packet.getTypeByte(Packet.Type.KICK));
			return encoder.getData();
		} catch (CandyException e) {
			//Can only happen if buffer is full. Silently ignore.
			return null;
		}
	}

	static byte[] generateListenerConnect2() {
		try {
			final Encoder encoder = new Encoder();
			encoder.addUINT8(Packet.getTypeByte(Packet.Type.LISTENER_CONNECT));
			encoder.addUINT8((byte) 2);
			encoder.addUINT8((byte) 1);
			return encoder.getData();
		} catch (CandyException e) {
			//Can only happen if buffer is full. Silently ignore.
			return null;
		}
	}

	static byte[] generateListenerConnect3(CanIdentifierMask... masks) {
		try {
			final Encoder encoder = new Encoder();
			encoder.addUINT8(Packet.getTypeByte(Packet.Type.LISTENER_CONNECT));
			encoder.addUINT8((byte) 3);
			for (CanIdentifierMask m : masks) {
				encoder.addUINT32(m.getIdentifier());
				encoder.addUINT32(m.getMask());
			}
			return encoder.getData();
		} catch (CandyException e) {
			//Can only happen if buffer is full. Silently ignore.
			return null;
		}
	}

	static byte[] generateListenerConnect4() {
		try {
			final Encoder encoder = new Encoder();
			encoder.addUINT8(Packet.getTypeByte(Packet.Type.LISTENER_CONNECT));
			encoder.addUINT8((byte) 4);
			return encoder.getData();
		} catch (CandyException e) {
			//Can only happen if buffer is full. Silently ignore.
			return null;
		}
	}

	static byte[] generateListenerDisconnect() {
		try {
			final Encoder encoder = new Encoder();
			encoder.addUINT8(Packet.getTypeByte(Packet.Type.LISTENER_DISCONNECT));
			return encoder.getData();
		} catch (CandyException e) {
			//Can only happen if buffer is full. Silently ignore.
			return null;
		}
	}

	static byte[] generateMobileList(Mobile... mobileList) {
		try {
			final Encoder encoder = new Encoder();
			encoder.addUINT8(Packet.getTypeByte(Packet.Type.MOBILE_LIST));			
			for (Mobile mobile : mobileList) {
				encoder.add(mobile.getVehicle());
				encoder.add(mobile.getSerial());				
			}
			
			return encoder.getData();
		} catch (CandyException e) {
			//Can only happen if buffer is full. Silently ignore.
			return null;
		}
	}
}
