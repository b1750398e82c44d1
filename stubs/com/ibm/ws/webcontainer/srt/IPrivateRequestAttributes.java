/* Stand-in for the servlet engine's private request attributes (such as AUTH_TYPE). */
package com.ibm.ws.webcontainer.srt;

public interface IPrivateRequestAttributes {

	Object getPrivateAttribute(String name);

	void setPrivateAttribute(String name, Object value);
}
