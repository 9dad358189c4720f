package com.weltetia.candy.flat;

import com.weltetia.candy.util.CandyException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.IllegalDataException;
import org.jdom2.ProcessingInstruction;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Builds one JDOM document with a <candy-flat> root holding <table> and <information> elements,
 * and writes it as pretty-printed UTF-8 with an xml-stylesheet instruction.
 */
public class XmlWriter
{
    public static final String XSL_ROOT = "/candy/xsl/";

    /**
     * Shared by every writer; it is read only in the constructor, so writers created before
     * setCreatingSoftware lack the program and version attributes.
     */
    private static String SOFTWARE_NAME = null;

    private static String SOFTWARE_VERSION = null;

    /**
     * One instance is shared by all writers. SimpleDateFormat keeps internal state, so calls must
     * not overlap across threads. The zone in the pattern lets getPublicationTime parse back what
     * setPublicationTime wrote.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss z");

    public static String getCreatingSoftwareName()
    {
        return XmlWriter.SOFTWARE_NAME;
    }

    public static String getCreatingSoftwareVersion()
    {
        return XmlWriter.SOFTWARE_VERSION;
    }

    /**
     * A null name or version leaves that root attribute out of later documents.
     */
    public static void setCreatingSoftware(String name, String version)
    {
        XmlWriter.SOFTWARE_NAME = name;
        XmlWriter.SOFTWARE_VERSION = version;
    }

    /**
     * The XSL file name.
     */
    private final String xslName;

    /**
     * The XML document to write.
     */
    private final Document document;

    /**
     * Creates a writer for a new document.
     *
     * @param xslName
     *            The XSL file name.
     */
    public XmlWriter(String xslName)
    {
        this.xslName = xslName;

        this.document = new Document(new Element("candy-flat"));

        Element root = this.document.getRootElement();

        if (SOFTWARE_NAME != null)
            root.setAttribute("program", SOFTWARE_NAME);

        if (SOFTWARE_VERSION != null)
            root.setAttribute("version", SOFTWARE_VERSION);
    }

    /**
     * Adds a table with all rows.
     */
    public void addTable(Table table)
    {
        Element root = this.document.getRootElement();

        Element content = this.createTableElement(table);

        root.addContent(content);
    }

    /**
     * Adds a table with rows marked by their differences (insert/update/remove).
     */
    public void addTable(TableDiff tableDiff)
    {
        Element root = this.document.getRootElement();

        Element content = this.createTableElement(tableDiff);

        root.addContent(content);
    }

    /**
     * Builds an <r> that carries only its key. A removed row uses it as the outer element, with
     * the old data nested inside.
     */
    private Element createRowElement(String key)
    {
        Element rowXml = new Element("r");

        rowXml.setAttribute("key", key);

        // Returns an <r> (row) element with no data.
        return rowXml;
    }

    /**
     * Null values get no <f> element, so an absent field means null and an empty <f> means an
     * empty string.
     */
    private Element createRowElement(Table.Row row) throws CandyException
    {
        String key = row.getKeyString();

        // Create the row element.
        Element rowXml = new Element("r");

        rowXml.setAttribute("key", key);

        // For each column in table and row add row data.
        for (int index = 0; index < row.values.length; ++index)
        {
            String value = row.values[index];

            // Ignore null values.
            if (value == null)
                continue;

            String column = row.getColumn(index);

            // Add data to row.
            Element fieldXml = new Element("f");

            fieldXml.setAttribute("name", column);

            try
            {
                // JDOM rejects characters that XML text cannot hold with IllegalDataException. The
                // field is attached only after this succeeds.
                fieldXml.addContent(value);

                rowXml.addContent(fieldXml);
            }
            catch (IllegalDataException e)
            {
                throw new CandyException("Failed to create table row " + key);
            }
        }

        // Returns an <r> (row) element with data.
        return rowXml;
    }

    /**
     * Key columns are always listed, even if empty; other columns only when some row has a value.
     */
    private Element createTableElement(Table table)
    {
        // Create the "table" element with attribute "name".
        Element element = new Element("table");

        element.setAttribute("name", table.getFormatName());

        // Add one <f> (field) element for each column with data or key.
        for (String column : table.listColumns())
        {
            // Ignore non-key columns with no values.
            if (!table.hasKeyColumn(column) && !table.hasValue(column))
                continue;

            // Add the name of each column with data as an <f> (field) element.
            Element fieldXml = new Element("f");

            fieldXml.setAttribute("name", column);

            if (table.hasKeyColumn(column))
                fieldXml.setAttribute("key", "yes");

            // Add the column <f> (field) element.
            element.addContent(fieldXml);
        }

        // Add an <r> (row) element for each row.
        for (Table.Row row : table.listRows())
            try
            {
                // A row with characters XML cannot hold is left out after its stack trace is
                // printed; the rest of the table is still written.
                Element content = this.createRowElement(row);

                element.addContent(content);
            }
            catch (CandyException e)
            {
                e.printStackTrace();
            }

        // Returns a <table> element with all used columns and rows.
        return element;
    }

    private Element createTableElement(TableDiff tableDiff)
    {
        // Create the "table" element with attribute "name".
        Element element = new Element("table");

        // The name, the column order and the key flags all come from the first table. A column is
        // kept if either table has a value in it.
        element.setAttribute("name", tableDiff.getFirstTable().getFormatName());

        // Add one <f> (field) element for each column with data.
        for (String column : tableDiff.getFirstTable().listColumns())
        {
            // Ignore columns with no values.
            if (!tableDiff.getFirstTable().hasValue(column)
                && !tableDiff.getSecondTable().hasValue(column))
                continue;

            // Add the name of each column with data as an <f> (field) element.
            Element fieldXml = new Element("f");

            fieldXml.setAttribute("name", column);

            if (tableDiff.getFirstTable().hasKeyColumn(column))
                fieldXml.setAttribute("key", "yes");

            // Add the column <f> (field) element.
            element.addContent(fieldXml);
        }

        // Add an <r> (row) element for each row key.
        for (String keyString : tableDiff.listKeyStrings())
        {
            TableDiff.State rowState = tableDiff.getRowState(keyString);

            Table.Row row1 = tableDiff.getFirstTable().getRow(keyString);
            Table.Row row2 = tableDiff.getSecondTable().getRow(keyString);

            try
            {
                Element content;

                switch (rowState)
                {
                    case INSERT:
                        // An inserted row carries the values from the second table.
                        content = this.createRowElement(row2);

                        content.setAttribute("action", "insert");

                        break;

                    case REMOVE:
                        // The outer <r> holds only the key and the action, and the old data is
                        // nested as a child <r>.
                        content = this.createRowElement(keyString);

                        content.setAttribute("action", "remove");

                        content.addContent(this.createRowElement(row1));

                        break;

                    case UPDATE:
                        // New row with the old row nested inside.
                        content = this.createRowElement(row2);

                        content.setAttribute("action", "update");

                        // The old row is nested inside the new one, so both versions stay visible.
                        content.addContent(this.createRowElement(row1));

                        break;

                    default:
                        // Unchanged row, written as it is in the second table.
                        content = this.createRowElement(row2);

                        break;
                }

                element.addContent(content);
            }
            catch (CandyException e)
            {
                e.printStackTrace();
            }
        }

        // Returns a <table> element with all used columns and rows.
        // Rows with changes are marked with an attribute.
        return element;
    }

    /**
     * Drops only a trailing ".xml": "trip.xml" gives "trip", "trip.xml.bak" and "trip.xmlx" are
     * kept whole, and ".xml" alone is kept because the match must start after index 0.
     */
    private String getDataName(final File file)
    {
        String fileName = file.getName();

        // Check if there is a ".xml" extension.
        int lastIndex = fileName.lastIndexOf(".xml");

        if ((lastIndex > 0) && fileName.substring(lastIndex).equals(".xml"))
            fileName = fileName.substring(0, lastIndex);

        return fileName;
    }

    /**
     * Reads the root timestamp back. It throws if setPublicationTime was never called.
     */
    public Date getPublicationTime() throws CandyException
    {
        String modificationTimeString = this.getPublicationTimeString();

        if (modificationTimeString == null)
            throw new CandyException("Missing modification time");

        try
        {
            return DATE_FORMAT.parse(modificationTimeString);
        }
        catch (ParseException e)
        {
            throw new CandyException("Invalid modification time"
                + modificationTimeString);
        }
    }

    private String getPublicationTimeString()
    {
        Element root = this.document.getRootElement();

        return root.getAttributeValue("timestamp");
    }

    public void setInformation(String keyword, Date value)
    {
        this.setInformation(keyword, DATE_FORMAT.format(value));
    }

    public void setInformation(String keyword, Object value)
    {
        // value must not be null, since toString is called on it.
        this.setInformation(keyword, value.toString());
    }

    /**
     * Each call appends a new element, so the same keyword given twice yields two <information>
     * elements.
     */
    public void setInformation(String keyword, String value)
    {
        Element root = this.document.getRootElement();

        Element infoXml = new Element("information");

        infoXml.setAttribute("name", keyword);

        infoXml.addContent(value);

        root.addContent(infoXml);
    }

    /**
     * Null and empty entries are skipped, and keys count only the kept ones: {"a", "", "b"} gives
     * keys 1 and 2. Nothing is added for an empty array or one with no kept entries.
     */
    public void setInformation(String keyword, String[] value)
    {
        if (value.length == 0)
            return;

        Element root = this.document.getRootElement();

        Element infoXml = new Element("information");

        infoXml.setAttribute("name", keyword);
        infoXml.setAttribute("array", "y");

        int index = 0;

        for (int i = 0; i < value.length; ++i)
        {
            String row = value[i];

            if (row == null || row.isEmpty())
                continue;

            Element rowXml = new Element("r");

            // The pre-increment makes keys start at 1.
            rowXml.setAttribute("key", Integer.toString(++index));
            rowXml.addContent(row);

            infoXml.addContent(rowXml);
        }

        if (index > 0)
            root.addContent(infoXml);
    }

    public void setPublicationTime()
    {
        this.setPublicationTime(null);
    }

    /**
     * Null means the current time. A later call replaces the earlier timestamp.
     */
    public void setPublicationTime(Date publicationTime)
    {
        Element root = this.document.getRootElement();

        root.setAttribute("timestamp", DATE_FORMAT
            .format(publicationTime == null ? new Date() : publicationTime));
    }

    /**
     * Writes the dataset to a file.
     */
    public void write(File targetFile) throws CandyException
    {
        // The root name comes from the target file, so the same document written to two files gets
        // two names.
        String dataName = this.getDataName(targetFile);

        try
        {
            // Add data name attribute to root element.
            Element root = this.document.getRootElement();

            root.setAttribute("name", dataName);

            // Add stylesheet declaration to document.
            Map<String, String> instructionMap = new HashMap<String, String>();

            // For xslName "trip" the href is "/candy/xsl/trip.xsl".
            instructionMap.put("href", XmlWriter.XSL_ROOT + this.xslName
                + ".xsl");
            instructionMap.put("type", "text/xsl");

            // Index 0 puts the instruction before the root element. Each call to write inserts one
            // more instruction.
            this.document.addContent(0, new ProcessingInstruction(
                "xml-stylesheet", instructionMap));

            // Create xml formatter.
            XMLOutputter xmlOutput = new XMLOutputter();

            xmlOutput.setFormat(Format.getPrettyFormat());

            // Create a buffered file writer.
            try (Writer xmlWriter = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(targetFile), "UTF-8")))
            {
                // The writer encodes UTF-8, which matches the encoding JDOM's default format
                // declares in the XML header.
                xmlOutput.output(this.document, xmlWriter);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();

            // The target file may already have been created or partly written at this point.
            throw new CandyException(
                "Failed to write file '" + targetFile.getPath() + "'");
        }
    }
}
