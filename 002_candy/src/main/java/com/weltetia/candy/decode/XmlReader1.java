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

/**
 * Reader for the root xml schema files.
 */
class XmlReader1 extends XmlReader {
  
  private final Element root;
  private final String name; // Schema
  private final Map<String,Group> groupMap = new HashMap<>();
  private final Map<String,Element> rangeElementMap = new HashMap<>(); // Named range definitions of the root
  
  /**
   * Constructs a root xml reader for the specified root element.
   * 
   * @param root the root element
   */
  XmlReader1(Element root) {
    this.root = root;
    
    // The name is null when the root has no reference attribute.
    name = this.root.getAttributeValue("reference");
    
    // Read all defined groups
    for (Element gp : this.root.getChildren("parameter-group")) {
      try {
        String gpName = gp.getAttributeValue("name");
        if (gpName == null) {
          throw new CandyException("Missing group");
        }
        Element can = gp.getChild("can");
        if (can == null) {
          throw new CandyException("Missing can");
        }
        Long id = parseHexLong(can.getAttributeValue("id"));
        if (id == null) {
          throw new CandyException("Missing can identifier");
        }
        Long mask = parseHexLong(can.getAttributeValue("mask"));
        if (mask == null) {
          throw new CandyException("Missing can mask");
        }
        CanIdentifierMask canIdentifierMask = new CanIdentifierMask(id, mask);
        Group group = new Group(gpName, canIdentifierMask, gp.getAttributeValue("reference"));
        groupMap.put(group.getIdentifier(), group);
      } catch (CandyException e) {
        System.err.println(e.getMessage());
      }
    }
    
    // Read all defined range elements for later use in parameter and value reader processing
    for (Element rangeElement : root.getChildren("range")) {
      try {
        String rangeName = rangeElement.getAttributeValue("name");
        if (rangeName == null) {
          throw new CandyException("Missing range name");
        }
        rangeElementMap.put(rangeName, rangeElement);
      } catch (CandyException e) {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  /**
   * Returns the range element to read out the parameter definitions or the value reader definitions. 
   * 
   * <p>Several parameters may use the same range definition. Such range definitions are declared
   * at the root with a name and can be referenced from parameter definitions by the same name.
   * If the named range of a parameter is not declared at the root, the range element of the
   * parameter itself is returned.
   * 
   * @param parameterElement the parameter element the range belongs to
   * @return the range element
   */
  private Element getRangeElement(Element parameterElement) {
    // A parameter without its own range element has no range even if a root range exists, so the
    // reference name must sit on the parameter's local range element.
    Element range = parameterElement.getChild("range");
    if (range == null) {
      return null;
    }
    String rangeName = range.getAttributeValue("name");
    // A root-level range takes precedence over the local element's content. The local element is
    // used only when its name is not declared at the root.
    if (rangeName != null) {
      Element otherRange = rangeElementMap.get(rangeName);
      if (otherRange != null) {
        return otherRange;
      }
    }
    return range;
  }
  
  @Override
  public Group[] listGroups() {
    return groupMap.values().toArray(new Group[0]);
  }
  
  @Override
  public Parameter[] listParameters(Locale... locales) {
    Map<String,Parameter> parameterMap = new HashMap<>();
    // This map is shared across all parameters in this call, so every status parameter using the
    // same range name gets one StatusMap instance, built from the first such range that is read.
    Map<String,StatusMap> statusMapMap = new HashMap<>();
    for (Element parameterGroup : root.getChildren("parameter-group")) {
      for (Element field : parameterGroup.getChildren("field")) {
        for (Element e : field.getChildren("parameter")) {
          try {
            Parameter p = readParameter(e, statusMapMap);
            // A parameter that fails to read is logged and skipped, and a later parameter with the
            // same identifier replaces an earlier one.
            parameterMap.put(p.getIdentifier(), p);
          } catch (CandyException ex) {
            ex.printStackTrace();
          }
        }
      }
    }
    
    // Language
    Set<Locale> localeSet = new HashSet<>();
    for (Locale locale : locales) {
      localeSet.add(locale);
    }
    for (Element language : root.getChildren("language")) {
      Locale locale = parseLocale(language.getAttributeValue("id"));
      // A language whose id is missing or malformed parses to null and is skipped, unless null was
      // among the requested locales.
      if (!localeSet.contains(locale)) {
        continue;
      }
      for (Element parameter : language.getChildren("parameter")) {
        String parameterName = parameter.getAttributeValue("name");
        if (parameterName == null) {
          continue;
        }
        Parameter p = parameterMap.get(parameterName);
        if (p == null) {
          continue;
        }
        String description = null; // Description
        {
          String a = getTrimmedTextContent(parameter.getChild("description"));
          String b = getTrimmedTextContent(parameter.getChild("information"));
          // Without a description or information element, the localized name is not added either.
          // When both exist they are joined with a newline, description first.
          if (a == null && b == null) {
            continue;
          }
          else if (a != null) {
            description = a;
            if (b != null) {
              description += "\n" + b;
            }
          }
          else {
            description = b;
          }
        }
        p.name.add(locale, parameterName);
        p.description.add(locale, description);
      }
    }
    
    return parameterMap.values().toArray(new Parameter[0]);
  }
  
  @Override
  public ValueReader[] listValueReaders(Map<String,Parameter> parameterMap) {
    List<ValueReader> valueReaderList = new ArrayList<>();
    for (Element parameterGroup : root.getChildren("parameter-group")) {
      String gpName = parameterGroup.getAttributeValue("name");
      if (gpName == null) {
        continue;
      }
      // Groups rejected in the constructor are absent from groupMap, so their fields produce no
      // value readers.
      Group group = groupMap.get(gpName);
      if (group == null) {
        continue;
      }
      Map<String,ConditionalValueReader> valueReaderMap = new HashMap<>();
      // Fields are laid out back to back: lengths 8, 16 and 4 give offsets 0, 8 and 24. A field
      // without a parseable length gets a reader with no size and does not move the offset, so the
      // next field starts at the same position.
      int positionOffset = 0;
      for (Element field : parameterGroup.getChildren("field")) {
        Integer size = parseDecInt(field.getAttributeValue("length"));
        // All parameters of one field share this reader and read the same data; the switch cases
        // below decide which of them are kept.
        CanDataReader reader = new CanDataReader(group.getCanIdentifierMask(), positionOffset, size);
        positionOffset += size != null ? size : 0;
        for (Element e : field.getChildren("parameter")) {
          String parameterName = e.getAttributeValue("name");
          if (parameterName == null) {
            continue;
          }
          Parameter parameter = parameterMap.get(parameterName);
          if (parameter == null) {
            continue;
          }
          Element range = getRangeElement(e);
          if (range == null) {
            continue;
          }
          try {
            // A parameter whose reader cannot be built is logged and skipped, and the rest of the
            // group continues.
            ConditionalValueReader valueReader = readValueReader(parameter, reader, gpName, range);
            valueReaderMap.put(parameterName, valueReader);
          } catch (CandyException ex) {
            ex.printStackTrace();
          }
        }
      }
      
      // Switch
      for (Element field : parameterGroup.getChildren("field")) {
        // This loop runs only after every field of the group has its readers, so the switch
        // parameter may sit in any field of the group, including a later one.
        String parameterName = field.getAttributeValue("switch");
        if (parameterName == null) {
          continue;
        }
        ConditionalValueReader v = valueReaderMap.get(parameterName);
        for (Element parameter : field.getChildren("parameter")) {
          String parameterName2 = parameter.getAttributeValue("name");
          if (parameterName2 == null) {
            continue;
          }
          Long caseCode = parseDecLong(parameter.getAttributeValue("case"));
          // A case parameter is kept only when the switch parameter has a reader and the case
          // attribute is a decimal number. Otherwise its reader is dropped, so a switch that fails
          // removes every parameter of that field.
          if (v != null && caseCode != null) {
            ConditionalValueReader v2 = valueReaderMap.get(parameterName2);
            if (v2 == null) {
              continue;
            }
            v2.setCondition(v.canDataReader, caseCode);
          } else {
            valueReaderMap.remove(parameterName2);
          }
        }
      }
      
      // Readers are keyed by parameter name within each group, so a name repeated in one group
      // keeps only the last reader. The same name in different groups yields one reader per group.
      for (ConditionalValueReader valueReader : valueReaderMap.values()) {
        valueReaderList.add(valueReader);
      }
    }
    return valueReaderList.toArray(new ValueReader[0]);
  }
  
  /**
   * Reads a parameter definition.
   * 
   * @param e the parameter element to read the definition from 
   * @param statusMapMap the shared status maps
   * @return the {@link Parameter} object
   * @throws CandyException if the parameter cannot be read 
   */
  private Parameter readParameter(Element e, Map<String,StatusMap> statusMapMap) throws CandyException {
    String name = e.getAttributeValue("name");
    if (name == null) {
      throw new CandyException("Missing parameter");
    }
    
    String reference = e.getAttributeValue("reference");
    
    Element range = getRangeElement(e);
    if (range == null) {
      throw new CandyException("Missing range");
    }
    String rangeName = range.getAttributeValue("name");
    
    String type = range.getAttributeValue("type");
    
    if (type == null) {
      throw new CandyException("Missing range type");
    }
    
    Parameter p = null;
    if (type.equals("ascii")) {
      p = new StringParameter(name);
    }
    
    else if (type.equals("float")) {
      Double lower = null;
      Double upper = null;
      Element limit = range.getChild("limit"); // Limits
      if (limit != null) {
        lower = parseDouble(limit.getAttributeValue("lower"));
        upper = parseDouble(limit.getAttributeValue("upper"));
      }
      Double precision = null; // Resolution/Precision
      Element convert = range.getChild("convert");
      if (convert != null) {
        // Precision comes from the number of decimals written in resolution, not from its value:
        // "0.05" gives 0.01.
        precision = parsePrecision(convert.getAttributeValue("resolution"));
      }
      String unit = range.getAttributeValue("unit"); // Unit
      p = new FloatParameter(name, lower, upper, precision, unit);
    }
    
    else if (type.equals("integer")) {
      Long lower = null;
      Long upper = null;
      Element limit = range.getChild("limit"); // Limits
      if (limit != null) {
        lower = parseDecLong(limit.getAttributeValue("lower"));
        upper = parseDecLong(limit.getAttributeValue("upper"));
      }
      String unit = range.getAttributeValue("unit"); // Unit
      p = new IntegerParameter(name, lower, upper, unit);
    }
    
    else if (type.equals("integer-hex")) {
      Long lower = null;
      Long upper = null;
      Element limit = range.getChild("limit"); // Limits
      if (limit != null) {
        lower = parseHexLong(limit.getAttributeValue("lower"));
        upper = parseHexLong(limit.getAttributeValue("upper"));
      }
      // Bit length
      Long length = parseDecLong(range.getAttributeValue("length"));
      if (length != null) {
        // The upper limit is capped to the largest value that fits the bit length. Length 12 gives
        // 4095, so a missing upper becomes 4095 and an upper of "FFFF" is lowered to 4095. The
        // lower limit is not adjusted.
        long maxValue = Math.round(Math.pow(2, length)) - 1;
        upper = upper == null ? maxValue : Math.min(upper, maxValue);
      }
      p = new HexParameter(name, lower, upper);
    }
    
    else if (type.equals("status")) {
      StatusMap statusMap;
      // Named status ranges are read once per call. If several local range elements use one name
      // with different statuses, all of them get the statuses of whichever is read first.
      if (rangeName != null) {
        // Named status map
        statusMap = statusMapMap.get(rangeName);
        if (statusMap == null) {
          statusMap = readStatusMap(range, rangeName);
          statusMapMap.put(rangeName, statusMap);
        }
      } else {
        statusMap = readStatusMap(range, null);
      }
      p = new StatusParameter(name, statusMap);
    }
    
    else if (type.equals("timestamp")) {
      p = new TimestampParameter(name);
    }
    
    else {
      throw new CandyException("Undefined range type " + type);
    }
    p.setReference(reference);
    return p;
  }
  
  /**
   * Reads a status map from the range element of a status parameter definition.
   * 
   * @param range the range element to read all status definitions from
   * @param statusMapName the optional name of the status map (if the definition is a named range)
   * @return the new status map
   * @throws CandyException if no valid status has been found
   */
  private StatusMap readStatusMap(Element range, String statusMapName) throws CandyException {
    StatusMap statusMap = new StatusMap(statusMapName);
    // One invalid status entry rejects the whole map, and with it the parameter. x is hexadecimal,
    // and y is kept as the text given.
    for (Element status : range.getChildren("status")) {
      Integer x = parseHexInt(status.getAttributeValue("x"));
      if (x == null) {
        throw new CandyException("Invalid status definition");
      }
      String y = status.getAttributeValue("y");
      if (y == null) {
        throw new CandyException("Invalid status definition");
      }
      statusMap.put(x, y);
    }
    if (statusMap.isEmpty()) {
      throw new CandyException("Missing statuses");
    }
    return statusMap;
  }
  
  /**
   * Reads a value reader definition for a parameter definition from the parameter range element.
   * 
   * @param parameter the parameter object to create the value reader for
   * @param reader the CAN data reader to assign to the new value reader object
   * @param groupName the group name to assign to the new value reader object
   * @param range the range element to read the value reader from
   * @return the new value reader object
   * @throws CandyException if an invalid definition has been found
   */
  private ConditionalValueReader readValueReader(Parameter parameter, CanDataReader reader, String groupName, Element range)
      throws CandyException {
    if (parameter instanceof FloatParameter) {
      // offset und resolution
      Double offset = null;
      Double resolution = null;
      // Every type except strings needs a field length, and a field without one makes the
      // parameter fail here.
      if (reader.getLength() == null) {
        throw new CandyException("Invalid position for " + parameter + " assignment");
      }
      Element convert = range.getChild("convert");
      if (convert != null) {
        offset = parseDouble(convert.getAttributeValue("offset"));
        // Offset and resolution stay null when convert is absent or when they do not parse.
        resolution = parseDouble(convert.getAttributeValue("resolution"));
      }
      return new FloatValueReader(parameter, reader, groupName, offset, resolution);
    }
    else if (parameter instanceof HexParameter) {
      if (reader.getLength() == null) {
        throw new CandyException("Invalid position for " + parameter + " assignment");
      }
      HexValueReader v = new HexValueReader(parameter, reader, groupName);
      for (Element e : range.getChildren("null")) {
        Long value = parseHexLong(e.getAttributeValue("x"));
        if (value == null) {
          throw new CandyException("Invalid null for " + parameter + " assignment");
        }
        v.addNull(value);
      }
      return v;
    }
    else if (parameter instanceof IntegerParameter) {
      // offset und resolution
      Long offset = null;
      Long resolution = null;
      if (reader.getLength() == null) {
        throw new CandyException("Invalid position for " + parameter + " assignment");
      }
      Element convert = range.getChild("convert");
      if (convert != null) {
        offset = parseDecLong(convert.getAttributeValue("offset"));
        // These are parsed as decimal longs, so a fractional resolution such as "0.5" yields null.
        resolution = parseDecLong(convert.getAttributeValue("resolution"));
      }
      return new IntegerValueReader(parameter, reader, groupName, offset, resolution);
    }
    else if (parameter instanceof StatusParameter) {
      if (reader.getLength() == null) {
        throw new CandyException("Invalid position for " + parameter + " assignment");
      }
      return new StatusValueReader(parameter, reader, groupName);
    }
    else if (parameter instanceof StringParameter) {
      String charset = range.getAttributeValue("encoding");
      if (charset == null) {
        // This charset is used when the range gives no encoding.
        charset = "ISO-8859-1";
      }
      StringValueReader v = new StringValueReader(parameter, reader, groupName, charset);
      for (Element e : range.getChildren("byte")) {
        Integer x = parseHexInt(e.getAttributeValue("x"));
        if (x == null) {
          throw new CandyException("Invalid conversion for " + parameter + " assignment");
        }
        String y = e.getAttributeValue("y");
        if (y != null) {
          // Each of these characters is replaced by its own code point written in hex, so
          // parseHexInt yields that code point instead of null.
          if (y.equals("\u00c4")) {
            y = "C4";
          }
          else if (y.equals("\u00d6")) {
            y = "D6";
          }
          else if (y.equals("\u00dc")) {
            y = "DC";
          }
          else if (y.equals("\u00e4")) {
            y = "E4";
          }
          else if (y.equals("\u00f6")) {
            y = "F6";
          }
          else if (y.equals("\u00fc")) {
            y = "FC";
          }
          else if (y.equals("\u00df")) {
            y = "DF";
          }
        }
        // A missing or non-hex y reaches addByteConversion as null; only a bad x makes the
        // parameter fail.
        Integer value = parseHexInt(y);
        v.addByteConversion(x, value);
      }
      for (Element e : range.getChildren("null")) {
        Integer x = parseHexInt(e.getAttributeValue("x"));
        if (x == null) {
          throw new CandyException("Invalid null for " + parameter + " assignment");
        }
        v.addNullingByte(x);
      }
      return v;
    }
    else if (parameter instanceof TimestampParameter) {
      if (reader.getLength() == null) {
        throw new CandyException("Invalid position for " + parameter + " assignment");
      }
      return new TimestampValueReader(parameter, reader, groupName);
    } else {
      throw new CandyException("Assignment not implemented for " + parameter);
    }
  }
  
}
