/*
 * Declares the callback that receives updates; Update.deliver calls it with the update itself.
 */
package com.ibm.collaboration.realtime.appshare.host;

public interface UpdateListener {
	void updateAvailable(Update update);
}
