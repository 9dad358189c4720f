/*
 * Static helpers for files and URLs: MD5 checksums of files or URL streams, copying and moving
 * with replacement, reading a stream as UTF-8 text, deleting directory trees and turning files or
 * paths into URLs. Most failures surface as CandyException; removeRecursivly and toUrls drop them
 * instead.
 */
package com.weltetia.candy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class Files {

  /**
   * Any failure to open, read or hash, including a missing MD5 algorithm, ends in a CandyException
   * naming the path.
   */
  public static String calculateChecksum(File file) throws CandyException {
    try {
      String checksum = calculateChecksum(new FileInputStream(file));
      if (checksum != null) {
        return checksum;
      }
    } catch (NoSuchAlgorithmException | FileNotFoundException ex) {

    } catch (IOException ex) {

    }

    throw new CandyException("Failed to calculate checksum for file '" + file.getPath() + "'");
  }

  /**
   * Reads in 1024-byte chunks until end of stream and closes the stream in every case, so callers
   * hand it over.
   */
  private static String calculateChecksum(InputStream fin) throws IOException, NoSuchAlgorithmException {
    MessageDigest md5er = MessageDigest.getInstance("MD5");
    byte[] buffer = new byte[1024];
    int read;
    try {
      do {
        read = fin.read(buffer);
        if (read > 0)
          md5er.update(buffer, 0, read);
      } while (read != -1);
    } finally {
      fin.close();
    }
    byte[] digest = md5er.digest();
    if (digest == null) {
      return null;
    }
    String strDigest = "";
    for (int i = 0; i < digest.length; i++) {
      // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so byte 0x0a
      // becomes 266, then "10a", then "0a". MD5's 16 bytes give 32 lowercase hex characters.
      strDigest += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
    }
    return strDigest;
  }

  public static String calculateChecksum(URL url) throws CandyException {
    try {
      String checksum = calculateChecksum(url.openStream());
      if (checksum != null) {
        return checksum;
      }
    } catch (NoSuchAlgorithmException | FileNotFoundException ex) {

    } catch (IOException ex) {

    }

    throw new CandyException("Failed to calculate checksum for file '" + url.getPath() + "'");
  }

  /**
   * An existing target is replaced, and the IOException message goes into the CandyException.
   */
  public static void copy(File sourceFile, File targetFile) throws CandyException {
    try {
      java.nio.file.Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException ex) {
      throw new CandyException("Failed to copy " + sourceFile.toString() + " " + ex.getMessage());
    }
  }

  public static void copy(URL sourceURL, File targetFile) throws CandyException {
    try {
      // The source is opened before the target is deleted, so a source that fails to open leaves
      // the target untouched. Both are closed, on error too.
      try (ReadableByteChannel sourceChannel = Channels.newChannel(sourceURL.openStream())) {
        targetFile.delete();
        try (FileOutputStream targetStream = new FileOutputStream(targetFile)) {
          targetStream.getChannel().transferFrom(sourceChannel, 0, Long.MAX_VALUE);
        }
      }
    } catch (IOException ex) {
      throw new CandyException("Failed to copy " + sourceURL.toString() + " " + ex.getMessage());
    }
  }

  /**
   * Returns the text after the last '/': "/a/b.txt" gives "b.txt", a path ending in '/' gives "",
   * and a path without '/' is returned whole.
   */
  public static String getFileName(URL url) {
    final String path = url.getPath();
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * The cause is not kept in the thrown CandyException.
   */
  public static void move(File sourceFile, File targetFile) throws CandyException {
    try {
      java.nio.file.Files.move(Paths.get(sourceFile.toURI()), Paths.get(targetFile.toURI()),
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException ex) {
      throw new CandyException("Failed to move " + sourceFile + " to " + targetFile);
    }
  }

  /**
   * If moving fails, copies and then deletes the source. A failing copy throws and leaves the
   * source in place, and the result of the delete is not checked.
   */
  public static void moveForced(File sourceFile, File targetFile) throws CandyException {
    try {
      move(sourceFile, targetFile);
    } catch (CandyException ex) {
      copy(sourceFile, targetFile);
      sourceFile.delete();
    }
  }

  /**
   * Reads to end of stream as UTF-8 and does not close the stream, so the caller still owns it.
   */
  public static String readString(InputStream inputStream) throws CandyException {
    try {
      Reader inputReader = new InputStreamReader(inputStream, "UTF-8");

      StringBuilder builder = new StringBuilder();

      final char[] buffer = new char[1024];

      int n;
      while ((n = inputReader.read(buffer, 0, buffer.length)) >= 0) {
        builder.append(buffer, 0, n);
      }

      return builder.toString();
    } catch (IOException ex) {
      throw new CandyException("Failed to read stream");
    }
  }

  /**
   * Children go before their directory, which must be empty to be deleted. A null listing counts
   * as empty, and failed deletions are ignored.
   */
  public static void removeRecursivly(File file) {
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      for (File f : files == null ? new File[0] : files) {
        removeRecursivly(f);
      }
    }

    try {
      file.delete();
    } catch (SecurityException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * A null file gives null, not an error, while an unreadable file throws.
   */
  public static URL toURL(File file) throws CandyException {
    if (file == null) {
      return null;
    }
    if (!file.canRead()) {
      throw new CandyException("Missing file '" + file + "'");
    }
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException ex) {
      throw new CandyException("Invalid file '" + file.getPath() + "' '" + ex.getMessage() + "'");
    }
  }

  /**
   * Keeps protocol, host and port and appends "/" plus child to the file part, so file "/candy"
   * with child "x" becomes "/candy/x".
   */
  public static URL toURL(URL url, String child) throws CandyException {
    try {
      return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile() + "/" + child);
    } catch (MalformedURLException ex) {
      throw new CandyException("Invalid URL '" + url.getPath() + "'");
    }
  }

  /**
   * Unreadable files are skipped, so the array can be shorter than the input, and a null file adds
   * a null element.
   */
  public static URL[] toUrls(File... files) {
    ArrayList<URL> urlList = new ArrayList<URL>();
    for (int i = 0; i < files.length; ++i) {
      try {
        urlList.add(toURL(files[i]));
      } catch (CandyException e) {
      }
    }
    return urlList.toArray(new URL[0]);
  }
}
