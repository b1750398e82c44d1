/* Stand-in for the servlet engine's HTTP server: serves each connection that HttpTransport accepts
 * on the thread pool and hands each parsed request to handleRequest. */
package com.ibm.ws.http;

import com.ibm.websphere.servlet.request.IRequest;
import com.ibm.websphere.servlet.response.IResponse;
import com.ibm.ws.util.ThreadPool;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class HttpServer {

	private final ThreadPool pool;
	private final Set<HttpConnection> connections = ConcurrentHashMap.newKeySet();
	private int maxKeepAliveConnections = Integer.MAX_VALUE;

	public HttpServer(ThreadPool pool) {
		this.pool = pool;
	}

	public HttpConnection allocateConnection() {
		return new HttpConnection();
	}

	public void handleConnection(final HttpConnection conn) {
		connections.add(conn);
		pool.execute(() -> {
			try {
				conn.serve(this);
			} finally {
				freeConnection(conn);
			}
		});
	}

	public void freeConnection(HttpConnection conn) {
		connections.remove(conn);
		conn.close();
	}

	public void setMaxKeepAliveConnections(String max) {
		maxKeepAliveConnections = Integer.parseInt(max);
	}

	boolean keepAliveAllowed() {
		return connections.size() <= maxKeepAliveConnections;
	}

	public void shutdown() {
		for (HttpConnection c : connections) c.close();
		pool.shutdown();
	}

	/** Answers one request; the response is written by the connection afterwards. */
	protected abstract void handleRequest(IRequest request, IResponse response) throws Exception;
}
