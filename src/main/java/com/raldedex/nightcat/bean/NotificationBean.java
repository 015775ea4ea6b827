/*
 * Read-only notification record: the related post id, a type string, the triggering user's name,
 * photo and gender, the creation time and a read flag.
 */
package com.raldedex.nightcat.bean;

public class NotificationBean {
	private String id;
	private String postID;
	private String type;
	private String username;
	private String photo;
	private String gender;
	private String createOn;
	/**
	 * Boxed, so it is null when not set and unboxing it then throws.
	 */
	private Boolean isRead;

	public String getId() {
		return id;
	}

	public String getPostID() {
		return postID;
	}

	public String getType() {
		return type;
	}

	public String getUsername() {
		return username;
	}

	public String getPhoto() {
		return photo;
	}

	public String getGender() {
		return gender;
	}

	public String getCreateOn() {
		return createOn;
	}

	public Boolean getIsRead() {
		return isRead;
	}

}
