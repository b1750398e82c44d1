/*
 * Callbacks that a viewer drives as it decodes: screen tiles at their positions, cursor shape and
 * position, container size, and who is hosting. Images and cursors arrive as Object, and receivers
 * cast them to ImageData.
 */
package com.ibm.collaboration.realtime.appshare;

/**
 * Receives what a viewer decodes; images and cursors are SWT ImageData.
 */
public interface ViewerDataListener {
	void drawImage(Object image, int xPosition, int yPosition, int width, int height, byte[] topRightPixel);

	void moveCursor(int xPosition, int yPosition);

	void repaintImages();

	void resizeContainer(int actualWidth, int actualHeight);

	void setCursor(Object cursor);

	void hostChanged(String newHost);

	void hostJoined(String host);

	void hostLeft();

	void forceCursor(boolean visible);
}
