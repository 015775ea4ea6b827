/*
 * Serializable, read-only record of an event's description and picture, with no setters.
 */
package com.raldedex.nightcat.bean;

import java.io.Serializable;

@SuppressWarnings("serial")
public class EventBean implements Serializable {
	private String description;
	private String picture;

	public String getDescription() {
		return description;
	}

	public String getPicture() {
		return picture;
	}

}
