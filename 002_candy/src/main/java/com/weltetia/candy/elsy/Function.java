/*
 * Defines a fixed catalogue of numbered functions in four types, each tied to a CAN identifier and
 * a slice of that frame's payload. The catalogue is built once when the class loads. For each
 * type, functions are packed into blocks, each block gets its own identifier mask, and a
 * function's slot within its block sets the start passed to its CanDataReader. get and list look
 * functions up. parseType turns the short type codes from toString back into types. Functions sort
 * by their type's upper limit, then by number, and are equal when type and number match.
 */
package com.weltetia.candy.elsy;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.io.CanIdentifierMask;

import java.util.HashMap;
import java.util.Map;

public class Function implements Comparable<Function> {
	public enum Type {
		UINT01, 
		UINT08, 
		UINT16, 
		UINT32;
		
		/**
		 * Number of functions of each type; the list methods use it as the catalogue size and
		 * divide it by the functions per block to size the mask array.
		 */
		private Integer getCounter() {
			switch(this) {
			case UINT01:
				return 512;
			case UINT08:
				return 203;
			case UINT16:
				return 102;
			case UINT32:
				return 16;
			default: 
				return null;
			}
		}
		
		/**
		 * Largest raw value a function of this type may hold. FunctionTable drops readings above
		 * it, FunctionValueReader uses it as the parameter maximum, and compareTo orders types by
		 * it from UINT01 up to UINT32.
		 */
		public Long getUpperLimit() {
			switch(this) { 
			case UINT01:
				return 1L;
			case UINT08:
				return 255L;
			case UINT16:
				return 65535L;
			case UINT32:
				return 4294967295L;
			default: 
				return null;			
			}
		}
		
		@Override
		public String toString() {
			switch(this) {
			case UINT01:
				return "D";
			case UINT08:
				return "A";
			case UINT16:
				return "AL";
			case UINT32:
				return "A32";
			default: 
				return null;
			}
		}		
	}

	private static final Map<Type, Function[]> functionMap = createFunctionMap();
	
	private static Map<Type, Function[]> createFunctionMap() {
		Map<Type, Function[]> map = new HashMap<Type, Function[]>();
		map.put(Type.UINT01, listUINT01());
		map.put(Type.UINT08, listUINT08());
		map.put(Type.UINT16, listUINT16());
		map.put(Type.UINT32, listUINT32());
		
		return map;
	}
	
	public static Function get(Type type, int number) {
		Function[] functions = functionMap.get(type);
		if (functions == null) {
			return null;
		}
		// The number must not be negative; a number at or past the end of the type's array gives
		// null.
		return number < functions.length ? functions[number] : null; 
	}
	
	public static Function[] list(Type type) {
		Function[] functions = functionMap.get(type);
		// Callers get a copy of the array, so reordering or overwriting it leaves the catalogue
		// intact; the Function objects themselves are shared.
		return functions != null ? functions.clone() : new Function[0];
	}

	private static Function[] listUINT01() {
		Type type = Type.UINT01;
		// 512 / 32 = 16 blocks. Function 37 falls in block 1 at slot 5, so its reader starts at 10
		// with width 2.
		CanIdentifierMask[] masks = new CanIdentifierMask[type.getCounter() / 32];
		for (int block = 0; block < masks.length; block++) {
			// The block number fills the low byte of the identifier, so each block's identifier is
			// distinct.
			masks[block] = new CanIdentifierMask(0x80010000L | (block & 0xFF), 0xFFFFFFFFL);
		}
		
		Function[] functions = new Function[type.getCounter()];
		for (int number = 0; number < functions.length; number++) {
			CanIdentifierMask mask = masks[number / 32];
			int index = number % 32;
			CanDataReader canDataReader = new CanDataReader(mask, index * 2, 2);
			functions[number] = new Function(type, number, canDataReader);
		}
		return functions;
	}

	private static Function[] listUINT08() {
		Type type = Type.UINT08;
		// 203 / 7 = 29 blocks, which hold exactly 203 functions. Function 100 falls in block 14 at
		// slot 2, so its reader starts at 18 with width 9.
		CanIdentifierMask[] masks = new CanIdentifierMask[type.getCounter() / 7];
		for (int block = 0; block < masks.length; block++) {
			masks[block] = new CanIdentifierMask(0x80080000L | (block & 0xFF), 0xFFFFFFFFL);
		}
		
		Function[] functions = new Function[type.getCounter()];
		for (int number = 0; number < functions.length; number++) {
			CanIdentifierMask mask = masks[number / 7];
			int index = number % 7;
			CanDataReader canDataReader = new CanDataReader(mask, index * 9, 9);
			functions[number] = new Function(type, number, canDataReader);
		}
		return functions;
	}

	private static Function[] listUINT16() {
		Type type = Type.UINT16;
		// 102 / 3 = 34 blocks. Function 50 falls in block 16 at slot 2, so its reader starts at 34
		// with width 17.
		CanIdentifierMask[] masks = new CanIdentifierMask[type.getCounter() / 3];
		for (int block = 0; block < masks.length; block++) {
			masks[block] = new CanIdentifierMask(0x80160000L | (block & 0xFF), 0xFFFFFFFFL);
		}
		
		Function[] functions = new Function[type.getCounter()];
		for (int number = 0; number < functions.length; number++) {
			CanIdentifierMask mask = masks[number / 3];
			int index = number % 3;
			CanDataReader canDataReader = new CanDataReader(mask, index * 17, 17);
			functions[number] = new Function(type, number, canDataReader);
		}
		return functions;
	}

	private static Function[] listUINT32() {
		Type type = Type.UINT32;
		// Each of the 16 functions gets its own identifier, with a reader that starts at 0 and has
		// width 33.
		CanIdentifierMask[] masks = new CanIdentifierMask[type.getCounter()];
		for (int block = 0; block < masks.length; block++) {
			masks[block] = new CanIdentifierMask(0x80320000L | (block & 0xFF), 0xFFFFFFFFL);
		}
		
		Function[] functions = new Function[type.getCounter()];
		for (int number = 0; number < functions.length; number++) {
			CanIdentifierMask mask = masks[number];
			CanDataReader canDataReader = new CanDataReader(mask, 0, 33);
			functions[number] = new Function(type, number, canDataReader);
		}
		return functions;
	}

	public static Type parseType(String typeString) {
		if (typeString == null) {
			return null;
		}
		// Matching ignores case, so "al" gives UINT16; unknown codes and null give null.
		String upperTypeString = typeString.toUpperCase();
		if (upperTypeString.equals("D")) {
			return Type.UINT01;
		} else if (upperTypeString.equals("A")) {
			return Type.UINT08;
		} else if (upperTypeString.equals("AL")) {
			return Type.UINT16;
		} else if (upperTypeString.equals("A32")) {
			return Type.UINT32;
		} 
		return null;
	}

	private final Type type;
	private final int number;
	private final CanDataReader canDataReader;

	private Function(Type type, int number, CanDataReader canDataReader) {
		this.type = type;
		this.number = number;
		this.canDataReader = canDataReader;
	}

	@Override
	public int compareTo(Function other) {
		// Types compare by their distinct upper limits, so functions group by type first;
		// FunctionTable's TreeMap relies on this order.
		int typeCompare = Long.compare(type.getUpperLimit(), other.type.getUpperLimit());
		if (typeCompare == 0) {
			return Integer.compare(number, other.number);
		}
		return typeCompare;
	}

	@Override
	public boolean equals(Object obj) {
		// Only type and number take part, which matches compareTo and hashCode; the reader is not
		// compared.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Function other = (Function) obj;
		if (number != other.number) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

	CanDataReader getCanDataReader() {
		return canDataReader;
	}

	public int getNumber() {
		return number;
	}
	
	public Type getType() {
		return type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + number;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public String toString() {
		String s;
		// UINT32 numbers use two digits and the other types three, so this gives, for example,
		// "A32[03]" and "A[007]".
		switch(type) {
		case UINT32: 
			s = String.format("%s[%02d]", type.toString(), number);
			break;
		default:
			s =  String.format("%s[%03d]", type.toString(), number);
		}
		return s;
	}

}
