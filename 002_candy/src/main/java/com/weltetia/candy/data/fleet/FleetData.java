/*
 * Picks which depot, GPS shadow and vehicle files to read, from given URLs, from a data archive
 * version, or from both, and turns each file into a finder on demand. Every kind has an XML and a
 * CSV file name built from its table format name, and the shared UrlList prefers the XML file over
 * the CSV file. The getters read from that list lazily, so each call opens and parses the file
 * again.
 */
package com.weltetia.candy.data.fleet;

import com.weltetia.candy.data.DataArchive;
import com.weltetia.candy.flat.DsvReader;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.UrlList;

import java.net.URL;

public class FleetData {
    /**
     * Archive type that FleetDataBuilder requires of its archive.
     */
    public static String TYPE = "data-fleet";
    public static final Feedback feedback = new Feedback();
    static final String DEPOT_DSV = DepotFlat.FORMAT.getName() + ".csv";
    static final String DEPOT_XML = DepotFlat.FORMAT.getName() + ".xml";
    static final String GPS_SHADOW_DSV = GpsShadowFlat.FORMAT.getName() + ".csv";
    static final String GPS_SHADOW_XML = GpsShadowFlat.FORMAT.getName() + ".xml";
    static final String VEHICLE_DSV = VehicleFlat.FORMAT.getName() + ".csv";
    static final String VEHICLE_XML = VehicleFlat.FORMAT.getName() + ".xml";
    private static final DsvReader dsvReader = new DsvReader();

    /**
     * Sorts URLs by file name into the three kinds and ignores any other name. For each kind, an
     * XML file replaces a CSV file already listed, and a CSV file is added only when no XML file
     * is listed. The result is therefore the same in either order: depot CSV then depot XML, or
     * the reverse, both leave only the XML.
     */
    private static void initUrlList(UrlList urlList, URL... urls) {
        for (URL url : urls) {
            if (UrlList.urlHasName(url, DEPOT_XML)) {
                urlList.remove(DEPOT_DSV);
                urlList.add(url);
            } else if (UrlList.urlHasName(url, DEPOT_DSV)) {
                if (!urlList.contains(DEPOT_XML)) urlList.add(url);
            } else if (UrlList.urlHasName(url, GPS_SHADOW_XML)) {
                urlList.remove(GPS_SHADOW_DSV);
                urlList.add(url);
            } else if (UrlList.urlHasName(url, GPS_SHADOW_DSV)) {
                if (!urlList.contains(GPS_SHADOW_XML)) urlList.add(url);
            } else if (UrlList.urlHasName(url, VEHICLE_XML)) {
                urlList.remove(VEHICLE_DSV);
                urlList.add(url);
            } else if (UrlList.urlHasName(url, VEHICLE_DSV) && !urlList.contains(VEHICLE_XML)) {
                urlList.add(url);
            }
        }
    }

    /**
     * Applies the same filtering to a fresh list, with no archive involved.
     */
    public static URL[] listUsableSources(URL... sources) {
        UrlList urlList = new UrlList();
        initUrlList(urlList, sources);
        return urlList.list();
    }

    private final Integer versionNumber;
    private final UrlList urlList = new UrlList();

    /**
     * Reads only the files of the given archive version and remembers that number for
     * getVersionNumber.
     */
    public FleetData(DataArchive dataArchive, int versionNumber) throws CandyException {
        this.versionNumber = versionNumber;
        initUrlList(urlList, dataArchive.listFiles(this.versionNumber));
    }

    /**
     * Given sources take priority. The archive's current version is used either as the whole
     * source or to fill in kinds that are missing.
     */
    public FleetData(DataArchive dataArchive, URL... sources) {
        initUrlList(urlList, sources);
        // When no usable source is given, falls back to the archive's current version. If the
        // archive fails, the list stays empty and the version number stays null.
        if (urlList.isEmpty()) {
            Integer versionNumber = null;
            try {
                versionNumber = dataArchive.getVersion().getNumber();
                initUrlList(urlList, dataArchive.listFiles(versionNumber));
            } catch (CandyException ignored) {
            }
            this.versionNumber = versionNumber;
        } else {
            // Mixed sources carry no single version, so getVersionNumber will throw.
            this.versionNumber = null;
            UrlList fallbackList = new UrlList();
            try {
                int versionNumber = dataArchive.getVersion().getNumber();
                initUrlList(fallbackList, dataArchive.listFiles(versionNumber));
            } catch (CandyException ignored) {}
            if (!fallbackList.isEmpty()) {
                // Each kind missing from the given sources is taken from the archive, XML before
                // CSV. Kinds already given are never overridden.
                if (!urlList.contains(DEPOT_XML) && !urlList.contains(DEPOT_DSV)) {
                    URL url = fallbackList.get(DEPOT_XML);
                    if (url != null) urlList.add(url);
                    else {
                        url = fallbackList.get(DEPOT_DSV);
                        if (url != null) urlList.add(url);
                    }
                }
                if (!urlList.contains(GPS_SHADOW_XML) && !urlList.contains(GPS_SHADOW_DSV)) {
                    URL url = fallbackList.get(GPS_SHADOW_XML);
                    if (url != null) urlList.add(url);
                    else {
                        url = fallbackList.get(GPS_SHADOW_DSV);
                        if (url != null) urlList.add(url);
                    }
                }
                if (!urlList.contains(VEHICLE_XML) && !urlList.contains(VEHICLE_DSV)) {
                    URL url = fallbackList.get(VEHICLE_XML);
                    if (url != null) urlList.add(url);
                    else {
                        url = fallbackList.get(VEHICLE_DSV);
                        if (url != null) urlList.add(url);
                    }
                }
            }
        }
    }

    public FleetData(URL... sources) {
        versionNumber = null;
        initUrlList(urlList, sources);
    }

    /**
     * Tries XML before CSV. Any CandyException, including a failed XML read, ends the attempt
     * without trying CSV and yields an empty finder. Having no depot file also yields an empty
     * finder.
     */
    public DepotFinder getDepotFinder() {
        try {
            URL url = urlList.get(DEPOT_XML);
            if (url != null) {
                XmlReader reader = new XmlReader(url);
                Table table = reader.readTable(DepotFlat.FORMAT);
                return DepotFlat.createFinder(table);
            }
            url = urlList.get(DEPOT_DSV);
            if (url != null) {
                Table table = dsvReader.readTable(url, DepotFlat.FORMAT);
                return DepotFlat.createFinder(table);
            }
        } catch (CandyException ignored) {
        }
        return new DepotFinder();
    }

    /**
     * Same lookup order and silent empty result as getDepotFinder, for GPS shadows.
     */
    public GpsShadowFinder getGpsShadowFinder() {
        try {
            URL url = urlList.get(GPS_SHADOW_XML);
            if (url != null) {
                XmlReader reader = new XmlReader(url);
                Table table = reader.readTable(GpsShadowFlat.FORMAT);
                return GpsShadowFlat.createFinder(table);
            }
            url = urlList.get(GPS_SHADOW_DSV);
            if (url != null) {
                Table table = dsvReader.readTable(url, GpsShadowFlat.FORMAT);
                return GpsShadowFlat.createFinder(table);
            }
        } catch (CandyException ignored) {
        }
        return new GpsShadowFinder();
    }

    /**
     * Same lookup order and silent empty result as getDepotFinder, for vehicles.
     */
    public VehicleFinder getVehicleFinder() {
        try {
            URL url = urlList.get(VEHICLE_XML);
            if (url != null) {
                XmlReader reader = new XmlReader(url);
                Table table = reader.readTable(VehicleFlat.FORMAT);
                return VehicleFlat.createFinder(table);
            }
            url = urlList.get(VEHICLE_DSV);
            if (url != null) {
                Table table = dsvReader.readTable(url, VehicleFlat.FORMAT);
                return VehicleFlat.createFinder(table);
            }
        } catch (CandyException ignored) {
        }
        return new VehicleFinder();
    }

    /**
     * Throws unless the object was built from an archive version. That happens only when a version
     * number was passed in, or when the archive's version was used as the sole fallback.
     */
    public int getVersionNumber() throws CandyException {
        if (versionNumber == null) throw new CandyException("Version number not available");
        return versionNumber;
    }
}
