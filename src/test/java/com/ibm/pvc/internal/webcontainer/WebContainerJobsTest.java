/*
 * Boots an OSGi framework in-process with the class path as its parent loader, a hand-built
 * extension registry, and proxy services, then starts the web container bundle and drives it with
 * raw HTTP over loopback. All tests share one framework and one container, so their @Order values
 * matter. Login tests need a running container, the WebApplication test starts the app bundle, the
 * restart test reads the new port, and the last numbered test stops the container. The HTTP port
 * is not fixed; the container reports it through a registered settings listener, and the tests
 * read it from there. The portlet parser test has no @Order and runs after the numbered ones,
 * without using the framework.
 */
package com.ibm.pvc.internal.webcontainer;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.webapi.Activator;
import com.ibm.pvc.internal.webcontainer.parser.PortletXmlParser;
import com.ibm.pvc.internal.webcontainer.webapp.WebAppConfiguration;
import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;
import com.ibm.pvc.webcontainer.security.util.SecurityRole;
import com.ibm.pvc.webcontainer.security.util.SecurityRoleRef;
import com.ibm.pvc.webcontainer.service.SocketConfigService;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.webapplication.WebApplication;

/**
 * The web container plug-in started in-process in an OSGi framework, serving the web apps that the plug-in
 * src/test/resources/testapp contributes (extension point and WebApplication service) and the web API plug-in to raw
 * requests over loopback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebContainerJobsTest {

	public static class Hello extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			res.getWriter().print("hello servlet");
		}
	}

	public static class Roles extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			// Prints the auth type and whether the caller is in role staff, for example FORM staff
			// true after a form login by a member of the group.
			res.getWriter().print(req.getAuthType() + " staff " + req.isUserInRole("staff"));
		}
	}

	/**
	 * Both paths are relative to the working directory the tests run in.
	 */
	private static final String PLUGINS = "src/main/plugins/", TESTAPP = "src/test/resources/testapp";
	/**
	 * Volatile because ClassPathBundles may read it from framework threads; it stays null until
	 * the services are set up and is nulled again before the framework stops.
	 */
	private static volatile Framework framework;
	private static BundleContext system;
	private static Bundle app, container;
	/**
	 * A one-element array so that the settings listener lambda can store the properties the
	 * container last reported.
	 */
	private static final Dictionary[] settings = new Dictionary[1];
	/**
	 * Port of the container's HTTP listener, read from the reported settings after each container
	 * start.
	 */
	private static int port;

	/** Classes of the class path belong to the framework's system bundle, as the program's classes belong to its core bundle. */
	public static class ClassPathBundles implements FrameworkUtilHelper {
		public Optional<Bundle> getBundle(Class<?> type) {
			// Before start finishes, and after stop, no bundle is reported, so lookups made
			// outside that window get nothing.
			return framework == null ? Optional.empty() : Optional.of(system.getBundle());
		}
	}

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, dir.toString());
		// Boot delegation of every package makes bundles load classes from the parent loader,
		// which the line below sets to the application class path.
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
		// The first FrameworkFactory found on the class path builds the framework; its storage
		// lives in the test's temporary directory.
		Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		fw.start();
		system = fw.getBundleContext();
		for (String required : new String[] { "com.ibm.collaboration.realtime.core", "org.eclipse.core.runtime" }) {
			// Each bundle is only a directory holding a manifest with a symbolic name, so the
			// framework has a bundle by each name while the classes come from the class path
			// through boot delegation.
			Path manifest = Files.createDirectories(dir.resolve(required + "/META-INF")).resolve("MANIFEST.MF");
			Files.writeString(manifest, "Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + required + "\n");
			system.installBundle("reference:file:" + manifest.getParent().getParent());
		}
		Object token = new Object();
		// The same token serves as master and user token, so the contributions below, which pass
		// it, are accepted.
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		registry.addContribution(new FileInputStream(PLUGINS + "com.ibm.pvc.webcontainer/plugin.xml"),
				ContributorFactorySimple.createContributor("com.ibm.pvc.webcontainer"), false, "wc", null, token);
		registry.addContribution(new FileInputStream(TESTAPP + "/plugin.xml"),
				ContributorFactorySimple.createContributor("webcontainer.testapp"), false, "app", null, token);
		// Must precede the container start, since the plug-ins get this registry as the default.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		system.registerService(UserAdmin.class, userAdmin(), null);
		system.registerService(SAXParserFactory.class, SAXParserFactory.newInstance(), null);
		// The container calls this when it applies its HTTP settings; the props it passes include
		// http.port.
		system.registerService(HttpSettingListener.class, (pid, props) -> settings[0] = props, null);
		framework = fw;
		app = system.installBundle("reference:file:" + Path.of(TESTAPP).toAbsolutePath());
		container = system.installBundle("reference:file:" + Path.of(PLUGINS + "com.ibm.pvc.webcontainer").toAbsolutePath());
		container.start();
		// Throws NullPointerException if the container never called the settings listener during
		// its start.
		port = (Integer) settings[0].get("http.port");

		// the web API plug-in on the platform's preferences: function hello enabled, its port any free one
		InternalPlatform.getDefault().start(system);
		// The proxy reads arguments by position as qualifier, key, default: getBoolean gives true
		// for key helloEnabled and the default otherwise, getInt gives 0 for key port so a free
		// port is chosen, and getString always gives the default.
		system.registerService(IPreferencesService.class, proxy(IPreferencesService.class, Map.of("getBoolean",
				a -> a[1].equals("helloEnabled") || (Boolean) a[2], "getInt", a -> a[1].equals("port") ? 0 : a[2], "getString", a -> a[2])), null);
		registry.addContribution(new FileInputStream(PLUGINS + "com.ibm.collaboration.realtime.webapi/plugin.xml"),
				ContributorFactorySimple.createContributor("com.ibm.collaboration.realtime.webapi"), false, "webapi", null, token);
		// Declares two functions, each mapped to a message event code; only hello has a preference
		// above that enables it, so off falls back to its default.
		String functions = "<plugin><extension point='com.ibm.collaboration.realtime.webapi.functions'>"
				+ "<function path='hello' label='Hello' messageEvent='/test/webapi/hello'><parameter name='name'/></function>"
				+ "<function path='off' label='Off' messageEvent='/test/webapi/off'/></extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(functions.getBytes()), ContributorFactorySimple.createContributor("test"), false,
				"functions", null, token);
		// Started last, after the preferences service and the function contributions it reads.
		system.installBundle("reference:file:" + Path.of(PLUGINS + "com.ibm.collaboration.realtime.webapi").toAbsolutePath()).start();
	}

	@AfterAll
	static void stop() throws Exception {
		Framework fw = framework;
		// Cleared before stopping so that ClassPathBundles no longer returns the system bundle
		// while the framework shuts down.
		framework = null;
		fw.stop();
		fw.waitForStop(5000);
	}

	private static ServiceRegistration deploy(Bundle app, String context, String location) {
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("webapp.context", context);
		props.put("webapp.content.location", location);
		// Registered from the app bundle's context with the context path and content folder as
		// properties; the service's one method fails the test with whatever it is passed.
		return app.getBundleContext().registerService(WebApplication.class.getName(), (WebApplication) e -> fail(e), props);
	}

	/** A UserAdmin: alice (alice-pw) and bob (bob-pw), alice in the group staff, both in users. */
	private static UserAdmin userAdmin() {
		Map<String, Role> roles = new HashMap<>();
		roles.put("alice", user("alice", Role.USER, null));
		roles.put("bob", user("bob", Role.USER, null));
		// This user belongs to no group, so its sign-in can succeed while the protected pages
		// refuse it.
		roles.put("carol", user("carol", Role.USER, null));
		roles.put("staff", user("staff", Role.GROUP, new Role[] { roles.get("alice") }));
		roles.put("users", user("users", Role.GROUP, new Role[] { roles.get("alice"), roles.get("bob") }));
		// Every Authorization handed out reports no roles.
		Authorization none = proxy(Authorization.class, Map.of("getRoles", a -> null));
		// getRole looks the name up in the map, so an unknown name gives null.
		return proxy(UserAdmin.class, Map.of("getRole", a -> roles.get(a[0]), "getRoles", a -> roles.values().toArray(new Role[0]),
				"getAuthorization", a -> none));
	}

	private static User user(String name, int type, Role[] members) {
		// carol's password is stored as bytes, which only hasCredential compares
		Object password = name.equals("carol") ? (Object) "carol-pw".getBytes(StandardCharsets.UTF_8) : name + "-pw";
		Hashtable<String, Object> credentials = new Hashtable<>(Map.of("password", password));
		// Every role, user or group, is a Group proxy; getType tells them apart, and getMembers is
		// null for users.
		return proxy(Group.class, Map.of("getName", a -> name, "getType", a -> type, "getCredentials", a -> credentials,
				"getMembers", a -> members, "hasCredential", a -> password instanceof byte[] b && Arrays.equals(b, a[1].toString().getBytes(StandardCharsets.UTF_8))));
	}

	private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
		// Methods are matched by name only, so overloads share one answer; any other method
		// returns null, and a method with a primitive return type that is not in the map throws
		// NullPointerException when called.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> answers.containsKey(m.getName()) ? answers.get(m.getName()).apply(a) : null));
	}

	/** One raw HTTP/1.1 request over loopback; the whole response. */
	private static String send(String request, String... headers) throws IOException {
		return send(port, request, headers);
	}

	private static String send(int port, String request, String... headers) throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(5000);
			// The request splits on its first two spaces into method, path and an optional form
			// body; for example POST /form/j_security_check j_username=a&j_password=b gives a body
			// of j_username=a&j_password=b.
			String[] lines = request.split(" ", 3);
			// Connection: close makes the server end the stream after one response, which is what
			// lets readAllBytes return.
			StringBuilder b = new StringBuilder(lines[0] + " " + lines[1] + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n");
			for (String h : headers) b.append(h).append("\r\n");
			String body = lines.length > 2 ? lines[2] : "";
			// Content-Length counts characters, which equals the byte count here because the
			// request is sent as ISO-8859-1.
			if (!body.isEmpty()) b.append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n");
			s.getOutputStream().write(b.append("\r\n").append(body).toString().getBytes(StandardCharsets.ISO_8859_1));
			// If the server stalls, the 5000 ms timeout makes this read throw
			// SocketTimeoutException instead of hanging.
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private static void assertStatus(int status, String response) {
		// Compares the status line's prefix only, so 404 matches HTTP/1.1 404 Not Found.
		assertTrue(response.startsWith("HTTP/1.1 " + status), response);
	}

	private static String header(String name, String response) {
		// Case-insensitive and per line; the name is used as a regex, and the value ends at the
		// first semicolon or line end, so Set-Cookie: JSESSIONID=x; Path=/ gives JSESSIONID=x.
		// Only the first matching header is used.
		Matcher m = Pattern.compile("(?im)^" + name + ": *([^;\r\n]*)").matcher(response);
		assertTrue(m.find(), response);
		return m.group(1);
	}

	@Test
	@Order(1)
	void startedContainerServesOnItsPortAndRegistersSocketConfig() throws Exception {
		assertNotNull(system.getServiceReference(SocketConfigService.class));
		String unknown = send("GET /nothing/here");
		assertStatus(404, unknown);
		// The body of an unmatched request is the container's own HTML error page.
		assertTrue(unknown.contains("<H1>"), unknown);
	}

	@Test
	@Order(2)
	void webAppOfABundleServesServletStaticFilesAndWelcomeFile() throws Exception {
		String servlet = send("GET /form/hello");
		assertStatus(200, servlet);
		assertTrue(servlet.endsWith("hello servlet"), servlet);
		assertTrue(send("GET /form/index.html").endsWith("welcome</body></html>\n"));
		// A context root without a trailing slash is redirected to the slash form, and the slash
		// form is redirected to the welcome file.
		assertTrue(header("Location", send("GET /form")).endsWith("/form/"));
		assertTrue(header("Location", send("GET /form/")).endsWith("index.html"));
		assertStatus(404, send("GET /form/missing.html"));
	}

	@Test
	@Order(2)
	void servletThatCannotBeLoadedAnswers503AndIsLogged() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// StreamHandler buffers its output, so flush must run before the log is read.
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		Logger logger = Logger.getLogger("com.ibm.ws.webcontainer.servlet.ServletWrapper");
		logger.addHandler(handler);
		// Names a servlet whose class cannot be loaded; the logged message names that class.
		assertStatus(503, send("GET /form/missing"));
		handler.flush();
		logger.removeHandler(handler);
		assertTrue(log.toString().contains("webcontainer.testapp.Missing"), log.toString());
	}

	@Test
	@Order(2)
	void errorPageOfTheWebAppAnswersItsStatus() throws Exception {
		String missing = send("GET /basic/no/such/page");
		assertStatus(404, missing);
		assertTrue(missing.endsWith("no such page here</body></html>\n"), missing);
	}

	@Test
	@Order(2)
	void privateFoldersAndParentPathsAreRefused() throws Exception {
		assertStatus(403, send("GET /form/WEB-INF/web.xml"));
		// The private folder check ignores case, and a path with .. is refused rather than
		// resolved.
		assertStatus(403, send("GET /form/meta-inf/MANIFEST.MF"));
		assertStatus(403, send("GET /form/private/../index.html"));
	}

	@Test
	@Order(3)
	void formLoginAuthorizesByUserAdminRoleAndLogoutEndsIt() throws Exception {
		String first = send("GET /form/private/data.txt");
		assertTrue(header("Location", first).endsWith("/form/login.html"), first);
		// Strips the cookie name from the header value and adds it back, giving Cookie:
		// JSESSIONID=<id> for the session that remembers the requested page.
		String cookie = "Cookie: JSESSIONID=" + header("Set-Cookie", first).replace("JSESSIONID=", "");
		String login = send("POST /form/j_security_check j_username=alice&j_password=alice-pw", cookie);
		// After the login the session is redirected to the page that was first requested.
		assertTrue(header("Location", login).endsWith("/form/private/data.txt"), login);
		assertTrue(send("GET /form/private/data.txt", cookie).endsWith("form secret\n"));
		assertTrue(send("GET /form/ibm_security_logout", cookie).contains("successfully logged out"));
		// After logout the same cookie is sent to the login page again.
		assertTrue(header("Location", send("GET /form/private/data.txt", cookie)).endsWith("/form/login.html"));
		// an exit page on this site is followed, one on another site is not
		String onSite = send("GET /form/ibm_security_logout?logoutExitPage=/index.html");
		assertTrue(header("Location", onSite).endsWith("/form/index.html"), onSite);
		// Neither an absolute URL nor a scheme-relative one is followed; the plain logout page is
		// returned instead.
		for (String elsewhere : new String[] { "http://elsewhere.test/", "///elsewhere.test/" }) {
			assertTrue(send("GET /form/ibm_security_logout?logoutExitPage=" + elsewhere).contains("successfully logged out"), elsewhere);
		}
	}

	@Test
	@Order(3)
	void formLoginRefusesWrongPasswordAndUserWithoutRole() throws Exception {
		for (String credentials : new String[] { "alice&j_password=wrong", "bob&j_password=bob-pw" }) {
			String first = send("GET /form/private/data.txt");
			String cookie = "Cookie: JSESSIONID=" + header("Set-Cookie", first).replace("JSESSIONID=", "");
			send("POST /form/j_security_check j_username=" + credentials, cookie);
			String again = send("GET /form/private/data.txt", cookie);
			// A wrong password leads to the form error page, while a correct login by a user
			// outside the required role gets 403.
			if (credentials.startsWith("alice")) assertTrue(header("Location", again).endsWith("/form/error.html"), again);
			else assertStatus(403, again);
		}
	}

	@Test
	@Order(3)
	void servletSeesAuthTypeAndRolesOfTheFormLoggedInUser() throws Exception {
		for (String user : new String[] { "alice", "bob" }) {
			// A first request to the roles servlet sets up a session to log in with.
			String cookie = "Cookie: JSESSIONID=" + header("Set-Cookie", send("GET /form/roles")).replace("JSESSIONID=", "");
			send("POST /form/j_security_check j_username=" + user + "&j_password=" + user + "-pw", cookie);
			String roles = send("GET /form/roles", cookie);
			// Only the member of group staff sees true; the other user is in users only.
			assertTrue(roles.endsWith("FORM staff " + user.equals("alice")), roles);
		}
	}

	@Test
	@Order(3)
	void formLoginPostedWithoutAskingAProtectedPageGivesAuthTypeForm() throws Exception {
		String login = send("POST /form/j_security_check j_username=alice&j_password=alice-pw");
		// The session cookie comes from the login response itself, since no protected page was
		// asked for first.
		String roles = send("GET /form/roles", "Cookie: JSESSIONID=" + header("Set-Cookie", login).replace("JSESSIONID=", ""));
		assertTrue(roles.endsWith("FORM staff true"), roles);
	}

	@Test
	@Order(3)
	void basicLoginAsksForCredentialsAndRefusesWrongPassword() throws Exception {
		String ask = send("GET /basic/private/data.txt");
		assertStatus(401, ask);
		assertEquals("Basic realm=test", header("WWW-Authenticate", ask));
		// Basic credentials are user:password in Base64.
		String auth = "Authorization: Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes());
		assertTrue(send("GET /basic/private/data.txt", auth).endsWith("basic secret\n"));
		String wrong = "Authorization: Basic " + Base64.getEncoder().encodeToString("alice:nope".getBytes());
		assertStatus(401, send("GET /basic/private/data.txt", wrong));
		// carol (password stored as bytes, no role) is checked: her password signs her in, to be refused the page
		for (String[] carol : new String[][] { { "carol-pw", "403" }, { "nope", "401" } }) {
			String as = "Authorization: Basic " + Base64.getEncoder().encodeToString(("carol:" + carol[0]).getBytes());
			// The byte-stored password is matched through hasCredential: the right one signs in
			// and gets 403 for lacking a role, a wrong one gets 401.
			assertStatus(Integer.parseInt(carol[1]), send("GET /basic/private/data.txt", as));
		}
	}

	@Test
	@Order(4)
	void webApplicationServiceIsDeployedAndUndeployed() throws Exception {
		// The app bundle was only installed in start; its context is needed to register services
		// from it.
		app.start();
		ServiceRegistration service = deploy(app, "/service", "form");
		assertTrue(send("GET /service/index.html").endsWith("welcome</body></html>\n"));
		service.unregister();
		assertStatus(404, send("GET /service/index.html"));
		// Removing the service's context leaves the extension-point app at /form serving.
		assertStatus(200, send("GET /form/index.html"));

		// an extension factory service is the container's while it is registered
		ExtensionFactory factory = new ExtensionFactory() {
			public ExtensionProcessor createExtensionProcessor(IServletContext webApp) { return null; }
			public java.util.List getPatternList() { return null; }
		};
		ServiceRegistration registered = app.getBundleContext().registerService(ExtensionFactory.class.getName(), factory, null);
		// The container's static factory list follows the service's registration and
		// unregistration.
		assertTrue(com.ibm.ws.webcontainer.WebContainer.getExtensionFactories().contains(factory));
		registered.unregister();
		assertFalse(com.ibm.ws.webcontainer.WebContainer.getExtensionFactories().contains(factory));
	}

	@Test
	@Order(5)
	void webApiPostsEnabledFunctionAsClientEventAndRefusesDisabledOne() throws Exception {
		BlockingQueue<MessageEvent> events = new LinkedBlockingQueue<>();
		for (String f : new String[] { "hello", "off" }) {
			// Each function's message event code gets a listener that queues every event it
			// receives.
			MessageProcessor.getInstance().registerEventListener(new MessageEventCode("/test/webapi/" + f), new MessageEventAdapter() {
				public boolean handleMessageEvent(MessageEvent event) {
					return events.add(event);
				}
			});
		}
		// The web API chose a free port because getInt returned 0 for port.
		int webApi = Activator.getDefault().getPort();
		String base = "http://localhost:" + webApi + "/stwebapi/";
		// The callback parameter wraps the JSON service list, so the response holds cb( followed
		// by the hello function's full URL.
		assertTrue(send(webApi, "GET /stwebapi/listservices?callback=cb").contains("cb([{\"path\":\"" + base + "hello\""));
		assertTrue(send(webApi, "GET /stwebapi/getStatus.js").contains("\"" + base + "\""));
		// A disabled function gets an empty body: the response ends right after its header block.
		assertTrue(send(webApi, "GET /stwebapi/off?name=eve").endsWith("\r\n\r\n"));
		assertTrue(send(webApi, "GET /stwebapi/hello?name=carol").endsWith("{\"status\":200}"));
		// Only hello's event is expected; its request parameter name arrives as an event property.
		MessageEvent first = events.poll(5, TimeUnit.SECONDS);
		assertEquals("/test/webapi/hello", first.getMessageEventCodeString());
		assertEquals("carol", first.getProperty("name"));
		assertStatus(403, send(webApi, "GET /stwebapi/WEB-INF/web.xml"));
	}

	@Test
	@Order(6)
	void webApiAnswersAgainAfterTheContainerIsRestarted() throws Exception {
		container.stop();
		container.start();
		// The container may bind a new port on restart, so the port is read again from the
		// settings it reported.
		port = (Integer) settings[0].get("http.port");
		// The web API runs on its own port and still answers after the restart.
		assertTrue(send(Activator.getDefault().getPort(), "GET /stwebapi/isvinit").endsWith("var stwebapi = {};"));
	}

	@Test
	void portletXmlSecurityRolesAndConstraintsReachTheConfiguration() throws Exception {
		String xml = "<portlet-app><portlet><portlet-name>news</portlet-name>"
				+ "<security-role-ref><role-name>editor</role-name><role-link>staff</role-link></security-role-ref></portlet>"
				+ "<security-constraint><portlet-collection><portlet-name>news</portlet-name></portlet-collection>"
				+ "<user-data-constraint><transport-guarantee>CONFIDENTIAL</transport-guarantee></user-data-constraint>"
				+ "</security-constraint><security-role><role-name>staff</role-name></security-role></portlet-app>";
		WebAppConfiguration config = new WebAppConfiguration();
		// The parser fills the configuration from the portlet XML given as bytes.
		new PortletXmlParser(SAXParserFactory.newInstance(), config).parsePortletXml(new ByteArrayInputStream(xml.getBytes()));
		// A constraint on portlet news applies to paths under /news, while /weather has none, so
		// null is returned.
		SecurityConstraints sc = config.getSecurityConstraints("/news/view");
		assertEquals("CONFIDENTIAL", sc.getDataConstraint().getTransportGuarantee());
		assertNull(config.getSecurityConstraints("/weather/view"));
		SecurityRoleRef ref = (SecurityRoleRef) config.getSecurityRoleRefList().get(0);
		// The role reference keeps its portlet name, role name and link, joined here as news
		// editor staff.
		assertEquals("news editor staff", ref.getServletName() + " " + ref.getRoleName() + " " + ref.getRoleLink());
		assertEquals("staff", ((SecurityRole) config.getSecurityRoles().get(0)).getRoleName());
	}

	@Test
	@Order(9)
	void stoppedContainerClosesItsPort() throws Exception {
		container.stop();
		// Stopping the container unregisters its socket config service and closes its port, so a
		// connect is refused.
		assertNull(system.getServiceReference(SocketConfigService.class));
		assertThrows(ConnectException.class, () -> send("GET /form/index.html"));
	}
}
