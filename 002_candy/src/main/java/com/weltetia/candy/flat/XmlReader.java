/*
 * Loads a flat data file in XML form and gives access to its header attributes, named information
 * entries and tables. The constructor parses the whole document with external entities and DTD
 * loading disabled and requires a root named candy-flat. It stores each information element either
 * as a single text or, when it has keyed r children, as an array ordered by key. Tables are read
 * on demand: readTable looks for the first table element whose declared layout matches the
 * caller's Format by name and key columns. It then fills a Table of the caller's layout from that
 * element's r rows and f fields. Faults in single information entries, declared layouts or rows
 * are reported through the shared Feedback instead of being thrown.
 */
package com.weltetia.candy.flat;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Files;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class XmlReader
{
    /**
     * Shared by every reader; per-entry, per-layout and per-row errors are emitted here rather
     * than thrown.
     */
    public static final Feedback feedback = new Feedback();

    /**
     * One formatter per reader, set to GMT and used only by getTimestamp.
     */
    private final DateFormat timestampFormat = createTimestampFormat();

    private static DateFormat createTimestampFormat()
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat;
    }

    /**
     * Information elements without keyed r children, mapped from name to text.
     */
    private final Map<String, String> informationMap = new HashMap<String, String>();
    /**
     * Information elements with keyed r children, mapped from name to values ordered by numeric
     * key.
     */
    private final Map<String, String[]> informationArrayMap = new HashMap<String, String[]>();
    private final Element root;
    private final URL url;

    public XmlReader(File file) throws CandyException
    {
        this(Files.toURL(file));
    }

    public XmlReader(URL url) throws CandyException
    {
        this.url = url;
        if (this.url == null)
        {
            throw new CandyException("Missing URL");
        }

        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = null;
        try
        {
            // Any parse or read failure becomes a CandyException that names the URL; the original
            // exception is not attached.
            document = builder.build(this.url);
        }
        catch (JDOMException e)
        {
            throw new CandyException("Invalid file '" + this.url + "'");
        }
        catch (IOException e)
        {
            throw new CandyException("Invalid file '" + this.url + "'");
        }

        this.root = document.getRootElement();
        // Checked after parsing, so a well-formed file with a different root is still rejected.
        if (root.getName().equals("candy-flat") == false)
        {
            throw new CandyException("Bad name of root in '" + this.url.getPath() + "'");
        }

        // retrieve information variables
        for (Element infoXml: root.getChildren("information"))
        {
            String name = infoXml.getAttributeValue("name");
            // Elements without a name are skipped silently.
            if (name == null || name.isEmpty())
            {
                continue;
            }

            try
            {
                // look for array type
                TreeMap<Integer, String> rowMap = new TreeMap<Integer, String>();

                for (Element rowXml: infoXml.getChildren("r"))
                {
                    String key = rowXml.getAttributeValue("key");
                    // Rows without a key are ignored. A non-integer key throws
                    // NumberFormatException, which drops this whole information element, because
                    // nothing is stored until the loop has finished.
                    if (key != null && !key.isEmpty())
                    {
                        Integer index = Integer.parseInt(key);
                        if (index == null)
                        {
                            continue;
                        }

                        String value = rowXml.getValue();
                        // Empty values are dropped, and a repeated key keeps the last value.
                        if (value != null && !value.isEmpty())
                        {
                            rowMap.put(index, value);
                        }
                    }
                }

                // When no keyed row was stored, the element's own text is used, which in JDOM
                // includes the text of any child elements; an empty result stores nothing.
                if (rowMap.isEmpty())
                {
                    String value = infoXml.getValue();
                    if (value != null && !value.isEmpty())
                    {
                        informationMap.put(name, value);
                    }
                }
                else
                {
                    // Keys only set the order: keys 5 and 2 holding "a" and "b" give ["b", "a"],
                    // and gaps between keys collapse.
                    informationArrayMap.put(name, rowMap.values().toArray(new String[0]));
                }
            }
            catch (NumberFormatException e)
            {
                StringBuilder message = new StringBuilder();
                message.append(Files.getFileName(url));
                message.append(" Tag ").append(infoXml.getName());
                message.append(": ").append(e.getMessage());
                feedback.emit(Feedback.Level.ERROR, message.toString());
            }
        }
    }

    public String getCreatingSoftwareName()
    {
        return root.getAttributeValue("program");
    }

    public String getCreatingSoftwareVersion()
    {
        return root.getAttributeValue("version");
    }

    public String getDataName()
    {
        return root.getAttributeValue("name");
    }

    /**
     * Returns only single-text entries; array entries are read with listInformation.
     */
    public String getInformation(String keyword)
    {
        return informationMap.get(keyword);
    }

    /**
     * A missing attribute, or text that does not fit the yyyy-MM-dd HH:mm:ss z pattern, raises
     * CandyException instead of returning null.
     */
    public Date getTimestamp() throws CandyException
    {
        String timestampString = getTimestampString();
        if (timestampString == null)
        {
            throw new CandyException("Missing timestamp");
        }

        try
        {
            return timestampFormat.parse(timestampString);
        }
        catch (ParseException e)
        {
            throw new CandyException("Invalid timestamp " + timestampString);
        }
    }

    public String getTimestampString()
    {
        return root.getAttributeValue("timestamp");
    }

    /**
     * Never returns null: an unknown keyword, or one stored only as single text, gives an empty
     * array.
     */
    public String[] listInformation(String keyword)
    {
        String[] list = informationArrayMap.get(keyword);
        if (list == null)
        {
            list = new String[0];
        }
        return list;
    }

    /**
     * Table elements without a name are skipped, and null means no match was found. A duplicate
     * column in a declared layout ends the search at once with an error report and null, so later
     * table elements are not tried.
     */
    public Table readTable(Table.Format tableFormat)
    {
        for (Element tableXml: root.getChildren("table"))
        {
            try
            {
                Table.Format f = readTableFormat(tableXml);
                if (f == null)
                {
                    continue;
                }

                // Uses the Format overload, so the non-key columns of the file's layout need not
                // match.
                if (tableFormat.isCompatibleWith(f))
                {
                    // The table is built with the caller's format, not the layout declared in the
                    // file.
                    return readTable(tableFormat, tableXml);
                }
            }
            catch (CandyException e)
            {
                StringBuilder message = new StringBuilder();
                message.append(Files.getFileName(url));
                message.append(" Tag ").append(tableXml.getName());
                message.append(": ").append(e.getMessage());
                feedback.emit(Feedback.Level.ERROR, message.toString());
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Fields are matched by name against the caller's format: fields without a name or for unknown
     * columns are ignored, and columns the file lacks stay null. A repeated field name keeps the
     * last value.
     */
    private Table readTable(Table.Format tableFormat, Element element)
    {
        Table table = new Table(tableFormat);

        for (Element rowXml: element.getChildren("r"))
        {
            Table.Row row = table.createRow();
            int fieldCounter = 0;

            for (Element fieldXml: rowXml.getChildren("f"))
            {
                String column = fieldXml.getAttributeValue("name");
                if (column == null)
                {
                    continue;
                }
                if (!row.hasColumn(column))
                {
                    continue;
                }

                String value = fieldXml.getValue();
                if (value == null)
                {
                    continue;
                }

                row.set(column, value);
                fieldCounter++;
            }

            // Rows with no accepted field are dropped without a report.
            if (fieldCounter <= 0)
            {
                continue;
            }

            try
            {
                // Rows with a missing key, or a key already read, are reported and dropped, and
                // reading continues with the next row.
                table.addRow(row);
            }
            catch (CandyException e)
            {
                StringBuilder message = new StringBuilder();
                message.append(Files.getFileName(url));
                message.append(" Tag ").append(rowXml.getName());
                message.append(": ").append(e.getMessage());
                feedback.emit(Feedback.Level.ERROR, message.toString());
            }
        }

        return table;
    }

    /**
     * Builds the file's declared layout from its f children in document order, and only key="yes"
     * marks a key column. Returns null when the name attribute is missing; a repeated column name
     * makes addColumn throw CandyException.
     */
    private Table.Format readTableFormat(Element element) throws CandyException
    {
        String formatName = element.getAttributeValue("name");
        if (formatName == null)
        {
            return null;
        }

        Table.Format tableFormat = new Table.Format(formatName);

        for (Element fieldXml: element.getChildren("f"))
        {
            String column = fieldXml.getAttributeValue("name");
            if (column == null)
            {
                continue;
            }

            String keyStateString = fieldXml.getAttributeValue("key");
            if (keyStateString != null && keyStateString.equals("yes"))
            {
                tableFormat.addKey(column);
            }
            else
            {
                tableFormat.addColumn(column);
            }
        }

        return tableFormat;
    }
}
