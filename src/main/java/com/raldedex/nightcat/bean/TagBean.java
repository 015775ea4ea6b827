/*
 * Serializable, fully mutable tag placed on a picture: an index, an x/y position, text, direction,
 * colour, type and the tagged user's id. It is the element type of BlackboardBean's tag list, so
 * it must stay Serializable for that bean to serialize.
 */
package com.raldedex.nightcat.bean;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TagBean implements Serializable {
	/**
	 * The primitive fields default to 0 when not set, while the String fields default to null.
	 */
	private int tagIndex;
	private float x;
	private float y;
	private String tagDescription;
	private String direction;
	private String color;
	private String type;
	private String tagUserID;

	public int getTagIndex() {
		return tagIndex;
	}

	public void setTagIndex(int tagIndex) {
		this.tagIndex = tagIndex;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public String getTagDescription() {
		return tagDescription;
	}

	public void setTagDescription(String tagDescription) {
		this.tagDescription = tagDescription;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTagUserID() {
		return tagUserID;
	}

	public void setTagUserID(String tagUserID) {
		this.tagUserID = tagUserID;
	}

}
