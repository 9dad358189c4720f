/*
 * Reads a candy-decoder XML tree into decoder definitions: groups pair a CAN identifier with a
 * mask, enums become status maps, typed parameter elements become Parameter objects with localized
 * names and descriptions, and assignment elements become value readers that extract a parameter
 * from a group's CAN data. The constructor parses every group and top-level enum eagerly into two
 * maps. Parameters and value readers are parsed later, on demand, from the kept root element, and
 * they resolve their references against those maps. listValueReaders takes a map from parameter
 * identifier to Parameter, so parameters have to be listed and indexed before assignments can be
 * read. Each element is parsed inside its own try block, so an entry that raises CandyException is
 * printed and skipped without stopping the others.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Locale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

class XmlReader3 extends XmlReader {
  private final Element root;
  private final String name;
  /**
   * Keyed by group identifier and filled only by the constructor; a later group with a duplicate
   * id replaces the earlier one, and readValueReader resolves each assignment's group attribute
   * here.
   */
  private final Map<String,Group> groupMap = new HashMap<String,Group>();
  /**
   * Holds only top-level enums, keyed by their id attribute; status parameters that carry an enum
   * attribute look their map up here.
   */
  private final Map<String,StatusMap> statusMapMap = new HashMap<String,StatusMap>();

  /**
   *
   * @param root root element ("candy-decoder")
   */
  XmlReader3(final Element root) {
    this.root=root;
    // Null when the root has no name attribute; getName returns it unchanged.
    this.name=this.root.getAttributeValue("name");

    // first, read groups and enums
    for (final Element groupElement: this.root.getChildren("group")) {
      try {
        final String groupId=groupElement.getAttributeValue("id");
        if (groupId == null) {
          throw new CandyException("Null group id");
        }
        // A null result is rejected just below, so a group must have both a can and a mask
        // attribute to be registered.
        final Long canIdentifier=parseHexLong(groupElement.getAttributeValue("can"));
        if (canIdentifier == null) {
          throw new CandyException("Missing can identifier");
        }
        final Long canMask=parseHexLong(groupElement.getAttributeValue("mask"));
        if (canMask == null) {
          throw new CandyException("Missing can mask");
        }
        // The same identifier mask later scopes the position and switch readers built for every
        // assignment to this group.
        final CanIdentifierMask identifierMask=new CanIdentifierMask(canIdentifier,canMask);
        final Group group=new Group(groupId,identifierMask,groupElement.getAttributeValue("name"));
        groupMap.put(group.getIdentifier(),group);
      }
      catch (final CandyException e) {
        // A rejected group is only reported, so any assignment naming it later fails with "Missing
        // group".
        System.err.println(e.getMessage());
      }
    }
    // Enums are read after groups but before any parameter is parsed, so a status parameter can
    // reference an enum wherever that enum appears in the document.
    for (final Element enumElement: root.getChildren("enum")) {
      try {
        final String enumId=enumElement.getAttributeValue("id");
        if (enumId == null) {
          throw new CandyException("Missing enum identifier");
        }
        // readStatusMap throws on an enum without values, so such an enum is never registered and
        // status parameters that reference it fail with "Missing enum".
        statusMapMap.put(enumId,readStatusMap(enumElement,enumId));
      }
      catch (final CandyException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Group[] listGroups() {
    // Order follows the HashMap, not the document.
    return groupMap.values().toArray(new Group[0]);
  }

  @Override
  public Parameter[] listParameters(final Locale... locales) {
    // Only used for membership tests, so duplicate locales collapse; with no locales passed the
    // set is empty, and parameters are still returned but without names or descriptions.
    final Set<Locale> localeSet=new HashSet<Locale>();
    for (final Locale locale: locales) {
      localeSet.add(locale);
    }
    final List<Parameter> parameterList=new ArrayList<Parameter>();
    // Walks all children, not one element name, because each parameter kind has its own element
    // name; group, enum and assignment children make readParameter return null.
    for (final Element parameterElement: root.getChildren()) {
      final Parameter p;
      try {
        // elements that are not parameters yield null and are skipped
        p=readParameter(parameterElement);
        if (p == null) {
          continue;
        }
        for (final Element nameElement: parameterElement.getChildren("name")) {
          final Locale locale=parseLocale(nameElement.getAttributeValue("locale"));
          // Texts in locales that were not requested are dropped rather than stored.
          if (!localeSet.contains(locale)) {
            continue;
          }
          final String name=getTrimmedTextContent(nameElement);
          if (name != null) {
            p.name.add(locale,name);
          }
        }
        for (final Element descriptionElement: parameterElement.getChildren("description")) {
          final Locale locale=parseLocale(descriptionElement.getAttributeValue("locale"));
          if (!localeSet.contains(locale)) {
            continue;
          }
          final String description=getTrimmedTextContent(descriptionElement);
          if (description != null) {
            p.description.add(locale,description);
          }
        }
        // Added only after its texts are attached, so a CandyException anywhere in this element
        // drops the whole parameter.
        parameterList.add(p);
      }
      catch (final CandyException e) {
        e.printStackTrace();
      }
    }

    return parameterList.toArray(new Parameter[0]);
  }

  @Override
  public ValueReader[] listValueReaders(final Map<String,Parameter> parameterMap) {
    final List<ValueReader> valueReaderList=new ArrayList<ValueReader>();
    for (final Element assignmentElement: root.getChildren("assignment")) {
      try {
        // Throws when the parameter or group cannot be resolved or the position is invalid, so the
        // assignment is skipped.
        final ConditionalValueReader valueReader=readValueReader(parameterMap,assignmentElement);

        // Added before the condition is parsed; setCondition changes this same object, so the
        // listed reader gets the condition, and if parsing the switch throws, the reader stays
        // listed without one.
        valueReaderList.add(valueReader);

        // process conditions (optional)
        final CanDataReader switchReader=parseCanDataReader(valueReader.canDataReader.getIdentifierMask(),assignmentElement
            .getAttributeValue("switch"));
        final Long switchValue=parseHexLong(assignmentElement.getAttributeValue("case"));
        // The condition applies only when both switch and case are present and parse; otherwise
        // the reader stays unconditional.
        if (switchReader != null && switchValue != null) {
          valueReader.setCondition(switchReader,switchValue);
        }

      }
      catch (final CandyException e) {
        e.printStackTrace();
      }
    }
    return valueReaderList.toArray(new ValueReader[0]);
  }

  private Parameter readParameter(final Element parameterElement) throws CandyException {
    final Parameter p;
    // The element name selects the parameter kind; any other name gives null below.
    if (parameterElement.getName().equals("float")) {
      p=new FloatParameter(
        parameterElement.getAttributeValue("id"),
        parseDouble(parameterElement.getAttributeValue("lower")),
        parseDouble(parameterElement.getAttributeValue("upper")),
        parsePrecision(parameterElement.getAttributeValue("precision")),
        parameterElement.getAttributeValue("unit")
      );
    }
    else if (parameterElement.getName().equals("integer-hex")) {
      p=new HexParameter(
        parameterElement.getAttributeValue("id"),
        parseHexLong(parameterElement.getAttributeValue("lower")),
        parseHexLong(parameterElement.getAttributeValue("upper"))
      );
    }
    else if (parameterElement.getName().equals("integer")) {
      p=new IntegerParameter(
        parameterElement.getAttributeValue("id"),
        parseDecLong(parameterElement.getAttributeValue("lower")),
        parseDecLong(parameterElement.getAttributeValue("upper")),
        parameterElement.getAttributeValue("unit")
      );
    }
    else if (parameterElement.getName().equals("status")) {
      final StatusMap statusMap;
      final String enumId=parameterElement.getAttributeValue("enum");
      // An enum attribute refers to a shared top-level enum; without it the status element must
      // carry its own inline enum child.
      if (enumId != null) {
        statusMap=statusMapMap.get(enumId);
        if (statusMap == null) {
          throw new CandyException("Missing enum "+enumId);
        }
      }
      else {
        final Element enumElement=parameterElement.getChild("enum");
        if (enumElement == null) {
          throw new CandyException("Missing enum");
        }
        // Inline enums get a null identifier, which the writer uses to decide to write them inline
        // again.
        statusMap=readStatusMap(enumElement,null);
      }
      p=new StatusParameter(
        parameterElement.getAttributeValue("id"),
        statusMap
      );
    }
    else if (parameterElement.getName().equals("string")) {
      p=new StringParameter(
        parameterElement.getAttributeValue("id")
      );
    }
    else if (parameterElement.getName().equals("timestamp")) {
      p=new TimestampParameter(
        parameterElement.getAttributeValue("id")
      );
    }
    else {
      p=null;
    }
    if (p == null) {
      return null;
    }
    // The id is checked only after construction, so the parameter constructors are reached with a
    // possibly null identifier.
    if (p.getIdentifier() == null) {
      throw new CandyException("Missing parameter identifier");
    }
    // These optional attributes are set even when absent, in which case null is stored.
    p.setAbbreviation(parameterElement.getAttributeValue("abbreviation"));
    p.setElsyIdentifier(parameterElement.getAttributeValue("elsy-id"));
    p.setReference(parameterElement.getAttributeValue("reference"));
    return p;
  }

  /**
   *
   * @param enumElement an enum element
   * @param enumId enum identifier, or null for an inline enum
   * @return status map
   * @throws CandyException when a value definition is invalid or no values are defined
   */
  private StatusMap readStatusMap(final Element enumElement,final String enumId) throws CandyException {
    final StatusMap statusMap=new StatusMap(enumId);
    for (final Element valueElement: enumElement.getChildren("value")) {
      // x is parsed as decimal and y is kept as the label text; both are required for every value.
      final Integer x=parseDecInt(valueElement.getAttributeValue("x"));
      if (x == null) {
        throw new CandyException("Invalid enum value definition");
      }
      final String yString=valueElement.getAttributeValue("y");
      if (yString == null) {
        throw new CandyException("Invalid enum value definition");
      }
      statusMap.put(x,yString);
    }
    // An enum with no value children is rejected rather than producing an empty map.
    if (statusMap.isEmpty()) {
      throw new CandyException("Missing values");
    }
    return statusMap;
  }

  /**
   *
   * @param parameterMap parameters list
   * @param assignmentElement an assignment element
   * @return a new value reader
   * @throws CandyException when the assignment is invalid
   */
  private ConditionalValueReader readValueReader(final Map<String,Parameter> parameterMap,final Element assignmentElement)
      throws CandyException {
    final String parameterId=assignmentElement.getAttributeValue("parameter");
    // An absent attribute and an unknown parameter id produce the same message.
    if (parameterId == null) {
      throw new CandyException("Missing parameter");
    }
    final Parameter parameter=parameterMap.get(parameterId);
    if (parameter == null) {
      throw new CandyException("Missing parameter");
    }

    final String groupIdentifier=assignmentElement.getAttributeValue("group");
    if (groupIdentifier == null) {
      throw new CandyException("Missing group for "+parameter+" assignment");
    }
    final Group group=groupMap.get(groupIdentifier);
    if (group == null) {
      throw new CandyException("Missing group for "+parameter+" assignment");
    }

    // The position is interpreted against the group's identifier mask; a null result means the
    // position is unusable.
    final CanDataReader canDataReader=parseCanDataReader(group.getCanIdentifierMask(),assignmentElement
        .getAttributeValue("position"));
    if (canDataReader == null) {
      throw new CandyException("Invalid position for "+parameter+" assignment");
    }

    // next, read position and conversion
    if (parameter instanceof FloatParameter) {
      // Float, hex, integer, status and timestamp readers all need a length; only the string
      // branch accepts a position without one.
      if (canDataReader.getLength() == null) {
        throw new CandyException("Invalid position for "+parameter+" assignment");
      }
      // Offset and resolution are parsed as doubles here, whereas the integer branch parses them
      // as decimal longs.
      return new FloatValueReader(parameter,canDataReader,groupIdentifier,parseDouble(assignmentElement
          .getAttributeValue("offset")),parseDouble(assignmentElement.getAttributeValue("resolution")));
    }
    else if (parameter instanceof HexParameter) {
      if (canDataReader.getLength() == null) {
        throw new CandyException("Invalid position for "+parameter+" assignment");
      }
      final HexValueReader valueReader=new HexValueReader(parameter,canDataReader,groupIdentifier);
      // Each null child adds a hex value through addNull.
      for (final Element nullElement: assignmentElement.getChildren("null")) {
        final Long x=parseHexLong(nullElement.getAttributeValue("x"));
        if (x == null) {
          throw new CandyException("Invalid null for "+parameter+" assignment");
        }
        valueReader.addNull(x);
      }
      return valueReader;
    }
    else if (parameter instanceof IntegerParameter) {
      if (canDataReader.getLength() == null) {
        throw new CandyException("Invalid position for "+parameter+" assignment");
      }
      return new IntegerValueReader(parameter,canDataReader,groupIdentifier,parseDecLong(assignmentElement
          .getAttributeValue("offset")),parseDecLong(assignmentElement.getAttributeValue("resolution")));
    }
    else if (parameter instanceof StatusParameter) {
      if (canDataReader.getLength() == null) {
        throw new CandyException("Invalid position for "+parameter+" assignment");
      }
      return new StatusValueReader(parameter,canDataReader,groupIdentifier);
    }
    else if (parameter instanceof StringParameter) {
      final String encoding=assignmentElement.getAttributeValue("encoding");
      // The encoding attribute is optional, so null is passed on when it is missing.
      final StringValueReader valueReader=new StringValueReader(parameter,canDataReader,groupIdentifier,encoding);
      for (final Element byteElement: assignmentElement.getChildren("byte")) {
        // Byte conversions map an x byte to a y byte, and both are parsed as hexadecimal.
        final Integer x=parseHexInt(byteElement.getAttributeValue("x"));
        if (x == null) {
          throw new CandyException("Invalid conversion for "+parameter+" assignment");
        }
        String yString=byteElement.getAttributeValue("y");
        // umlauts given as characters are mapped to their hexadecimal byte values
        if (yString != null) {
          // Example: a y of "Ä" (U+00C4) is replaced by "C4", which parseHexInt then turns into
          // 0xC4 = 196, that character's code point; any other y is parsed as hex as given.
          if (yString.equals("\u00c4")) {
            yString="C4";
          }
          else if (yString.equals("\u00d6")) {
            yString="D6";
          }
          else if (yString.equals("\u00dc")) {
            yString="DC";
          }
          else if (yString.equals("\u00e4")) {
            yString="E4";
          }
          else if (yString.equals("\u00f6")) {
            yString="F6";
          }
          else if (yString.equals("\u00fc")) {
            yString="FC";
          }
          else if (yString.equals("\u00df")) {
            yString="DF";
          }
        }
        final Integer y=parseHexInt(yString);
        // Unlike x, a missing y is not rejected here, and the result of parseHexInt is passed on
        // as is.
        valueReader.addByteConversion(x,y);
      }
      for (final Element nullElement: assignmentElement.getChildren("null")) {
        // Nulling bytes are given in hex as well.
        final Integer x=parseHexInt(nullElement.getAttributeValue("x"));
        if (x == null) {
          throw new CandyException("Invalid null for "+parameter+" assignment");
        }
        valueReader.addNullingByte(x);
      }
      return valueReader;
    }
    else if (parameter instanceof TimestampParameter) {
      if (canDataReader.getLength() == null) {
        throw new CandyException("Invalid position for "+parameter+" assignment");
      }
      return new TimestampValueReader(parameter,canDataReader,groupIdentifier);
    }
    else {
      // Reached for any parameter type other than the six handled above.
      throw new CandyException("Assignment not implemented for "+parameter);
    }
  }

}
