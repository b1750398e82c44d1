/* Stand-in for the servlet engine's extension factory: gives each web app a processor for its patterns. */
package com.ibm.wsspi.webcontainer.extension;

import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.util.List;

public interface ExtensionFactory {

	ExtensionProcessor createExtensionProcessor(IServletContext webApp) throws Exception;

	List getPatternList();
}
