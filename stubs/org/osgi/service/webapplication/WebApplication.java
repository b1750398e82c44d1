/* Stand-in for the platform's web application service type: a bundle registers one, with the
 * properties webapp.context and webapp.content.location, to have its web content deployed. */
package org.osgi.service.webapplication;

public interface WebApplication {

	void deploymentException(Exception e);
}
