package com.weltetia.candy.data.failure;

import com.weltetia.candy.data.DataArchive;
import com.weltetia.candy.data.DataBuilder;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlWriter;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;

import java.io.File;

/**
 * Utility class to build failure data archives.
 *
 */
public class FailureDataBuilder extends DataBuilder {
    
    /**
     * Add an EVO event failure file to the data archive.
     * 
     * @param failureTextFinder The failure text finder to use
     * @throws CandyException On failure
     */
    private void addEvoEventFile(FailureTextFinder failureTextFinder) throws CandyException {
        Table table = EvoEventFlat.createTable(failureTextFinder);
        // An empty table writes no file, so the archive holds only non-empty tables.
        if (table.getRowCounter() > 0) {
            feedback.emit(Feedback.Level.INFORMATION, table.getRowCounter() + " EVOBUS EVENT CODE failure definitions");
            XmlWriter xmlWriter = new XmlWriter(table.getFormatName());
            xmlWriter.addTable(table);
            // The file name is the format name plus ".xml". FailureData finds it again by
            // lower-casing and removing the extension.
            File targetFile = new File(getTargetFolder(), EvoEventFlat.FORMAT.getName() + ".xml");
            xmlWriter.write(targetFile);
        }
    }

    /**
     * Add an J1939 failure mode file to the data archive.
     * 
     * @param failureTextFinder The failure text finder to use
     * @throws CandyException On failure
     */
    private void addFailureModeFile(FailureTextFinder failureTextFinder) throws CandyException {
        Table table = FailureModeFlat.createTable(failureTextFinder);
        if (table.getRowCounter() > 0) {
            feedback.emit(Feedback.Level.INFORMATION, table.getRowCounter() + " J1939 Failure Mode definitions");
            XmlWriter xmlWriter = new XmlWriter(table.getFormatName());
            xmlWriter.addTable(table);
            File targetFile = new File(getTargetFolder(), FailureModeFlat.FORMAT.getName() + ".xml");
            xmlWriter.write(targetFile);
        }
    }

    /**
     * Create a failure data builder instance.
     * 
     * @param folder The target folder
     * @param dataArchive The data archive to use
     * @throws CandyException On failure
     */
    public FailureDataBuilder(File folder, DataArchive dataArchive) throws CandyException {
        super(folder, dataArchive);
        // Only archives of FailureData.TYPE are accepted, so failure files never go into another
        // archive type.
        if (!dataArchive.getType().equals(FailureData.TYPE)) {
            throw new CandyException("Invalid data archive type");
        }
    }
    
    /**
     * Add failure data to the data archive.
     * 
     * @param failureData The failure data to add 
     * @throws CandyException On failure
     */
    public void addFiles(FailureData failureData) throws CandyException {
        // All files are built from one finder. A CandyException while writing any file stops the
        // remaining files.
        FailureTextFinder failureTextFinder = failureData.getFailureTextFinder();
        addFailureModeFile(failureTextFinder);
        addSuspectParameterFile(failureTextFinder);
        addEvoEventFile(failureTextFinder);
        String[] dm1Systems = failureTextFinder.listDM1Systems();
        for (String system : dm1Systems) {
            Table table = DM1Flat.createTable(failureTextFinder, system);
            if (table.getRowCounter() > 0) {
                feedback.emit(Feedback.Level.INFORMATION, table.getRowCounter() + " DM1 failure definitions for " + system);
                XmlWriter xmlWriter = new XmlWriter(table.getFormatName());
                // The system is stored in the XML information and also in the file name
                // "<format>_<system>.xml". FailureData's per-system prefix match relies on that
                // name.
                xmlWriter.setInformation("System", system);
                xmlWriter.addTable(table);
                File targetFile = new File(getTargetFolder(), DM1Flat.FORMAT.getName() + "_" + system + ".xml");
                xmlWriter.write(targetFile);
            }
        }
        String[] evobusSystems = failureTextFinder.listEvobusSystems();
        // Evobus files follow the same per-system naming and empty-table rule as the DM1 files.
        for (String system : evobusSystems) {
            Table table = EvobusFlat.createTable(failureTextFinder, system);
            if (table.getRowCounter() > 0) {
                feedback.emit(Feedback.Level.INFORMATION, table.getRowCounter() + " EVOBUS failure definitions for " + system);
                XmlWriter xmlWriter = new XmlWriter(table.getFormatName());
                xmlWriter.setInformation("System", system);
                xmlWriter.addTable(table);
                File targetFile = new File(getTargetFolder(), EvobusFlat.FORMAT.getName() + "_" + system + ".xml");
                xmlWriter.write(targetFile);
            }
        }
    }

    /**
     * Add a J1939 Suspect Parameter file to the data archive.
     * 
     * @param failureTextFinder The failure text finder to use 
     * @throws CandyException On failure
     */
    private void addSuspectParameterFile(FailureTextFinder failureTextFinder) throws CandyException {
        Table table = SuspectParameterFlat.createTable(failureTextFinder);
        if (table.getRowCounter() > 0) {
            feedback.emit(Feedback.Level.INFORMATION, table.getRowCounter() + " J1939 Suspect Parameter definitions");
            XmlWriter xmlWriter = new XmlWriter(table.getFormatName());
            xmlWriter.addTable(table);
            File targetFile = new File(getTargetFolder(), SuspectParameterFlat.FORMAT.getName() + ".xml");
            xmlWriter.write(targetFile);
        }
    }
}
