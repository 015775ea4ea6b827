/*
 * Serializable contestant record. ShareEventVoteActivity receives it as the "eventVote" extra and
 * reads its name, school and vote count.
 */
package com.raldedex.nightcat.bean;

import java.io.Serializable;

@SuppressWarnings("serial")
public class EventVoteBean implements Serializable {
	private String id;
	private String userID;
	private String username;
	private String photo;
	private String gender;
	private String school;
	private String picture;
	/**
	 * Kept as a String, so a format placeholder that receives it has to accept a string (%s) and
	 * not %d.
	 */
	private String voteCount;
	private String introduction;

	public String getId() {
		return id;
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

	public String getSchool() {
		return school;
	}

	public String getPicture() {
		return picture;
	}

	public String getVoteCount() {
		return voteCount;
	}

	public String getIntroduction() {
		return introduction;
	}

}
