/*
 * Read-only record of a nearby user's id, name and photo, with the distance kept as a String.
 */
package com.raldedex.nightcat.bean;

public class NearbyUserBean {
	private String id;
	private String username;
	private String photo;
	private String distance;

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getPhoto() {
		return photo;
	}

	public String getDistance() {
		return distance;
	}

}
