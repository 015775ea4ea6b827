/*
 * Serializable user record. AllChatFragment parses it with Gson from the user-info response and
 * reads only the name. id, username and isFollowing have setters; photo, gender and imID can only
 * be read.
 */
package com.raldedex.nightcat.bean;

import java.io.Serializable;

@SuppressWarnings("serial")
public class UserBean implements Serializable {
	private String id;
	private String username;
	private String photo;
	private String gender;
	private String imID;
	/**
	 * Boxed, so it is null when the data leaves it out.
	 */
	private Boolean isFollowing;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPhoto() {
		return photo;
	}

	public String getGender() {
		return gender;
	}

	public String getImID() {
		return imID;
	}

	public Boolean getIsFollowing() {
		return isFollowing;
	}

	public void setIsFollowing(Boolean isFollowing) {
		this.isFollowing = isFollowing;
	}

}
