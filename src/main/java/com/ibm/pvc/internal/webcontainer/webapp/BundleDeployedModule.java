/*
 * Builds the module's BundleWebApp and fills its configuration from the descriptors during
 * construction, so a constructed module is already configured. web.xml is read by a SAX handler
 * that matches elements by qName and keeps only the text of the element just closed. Servlets,
 * mappings, welcome files, error pages and the login config go straight into the configuration,
 * while security constraints, roles and role references are collected and handed over only when
 * web-app closes. Any failure is reported to the WebApplication, when one is given, and rethrown
 * as WebAppNotLoadedException.
 */
package com.ibm.pvc.internal.webcontainer.webapp;

import com.ibm.pvc.internal.webcontainer.WebContainerActivator;
import com.ibm.pvc.internal.webcontainer.parser.ParserFactory;
import com.ibm.pvc.internal.webcontainer.parser.PortletXmlParser;
import com.ibm.pvc.webcontainer.security.util.AuthConstraint;
import com.ibm.pvc.webcontainer.security.util.DataConstraint;
import com.ibm.pvc.webcontainer.security.util.LoginConfig;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;
import com.ibm.pvc.webcontainer.security.util.SecurityRole;
import com.ibm.pvc.webcontainer.security.util.SecurityRoleRef;
import com.ibm.pvc.webcontainer.security.util.WebResourceCollection;
import com.ibm.ws.container.DeployedModule;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;
import com.ibm.ws.webcontainer.webapp.WebApp;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.Bundle;
import org.osgi.service.webapplication.WebApplication;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A bundle's web application as the container deploys it: its WEB-INF/web.xml (and
 * WEB-INF/portlet.xml) below the content location are read into the app's configuration.
 */
public class BundleDeployedModule implements DeployedModule {

	private final BundleWebApp webApp;

	public BundleDeployedModule(WebContainerActivator activator, WebApplication wa, Bundle bundle, String contextRoot,
			String contentLocation, SAXParserFactory factory) throws WebAppNotLoadedException {
		WebAppConfiguration config = new WebAppConfiguration();
		webApp = new BundleWebApp(config, contextRoot, bundle, contentLocation);
		try {
			// A missing web.xml skips parsing instead of failing.
			InputStream webXml = webApp.getResourceAsStream("/WEB-INF/web.xml");
			if (webXml != null) {
				try {
					// The handler switches on qName, which holds the tag names as written when
					// namespace awareness is off; this call also changes the factory that was
					// passed in.
					factory.setNamespaceAware(false);
					ParserFactory.parseDocument(factory.newSAXParser(), webXml, new WebXmlHandler(config));
				} finally {
					// Closed in finally, so a parse error still releases the stream before the
					// catch below wraps the error.
					webXml.close();
				}
			}
			InputStream portletXml = webApp.getResourceAsStream("/WEB-INF/portlet.xml");
			if (portletXml != null) new PortletXmlParser(factory, config).parsePortletXml(portletXml);
		} catch (Exception e) {
			// An error in either descriptor, including a non-numeric error-code, is reported first
			// and then rethrown wrapped.
			if (wa != null) wa.deploymentException(e);
			throw new WebAppNotLoadedException(e);
		}
	}

	public WebApp getWebApp() {
		return webApp;
	}

	/** Reads the parts of web.xml the container uses. */
	private static class WebXmlHandler extends DefaultHandler {
		private final WebAppConfiguration config;
		private final List constraints = new ArrayList();
		private final List roles = new ArrayList();
		private final List roleRefs = new ArrayList();
		/**
		 * Collects the characters since the last start or end tag. Both reset it, so a container
		 * element does not pass its whitespace to its children; appending handles text that
		 * arrives in several chunks.
		 */
		private StringBuilder text = new StringBuilder();
		/**
		 * servletName is set by servlet-name inside both servlet and servlet-mapping, so each
		 * mapping uses its own name and a security-role-ref uses its enclosing servlet's name;
		 * roleName is never reset.
		 */
		private String servletName, servletClass, jspFile, paramName, errorCode, roleName, roleLink;
		private List<String[]> params = new ArrayList<>();
		/**
		 * A fresh list starts at each servlet-mapping and web-resource-collection, so a later
		 * element never refills the list handed to an earlier collection.
		 */
		private List<String> patterns = new ArrayList<>();
		private SecurityConstraints constraint;
		private WebResourceCollection collection;
		private LoginConfig login;
		/**
		 * inAuth sends role-name into the current auth constraint instead of roleName.
		 */
		private boolean inAuth, inServlet;
		/**
		 * One counter serves every generated name: a first security-constraint gives
		 * SecurityConstraint1, its collection WebResourceCollection2 and its transport guarantee
		 * UserDataConstraint3.
		 */
		private int n;

		WebXmlHandler(WebAppConfiguration config) {
			this.config = config;
		}

		public InputSource resolveEntity(String publicId, String systemId) {
			// Resolves every external entity, DTDs included, to a source with no content, so
			// nothing is fetched and no DTD declarations are applied.
			return new InputSource(new StringReader(""));
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			text.setLength(0);
			if (qName.equals("web-app")) {
				// Only the exact value true sets it; an absent attribute gives false.
				config.setMetadataComplete("true".equals(attributes.getValue("metadata-complete")));
			} else if (qName.equals("servlet")) {
				inServlet = true;
				servletName = servletClass = jspFile = null;
				params = new ArrayList<>();
			} else if (qName.equals("servlet-mapping")) {
				patterns = new ArrayList<>();
			} else if (qName.equals("security-constraint")) {
				constraint = new SecurityConstraints("SecurityConstraint" + (++n));
				constraint.setResourceCollection(new ArrayList());
			} else if (qName.equals("web-resource-collection")) {
				collection = new WebResourceCollection("WebResourceCollection" + (++n));
				patterns = new ArrayList<>();
			} else if (qName.equals("auth-constraint")) {
				inAuth = true;
				// Precondition: this element must sit inside a security-constraint, or constraint
				// is null and this line throws.
				constraint.setAuthConstraint(new AuthConstraint());
			} else if (qName.equals("login-config")) {
				login = new LoginConfig();
			}
		}

		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName) {
			String t = text.toString().trim();
			text.setLength(0);
			switch (qName) {
			case "servlet-name": servletName = t; break;
			case "servlet-class": servletClass = t; break;
			case "jsp-file": jspFile = t; break;
			case "param-name": paramName = t; break;
			// Pairs the value with the param-name read just before it.
			case "param-value": params.add(new String[] { paramName, t }); break;
			case "servlet":
				inServlet = false;
				// The servlet is registered when its element closes, with jspFile null unless one
				// was given; its init parameters are then added to the returned info.
				WebAppConfiguration.ServletInfo info = config.addServlet(servletName, servletClass, jspFile);
				for (String[] p : params) info.addInitParameter(p[0], p[1]);
				break;
			case "url-pattern": patterns.add(t); break;
			case "servlet-mapping":
				for (String p : patterns) config.addServletMapping(servletName, p);
				break;
			case "welcome-file": config.getWelcomeFileList().add(t); break;
			case "error-code": errorCode = t; break;
			// Only a location that follows an error-code is kept: 404 then /nf.jsp gives
			// addErrorPage(404, "/nf.jsp"). errorCode is reset afterwards, so a location without a
			// code is skipped.
			case "location": if (errorCode != null) config.addErrorPage(Integer.parseInt(errorCode), t); errorCode = null; break;
			case "web-resource-collection":
				// The collection takes the patterns list itself, not a copy.
				collection.setUrlPatterns(patterns);
				constraint.getResourceCollection().add(collection);
				break;
			case "role-name":
				if (inAuth) constraint.getAuthConstraint().getRoleNames().add(t);
				else roleName = t;
				break;
			case "role-link": roleLink = t; break;
			case "auth-constraint": inAuth = false; break;
			case "transport-guarantee":
				DataConstraint dc = new DataConstraint("UserDataConstraint" + (++n));
				dc.setTransportGuarantee(t);
				// Attaches to the enclosing security-constraint; a later transport-guarantee in
				// the same constraint replaces this one.
				constraint.setDataConstraint(dc);
				break;
			case "security-constraint": constraints.add(constraint); break;
			case "security-role-ref":
				SecurityRoleRef ref = new SecurityRoleRef("SecurityRoleRef" + (++n));
				ref.setRoleName(roleName);
				ref.setRoleLink(roleLink);
				ref.setServletName(servletName);
				roleRefs.add(ref);
				// roleLink is cleared so a following reference without a role-link gets null,
				// while roleName keeps its last value.
				roleLink = null;
				break;
			case "security-role":
				SecurityRole role = new SecurityRole();
				role.setRoleName(roleName);
				roles.add(role);
				break;
			case "auth-method": login.setAuthMethod(t); break;
			case "realm-name": login.setRealmName(t); break;
			case "form-login-page": login.setFormLoginPage(t); break;
			case "form-error-page": login.setFormErrorPage(t); break;
			case "login-config": config.setLoginConfig(login); break;
			case "web-app":
				// The collected security data reaches the configuration only here, after every
				// constraint, role and role reference has been read.
				config.setSecurityConstraint(constraints, false);
				config.setSecurityRoles(roles);
				config.setSecurityRoleRefList(roleRefs);
				break;
			default: break;
			}
		}
	}
}
