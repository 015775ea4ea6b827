/*
 * Read-only comment record holding the author's name, photo and gender, the time, the text and the
 * replied-to user. Unlike BlackboardBean it is not Serializable, so it cannot be put into an
 * Intent as a Serializable extra.
 */
package com.raldedex.nightcat.bean;

public class BlackboardCommentBean {
	private String id;
	private String commentID;
	private String username;
	private String photo;
	private String gender;
	private String createOn;
	private String comment;
	private String replyUser;

	public String getId() {
		return id;
	}

	public String getCommentID() {
		return commentID;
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

	public String getComment() {
		return comment;
	}

	public String getReplyUser() {
		return replyUser;
	}

}
