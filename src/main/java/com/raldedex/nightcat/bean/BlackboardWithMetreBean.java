/*
 * Serializable pair of a BlackboardBean post and its distance, kept as a string, as Gson decodes
 * it from the nearby post list.
 */
package com.raldedex.nightcat.bean;

import java.io.Serializable;

@SuppressWarnings("serial")
public class BlackboardWithMetreBean implements Serializable {
	private BlackboardBean userPost;
	private String distance;

	public BlackboardBean getUserPost() {
		return userPost;
	}

	public void setUserPost(BlackboardBean userPost) {
		this.userPost = userPost;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

}
