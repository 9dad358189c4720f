/*
 * Supported languages, each tied to one language_COUNTRY tag. parse and toString convert in both
 * directions, and every constant has a tag, so parse(locale.toString()) returns the same constant.
 */
package com.weltetia.candy.util;

public enum Locale {

  ENGLISH, GERMAN, SWEDISH, DANISH, FINNISH, FRENCH, ITALIAN, JAPANESE, KOREAN, PORTUGUESE, SPANISH, TURKISH;

  /**
   * Needs an exact, case-sensitive match on the tag; any other text throws CandyException, and
   * null throws NullPointerException.
   */
  public static Locale parse(String string) throws CandyException {

    if (string.equals("da_DK")) {
      return DANISH;
    }
    if (string.equals("en_GB")) {
      return ENGLISH;
    }
    if (string.equals("fi_FI")) {
      return FINNISH;
    }
    if (string.equals("fr_FR")) {
      return FRENCH;
    }
    if (string.equals("de_DE")) {
      return GERMAN;
    }
    if (string.equals("it_IT")) {
      return ITALIAN;
    }
    if (string.equals("ja_JP")) {
      return JAPANESE;
    }
    if (string.equals("ko_KR")) {
      return KOREAN;
    }
    if (string.equals("pt_PT")) {
      return PORTUGUESE;
    }
    if (string.equals("es_ES")) {
      return SPANISH;
    }
    if (string.equals("sv_SE")) {
      return SWEDISH;
    }
    if (string.equals("tr_TR")) {
      return TURKISH;
    }

    throw new CandyException("Unknown string");
  }

  @Override
  public String toString() {
    switch (this) {
    case DANISH:
      return "da_DK";
    case ENGLISH:
      return "en_GB";
    case FINNISH:
      return "fi_FI";
    case FRENCH:
      return "fr_FR";
    case GERMAN:
      return "de_DE";
    case ITALIAN:
      return "it_IT";
    case JAPANESE:
      return "ja_JP";
    case KOREAN:
      return "ko_KR";
    case PORTUGUESE:
      return "pt_PT";
    case SPANISH:
      return "es_ES";
    case SWEDISH:
      return "sv_SE";
    case TURKISH:
      return "tr_TR";
    default:
      return "en_GB";
    }
  }

}
