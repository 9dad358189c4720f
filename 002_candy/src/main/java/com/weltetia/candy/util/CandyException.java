/*
 * Checked exception the utility classes raise for bad input and failed I/O.
 */
package com.weltetia.candy.util;

public class CandyException extends Exception {

  public CandyException() {

  }

  public CandyException(String message) {
    super(message);
  }

}
