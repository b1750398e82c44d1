/* Stand-in for the client platform's live name listener. */
package com.ibm.rcp.realtime.livenames;

public interface LiveNameListener {

	public void statusChanged(String uid, LiveName liveName);

	public void resolveFailed(String uid, String reason);
}
