/* Stand-in for the servlet engine's filter wrapper: initializes, runs and destroys one filter. */
package com.ibm.ws.webcontainer.filter;

import com.ibm.ws.webcontainer.webapp.WebAppEventSource;
import com.ibm.wsspi.webcontainer.filter.IFilterConfig;

import javax.servlet.Filter;
import javax.servlet.ServletException;

public class FilterInstanceWrapper {

	private final String name;
	private final Filter filter;

	public FilterInstanceWrapper(String name, Filter filter, WebAppEventSource source) {
		this.name = name;
		this.filter = filter;
	}

	public void init(IFilterConfig config) throws ServletException {
		filter.init(config);
	}

	public void destroy() throws ServletException {
		filter.destroy();
	}

	public Filter getFilter() {
		return filter;
	}
}
