/*
 * Serializable pair of a name and PNG-encoded image bytes, letting ImageList persist bitmaps,
 * which cannot be serialized directly.
 */
package se.dalnetro.mymmxtc.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ImageItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private byte[] imageData;
	private String name;
	
	public ImageItem() { }
	
	public Bitmap getImage() {
		
		// Decodes on every call, returning a new Bitmap each time; null when no image was stored.
		if (imageData != null) {
			return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		}
		
		return null;
	}
	
	public void setImage(Bitmap bitmap) {
		// A null bitmap keeps any previous image bytes.
		if (bitmap == null) return;
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
		// PNG is lossless, so the quality value 0 does not degrade the image.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
		imageData = stream.toByteArray();
		
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
}
