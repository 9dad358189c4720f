/*
 * Stores one text per Locale in an EnumMap, plus the first non-null text ever added, which get()
 * and toString return as a default. A lookup with a list of locales returns the text of the first
 * one present, which gives a fallback order.
 */
package com.weltetia.candy.util;

import java.util.EnumMap;
import java.util.Map;

public class MultiLingualText {

  /**
   * Set once by the first non-null add and never replaced, so add(GERMAN, "a") then add(GERMAN,
   * "b") leaves get() at "a" while get(GERMAN) gives "b".
   */
  private String first;
  private final Map<Locale, String> map;

  public MultiLingualText() {
    map = new EnumMap<Locale, String>(Locale.class);
  }

  /**
   * Null text is ignored, so it neither sets first nor removes an entry.
   */
  public void add(Locale locale, String text) {
    if (text == null) {
      return;
    }

    if (first == null) {
      first = text;
    }

    map.put(locale, text);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MultiLingualText other = (MultiLingualText) obj;
    if (first == null) {
      if (other.first != null)
        return false;
    } else if (!first.equals(other.first))
      return false;

    // Locales are compared position by position in listLocales order, which is the order of the
    // Locale constants in both maps.
    Locale[] thisLocales = listLocales();
    Locale[] otherLocales = other.listLocales();

    if (thisLocales.length != otherLocales.length) {
      return false;
    }

    for (int i = 0; i < thisLocales.length; ++i) {
      Locale locale = thisLocales[i];
      if (locale != otherLocales[i]) {
        return false;
      }

      String thisText = map.get(locale);
      String otherText = other.map.get(locale);

      if (thisText == null) {
        if (otherText != null) {
          return false;
        }
      } else if (!thisText.equals(otherText)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Uses only the map; objects that are equal by equals also have equal maps, so the hash stays
   * consistent.
   */
  @Override
  public int hashCode() {
    return map.hashCode();
  }

  public String get() {
    return first;
  }

  /**
   * Tries the locales in the given order and returns null if none has text or none is given.
   */
  public String get(Locale... locales) {
    for (Locale locale : locales) {
      String description = map.get(locale);
      if (description != null) {
        return description;
      }
    }
    return null;
  }

  public Locale[] listLocales() {
    return map.keySet().toArray(new Locale[0]);
  }

  /**
   * Returns null when nothing has been added.
   */
  @Override
  public String toString() {
    return get();
  }

}
