package com.weltetia.candy.util;

import java.util.Observable;

/**
 * Observers receive a Feedback.Message as the argument.
 */
public class Feedback extends Observable {

  public enum Level {
    ERROR, WARNING, INFORMATION
  }

  public static class Message {

    private final Level level;
    private final String text;

    Message(Level level, String text) {
      this.level = level;
      this.text = text;
    }

    public Level getLevel() {
      return level;
    }

    public String getText() {
      return text;
    }

  }

  public Feedback() {

  }

  public void emit(Level level, String text) {
    // setChanged and notifyObservers run under one lock so another thread cannot clear the
    // changed flag in between.
    synchronized (this) {
      setChanged();
      notifyObservers(new Message(level, text));
    }
  }

}
