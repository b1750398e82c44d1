/*
 * A Runnable with a label, so one object gives both the item's text and its action.
 */
package com.ibm.collaboration.realtime.telephony.ui.menu.extension;

/**
 * What an item of the call button's menu of an incoming call window (accept with another device...) does when chosen; its label, when not null, is the item's text.
 */
public interface CallMenuActionRunnable extends Runnable {
	public String getLabel();
}
