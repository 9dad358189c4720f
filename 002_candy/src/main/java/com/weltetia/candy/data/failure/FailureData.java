package com.weltetia.candy.data.failure;

import com.weltetia.candy.data.DataArchive;
import com.weltetia.candy.flat.DsvReader;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Files;
import com.weltetia.candy.util.Locale;
import com.weltetia.candy.util.UrlList;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Contains the data files for failure definitions.
 *
 */
public class FailureData {
	public static String TYPE = "data-failure";
	
    /**
     * The feedback of the failure data files.
     */
    public static final Feedback feedback = new Feedback();

    /**
     * DSV reader instance
     */
    private static final DsvReader dsvReader = new DsvReader();

    /**
     * Id of J1939 FMI table.
     */
    private static String J1939_FMI_ID = FailureModeFlat.FORMAT.getName().toLowerCase();
    
    /**
     * Id of J1939 SPN table.
     */
    private static String J1939_SPN_ID = SuspectParameterFlat.FORMAT.getName().toLowerCase();

    /**
     * Id of EVO Event table.
     */
    private static String EVO_EVENT_ID = EvoEventFlat.FORMAT.getName().toLowerCase();
    
    /**
     * Part of DM1 failure table id.
     */
    private static String DM1_FAILURE_ID = DM1Flat.FORMAT.getName().toLowerCase() + "_";
    
    /**
     * Part of Evobus failure table id.
     */
    private static String EVOBUS_FAILURE_ID = EvobusFlat.FORMAT.getName().toLowerCase() + "_";
        
    /**
     * Put files to URL list if they have correct names.
     * 
     * @param urlList The URL list to add the URLs to
     * @param overwrite The overwrite flag
     * @param sources The sources to be read
     */
    private static void initUrlList(UrlList urlList, boolean overwrite, URL... sources) {
    	for (URL source : sources) {
            String name = Files.getFileName(source).toLowerCase();
            // Both accepted extensions are four characters long, so one substring strips either.
            // Other extensions are ignored.
            if (name.endsWith(".xml") || name.endsWith(".csv")) {
            	// Remove file type extension
            	name = name.substring(0, name.length() - 4);
                // Without overwrite, the first source for a name is kept. A .xml and a .csv with
                // the same base name share one entry.
                if (overwrite || !urlList.contains(name)) {
                    if (name.equals(J1939_FMI_ID)) {
                        urlList.add(source, J1939_FMI_ID);
                    } else if (name.equals(J1939_SPN_ID)) {
                        urlList.add(source, J1939_SPN_ID);
                    } else if (name.equals(EVO_EVENT_ID)) {
                        urlList.add(source, EVO_EVENT_ID);
                    } else if (name.startsWith(DM1_FAILURE_ID) && name.length() > DM1_FAILURE_ID.length()) {
                        urlList.add(source, name);
                    } else if (name.startsWith(EVOBUS_FAILURE_ID) && name.length() > EVOBUS_FAILURE_ID.length()) {
                        urlList.add(source, name);
                    }
                }
            }
        }
    }
    
    /**
     * Get a list with URLs which provide failure data correctly.
     * 
     * @param sources The sources to be tested
     * @return The URLs to be used
     */
    public static URL[] listUsableSources(URL... sources) {
        UrlList urlList = new UrlList();
        initUrlList(urlList, false, sources);
        return urlList.list();
    }

    /**
     * Read a table from the source.
     * 
     * @param tableFormat The format of the table to be created
     * @param source The source to be read
     * @return The new table
     * @throws CandyException On failure
     */
    private static Table readTable(Table.Format tableFormat, URL source) throws CandyException {
        String fileName = Files.getFileName(source);
        boolean isXml = fileName.toLowerCase().endsWith(".xml"); 
        Table table = null;
        // Anything not ending in .xml goes to the DSV reader; initUrlList only lets .csv through
        // besides .xml.
        if (isXml) {
        	XmlReader reader = new XmlReader(source);
        	table = reader.readTable(tableFormat);
        } else {
            table = dsvReader.readTable(source, tableFormat);
        }
        if (table == null) {
            throw new CandyException("Invalid file");
        }
        return table;
    }

    /**
     * These locales are passed to every loadFinder call. They default to all locales.
     */
    private Locale[] locales = Locale.values();
    private final Integer versionNumber;
    private final UrlList urlList = new UrlList();

    /**
     * Create failure data from a data archive.
     * 
     * @param dataArchive The data archive to use
     * @param versionNumber The data version to be loaded from the archive
     * @throws CandyException On failure
     */
    public FailureData(DataArchive dataArchive, int versionNumber) throws CandyException {
        this.versionNumber = versionNumber;
        URL[] sources = dataArchive.listFiles(this.versionNumber);
        // Only the archive's files for the given version are used, and the first file for each
        // name wins.
        initUrlList(urlList, false, sources);
    }

    /**
     * Create failure data from one or more data sources.
     * 
     *  The sources are used to overwrite the data from the archive.
     * 
     * @param dataArchive The data archive to use
     * @param sources The sources of the data
     */
    public FailureData(DataArchive dataArchive, URL... sources) {
        // Here the sources override each other: a later source with the same name replaces an
        // earlier one.
        initUrlList(urlList, true, sources);
        if (urlList.isEmpty()) {
            Integer versionNumber = null;
            // When no source is usable, the archive's current version is used instead. Archive
            // failures are swallowed. The version stays set if getVersion succeeded even when
            // listFiles fails.
            try {
                versionNumber = dataArchive.getVersion().getNumber();
                initUrlList(urlList, true, dataArchive.listFiles(versionNumber));
            } catch (CandyException ignored) {
            }
            this.versionNumber = versionNumber;
        } else {
            // With explicit sources the data is mixed, so no version number is reported. The
            // archive only fills names the sources did not supply.
            this.versionNumber = null;
            try {
                int versionNumber = dataArchive.getVersion().getNumber();
                initUrlList(urlList, false, dataArchive.listFiles(versionNumber));
            } catch (CandyException ignored) {
            }
        }
    }

    /**
     * Create failure data from one or more data sources.
     * 
     * @param sources The sources of the data
     */
    public FailureData(URL... sources) {
        this.versionNumber = null;
        initUrlList(urlList, true, sources);
    }

    /**
     * Get the content of the failure data in form of a failure data finder.
     * 
     * @return The failure text finder
     */
    public FailureTextFinder getFailureTextFinder() {
        // Each named file is loaded into one shared finder. A file that fails is reported and
        // skipped, and the rest still load.
        FailureTextFinder finder = new FailureTextFinder();
        String[] names = urlList.listNames();
        for (String name : names) {
            try {
                URL source = urlList.get(name);
                if (name.equals(J1939_FMI_ID)) {
                    Table table = readTable(FailureModeFlat.FORMAT, source);
                    FailureModeFlat.loadFinder(finder, table, locales);
                } else if (name.equals(J1939_SPN_ID)) {
                    Table table = readTable(SuspectParameterFlat.FORMAT, source);
                    SuspectParameterFlat.loadFinder(finder, table, locales);
                } else if (name.equals(EVO_EVENT_ID)) {
                    Table table = readTable(EvoEventFlat.FORMAT, source);
                    EvoEventFlat.loadFinder(finder, table, locales);
                } else if (name.startsWith(DM1_FAILURE_ID)) {
                    Table table = readTable(DM1Flat.FORMAT, source);
                    DM1Flat.loadFinder(finder, table, locales);
                } else if (name.startsWith(EVOBUS_FAILURE_ID)) {
                    Table table = readTable(EvobusFlat.FORMAT, source);
                    EvobusFlat.loadFinder(finder, table, locales);
                }
            } catch (CandyException exception) {
                feedback.emit(Feedback.Level.ERROR, "Read " + name + " failed " + exception.getMessage());
                exception.printStackTrace();
            }
        }
        return finder;
    }

    /**
     * Get the data version number if available
     * 
     * @return The version number
     * @throws CandyException When the version number is not available
     */
    public int getVersionNumber() throws CandyException {
        if (versionNumber == null) {
            throw new CandyException("Version number not available");
        }
        return versionNumber;
    }
    
    /**
     * Restrict the the locales to be used to initialize the finder.
     * 
     *  By default all available locales will be read.
     *  When the locales array is empty this default will be restored.
     * 
     * @param locales The locales to use
     */
    public void restrictLocales(Locale... locales) {
        // An empty argument list restores the default of all locales.
        if (locales.length == 0) {
            this.locales = Locale.values();
        } else {
            // Duplicates are dropped while the first-seen order is kept. The set only tracks
            // membership and the list keeps order. This affects only finders created after the
            // call.
            List<Locale> localeList = new ArrayList<>();
            Set<Locale> localeSet = new TreeSet<>();
            for (Locale locale : locales) {
                if (!localeSet.contains(locale)) {
                    localeSet.add(locale);
                    localeList.add(locale);
                }
            }
            this.locales = localeList.toArray(new Locale[] {});
        }
    }
}
