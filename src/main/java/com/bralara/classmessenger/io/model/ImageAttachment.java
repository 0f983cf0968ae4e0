package com.bralara.classmessenger.io.model;

import android.graphics.Bitmap;

/**
 * An image attached to a message, together with its name.
 */
public class ImageAttachment {
	public Bitmap image;
	public String imageName;
	
	public ImageAttachment(Bitmap image, String imageName) {
		this.image = image;
		this.imageName = imageName;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{ImageAttachment: ");
		builder.append(imageName);
		builder.append("}");
		return builder.toString();
	}
}
