/* Stand-in for the servlet engine's filter configuration. */
package com.ibm.wsspi.webcontainer.filter;

import javax.servlet.FilterConfig;

public interface IFilterConfig extends FilterConfig {
}
