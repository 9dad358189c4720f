/*
 * Multilingual failure text that also carries the system name, level and icon file name given at
 * construction, none of which can change afterwards.
 */
package com.weltetia.candy.data.failure;

import com.weltetia.candy.util.MultiLingualText;

public class FailureText extends MultiLingualText {

	private final String system;
	private final FailureLevel level;
	private final String iconFileName;

	FailureText(String system, FailureLevel level, String iconFileName) {
		this.system = system;
		this.level = level;
		this.iconFileName = iconFileName;
	}

	public String getIconFileName() {
		return iconFileName;
	}

	public FailureLevel getLevel() {
		return level;
	}

	public String getSystem() {
		return system;
	}
}
