/*
 * Read-only record of a tag's text, its type and a count held as a String.
 */
package com.raldedex.nightcat.bean;

public class DistinctTagBean {
	private String tagDescription;
	private String type;
	private String count;

	public String getTagDescription() {
		return tagDescription;
	}

	public String getType() {
		return type;
	}

	public String getCount() {
		return count;
	}

}
