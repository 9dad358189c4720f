/*
 * Maps URLs by a lowercased name, so get, contains and remove ignore case. The bulk add methods
 * take each name from Files.getFileName, and adding a second URL under an equal name replaces the
 * first.
 */
package com.weltetia.candy.util;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UrlList {
	/**
	 * Compares without regard to case by lowercasing both sides.
	 */
	public static boolean urlHasName(URL url, String name) {
		return Files.getFileName(url).toLowerCase().equals(name.toLowerCase());
	}

	private final Map<String, URL> map;

	public UrlList() {
		super();
		map = new HashMap<>();
	}

	public void add(Collection<URL> collection) {
		for (URL url : collection) {
			final String urlName = Files.getFileName(url);
			add(url, urlName);
		}
	}

	public void add(URL... arg) {
		for (URL url : arg) {
			final String urlName = Files.getFileName(url);
			add(url, urlName);
		}
	}

	public void add(URL url, String name) {
		map.put(name.toLowerCase(), url);
	}

	public void clear() {
		map.clear();
	}

	public boolean contains(String name) {
		return map.containsKey(name.toLowerCase());
	}

	public URL get(String name) {
		return map.get(name.toLowerCase());
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * Order follows the HashMap and is unspecified; listNames likewise returns the lowercased
	 * keys.
	 */
	public URL[] list() {
		URL[] result = {};
		return map.values().toArray(result);
	}

	public String[] listNames() {
		String[] array = {};
		return map.keySet().toArray(array);
	}

	public void remove(String name) {
		map.remove(name.toLowerCase());
	}

	public int size() {
		return map.size();
	}
}
