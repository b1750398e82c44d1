/* Stand-in for the servlet engine's web container: maps each request's host to a virtual host,
 * keeps the extension factories and adds web applications to every virtual host. */
package com.ibm.ws.webcontainer;

import com.ibm.ws.container.Container;
import com.ibm.ws.container.DeployedModule;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;
import com.ibm.ws.webcontainer.srt.SRTConnectionContext;
import com.ibm.ws.webcontainer.util.VirtualHostMapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebContainer implements RequestProcessor, Container {

	protected static WebContainer self;
	protected static Logger logger = Logger.getLogger("com.ibm.ws.webcontainer");
	private static final List extensionFactories = new CopyOnWriteArrayList();

	protected VirtualHostMapper requestMapper = new VirtualHostMapper();
	protected String encoding;
	private Object config;

	public WebContainer(String name, Container parent) {
	}

	public static WebContainer getWebContainer() {
		return self;
	}

	public static void addExtensionFactory(ExtensionFactory factory) {
		extensionFactories.add(factory);
	}

	public static List getExtensionFactories() {
		return extensionFactories;
	}

	public void initialize(Object config) {
		this.config = config;
	}

	public Object getWebContainerConfig() {
		return config;
	}

	public String getURIEncoding() {
		return encoding == null ? "UTF-8" : encoding;
	}

	public SRTConnectionContext getConnectionContext() {
		return new SRTConnectionContext();
	}

	public void releaseConnectionContext(SRTConnectionContext context) {
	}

	public void addWebApplication(DeployedModule module, boolean start) throws WebAppNotLoadedException {
		WebApp app = module.getWebApp();
		app.initialize();
		for (Iterator i = requestMapper.targets().iterator(); i.hasNext();) ((VirtualHost) i.next()).addWebApp(app);
	}

	public void removeWebApplication(DeployedModule module) {
		WebApp app = module.getWebApp();
		for (Iterator i = requestMapper.targets().iterator(); i.hasNext();) ((VirtualHost) i.next()).removeWebApp(app);
		app.destroy();
	}

	public void destroy() {
		for (Iterator i = requestMapper.targets().iterator(); i.hasNext();) ((VirtualHost) i.next()).destroy();
		extensionFactories.clear();
	}

	public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
		HttpServletRequest hreq = (HttpServletRequest) req;
		Object vhost = requestMapper.getMapping(hreq.getServerName() + ":" + hreq.getServerPort());
		if (vhost == null) {
			((HttpServletResponse) res).sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		((RequestProcessor) vhost).handleRequest(req, res);
	}
}
