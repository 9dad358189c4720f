package com.weltetia.candy.data.failure;

import com.weltetia.candy.util.CandyException;

/**
 * The level of a failure text.
 *
 */
public enum FailureLevel {
	
    /**
     * Red failure level.
     */
	RED,

	/**
	 * Yellow failure level.
	 */
	YELLOW,

	/**
	 * White failure level.
	 */
	WHITE;

	/**
	 * Parse a failure level enumerable from a string.
	 * 
	 * @param level The string
	 * @return The failure level of the string
	 * @throws CandyException On invalid string
	 */
	static FailureLevel parseString(String level) throws CandyException {
		// Matching is exact and case-sensitive, so only the lower-case strings returned by
		// toString parse. A null argument throws a NullPointerException.
		if (level.equals("red")) {
          return RED;
		} else if (level.equals("white")) {
			return WHITE;
		} else if (level.equals("yellow")) {
			return YELLOW;
		} else {
			throw new CandyException("Invalid level string");
		}
	}
	
	/**
	 * Format the enumerable as a string.
	 * 
	 * @return The enumerable as string
	 */
    @Override
    public String toString() {
    	// The strings must stay equal to those accepted by parseString so that written levels read
    	// back.
    	switch (this) {
    		case RED:
               return "red";
    		case YELLOW:
    			return "yellow";
    		case WHITE:
    			return "white";
    		// All three constants are handled, so this branch is not reached.
    		default:
    			return null;
    	}
    }
}
