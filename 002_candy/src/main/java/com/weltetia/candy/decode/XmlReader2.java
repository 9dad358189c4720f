/*
 * Parses a JDOM tree that describes CAN parameters and turns it into groups, typed parameters with
 * localized texts, and value readers that pull each parameter's value out of a CAN frame. The
 * constructor indexes the top-level group and range elements once. Later calls resolve references
 * through these indexes: parameters point to shared ranges by name, and value readers point to
 * groups by id. listValueReaders needs a map of parameters keyed by their name attribute, such as
 * one built from the output of listParameters, because it skips any parameter it cannot find
 * there. Bad elements are reported and skipped, so one faulty entry does not stop the rest from
 * loading.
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

class XmlReader2 extends XmlReader {

    /**
     * The root element is kept so that listParameters and listValueReaders can walk its children
     * again on every call.
     */
    private final Element root;

    private final String name;
    /**
     * Maps a group's id attribute to its Group; listValueReaders uses it to resolve the group id
     * given inside each parameter.
     */
    private final Map<String, Group> groupMap = new HashMap<>();
    /**
     * Maps a top-level range name to its element, so several parameters can share one range
     * definition by naming it.
     */
    private final Map<String, Element> rangeElementMap = new HashMap<>();

    XmlReader2(Element root) {
        this.root = root;

        name = this.root.getAttributeValue("name");

        // Make group map
        for (Element groupElement: this.root.getChildren("group")) {

            // Any missing piece throws, which jumps to the catch below: that group is left out,
            // and the loop goes on with the next one.
            try {
                String groupId = groupElement.getAttributeValue("id");

                if (groupId == null) {
                    throw new CandyException("Null group id");
                }

                Element canElement = groupElement.getChild("can");

                if (canElement == null) {
                    throw new CandyException("Missing can");
                }

                // Both the identifier and the mask are written in hex; a null result means the
                // attribute is missing or could not be parsed.
                Long canIdentifier = parseHexLong(canElement.getAttributeValue("id"));

                if (canIdentifier == null) {
                    throw new CandyException("Missing can identifier");
                }

                Long canMask = parseHexLong(canElement.getAttributeValue("mask"));

                if (canMask == null) {
                    throw new CandyException("Missing can mask");
                }

                CanIdentifierMask identifierMask = new CanIdentifierMask(canIdentifier, canMask);

                Group group = new Group(groupId, identifierMask, groupElement.getAttributeValue("name"));

                // If two groups share an id, the later one replaces the earlier one in the map.
                groupMap.put(group.getIdentifier(), group);
            } catch (CandyException e) {
                System.err.println(e.getMessage());
            }
        }

        // Make range element map
        for (Element rangeElement: root.getChildren("range")) {
            try {
                String rangeId = rangeElement.getAttributeValue("name");

                if (rangeId == null) {
                    throw new CandyException("Missing range name");
                }

                // If two ranges share a name, the later element wins; ranges without a name cannot
                // be referenced and are only reported.
                rangeElementMap.put(rangeId, rangeElement);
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
     * Returns the shared top-level range when the parameter's inline range names one that exists,
     * and otherwise returns the inline element itself. For example, a parameter holding a range
     * named "speed" resolves to the top-level "speed" range if one was defined; if not, its own
     * inline range is used. It returns null only when the parameter has no range child at all.
     */
    private Element getRangeElement(Element parameterElement) {
        Element rangeElement = parameterElement.getChild("range");

        if (rangeElement == null) {
            return null;
        }

        String rangeId = rangeElement.getAttributeValue("name");

        if (rangeId != null) {
            Element otherElement = rangeElementMap.get(rangeId);

            if (otherElement != null) {
                return otherElement;
            }
        }

        return rangeElement;
    }

    @Override
    public Group[] listGroups() {
        // Returns a new array on each call; the order follows the HashMap and is not the document
        // order.
        return groupMap.values().toArray(new Group[0]);
    }

    @Override
    public Parameter[] listParameters(Locale... locales) {
        // Keyed by the parameter's name attribute; if names repeat, the later parameter replaces
        // the earlier one.
        Map<String, Parameter> parameterMap = new HashMap<>();

        // List parameters and store in map
        Map<String, StatusMap> statusMapMap = new HashMap<>();

        for (Element parameterElement: root.getChildren("parameter")) {
            try {
                Parameter p = readParameter(parameterElement, statusMapMap);
                parameterMap.put(p.getIdentifier(), p);
            } catch (CandyException e) {
                // A parameter that fails to parse is reported and left out of the result, so value
                // readers are never built for it.
                e.printStackTrace();
            }
        }

        // Locales go into a set so that each language element is checked in constant time; if no
        // locales are passed, no names or descriptions are added.
        Set<Locale> localeSet = new HashSet<>();

        for (Locale locale: locales) {
            localeSet.add(locale);
        }

        // Add names and descriptions for each parameter
        for (Element languageElement: root.getChildren("language")) {
            // A language whose id parses to a locale that was not asked for is skipped as a whole.
            Locale locale = parseLocale(languageElement.getAttributeValue("id"));

            if (!localeSet.contains(locale)) {
                continue;
            }

            for (Element parameterElement: languageElement.getChildren("parameter")) {
                String parameterId = parameterElement.getAttributeValue("name");

                if (parameterId == null) {
                    continue;
                }

                Parameter parameter = parameterMap.get(parameterId);

                if (parameter == null) {
                    continue;
                }

                // The text of the description child becomes the parameter's display name, and the
                // text of the information child becomes its longer description.
                String name = getTrimmedTextContent(parameterElement.getChild("description"));
                if (name != null) {
                    parameter.name.add(locale, name);
                }

                String description = getTrimmedTextContent(parameterElement.getChild("information"));
                if (description != null) {
                    parameter.description.add(locale, description);
                }
            }
        }

        return parameterMap.values().toArray(new Parameter[0]);
    }

    @Override
    public ValueReader[] listValueReaders(Map<String, Parameter> parameterMap) {
        List<ValueReader> valueReaderList = new ArrayList<>();

        for (Element parameterElement: root.getChildren("parameter")) {
            String parameterId = parameterElement.getAttributeValue("name");

            if (parameterId == null) {
                continue;
            }

            Parameter parameter = parameterMap.get(parameterId);

            if (parameter == null) {
                continue;
            }

            // Uses the same range resolution as readParameter, so the reader's conversion settings
            // match the range that picked the parameter's type.
            Element rangeElement = getRangeElement(parameterElement);

            if (rangeElement == null) {
                continue;
            }

            for (Element groupElement: parameterElement.getChildren("group")) {
                try {
                    String groupId = groupElement.getAttributeValue("id");

                    if (groupId == null) {
                        throw new CandyException("Undefined group for parameter " + parameter);
                    }

                    Group group = groupMap.get(groupId);

                    if (group == null) {
                        throw new CandyException("Undefined group " + groupId + " for parameter " + parameter);
                    }

                    // The position attribute is read relative to the group's identifier and mask;
                    // a null reader means the position is missing or invalid.
                    CanDataReader canDataReader = parseCanDataReader(group.getCanIdentifierMask(), groupElement.getAttributeValue("position"));

                    if (canDataReader == null) {
                        throw new CandyException("Invalid position for parameter " + parameter);
                    }

                    // Exceptions thrown in readValueReader also end up in the catch below, which
                    // drops only this one group assignment.
                    ConditionalValueReader valueReader = readValueReader(parameter, groupId, canDataReader, rangeElement);

                    // The switch position and the hex case value make the reader conditional. If
                    // only one of the two is present or valid, no condition is set and the reader
                    // always applies.
                    CanDataReader switchReader = parseCanDataReader(group.getCanIdentifierMask(), groupElement.getAttributeValue("switch"));
                    Long switchValue = parseHexLong(groupElement.getAttributeValue("case"));

                    if (switchReader != null && switchValue != null) {
                        valueReader.setCondition(switchReader, switchValue);
                    }

                    valueReaderList.add(valueReader);
                } catch (CandyException e) {
                    e.printStackTrace();
                }
            }
        }

        return valueReaderList.toArray(new ValueReader[0]);
    }

    /**
     * Chooses the Parameter subclass from the range's type attribute and fills in its limits, unit
     * and precision. Any required piece that is missing throws, and no parameter is returned.
     */
    private Parameter readParameter(Element parameterElement, Map<String, StatusMap> statusMapMap) throws CandyException {
        String parameterId = parameterElement.getAttributeValue("name");

        if (parameterId == null) {
            throw new CandyException("Missing parameter");
        }

        String reference = parameterElement.getAttributeValue("reference");

        Element rangeElement = getRangeElement(parameterElement);

        if (rangeElement == null) {
            throw new CandyException("Missing range");
        }

        // The range name is only used later, to cache status maps; it may be null for an inline
        // range.
        String rangeId = rangeElement.getAttributeValue("name");
        String rangeTypeString = rangeElement.getAttributeValue("type");

        if (rangeTypeString == null) {
            throw new CandyException("Missing range type");
        }

        Parameter p;

        if (rangeTypeString.equals("ascii")) {
            p = new StringParameter(parameterId);
        } else if (rangeTypeString.equals("float")) {
            Double lower = null;
            Double upper = null;

            Element limitElement = rangeElement.getChild("limit");

            if (limitElement != null) {
                lower = parseDouble(limitElement.getAttributeValue("lower"));
                upper = parseDouble(limitElement.getAttributeValue("upper"));
            }

            Double precision = null;

            Element convertElement = rangeElement.getChild("convert");

            if (convertElement != null) {
                // Precision comes from the convert resolution here, while the float value reader
                // later reads the same attribute again as a raw double for scaling.
                precision = parsePrecision(convertElement.getAttributeValue("resolution"));
            }

            String unit = rangeElement.getAttributeValue("unit");

            p = new FloatParameter(parameterId, lower, upper, precision, unit);
        } else if (rangeTypeString.equals("integer")) {
            Long lower = null;
            Long upper = null;

            Element limitElement = rangeElement.getChild("limit");

            if (limitElement != null) {
                // Limits for integer ranges are decimal, while those for integer-hex ranges below
                // are hex.
                lower = parseDecLong(limitElement.getAttributeValue("lower"));
                upper = parseDecLong(limitElement.getAttributeValue("upper"));
            }

            String unit = rangeElement.getAttributeValue("unit");

            p = new IntegerParameter(parameterId, lower, upper, unit);
        } else if (rangeTypeString.equals("integer-hex")) {
            Long lower = null;
            Long upper = null;

            Element limitElement = rangeElement.getChild("limit");

            if (limitElement != null) {
                lower = parseHexLong(limitElement.getAttributeValue("lower"));
                upper = parseHexLong(limitElement.getAttributeValue("upper"));
            }

            // The bit length caps the upper limit at the largest value that fits in that many
            // bits. For example, length 8 gives 2^8 - 1 = 255, so a hex upper of 1FF (511) becomes
            // 255, and a missing upper becomes 255 as well.
            Long length = parseDecLong(rangeElement.getAttributeValue("length"));

            if (length != null) {
                long otherUpper = Math.round(Math.pow(2, length)) - 1;

                upper = upper == null ? otherUpper : Math.min(upper, otherUpper);
            }

            p = new HexParameter(parameterId, lower, upper);
        } else if (rangeTypeString.equals("status")) {
            StatusMap statusMap;

            // Named status ranges are parsed once and then reused from the cache. Unnamed inline
            // ones are parsed fresh for each parameter and are never cached.
            if (rangeId != null) {
                statusMap = statusMapMap.get(rangeId);

                if (statusMap == null) {
                    statusMap = readStatusMap(rangeElement, rangeId);
                    statusMapMap.put(rangeId, statusMap);
                }
            } else {
                statusMap = readStatusMap(rangeElement, null);
            }

            p = new StatusParameter(parameterId, statusMap);
        } else if (rangeTypeString.equals("timestamp")) {
            p = new TimestampParameter(parameterId);
        } else {
            throw new CandyException("Undefined parameter type " + rangeTypeString);
        }

        // The reference attribute is optional, so null is passed on when it is absent.
        p.setReference(reference);

        return p;
    }

    /**
     * Each status child maps a hex raw value x to the label y. A status with a bad x or a missing
     * y, or a range with no statuses, rejects the whole map.
     */
    private StatusMap readStatusMap(Element rangeElement, String rangeId) throws CandyException {
        StatusMap statusMap = new StatusMap(rangeId);

        for (Element statusElement: rangeElement.getChildren("status")) {
            Integer x = parseHexInt(statusElement.getAttributeValue("x"));

            if (x == null) {
                throw new CandyException("Invalid status definition");
            }

            String yString = statusElement.getAttributeValue("y");

            if (yString == null) {
                throw new CandyException("Invalid status definition");
            }

            statusMap.put(x, yString);
        }

        if (statusMap.isEmpty()) {
            throw new CandyException("Missing statuses");
        }

        return statusMap;
    }

    /**
     * Builds the reader that fits the parameter's runtime type. Every type except string needs a
     * position with a known length, because it decodes a fixed-width field. String readers are
     * accepted without a length.
     */
    ConditionalValueReader readValueReader(Parameter parameter, String groupIdentifier, CanDataReader canDataReader, Element rangeElement) throws CandyException {
        if (parameter instanceof FloatParameter) {
            if (canDataReader.getLength() == null) {
                throw new CandyException("Invalid position for " + parameter + " assignment");
            }

            Double offset = null;
            Double resolution = null;

            Element convertElement = rangeElement.getChild("convert");

            if (convertElement != null) {
                // A missing convert element, or a missing attribute, leaves offset and resolution
                // null, and FloatValueReader gets them as null.
                offset = parseDouble(convertElement.getAttributeValue("offset"));
                resolution = parseDouble(convertElement.getAttributeValue("resolution"));
            }

            return new FloatValueReader(parameter, canDataReader, groupIdentifier, offset, resolution);

        } else if (parameter instanceof HexParameter) {
            if (canDataReader.getLength() == null) {
                throw new CandyException("Invalid position for " + parameter + " assignment");
            }

            HexValueReader valueReader = new HexValueReader(parameter, canDataReader, groupIdentifier);

            // Each null child gives a raw hex value that the reader is told about through addNull.
            for (Element nullElement: rangeElement.getChildren("null")) {
                Long x = parseHexLong(nullElement.getAttributeValue("x"));

                if (x == null) {
                    throw new CandyException("Invalid null for " + parameter + " assignment");
                }

                valueReader.addNull(x);
            }

            return valueReader;

        } else if (parameter instanceof IntegerParameter) {
            if (canDataReader.getLength() == null) {
                throw new CandyException("Invalid position for " + parameter + " assignment");
            }

            Long offset = null;
            Long resolution = null;

            Element convertElement = rangeElement.getChild("convert");

            if (convertElement != null) {
                offset = parseDecLong(convertElement.getAttributeValue("offset"));
                resolution = parseDecLong(convertElement.getAttributeValue("resolution"));
            }

            return new IntegerValueReader(parameter, canDataReader, groupIdentifier, offset, resolution);

        } else if (parameter instanceof StatusParameter) {
            if (canDataReader.getLength() == null) {
                throw new CandyException("Invalid position for " + parameter + " assignment");
            }

            return new StatusValueReader(parameter, canDataReader, groupIdentifier);

        } else if (parameter instanceof StringParameter) {
            // The string encoding defaults to ISO-8859-1 when the range does not set one.
            String encoding = rangeElement.getAttributeValue("encoding");

            if (encoding == null) {
                encoding = "ISO-8859-1";
            }

            StringValueReader valueReader = new StringValueReader(parameter, canDataReader, groupIdentifier, encoding);

            for (Element byteElement: rangeElement.getChildren("byte")) {
                Integer x = parseHexInt(byteElement.getAttributeValue("x"));

                if (x == null) {
                    throw new CandyException("Invalid conversion for " + parameter + " assignment");
                }

                String yString = byteElement.getAttributeValue("y");

                // Map literal umlaut characters to their ISO-8859-1 hex codes
                if (yString != null) {
                    if (yString.equals("Ä")) {
                        yString = "C4";
                    } else if (yString.equals("Ö")) {
                        yString = "D6";
                    } else if (yString.equals("Ü")) {
                        yString = "DC";
                    } else if (yString.equals("ä")) {
                        yString = "E4";
                    } else if (yString.equals("ö")) {
                        yString = "F6";
                    } else if (yString.equals("ü")) {
                        yString = "FC";
                    } else if (yString.equals("ß")) {
                        yString = "DF";
                    }
                }

                // Only x is checked; if y is missing or cannot be parsed, the result is passed to
                // addByteConversion as it is.
                Integer y = parseHexInt(yString);

                valueReader.addByteConversion(x, y);
            }

            // Each null child names a hex byte value that is handed to the reader through
            // addNullingByte.
            for (Element nullElement: rangeElement.getChildren("null")) {
                Integer x = parseHexInt(nullElement.getAttributeValue("x"));

                if (x == null) {
                    throw new CandyException("Invalid null for " + parameter + " assignment");
                }

                valueReader.addNullingByte(x);
            }

            return valueReader;

        } else if (parameter instanceof TimestampParameter) {
            if (canDataReader.getLength() == null) {
                throw new CandyException("Invalid position for parameter " + parameter);
            }

            return new TimestampValueReader(parameter, canDataReader, groupIdentifier);

        } else {
            // A Parameter subclass without a branch here can be built by readParameter, but it
            // still gets no value reader.
            throw new CandyException("Assignment not implemented for " + parameter);
        }
    }

}
