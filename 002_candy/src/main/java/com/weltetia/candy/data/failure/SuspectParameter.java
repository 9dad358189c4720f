/*
 * Multilingual description of a suspect parameter, together with its SPN and icon file name, both
 * fixed at construction.
 */
package com.weltetia.candy.data.failure;

import com.weltetia.candy.util.MultiLingualText;

class SuspectParameter extends MultiLingualText {

	private final int spn;
	private final String iconFileName;

	SuspectParameter(int spn, String iconFileName) {
		this.spn = spn;
		this.iconFileName = iconFileName;
	}

	public String getIconFileName() {
		return iconFileName;
	}

	public int getSPN() {
		return spn;
	}
}
