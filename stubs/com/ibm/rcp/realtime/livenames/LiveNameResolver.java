/* Stand-in for the client platform's live name resolver: turns a user id into a live name. */
package com.ibm.rcp.realtime.livenames;

public interface LiveNameResolver {

	public void addLiveNameListener(LiveNameListener listener);

	public void resolve(String uid);
}
