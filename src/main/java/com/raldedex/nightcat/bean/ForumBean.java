/*
 * Serializable, read-only forum post record: title, body, privacy, author details, a numeric type,
 * and comment and view counts kept as strings.
 */
package com.raldedex.nightcat.bean;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ForumBean implements Serializable {
	private String id;
	private String title;
	private String description;
	private String privacy;
	private String userID;
	private String username;
	private String photo;
	private String gender;
	/**
	 * This is the only numeric field, and as a primitive int it defaults to 0 when not set and is
	 * never null.
	 */
	private int type;
	private String commentCount;
	private String viewCount;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrivacy() {
		return privacy;
	}

	public String getUserID() {
		return userID;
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

	public int getType() {
		return type;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public String getViewCount() {
		return viewCount;
	}

}
