/*
 * Read-only ranking entry holding a user's id, name, photo and gender, plus a userLiked value kept
 * as a String.
 */
package com.raldedex.nightcat.bean;

public class UserLikeRankBean {
	private String id;
	private String username;
	private String photo;
	private String gender;
	private String userLiked;

	public String getId() {
		return id;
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

	public String getUserLiked() {
		return userLiked;
	}

}
