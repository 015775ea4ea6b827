/*
 * Read-only forum comment record holding the author's id, name, photo and gender, the text, the
 * replied-to user and the creation time. It is not Serializable, so it cannot travel as a
 * Serializable extra.
 */
package com.raldedex.nightcat.bean;

public class ForumCommentBean {
	private String id;
	private String userID;
	private String username;
	private String photo;
	private String gender;
	private String comment;
	private String replyUser;
	private String createOn;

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

	public String getComment() {
		return comment;
	}

	public String getReplyUser() {
		return replyUser;
	}

	public String getCreateOn() {
		return createOn;
	}

}
