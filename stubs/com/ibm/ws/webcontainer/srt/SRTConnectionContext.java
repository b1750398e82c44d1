/* Stand-in for the servlet engine's connection context: the servlet request and response of the
 * raw request the thread serves. */
package com.ibm.ws.webcontainer.srt;

import com.ibm.websphere.servlet.request.IRequest;
import com.ibm.websphere.servlet.response.IResponse;

public class SRTConnectionContext {

	private SRTServletRequest request;
	private SRTServletResponse response;

	public void prepareForNextConnection(IRequest req, IResponse res) {
		response = new SRTServletResponse(res);
		request = new SRTServletRequest(req, response);
		response.setRequest(request);
	}

	public SRTServletRequest getRequest() {
		return request;
	}

	public SRTServletResponse getResponse() {
		return response;
	}
}
