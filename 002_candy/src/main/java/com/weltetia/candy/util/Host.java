/*
 * Holds a host name and four base URLs for archive, data, decoder and motion locations. The
 * no-argument form points at local directories as file URLs, while a named host gets http URLs
 * built from that name. Hosts compare, hash and test equal by name alone.
 */
package com.weltetia.candy.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Host implements Comparable<Host> {

  private static String LOCALHOST_NAME = "localhost";

  /**
   * Files.toURL throws for an unreadable path, so a local Host needs those directories readable;
   * the failure is rethrown as NullPointerException.
   */
  private static URL createLocalURL(String path) {
    try {
      File localFile = new File(path);

      return Files.toURL(localFile);
    } catch (CandyException ex) {
      throw new NullPointerException("Invalid URL path " + path);
    }
  }

  /**
   * A host name that makes a malformed URL also ends in NullPointerException.
   */
  private static URL createRemoteURL(String path) {
    try {
      return new URL(path);
    } catch (MalformedURLException e) {
      throw new NullPointerException("Invalid URL path " + path);
    }
  }

  private final String name;
  private final URL baseArchiveURL;

  private final URL dataURL;

  private final URL decoderURL;
  private final URL motionArchiveURL;

  public Host() {
    name = LOCALHOST_NAME;

    baseArchiveURL = createLocalURL("/home/candy/archive-day");
    dataURL = createLocalURL("/home/candy/data");
    decoderURL = createLocalURL("/var/www/candy-decoder/");
    motionArchiveURL = createLocalURL("/home/candy/motion");
  }

  public Host(String hostName) {
    name = hostName;

    baseArchiveURL = createRemoteURL("http://" + hostName + "/candy/archive-day");
    dataURL = createRemoteURL("http://" + hostName + "/candy");
    decoderURL = createRemoteURL("http://" + hostName + "/candy-decoder");
    motionArchiveURL = createRemoteURL("http://" + hostName + "/candy/motion");
  }

  /**
   * Ordering uses the name only, so a local Host equals new Host("localhost") even though their
   * URLs differ.
   */
  @Override
  public int compareTo(Host other) {
    return name.compareTo(other.name);
  }

  @Override
  public boolean equals(Object otherObject) {
    if (otherObject == null) {
      return false;
    }
    if (otherObject.getClass() != getClass()) {
      return false;
    }
    Host other = (Host) otherObject;
    return (other.name.equals(name));
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  public URL getBaseArchiveURL() {
    return baseArchiveURL;
  }

  public URL getDataURL() {
    return dataURL;
  }

  public URL getDecoderURL() {
    return decoderURL;
  }

  public URL getMotionArchiveURL() {
    return motionArchiveURL;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

}
