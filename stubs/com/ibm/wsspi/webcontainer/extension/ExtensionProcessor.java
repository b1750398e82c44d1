/* Stand-in for the servlet engine's extension processor: serves the URL patterns it lists. */
package com.ibm.wsspi.webcontainer.extension;

import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.util.List;

public interface ExtensionProcessor extends RequestProcessor {

	List getPatternList();
}
