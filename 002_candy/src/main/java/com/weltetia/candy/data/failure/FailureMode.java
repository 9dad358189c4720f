package com.weltetia.candy.data.failure;

import com.weltetia.candy.util.MultiLingualText;

/**
 * A failure mode of J1939 diagnostic messages description.
 *
 */
class FailureMode extends MultiLingualText {
	
    /**
     * The FMI is fixed at construction; the texts are held by MultiLingualText.
     */
    private final int fmi;
	
    /**
     * Create a Failure Mode object.
     * 
     * @param fmi The FMI of the object
     */
	FailureMode(int fmi) {
		this.fmi = fmi;
	}
	
	public int getFMI() {
		return fmi;
	}
}
