/* Stand-in for the servlet engine's servlet-side HTTP server: turns each raw request into servlet
 * request and response objects through the container's connection context and runs the container. */
package com.ibm.ws.webcontainer.http;

import com.ibm.websphere.servlet.request.IRequest;
import com.ibm.websphere.servlet.response.IResponse;
import com.ibm.ws.util.ThreadPool;
import com.ibm.ws.webcontainer.WebContainer;
import com.ibm.ws.webcontainer.srt.SRTConnectionContext;

public class HttpServer extends com.ibm.ws.http.HttpServer {

	public HttpServer(ThreadPool pool) {
		super(pool);
	}

	protected void handleRequest(IRequest request, IResponse response) throws Exception {
		WebContainer wc = WebContainer.getWebContainer();
		if (wc == null) {
			response.setStatusCode(503);
			return;
		}
		SRTConnectionContext ctx = wc.getConnectionContext();
		try {
			ctx.prepareForNextConnection(request, response);
			wc.handleRequest(ctx.getRequest(), ctx.getResponse());
			ctx.getResponse().finish();
		} finally {
			wc.releaseConnectionContext(ctx);
		}
	}
}
