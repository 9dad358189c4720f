/*
 * Builds fleet data from tab-separated depot, GPS shadow and vehicle tables and queries it by
 * location and by vehicle id. writeSources is shared with the publish tests, which call it once
 * for each version and expect one more vehicle in version 2. The second test covers rows with
 * empty cells.
 */
package com.weltetia.candy.data.fleet;

import static com.weltetia.candy.TestFiles.writeURL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.weltetia.gaia.Angle;
import com.weltetia.gaia.Location;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FleetDataTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Depot North covers 48.0 to 48.1 N and 11.0 to 11.1 E, the GPS shadow Tunnel 48.2 to 48.3 N;
	 * the vehicle bus1, and bus2 from version 2 on.
	 */
	public static URL[] writeSources(File folder, int version) throws Exception {
		// Each area is a polygon given by four corner rows in SeqNo order; only the first shadow
		// row carries a Distance, and the other rows leave that cell empty.
		return new URL[] {
				writeURL(new File(folder, "DepotData.csv"), "LocalAreaManagement\tSeqNo\tLatitude\tLongitude\n"
						+ "North\t1\t48.0\t11.0\nNorth\t2\t48.0\t11.1\nNorth\t3\t48.1\t11.1\nNorth\t4\t48.1\t11.0\n"),
				writeURL(new File(folder, "GpsShadow.csv"), "Place\tMajorSeqNo\tSeqNo\tLatitude\tLongitude\tDistance\n"
						+ "Tunnel\t1\t1\t48.2\t11.0\t50\nTunnel\t1\t2\t48.2\t11.1\t\nTunnel\t1\t3\t48.3\t11.1\t\nTunnel\t1\t4\t48.3\t11.0\t\n"),
				writeURL(new File(folder, "VehicleData.csv"), "VehicleId\tManufacturer\tLocalAreaManagement\tSeatCounter\n"
						+ "bus1\tMAN\tNorth\t40\n" + (version >= 2 ? "bus2\tEvobus\tNorth\t35\n" : "")) };
	}

	@Test
	public void depotsShadowsAndVehicles() throws Exception {
		final FleetData fleetData = new FleetData(writeSources(folder.getRoot(), 1));
		final DepotFinder depotFinder = fleetData.getDepotFinder();
		// The point 48.05 N, 11.05 E lies inside the North square.
		assertEquals("North", depotFinder.find(new Location(48.05, 11.05, Angle.Unit.DEG)).getName());
		// A latitude of 48.15 lies north of 48.1, so no depot matches and the lookup returns null.
		assertNull(depotFinder.find(new Location(48.15, 11.05, Angle.Unit.DEG)));
		final GpsShadow tunnel = fleetData.getGpsShadowFinder().find(new Location(48.25, 11.05, Angle.Unit.DEG));
		assertEquals("Tunnel", tunnel.getName());
		// The shadow's distance of 50 comes from its first row, the only row that has one.
		assertEquals(50, tunnel.getDistance());
		// A point inside the depot lies outside every shadow, so the lookup returns null.
		assertNull(fleetData.getGpsShadowFinder().find(new Location(48.05, 11.05, Angle.Unit.DEG)));
		final Vehicle vehicle = fleetData.getVehicleFinder().get("bus1");
		assertEquals("MAN", vehicle.getManufacturer());
		// The cost center takes its value from the vehicle's LocalAreaManagement column.
		assertEquals("North", vehicle.getCostCenter().getLocalAreaManagement());
		assertEquals(Integer.valueOf(40), vehicle.getSeatCounter());
		assertEquals(1, fleetData.getVehicleFinder().getSize());
	}

	/**
	 * A row whose first cell is empty keeps its other cells in their columns; a depot row without
	 * a sequence number is a corrupt table, which loads no depots.
	 */
	@Test
	public void rowsWithEmptyCells() throws Exception {
		// The vehicle table puts its columns in a different order from writeSources, and its only
		// row starts with an empty cell; the fourth depot row lacks its SeqNo.
		final FleetData fleetData = new FleetData(
				writeURL(new File(folder.getRoot(), "VehicleData.csv"), "LocalAreaManagement\tVehicleId\tManufacturer\n\tbus3\tMAN\n"),
				writeURL(new File(folder.getRoot(), "DepotData.csv"), "LocalAreaManagement\tSeqNo\tLatitude\tLongitude\n"
						+ "North\t1\t48.0\t11.0\nNorth\t2\t48.0\t11.1\nNorth\t3\t48.1\t11.1\nNorth\t\t48.1\t11.0\n"));
		assertEquals("MAN", fleetData.getVehicleFinder().get("bus3").getManufacturer());
		// The corrupt depot table yields no depots, not the three complete rows.
		assertEquals(0, fleetData.getDepotFinder().getSize());
	}
}
