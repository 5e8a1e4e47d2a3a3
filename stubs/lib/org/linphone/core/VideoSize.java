// Stands in for the Linphone engine (own code, written from the app's calls): a video frame size.
package org.linphone.core;

public class VideoSize {
	public int width;
	public int height;

	public VideoSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
