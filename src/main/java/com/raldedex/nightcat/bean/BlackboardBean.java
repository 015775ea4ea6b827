/*
 * Serializable post record holding author details, a picture, a tag list, like and comment counts,
 * a creation time and the viewer's like and bookmark flags. Every count is kept as a String. Only
 * id, likeNum, isLiked and isBookmark have setters, and the other fields have getters only.
 */
package com.raldedex.nightcat.bean;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class BlackboardBean implements Serializable {
	private String id;
	private String userID;
	private String username;
	private String photo;
	private String gender;
	private String privacy;
	private String picture;
	/**
	 * When this bean is serialized, every element of the list has to be serializable as well,
	 * which TagBean is.
	 */
	private ArrayList<TagBean> tag;
	private String description;
	private String tagUser;
	private String location;
	/**
	 * Because the count is a String, changing it by one means parsing it and writing back the new
	 * text.
	 */
	private String likeNum;
	private String commentNum;
	private String createOn;
	/**
	 * A boxed Boolean, so it is null when not set and unboxing it then throws.
	 */
	private Boolean isLiked;
	private Boolean isBookmark;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getPrivacy() {
		return privacy;
	}

	public String getPicture() {
		return picture;
	}

	public ArrayList<TagBean> getTag() {
		return tag;
	}

	public String getDescription() {
		return description;
	}

	public String getTagUser() {
		return tagUser;
	}

	public String getLocation() {
		return location;
	}

	public String getLikeNum() {
		return likeNum;
	}

	public void setLikeNum(String likeNum) {
		this.likeNum = likeNum;
	}

	public String getCommentNum() {
		return commentNum;
	}

	public String getCreateOn() {
		return createOn;
	}

	public Boolean getIsLiked() {
		return isLiked;
	}

	public void setIsLiked(Boolean isLiked) {
		this.isLiked = isLiked;
	}

	public Boolean getIsBookmark() {
		return isBookmark;
	}

	public void setIsBookmark(Boolean isBookmark) {
		this.isBookmark = isBookmark;
	}

}
