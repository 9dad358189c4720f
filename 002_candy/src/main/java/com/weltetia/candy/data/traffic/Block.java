package com.weltetia.candy.data.traffic;

import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Time;

import java.util.ArrayList;
import java.util.List;

/** Block - Linking journeys together */
public class Block {
	/**
	 * Throws CandyException when no journeys are given or when a journey departs before the
	 * previous one's final time. Both checks happen in BlockPattern. The start time defaults to
	 * the first journey's departure.
	 */
	private String name;
	private Time startTime;
	private final BlockPattern blockPattern;
	private final Journey[] journeys;
	
	public Block(String id, Journey... journeys) throws CandyException {
		// create block pattern
		List<JourneyPattern> journeyPatternList = new ArrayList<JourneyPattern>();
		this.journeys = new Journey[journeys.length];
		for (Journey journey : journeys) {
			journeyPatternList.add(journey.getJourneyPattern());
		}
		blockPattern = new BlockPattern(id, journeyPatternList.
				toArray(new JourneyPattern[0]));
		startTime = blockPattern.firstNode().getDeparture();
		// copy journeys
		for (int i = 0; i < journeys.length; i++) {
			this.journeys[i] = journeys[i];
		}
	}
	/** Pattern of journey patterns along the block */
	public BlockPattern getBlockPattern() { return blockPattern; }
	/** Id of block pattern */
	public String getId() { return blockPattern.getId(); }
	/** Block specific journey */
	Journey getJourney(int index) {
		// An out-of-range index returns null rather than throwing.
		return (0 <= index && index < journeys.length ?
				journeys[index] :
				null);
	}
	/** Block name (short), may be undefined */
	public String getName() { return name; }
	/** Start time of vehicle service to the block operation,
	 * may be undefined */
	public Time getStartTime() { return startTime; }
	/** List of journeys along the block */
	public Journey[] listJourneys() { return journeys.clone(); }
	/** Set block name */
	public void setName(String name) { this.name = name; }
	/** Set start time, must not be after first journey departure */
	public void setStartTime(Time startTime) {
		// A later time is ignored without notice, so the start time is never after the first
		// departure.
		if (startTime.toLong() <= 
				blockPattern.firstNode().getDeparture().toLong())
			this.startTime = startTime;
	}
}
