/*
 * Lets a caller poll, by number, whether a toolbar button was pressed.
 */
package com.ibm.collaboration.realtime.appshare.spi;

/**
 * A toolbar drawn by the capture library; button 1 stops sharing, button 2 switches the share.
 */
public interface ASToolbar {
	boolean isButtonPressed(int button);
}
