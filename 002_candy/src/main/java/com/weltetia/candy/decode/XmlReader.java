package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Locale;

import java.util.Map;

import org.jdom2.Element;

/**
 * Base class for all the reader objects for the schema files.
 * 
 * <p>{@link XmlReader1} is the reader for the root schema files.
 */
abstract class XmlReader {
  
  /**
   * Returns the references schema of this root schema.
   * 
   * @return the name
   */
  abstract String getName();
  
  /**
   * List all CAN message group definitions.
   * 
   * @return the array of groups
   */
  abstract Group[] listGroups();
  
  /**
   * List all parameter definitions for all message groups loaded from the root schema files.
   * 
   * @param locales the set of locales to load
   * @return the array of parameters
   */
  abstract Parameter[] listParameters(Locale... locales);
  
  /**
   * Lists all value reader definitions to compute the parameter values from a CAN bus message data.
   * This method needs the parameter definitions to assign a value reader to. So
   * {@link #listParameters(Locale...)} should have been called at least one time
   * before the call of this method.
   * 
   * @param parameterMap the map of loaded parameter definitions 
   * @return the array of value reader definitions
   */
  abstract ValueReader[] listValueReaders(Map<String,Parameter> parameterMap);
  
  /**
   * Returns the text content of the <code>description</code> node with respect to CrLf, Tab and Space characters.
   * 
   * <p>The return value of this function is fully trimmed (no whitespace characters at the ends of the text rows)
   * and normally also due to the parent node indention.
   * 
   * <p>If the text contains several rows but the first row starts with text
   * immediately after the &lt;x&gt; tag, this text will stay on the first row.
   * This function only removes the whitespace characters at the ends of the rows.
   * 
   * <p>Empty lines ({@code ""}) will be removed in the returned text.
   * 
   * <p>If the text contains only whitespace characters the return will be {@code null}.
   * 
   * @param element the element of the xml description
   * @return fully trimmed text or <code>null</code>
   * 
   * @see String#trim()
   */
  static String getTrimmedTextContent(Element element) {
    if (element == null) {
      return null;
    }
    String s = element.getText();
    if (s == null) {
      return null;
    }
    // Splitting on "\n" alone still handles CRLF text, because trim() also strips the trailing
    // '\r'. Example: "\n   a  \r\n\r\n  b\n" becomes "a\nb". Blank rows inside the text are
    // dropped too, not only those at the ends.
    String[] rows = s.split("\n");
    StringBuilder result = null;
    for (String row : rows) {
      String r = row.trim();
      if (!r.isEmpty()) {
        if (result == null) {
          result = new StringBuilder(r);
        } else {
          result.append('\n').append(r);
        }
      }
    }
    // The builder stays null until a non-blank row is found, so whitespace-only text gives null
    // rather than an empty string.
    return result == null ? null : result.toString();
  }
  
  /**
   * Tries to parse the specified string as a {@link CanDataReader} data type.
   * 
   * @param canIdentifierMask the CAN identifier mask
   * @param positionString the position string
   * @return the {@link CanDataReader} object or <code>null</code>
   */
  static CanDataReader parseCanDataReader(CanIdentifierMask canIdentifierMask, String positionString) {
    try {
      if (canIdentifierMask == null) {
        return null;
      }
      // Without a position string the reader starts at 0 and is built with the two-argument
      // constructor, so no size is passed.
      if (positionString == null) {
        return new CanDataReader(canIdentifierMask, 0);
      }
      // The format is "position[:size]", both decimal. "8:16" gives position 8 and size 16, and
      // "8" gives position 8 with no size. A string of only colons splits into an empty array and
      // yields position 0. Any non-numeric part makes the method return null.
      String[] items = positionString.split(":");
      int position = items.length <= 0 ? 0 : Integer.parseInt(items[0]);
      Integer size = items.length <= 1 ? null : Integer.parseInt(items[1]);
      return new CanDataReader(canIdentifierMask, position, size);
    } catch (NumberFormatException e) {
      // Invalid number
    }
    return null;
  }
  
  /**
   * Tries to parse the specified string as a decimal {@link Integer} data type.
   * 
   * @param s the string representation of an integer number
   * @return the integer number or <code>null</code>
   */
  static Integer parseDecInt(String s) {
    try {
      if (s == null) {
        return null;
      }
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      // Invalid integer number
    }
    return null;
  }
  
  /**
   * Tries to parse the specified string as a decimal {@link Long} data type.
   * 
   * @param s the string representation of an integer number, decimal
   * @return the integer number or <code>null</code>
   */
  static Long parseDecLong(String s) {
    try {
      if (s == null) {
        return null;
      }
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      // Invalid integer number
    }
    return null;
  }
  
  /**
   * Tries to parse the specified string as a decimal {@link Double} data type.
   * 
   * @param s the string representation of a floating point number, decimal
   * @return the floating point number or <code>null</code>
   */
  static Double parseDouble(String s) {
    try {
      if (s == null) {
        return null;
      }
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      // Invalid floating point number
    }
    return null;
  }
  
  /**
   * Tries to parse the specified string as a hexadecimal {@link Integer} data type.
   * 
   * @param s the string representation of an integer number, hexadecimal
   * @return the integer number or <code>null</code>
   */
  static Integer parseHexInt(String s) {
    try {
      if (s == null) {
        return null;
      }
      // Radix 16 with no prefix handling: "1F" parses, but "0x1F" yields null. Values beyond the
      // int range, such as "80000000", also yield null.
      return Integer.parseInt(s, 16);
    } catch (NumberFormatException e) {
      // Invalid integer number
    }
    return null;
  }
  
  /**
   * Tries to parse the specified string as a hexadecimal {@link Long} data type.
   * 
   * @param s the string representation of an integer number, hexadecimal
   * @return the integer number or <code>null</code>
   */
  static Long parseHexLong(String s) {
    try {
      if (s == null) {
        return null;
      }
      // Same rules as parseHexInt, but with the long range, which holds CAN identifiers and masks
      // such as "18FEF100".
      return Long.parseLong(s, 16);
    } catch (NumberFormatException e) {
      // Invalid integer number
    }
    return null;
  }
  
  /**
   * Tries to parse the specified string as {@link Locale} data type.
   * 
   * @param s the string representation of {@link Locale}
   * @return the {@link Locale} object or <code>null</code>
   */
  static Locale parseLocale(String s) {
    try {
      if (s == null) {
        return null;
      }
      // A malformed locale comes back as null, so callers cannot tell it apart from an absent
      // attribute.
      return Locale.parse(s);
    }
    catch (CandyException e) {
      // Invalid Locale
    }
    return null;
  }
  
  /**
   * Tries to parse the specified string as a {@link Double} scaling.
   * 
   * <p>The scaling is calculated by the minimal step on change of the property.
   * 
   * <p><code>21.6884</code> leads to a scaling of <code>0.0001</code>
   * 
   * @param s the string representation of a floating point number, decimal
   * @return the floating point number or <code>null</code>
   */
  static Double parsePrecision(String s) {
    if (s == null) {
      return null;
    }
    // Only the number of digits after the last dot counts, not their value: "21.6884" and "0.0005"
    // both give 0.0001, and "2.50" gives 0.01. No dot, or nothing after it, gives 1.0. The text is
    // never checked to be numeric, so this method never throws and never returns null for non-null
    // input.
    String str = s.trim();
    int k = str.lastIndexOf('.');
    if (k < 0) {
      return 1.0;
    }
    String s2 = str.substring(k + 1);
    int n = s2.length();
    if (n <= 0) {
      return 1.0;
    }
    return Math.pow(10.0, -n);
  }
}
