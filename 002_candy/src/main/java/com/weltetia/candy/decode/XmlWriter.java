/*
 * Builds a candy-decoder XML document in memory and saves it as UTF-8. The constructor creates the
 * root element with a name, a version of "3" and a leading xml-stylesheet processing instruction.
 * The add overloads then append group, parameter and assignment elements to the root in call
 * order, and write serializes the whole document. Each parameter's runtime type picks its element
 * name: status maps that have an identifier are written once as root-level enum elements, tracked
 * in statusMapIdentifiers, while maps without one are written inline. Each value reader becomes an
 * assignment element with its group, position, an optional switch and case, and type-specific
 * conversion data.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanDataReader;
import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Locale;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.ProcessingInstruction;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

class XmlWriter {

  /**
   *
   * @param valueReader a conditional value reader
   * @return an assignment element
   */
  private static Element createAssignmentElement(final ConditionalValueReader valueReader) {
    // Precondition: each caller passes a reader whose parameter and group identifiers are set,
    // since both are written unconditionally.
    final Element assignmentElement=new Element("assignment");
    assignmentElement.setAttribute("parameter",valueReader.getParameter().getIdentifier());
    assignmentElement.setAttribute("group",valueReader.groupIdentifier);
    final String positionString=createPositionString(valueReader.canDataReader);
    assignmentElement.setAttribute("position",positionString);
    final CanDataReader switchReader=valueReader.getSwitchReader();
    // Switch and case are written together or not at all; the case uses Long.toHexString, so a
    // switch value of 31 is written as "1f", matching the hex parsing of case on the reading side.
    if (switchReader != null) {
      // do not set switch and case if not used
      final String switchString=createPositionString(switchReader);
      assignmentElement.setAttribute("switch",switchString);
      assignmentElement.setAttribute("case",Long.toHexString(valueReader.getSwitchValue()));
    }
    return assignmentElement;
  }

  /**
   *
   * @param statusMap status map
   * @param identifier when not 'null', set 'id' attribute
   * @return an enum element
   */
  private static Element createEnumElement(final StatusMap statusMap,final String identifier) {
    final Element element=new Element("enum");
    // A null identifier marks an inline enum that is nested in its status parameter.
    if (identifier != null) {
      element.setAttribute("id",identifier);
    }
    for (final StatusValue statusValue: statusMap.list()) {
      final Element valueElement=new Element("value");
      // The numeric key is written in decimal and the label through toString, one value element
      // per map entry.
      valueElement.setAttribute("x",Integer.toString(statusValue.toInt()));
      valueElement.setAttribute("y",statusValue.toString());
      element.addContent(valueElement);
    }
    return element;
  }

  /**
   *
   * @param parameter a parameter
   * @return an element with only 'id', 'abbreviation', 'elsy-id', 'reference' attributes and 'name', 'description' elements
   */
  private static Element createParameterElement(final String elementName,final Parameter parameter) {
    // Every optional attribute is written only when non-null, so absent values are left out rather
    // than written as empty strings.
    final Element parameterElement=new Element(elementName);
    if (parameter.getIdentifier() != null) {
      parameterElement.setAttribute("id",parameter.getIdentifier());
    }
    if (parameter.getAbbreviation() != null) {
      parameterElement.setAttribute("abbreviation",parameter.getAbbreviation());
    }
    if (parameter.getElsyIdentifier() != null) {
      parameterElement.setAttribute("elsy-id",parameter.getElsyIdentifier());
    }
    if (parameter.getReference() != null) {
      parameterElement.setAttribute("reference",parameter.getReference());
    }
    // One name element per locale, followed by one description element per locale.
    for (final Locale locale: parameter.name.listLocales()) {
      final String name=parameter.name.get(locale);
      final Element nameElement=new Element("name");
      nameElement.setAttribute("locale",locale.toString());
      nameElement.addContent(name);
      parameterElement.addContent(nameElement);
    }
    for (final Locale locale: parameter.description.listLocales()) {
      final String description=parameter.description.get(locale);
      final Element descriptionElement=new Element("description");
      descriptionElement.setAttribute("locale",locale.toString());
      descriptionElement.addContent(description);
      parameterElement.addContent(descriptionElement);
    }
    return parameterElement;
  }

  /**
   *
   * @param reader a CAN data reader (either position and length or position only)
   * @return position and length string or position string
   */
  private static String createPositionString(final CanDataReader reader) {
    final StringBuilder positionBuilder=new StringBuilder();
    // Example: position 8 with length 16 gives "8:16", and a reader without a length gives just
    // "8".
    positionBuilder.append(reader.getPosition());
    if (reader.getLength() != null) {
      positionBuilder.append(":").append(reader.getLength());
    }
    return positionBuilder.toString();
  }

  private final Document document;
  /**
   * Ids of shared enums already emitted by this writer; a TreeSet gives ordered, duplicate-free
   * membership checks.
   */
  private final Set<String> statusMapIdentifiers=new TreeSet<String>();

  public XmlWriter(final String name) {
    this.document=new Document(new Element("candy-decoder"));
    final Element root=this.document.getRootElement();
    root.setAttribute("name",name);
    // Fixed version marker written on every generated root.
    root.setAttribute("version","3");

    // add processing instruction to provide "xml-stylesheet" to the generated XML file
    // e.g. <?xml-stylesheet href="/candy/xsl/candy-decoder.xsl" type="text/xsl"?>
    final Map<String,String> instructionMap=new HashMap<String,String>();
    instructionMap.put("href","/candy/xsl/candy-decoder.xsl");
    instructionMap.put("type","text/xsl");
    // Index 0 places the instruction before the root element in the document.
    this.document.addContent(0,new ProcessingInstruction("xml-stylesheet",instructionMap));
  }

  void add(final Group... groups) {
    final Element parentElement=document.getRootElement();
    for (final Group group: groups) {
      add(group,parentElement);
    }
  }

  private void add(final Group group,final Element parentElement) {
    final Element groupElement=new Element("group");
    groupElement.setAttribute("id",group.getIdentifier());
    final CanIdentifierMask canIdentifierMask=group.getCanIdentifierMask();
    // Identifier and mask are taken as the strings CanIdentifierMask formats.
    groupElement.setAttribute("can",canIdentifierMask.getIdentifierString());
    groupElement.setAttribute("mask",canIdentifierMask.getMaskString());
    if (group.getName() != null) {
      groupElement.setAttribute("name",group.getName());
    }
    parentElement.addContent(groupElement);
  }

  /**
   *
   * @param parameters parameters
   */
  public void add(final Parameter... parameters) {
    final Element parentElement=document.getRootElement();
    for (final Parameter parameter: parameters) {
      add(parameter,parentElement);
    }
  }

  private void add(final Parameter parameter,final Element parentElement) {
    final Element parameterElement;
    if (parameter instanceof FloatParameter) {
      final FloatParameter p=(FloatParameter)parameter;
      parameterElement=createParameterElement("float",p);
      // Lower, upper and precision must be non-null because toString is called on them; only the
      // unit is optional.
      parameterElement.setAttribute("lower",p.getLower().toString());
      parameterElement.setAttribute("upper",p.getUpper().toString());
      parameterElement.setAttribute("precision",p.getPrecision().toString());
      if (p.getUnit() != null) {
        parameterElement.setAttribute("unit",p.getUnit());
      }
    }
    else if (parameter instanceof HexParameter) {
      final HexParameter p=(HexParameter)parameter;
      parameterElement=createParameterElement("integer-hex",p);
      parameterElement.setAttribute("lower",p.getLower().toString());
      parameterElement.setAttribute("upper",p.getUpper().toString());
    }
    else if (parameter instanceof IntegerParameter) {
      final IntegerParameter p=(IntegerParameter)parameter;
      parameterElement=createParameterElement("integer",p);
      parameterElement.setAttribute("lower",p.getLower().toString());
      parameterElement.setAttribute("upper",p.getUpper().toString());
      if (p.getUnit() != null) {
        parameterElement.setAttribute("unit",p.getUnit());
      }
    }
    else if (parameter instanceof StatusParameter) {
      final StatusParameter p=(StatusParameter)parameter;
      parameterElement=createParameterElement("status",p);
      final StatusMap statusMap=p.statusMap;
      // The map's identifier decides between an inline enum and a shared one referenced by id.
      final String statusMapId=statusMap.getIdentifier();
      if (statusMapId == null) {
        parameterElement.addContent(createEnumElement(statusMap,null));
      }
      else {
        // shared enums are written once at the root and referenced by id
        parameterElement.setAttribute("enum",statusMapId);
        // The first status parameter using a shared map adds the enum to the root before its own
        // element is appended below, so the enum precedes every parameter that references it.
        if (!statusMapIdentifiers.contains(statusMapId)) {
          statusMapIdentifiers.add(statusMapId);
          parentElement.addContent(createEnumElement(statusMap,statusMapId));
        }
      }
    }
    else if (parameter instanceof StringParameter) {
      final StringParameter p=(StringParameter)parameter;
      parameterElement=createParameterElement("string",p);
    }
    else if (parameter instanceof TimestampParameter) {
      final TimestampParameter p=(TimestampParameter)parameter;
      parameterElement=createParameterElement("timestamp",p);
    }
    else {
      // Unknown parameter types add nothing to the document.
      return;
    }
    parentElement.addContent(parameterElement);
  }

  void add(final ValueReader... valueReaders) {
    final Element parentElement=document.getRootElement();
    for (final ValueReader valueReader: valueReaders) {
      add(valueReader,parentElement);
    }
  }

  private void add(final ValueReader valueReader,final Element parentElement) {
    // The cast runs before the type checks, so every reader passed in must be a
    // ConditionalValueReader, even one of a type that is skipped below.
    final Element assignmentElement=createAssignmentElement((ConditionalValueReader)valueReader);
    if (valueReader instanceof FloatValueReader) {
      final FloatValueReader r=(FloatValueReader)valueReader;
      // Offset and resolution must be non-null because toString is called on them.
      assignmentElement.setAttribute("offset",r.getOffset().toString());
      assignmentElement.setAttribute("resolution",r.getResolution().toString());
    }
    else if (valueReader instanceof HexValueReader) {
      final HexValueReader r=(HexValueReader)valueReader;
      // add nulls element
      for (final Value nullValue: r.listNulls()) {
        final Element nullElement=new Element("null");
        nullElement.setAttribute("x",nullValue.toString());
        assignmentElement.addContent(nullElement);
      }
    }
    else if (valueReader instanceof IntegerValueReader) {
      final IntegerValueReader r=(IntegerValueReader)valueReader;
      assignmentElement.setAttribute("offset",r.getOffset().toString());
      assignmentElement.setAttribute("resolution",r.getResolution().toString());
    }
    else if (valueReader instanceof StatusValueReader) {
      // no extra attributes
    }
    else if (valueReader instanceof StringValueReader) {
      final StringValueReader r=(StringValueReader)valueReader;
      assignmentElement.setAttribute("encoding",r.getEncoding());
      // add nulling bytes element
      for (final String nullString: r.listNullingByteStrings()) {
        final Element nullElement=new Element("null");
        nullElement.setAttribute("x",nullString);
        assignmentElement.addContent(nullElement);
      }
      // add byte elements
      for (final Integer x: r.listXBytes()) {
        // set element name
        final Element byteElement=new Element("byte");
        // set element attributes
        byteElement.setAttribute("x",r.getXByteString(x));
        byteElement.setAttribute("y",r.getYByteString(x));
        assignmentElement.addContent(byteElement);
      }
    }
    else if (valueReader instanceof TimestampValueReader) {
      // no extra attributes
    }
    else {
      // For an unknown reader type the assignment element is built but discarded.
      return;
    }
    parentElement.addContent(assignmentElement);
  }

  /**
   * writes the generated file to "targetFile"
   */
  public void write(final File targetFile) throws CandyException {
    try {
      final XMLOutputter xmlOutput=new XMLOutputter();
      // Pretty format indents the output and puts each element on its own line.
      xmlOutput.setFormat(Format.getPrettyFormat());
      // try-with-resources closes the writer, which also flushes the buffered output, even when
      // output fails.
      try (final Writer xmlWriter=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile),"UTF-8"))) {
        xmlOutput.output(document,xmlWriter);
      }
    }
    catch (final IOException e) {
      // The stack trace is printed here because the new CandyException only carries the file path,
      // not the IOException.
      e.printStackTrace();
      throw new CandyException("Failed to write file '"+targetFile.getPath()+"'");
    }
  }
}
