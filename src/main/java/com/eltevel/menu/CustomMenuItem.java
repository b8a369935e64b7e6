package com.eltevel.menu;

/**
 * One cell of the CustomMenu: the id that the listener switches on, a caption and an image.
 */
public class CustomMenuItem {
	private final int id;
	private final String caption;
	private final int imageResourceId;

	public CustomMenuItem(int id, String caption, int imageResourceId) {
		this.id = id;
		this.caption = caption;
		this.imageResourceId = imageResourceId;
	}

	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public int getImageResourceId() {
		return imageResourceId;
	}
}
