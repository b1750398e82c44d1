/* Stand-in for the JSP runtime's string buffer. */
package com.ibm.ws.jsp;

public class JSPStrBufferImpl {
}
