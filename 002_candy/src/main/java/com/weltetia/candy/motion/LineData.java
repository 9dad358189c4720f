/*
 * Mutable holder for a line name, its number and two variant values, each possibly null. Public
 * getters read it, while the package-private setters and set, which copies all four fields from
 * another instance, let only code in this package fill it.
 */
package com.weltetia.candy.motion;

public class LineData {
	private String line;
	private Long lineNumber;
	private Long lineVariant;
	private Integer lineVariantDS002;

	LineData() {
	}

	public String getLine() {
		return line;
	}

	public Long getLineNumber() {
		return lineNumber;
	}

	public Long getLineVariant() {
		return lineVariant;
	}

	public Integer getLineVariantDS002() {
		return lineVariantDS002;
	}

	void set(LineData lineData) {
		this.line = lineData.line;
		this.lineNumber = lineData.lineNumber;
		this.lineVariant = lineData.lineVariant;
		this.lineVariantDS002 = lineData.lineVariantDS002;
	}

	void setLine(String line) {
		this.line = line;
	}

	void setLineNumber(Long lineNumber) {
		this.lineNumber = lineNumber;
	}

	void setLineVariant(Long lineVariant) {
		this.lineVariant = lineVariant;
	}

	void setLineVariantDS002(Integer lineVariantDS002) {
		this.lineVariantDS002 = lineVariantDS002;
	}
}
