/*
 * Offers test helpers that write UTF-8 text to a file, creating its folders first, and read such a
 * file back as a string.
 */
package com.weltetia.candy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: writes text files, making their folders, and reads them back.
 */
public class TestFiles {
	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static File write(File file, String text) throws IOException {
		// Uses the absolute file so that a bare file name still has a parent folder to create;
		// mkdirs simply returns false when the folder already exists.
		file.getAbsoluteFile().getParentFile().mkdirs();
		// Encodes as UTF-8, which matches the decoding in read, so the text comes back unchanged.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static URL writeURL(File file, String text) throws IOException {
		return write(file, text).toURI().toURL();
	}
}
