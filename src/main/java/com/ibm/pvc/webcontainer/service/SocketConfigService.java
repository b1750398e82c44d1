/*
 * Contract for serving on a ServerSocket the caller opened: startTransport can fail with
 * SocketConfigException, and stopTransport ends serving on that socket.
 */
package com.ibm.pvc.webcontainer.service;

import java.net.ServerSocket;

/** Serves the web container on a server socket that another bundle opened. */
public interface SocketConfigService {

	void startTransport(ServerSocket serverSocket) throws SocketConfigException;

	void stopTransport(ServerSocket serverSocket);
}
