/* Stand-in for the servlet engine's zip entry servlet (the tree never creates one). */
package com.ibm.ws.webcontainer.servlet;

import com.ibm.ws.webcontainer.extension.DefaultExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

public abstract class ZipFileServletWrapper extends FileServletWrapper {

	public ZipFileServletWrapper(IServletContext context, DefaultExtensionProcessor processor) {
		super(context, processor);
	}
}
