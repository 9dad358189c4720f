/*
 * Checks, for each data type, that publishing twice into a DataArchive stores the second version
 * and that loading from the archive returns it whole. Each test creates the archive folder, then
 * for versions 1 and 2 writes that version's sources, builds them into a separate folder,
 * publishes the build and reads the archive back. After the loop, some tests open the stored
 * version 2 files to see that they hold only the changes from version 1. The field archiveFolder
 * is shared state: createArchive sets it, and publish depends on it.
 */
package com.weltetia.candy.data;

import static com.weltetia.candy.TestFiles.read;
import static com.weltetia.candy.TestFiles.writeURL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltetia.candy.data.elsy.ElsyData;
import com.weltetia.candy.data.elsy.ElsyDataBuilder;
import com.weltetia.candy.data.elsy.Model;
import com.weltetia.candy.data.failure.EcuIdentifier;
import com.weltetia.candy.data.failure.FailureData;
import com.weltetia.candy.data.failure.FailureDataBuilder;
import com.weltetia.candy.data.fleet.FleetData;
import com.weltetia.candy.data.fleet.FleetDataBuilder;
import com.weltetia.candy.data.fleet.FleetDataTest;
import com.weltetia.candy.data.fleet.VehicleFinder;
import com.weltetia.candy.data.traffic.TrafficData;
import com.weltetia.candy.data.traffic.TrafficDataBuilder;
import com.weltetia.candy.data.traffic.TrafficDataTest;
import com.weltetia.candy.util.Day;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each builder publishes version 1 and then 2 of its data, and the archive loads back with it.
 */
public class PublishTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Stays null until createArchive runs, so each test must call createArchive before it calls
	 * publish.
	 */
	File archiveFolder;

	URL write(String name, String text) throws Exception {
		return writeURL(new File(folder.getRoot(), name), text);
	}

	DataArchive createArchive(String type) throws Exception {
		// TemporaryFolder refuses to create a folder that already exists, so each test can create
		// only one archive.
		archiveFolder = folder.newFolder("archive");
		return new DataArchive(archiveFolder.toURI().toURL(), type);
	}

	/**
	 * Adds the sources, validates and publishes the builder's folder as the next version.
	 */
	void publish(DataBuilder builder, int version, URL... sources) throws Exception {
		// The order matters: the sources are added, the build is validated, and only then is the
		// target folder published.
		builder.addSources(sources);
		builder.validate();
		// Publishes into the shared archive folder under the archive's own type, with the label
		// "test".
		new DataPublisher(archiveFolder, builder.getDataArchive().getType()).publish(builder.getTargetFolder(), "test");
		// The archive must now report the loop's version number, so each publication adds exactly
		// one version, giving 1 and then 2.
		assertEquals(version, builder.getDataArchive().getVersion().getNumber());
	}

	File target(int version) {
		// Uses a separate build folder for each version, so the second build does not start from
		// the first build's output.
		return new File(folder.getRoot(), "build" + version);
	}

	@Test
	public void failureData() throws Exception {
		final DataArchive archive = createArchive(FailureData.TYPE);
		for (int version = 1; version <= 2; version++) {
			// Writes a tab-separated table whose single row is engine, ECU H00, SPN 110, FMI 3;
			// its text contains the version number.
			final URL source = write("v" + version + "/DM1Failure_engine.csv",
					"System\tECU\tSPN\tFMI\ten_GB\nengine\tH00\t110\t3\tText " + version + "\n");
			final FailureDataBuilder builder = new FailureDataBuilder(target(version), archive);
			builder.addFiles(new FailureData(source));
			publish(builder, version, source);
			// Looks up ECU 0, SPN 110 and FMI 3 in the reloaded archive; because the text carries
			// the version number, this shows the archive serves the newest publication.
			assertEquals("Text " + version, new FailureData(archive).getFailureTextFinder()
					.getDM1Text(new EcuIdentifier(0), 110, 3).toString());
		}
	}

	static String elsyModel(String rows) {
		// Declares Type and Number as the key fields, followed by the conversion fields; the
		// caller supplies the rows.
		return "<candy-flat name=\"ElsyModel\"><table name=\"ElsyModel\"><f name=\"Type\" key=\"yes\"/><f name=\"Number\" key=\"yes\"/>"
				+ "<f name=\"GID\"/><f name=\"Precision\"/><f name=\"Conversion\"/><f name=\"X0\"/><f name=\"Y0\"/>" + rows + "</table></candy-flat>";
	}

	/**
	 * Model 1 converts G8 as a float and G9 as an integer by one point each; model 2 converts G7
	 * otherwise than model 1 does.
	 */
	@Test
	public void elsyData() throws Exception {
		final DataArchive archive = createArchive(ElsyData.TYPE);
		for (int version = 1; version <= 2; version++) {
			// The vehicle id bus changes with the version, while coach stays the same in both
			// versions.
			final URL vehicles = write("v" + version + "/ElsyVehicle.xml", "<candy-flat name=\"ElsyVehicle\">"
					+ "<table name=\"ElsyVehicle\"><f name=\"VehicleId\" key=\"yes\"/><f name=\"ModelId\"/>"
					+ "<r><f name=\"VehicleId\">bus" + version + "</f><f name=\"ModelId\">1</f></r>"
					+ "<r><f name=\"VehicleId\">coach</f><f name=\"ModelId\">2</f></r></table></candy-flat>");
			final URL model = write("v" + version + "/ElsyModel_00001.xml", elsyModel(
					"<r><f name=\"Type\">A</f><f name=\"Number\">0</f><f name=\"GID\">G7</f><f name=\"Conversion\">int</f></r>"
					+ "<r><f name=\"Type\">A</f><f name=\"Number\">1</f><f name=\"GID\">G8</f><f name=\"Precision\">0.1</f>"
					+ "<f name=\"Conversion\">float</f><f name=\"X0\">5</f><f name=\"Y0\">2.5</f></r>"
					+ "<r><f name=\"Type\">A</f><f name=\"Number\">2</f><f name=\"GID\">G9</f><f name=\"Conversion\">int</f>"
					+ "<f name=\"X0\">5</f><f name=\"Y0\">50</f></r>"));
			final URL model2 = write("v" + version + "/ElsyModel_00002.xml", elsyModel(
					"<r><f name=\"Type\">A</f><f name=\"Number\">0</f><f name=\"GID\">G7</f><f name=\"Precision\">0.1</f><f name=\"Conversion\">float</f></r>"));
			final ElsyDataBuilder builder = new ElsyDataBuilder(target(version), archive);
			builder.addFiles(new ElsyData(vehicles, model, model2), null);
			publish(builder, version, vehicles, model, model2);
			final ElsyData elsyData = new ElsyData(archive);
			// The renamed bus still maps to model 1 after reloading.
			assertEquals(new Model(1), elsyData.getModelFinder().getModel("bus" + version));
			// Model 1's first function entry is the row with Number 0, whose GID is G7.
			assertEquals("G7", elsyData.getFunctionDataFinder(new Model(1)).list()[0].getGlobalIdentifier());
		}
		// Reads the version 2 folder to inspect what was stored, not what the loaded data reports.
		final String models = read(new File(archiveFolder, "data-elsy/2/ElsyModel_00001.xml"));
		assertTrue(models, models.contains("<f name=\"Y0\">50</f>"));
		final String parameters = read(new File(archiveFolder, "data-elsy/2/ElsyParameter.xml"));
		// The parameter file carries a Conflict field, which relates to G7 being converted one way
		// in model 1 and another way in model 2.
		assertTrue(parameters, parameters.contains("<f name=\"Conflict\">"));
	}

	@Test
	public void fleetDataSecondVersionIsADifferenceThatReadsBackWhole() throws Exception {
		final DataArchive archive = createArchive(FleetData.TYPE);
		for (int version = 1; version <= 2; version++) {
			// The shared fleet sources add bus2 from version 2 onward, so the vehicle count equals
			// the version: 1, then 2.
			final URL[] sources = FleetDataTest.writeSources(new File(folder.getRoot(), "v" + version), version);
			final FleetDataBuilder builder = new FleetDataBuilder(target(version), archive);
			builder.addFiles(new FleetData(sources));
			publish(builder, version, sources);
			assertEquals(version, new FleetData(archive).getVehicleFinder().getSize());
		}
		final String vehicles = read(new File(archiveFolder, "data-fleet/2/VehicleData.xml"));
		// The stored version 2 vehicle file holds bus2 as an insert row, that is, a difference
		// from version 1, yet the loaded fleet still counts both vehicles.
		assertTrue(vehicles, vehicles.contains("<r key=\"bus2\" action=\"insert\">"));
	}

	@Test
	public void trafficDataSecondVersionIsADifferenceThatReadsBackWhole() throws Exception {
		final DataArchive archive = createArchive(TrafficData.TYPE);
		for (int version = 1; version <= 2; version++) {
			final URL[] sources = TrafficDataTest.writeSources(new File(folder.getRoot(), "v" + version), version);
			final TrafficDataBuilder builder = new TrafficDataBuilder(target(version), archive);
			builder.addFiles(new TrafficData(sources), new VehicleFinder());
			publish(builder, version, sources);
			// Point B is named Zoo in version 1 and Zoo Gate in version 2, so the check follows
			// the published version.
			TrafficDataTest.assertTrafficData(new TrafficData(archive), version == 1 ? "Zoo" : "Zoo Gate");
			// The newest version that covers the day must be the one just published.
			assertEquals(version, TrafficData.getLatestVersion(archive, Day.parseDay("20240101")));
		}
		final String routes = read(new File(archiveFolder, "data-traffic/2/RoutePattern.xml"));
		// The route rows are keyed by RoutePattern and PointIndex, so the renamed point 2 of
		// pattern 1 is stored under key 1-2 as an update.
		assertTrue(routes, routes.contains("<r key=\"1-2\" action=\"update\">"));
	}
}
