/*
 * Writes a FleetData set as XML files into the builder's target folder, one file per kind, and
 * skips kinds with no entries. Vehicles are compared with the archive's current vehicle table and
 * written as a diff when that table has rows and differs.
 */
package com.weltetia.candy.data.fleet;

import com.weltetia.candy.data.DataArchive;
import com.weltetia.candy.data.DataBuilder;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.TableDiff;
import com.weltetia.candy.flat.XmlWriter;
import com.weltetia.candy.util.CandyException;

import java.io.File;

public class FleetDataBuilder extends DataBuilder {
    public FleetDataBuilder(File targetFolder, DataArchive dataArchive) throws CandyException {
        super(targetFolder, dataArchive);
        // Refuses any archive whose type is not fleet data, before anything is written.
        if (!dataArchive.getType().equals(FleetData.TYPE))
            throw new CandyException("Invalid data archive type");
    }

    public void addFiles(FleetData fleetData) throws CandyException {
        DepotFinder depotFinder = fleetData.getDepotFinder();
        if (depotFinder.getSize() > 0){
            Table table = DepotFlat.createTable(depotFinder);
            File file = new File(getTargetFolder(), FleetData.DEPOT_XML);
            XmlWriter writer = new XmlWriter(table.getFormatName());
            writer.addTable(table);
            writer.write(file);
        }
        GpsShadowFinder gpsShadowFinder = fleetData.getGpsShadowFinder();
        if (gpsShadowFinder.getSize() > 0){
            Table table = GpsShadowFlat.createTable(gpsShadowFinder);
            File file = new File(getTargetFolder(), FleetData.GPS_SHADOW_XML);
            XmlWriter writer = new XmlWriter(table.getFormatName());
            writer.addTable(table);
            writer.write(file);
        }
        VehicleFinder vehicleFinder = fleetData.getVehicleFinder();
        if (vehicleFinder.getSize() > 0){
            File file = new File(getTargetFolder(), FleetData.VEHICLE_XML);
            Table table = VehicleFlat.createTable(vehicleFinder);
            // Write only the differences to the archived vehicle table when one exists
            try {
                // Built with no sources, so it reads whatever the archive's current version holds.
                FleetData previousData = new FleetData(getDataArchive());
                Table previousTable = VehicleFlat.createTable(previousData.getVehicleFinder());
                // A previous table that is empty, or equal to the new table, causes no diff to be
                // written here.
                if (previousTable.getRowCounter() > 0 && !previousTable.equals(table)) {
                    TableDiff diff = new TableDiff(previousTable, table);
                    XmlWriter writer = new XmlWriter(table.getFormatName());
                    writer.addTable(diff);
                    writer.write(file);
                }
            } catch (CandyException ignored){
            }
            // Runs when no diff file was written, for example when there are no archived vehicles
            // or the tables are identical, and writes the full table. A file already at that path
            // is kept as it is.
            if (!file.isFile()){
                XmlWriter writer = new XmlWriter(table.getFormatName());
                writer.addTable(table);
                writer.write(file);
            }
        }


    }
}
