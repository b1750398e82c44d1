/*
 * Stand-in for the client platform's live name service, found in the service hub under
 * SERVICE_TYPE; no implementation is registered in this client.
 */
package com.ibm.rcp.realtime.livenames;

public interface LiveNameService {

	public static final String SERVICE_TYPE = "com.ibm.rcp.realtime.livenames.LiveNameService";

	public LiveNameResolver getLiveNameResolver();

	public LiveNameContextMenu createLiveNameContextMenu();
}
