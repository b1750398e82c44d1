/*
 * Each call builds a fresh processor, so every web app keeps its own page wrappers. The context
 * must be a WebApp, or the cast throws ClassCastException.
 */
package com.ibm.pvc.internal.webcontainer.extension;

import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.util.Collections;
import java.util.List;

/** Gives each web app the processor of its *.jsp pages. */
public class JSPLiteExtensionFactory implements ExtensionFactory {

	public ExtensionProcessor createExtensionProcessor(IServletContext webApp) {
		return new JSPLiteExtensionProcessor((WebApp) webApp);
	}

	public List getPatternList() {
		return Collections.singletonList("*.jsp");
	}
}
