/*
 * Represents one run of a route on a given day type: it pairs a Route with a JourneyPattern and
 * adds settable descriptive strings. Time queries delegate to the journey pattern and place
 * queries to the route. journeyPatternId is stored as passed in rather than read from the pattern.
 * The setters take any value, null included, and nothing here checks the fields against each
 * other.
 */
package com.weltetia.candy.data.traffic;

import com.weltetia.candy.util.Day;
import com.weltetia.candy.util.Time;
import com.weltetia.candy.util.Timespan;

/**
 * Single journey instance
 */
public class Journey {
	private final Route route;
	private final JourneyPattern journeyPattern;
	private final int journeyPatternId;
	private final Day.WeekDay dayType;
	// journey settings
	private String lineName, lineDescription;
	private String contractId, contractName;
	private String journeyId, journeyName;

	/**
	 * Stores the references as given without null checks; each getter that delegates needs its
	 * route or pattern to be present.
	 */
	public Journey(Route route, int journeyPatternId, JourneyPattern journeyPattern,
			Day.WeekDay dayType) {
		this.route = route;
		this.journeyPatternId = journeyPatternId;
		this.journeyPattern = journeyPattern;
		this.dayType = dayType;
	}

	public String getContractId() {
		return contractId;
	}

	public String getContractName() {
		return contractName;
	}

	public Day.WeekDay getDayType() {
		return dayType;
	}

	/** Time for departure from first stop */
	public Time getDeparture() {
		return journeyPattern.getDeparture();
	}

	public String getDestination() {
		return route.getDestination();
	}

	/** Time for arrival to last stop */
	public Time getFinalTime() {
		return journeyPattern.getFinalTime();
	}

	public String getJourneyId() {
		return journeyId;
	}

	public String getJourneyName() {
		return journeyName;
	}

	public JourneyPattern getJourneyPattern() {
		return journeyPattern;
	}

	public int getJourneyPatternId() {
		// Returns the constructor argument, which DayPlanFlat writes to the JourneyPattern column.
		return journeyPatternId;
	}

	public String getLineDescription() {
		return lineDescription;
	}

	public Integer getLineDirection() {
		return route.getDirection();
	}

	public String getLineName() {
		return lineName;
	}

	public Point getPoint(int index) {
		// Reads the route's point, while getTime and getTimespan(int) read the journey pattern's
		// node, so one index used for both relies on the two having matching positions.
		return route.getPoint(index);
	}

	public Route getRoute() {
		return route;
	}

	public RoutePattern getRoutePattern() {
		return route.getRoutePattern();
	}

	public int getRoutePatternId() {
		return route.getRoutePatternId();
	}

	public int getSize() {
		return route.getSize();
	}

	public Time getTime(int index) {
		return journeyPattern.getNode(index).getTime();
	}

	public Timespan getTimespan() {
		// Both the DayPlan and DayPlanFlat timelines key this journey by this span.
		return journeyPattern.getTimespan();
	}

	public Timespan getTimespan(int index) {
		return journeyPattern.getNode(index).getTimespan();
	}

	public void setContractId(String contractId) {
		this.contractId = contractId;
	}

	public void setContractName(String contractName) {
		this.contractName = contractName;
	}

	public void setJourneyId(String journeyId) {
		this.journeyId = journeyId;
	}

	public void setJourneyName(String journeyName) {
		this.journeyName = journeyName;
	}

	public void setLineDescription(String lineDescription) {
		this.lineDescription = lineDescription;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}
}
