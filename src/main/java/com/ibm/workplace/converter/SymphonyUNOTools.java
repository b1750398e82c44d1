package com.ibm.workplace.converter;

import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rtc.meetings.core.util.OS;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.document.XExporter;
import com.sun.star.document.XFilter;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class SymphonyUNOTools {

	private static final long serialVersionUID = 1L;
	private XComponentContext _ctx = null;
	/**
	 * Cached desktop loader that stays null until getComponentLoader connects successfully, so
	 * each call retries the connection until then.
	 */
	private XComponentLoader officeComponentLoader = null;
	/**
	 * Service factory of the remote office context, set only inside getComponentLoader; exportJPEG
	 * relies on getComponentLoader having run first.
	 */
	private XMultiServiceFactory xMultiServiceFactory = null;
	private static String pluginVersion = null;
	/**
	 * Static, so the office process is launched once for all instances; convertODF resets it to
	 * false when startup throws IOException, so the next call tries again.
	 */
	private static boolean started = false;
	/**
	 * Either "1.x" or "3.x", set by getPluginVersion; buildenv and startOOoProcess call equals on
	 * it, so it must be set before either runs.
	 */
	private static String symphonyVersion = null;
	/**
	 * Config folder path written by buildSymphony3; startOOoProcess reads it to find the 3.x start
	 * script on Windows and macOS.
	 */
	private static String userPrefLocation = null;
	private static Logger logger = Logger.getLogger(SymphonyUNOTools.class
			.getName());

	/**
	 * Loads inputUrl hidden through the shared loader and stores it to outputUrl with the
	 * impress_pdf_Export filter, overwriting any existing file. UNO errors are printed and
	 * rethrown as RuntimeException carrying only the message. The finally block disposes the
	 * loaded document on both paths, so it doesn't stay open in the office process.
	 */
	public void ConvertPdf(String inputUrl, String outputUrl) {
		com.sun.star.lang.XComponent xComponent = null;
		try {
			// open the document hidden
			PropertyValue xValues1[] = new PropertyValue[1];
			xValues1[0] = new PropertyValue();
			xValues1[0].Name = "Hidden";
			xValues1[0].Value = new Boolean(true);
			// If getComponentLoader returned null after failing to connect, this throws
			// NullPointerException, which passes the UNO catch and propagates after the finally
			// block.
			xComponent = this.getComponentLoader()
					.loadComponentFromURL(inputUrl, "_blank", 0, xValues1);

			// activate the frame of the loaded document
			XFrame xFrame = UnoRuntime.queryInterface(XModel.class,
					xComponent).getCurrentController().getFrame();
			xFrame.activate();

			XStorable xStorable = UnoRuntime.queryInterface(
					XStorable.class, xComponent);

			// Preparing properties for storing the document
			PropertyValue xValues[] = new PropertyValue[2];
			xValues[0] = new PropertyValue();
			xValues[0].Name = "FilterName";
			xValues[0].Value = "impress_pdf_Export";
			// Setting the flag for overwriting
			xValues[1] = new PropertyValue();
			xValues[1].Name = "OverWrite";
			xValues[1].Value = new Boolean(true);
			// storeToURL writes a copy in the filtered format and leaves the loaded document's own
			// location unchanged.
			xStorable.storeToURL(outputUrl.toString(), xValues);
			logger.fine("document save success!");
		} catch (com.sun.star.uno.Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			if (xComponent != null)
				xComponent.dispose();
		}

	}

	/**
	 * Writes each draw page of the document at inputUrl as a separate JPEG inside the folder
	 * outputUrl by pointing one GraphicExportFilter at each page in turn. Exceptions of every kind
	 * are printed and swallowed, so callers get no failure signal, and the document is disposed
	 * only when every page exported.
	 */
	public void exportJPEG(String inputUrl, String outputUrl) {
		try {
			// Loads a document.
			PropertyValue xValues1[] = new PropertyValue[1];
			xValues1[0] = new PropertyValue();
			xValues1[0].Name = "Hidden";
			xValues1[0].Value = new Boolean(true);
			// Must come before the createInstance below, because getComponentLoader is what fills
			// xMultiServiceFactory on its first successful connection.
			XComponent loadComponent = this.getComponentLoader()
					.loadComponentFromURL(inputUrl, "_blank", 0, xValues1);

			// Creates the GraphicExportFilter service.
			Object objGraphicExportFilter = xMultiServiceFactory
					.createInstance("com.sun.star.drawing.GraphicExportFilter");
			XExporter xGraphicExporter = UnoRuntime.queryInterface(
					XExporter.class, objGraphicExportFilter);

			// Sets properties to the export filter, specifies the file type and
			// the pathname.
			PropertyValue[] propsGraph = new PropertyValue[2];
			propsGraph[0] = new PropertyValue();
			propsGraph[0].Name = "MediaType";
			propsGraph[0].Value = "image/jpeg";
			propsGraph[1] = new PropertyValue();
			propsGraph[1].Name = "URL";
			// Placeholder only; the loop overwrites this entry with a per-page file URL before
			// each filter call.
			propsGraph[1].Value = outputUrl;

			// Iterates cross pages and exports each one as graphics.
			int numberofpages = getDrawPageCount(loadComponent);
			for (int pageCntGraph = 0; pageCntGraph < numberofpages; pageCntGraph++) {
				String string = null;
				// Page 0 gets a fixed name; later pages get a four-digit hex index. For index 10,
				// hex "a" is padded to "0000a" and its last four characters give "page000a.jpg".
				// Indexes of 0x10000 and above keep only their low four hex digits.
				if (pageCntGraph == 0) {
					string = "page" + ".jpeg";

				} else {
					string = Integer.toHexString(pageCntGraph);
					String format = "0000";
					string = format + string;

					int k = string.length();
					string = string.substring(k - 4);
					string = "page" + string + ".jpg";
				}

				// Specifies the pathname of the exported page as a URL.
				propsGraph[1].Value = outputUrl + "/" + string;
				XDrawPage drawpage = getDrawPageByIndex(loadComponent,
						pageCntGraph);
				// The exporter's source is the single page, so the filter renders just that page.
				xGraphicExporter.setSourceDocument(UnoRuntime.queryInterface(
						XComponent.class, drawpage));

				// Exports the selected slide page as a JPEG-File
				XFilter xFilter = UnoRuntime.queryInterface(XFilter.class,
						xGraphicExporter);
				xFilter.filter(propsGraph);

			}
			// Closes the Impress document.
			loadComponent.dispose();

		} catch (com.sun.star.uno.Exception ue) {
			ue.printStackTrace();
		}

		catch (java.lang.Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the number of DrawPages of a Presentation-Document.
	 */
	public static int getDrawPageCount(com.sun.star.lang.XComponent xComponent) {
		// When the component offers no XDrawPagesSupplier, queryInterface returns null and the
		// next line throws NullPointerException.
		XDrawPagesSupplier xDrawPagesSupplier = UnoRuntime
				.queryInterface(XDrawPagesSupplier.class, xComponent);
		XDrawPages xDrawPages = xDrawPagesSupplier.getDrawPages();
		return xDrawPages.getCount();
	}

	/**
	 * Returns the DrawPage by its position.
	 */
	public static XDrawPage getDrawPageByIndex(
			com.sun.star.lang.XComponent xComponent, int position)
			throws com.sun.star.lang.IndexOutOfBoundsException,
			WrappedTargetException {
		XDrawPagesSupplier xDrawPagesSupplier = UnoRuntime
				.queryInterface(XDrawPagesSupplier.class, xComponent);
		XDrawPages xDrawPages = xDrawPagesSupplier.getDrawPages();
		XDrawPage xDrawPage = UnoRuntime.queryInterface(
				XDrawPage.class, xDrawPages.getByIndex(position));
		return xDrawPage;
	}

	/**
	 * Entry point: ensures the office process was started, then dispatches on exportType
	 * case-insensitively, and values other than pdf or jpeg do nothing. buildenv's boolean result
	 * is not checked, so startOOoProcess runs even when no install folder was found.
	 * InterruptedException from startOOoProcess propagates, while IOException is printed and
	 * leaves started false for a later retry.
	 */
	public void convertODF(String inputUel, String outputURL, String exportType)
			throws Exception {

		_ctx = Bootstrap.createInitialComponentContext(null);

		try {
			if (!started) {
				// buildenv doesn't read its argument and locates the install folder itself.
				buildenv("");
				startOOoProcess();
				started = true;
				logger.fine("Soffice is started.");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			started = false;
		}

		if (exportType.equalsIgnoreCase("pdf")) {
			ConvertPdf(inputUel, outputURL);
		} else if (exportType.equalsIgnoreCase("jpeg")) {
			exportJPEG(inputUel, outputURL);
		}

	}

	/**
	 * Lazily connects to the office process, caches the Desktop as a component loader and sets
	 * xMultiServiceFactory from the office's default context. Returns null when the second
	 * 20-second wait fails; after any printed exception it returns the field as it stands, usually
	 * still null, so callers must handle null.
	 */
	public XComponentLoader getComponentLoader() {
		if (officeComponentLoader == null) {
			logger.fine("=================" + _ctx);
			try {
				XComponentContext xRemoteContext = null;
				xRemoteContext = Bootstrap.createInitialComponentContext(null);
				Object xUrlResolver = xRemoteContext.getServiceManager()
						.createInstanceWithContext(
								"com.sun.star.bridge.UnoUrlResolver",
								xRemoteContext);
				XUnoUrlResolver xUnoUrlResolver = UnoRuntime
						.queryInterface(XUnoUrlResolver.class, xUrlResolver);

				String connectStr = "uno:socket,host=127.0.0.1,port=8101;urp;StarOffice.ServiceManager";

				// wait 20 seconds for a valid connection
				Object connection = null;

				// Deadline for the first round; resolve is retried in a tight loop with no pause
				// until it succeeds or the deadline passes.
				long endTime = System.currentTimeMillis() + 20000;
				while (connection == null) {
					// wait a maximum of 20 seconds for possble Symphony start
					try {
						connection = xUnoUrlResolver.resolve(connectStr);

					} catch (NoConnectException ex) {
						if (System.currentTimeMillis() > endTime) {
							logger.warning("Didn't get editor service in time");
							break;
						} else {
							continue;
						}
					}
				}
				// The first round failed, so the process is launched again and given a second
				// 20-second window; on timeout this round returns null straight away. Exceptions
				// from startOOoProcess fall to the generic catch below.
				if (connection == null) {
					// start Symphony
					startOOoProcess();
					// wait again
					endTime = System.currentTimeMillis() + 20000;
					while (connection == null) {
						try {
							connection = xUnoUrlResolver.resolve(connectStr);
						} catch (NoConnectException ex) {
							if (System.currentTimeMillis() > endTime) {
								logger.warning("Didn't get editor service in time - 2nd try");
								return null;
							}
						}
					}

				}

				// create connection
				XMultiComponentFactory xOfficeService = UnoRuntime
						.queryInterface(XMultiComponentFactory.class,
								connection);
				// The remote service manager exposes its DefaultContext as a property; that
				// office-side context is used to create the Desktop and to obtain
				// xMultiServiceFactory.
				XPropertySet xPropSet = UnoRuntime
						.queryInterface(XPropertySet.class, xOfficeService);
		
				Object oDefaultContext = xPropSet
						.getPropertyValue("DefaultContext");
				
				XComponentContext officeContext = UnoRuntime
						.queryInterface(XComponentContext.class, oDefaultContext);
			
				xMultiServiceFactory = UnoRuntime
						.queryInterface(XMultiServiceFactory.class,
								officeContext.getServiceManager());
				
				Object oDesktop = xOfficeService.createInstanceWithContext(
						"com.sun.star.frame.Desktop", officeContext);
				officeComponentLoader = UnoRuntime
						.queryInterface(XComponentLoader.class, oDesktop);

				if (officeComponentLoader == null)
					logger.warning("==========Server didn't provide an instance"
							+ "forStarOffice.ServiceManager");
			} catch (com.sun.star.uno.Exception e) {
				e.printStackTrace();
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}

		}
		return officeComponentLoader;
	}

	/**
	 * Drains one stream of the launched process on its own thread, logging each line at FINE with
	 * the given name as a prefix. Reading both output streams keeps the child from stalling when a
	 * pipe buffer fills. The stream is closed once readLine returns null at end of stream.
	 */
	static class StreamGobbler implements Runnable {
		String name;
		InputStream is;
		Thread thread;

		public StreamGobbler(String name, InputStream is) {
			this.name = name;
			this.is = is;
		}

		public void start() {
			thread = new Thread(this);
			thread.start();
		}

		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				while (true) {
					String s = br.readLine();
					if (s == null)
						break;
					logger.fine("==========[" + name + "] " + s);
				}
				is.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Finds the install folder, records its version and generation, and writes the matching start
	 * files; returns false without writing anything when the folder doesn't exist. pluginVersion
	 * and symphonyVersion are set even on that false path, because getPluginVersion runs before
	 * the check.
	 */
	public boolean buildenv(String installDir) throws IOException {

		String symphonyFolder = getSofficePath();
		boolean hasSymphony1$3 = true;
		File f = new File(symphonyFolder);
		if (!f.exists()) {
			hasSymphony1$3 = false;
		}
		pluginVersion = getPluginVersion(symphonyFolder);
		if (hasSymphony1$3 == false) {
			logger.warning("Can't find Symphony  " + pluginVersion
					+ " at the default folder");
			return false;
		}
		// Any layout not identified as 1.x goes through the 3.x builder.
		if (symphonyVersion.equals("3.x")) {
			buildSymphony3(symphonyFolder);
		} else {
			buildSymphony1(symphonyFolder);
		}
		return true;
	}

	/**
	 * Reads a platform start script and an ini template from the plug-in bundle, replaces
	 * placeholder tokens with real paths and the version, and writes both out: into the bundle's
	 * config folder on Windows and macOS, into the user's home folder on Linux. It also stores the
	 * config folder in userPrefLocation for startOOoProcess. When a template is missing or
	 * unreadable, the lists stay empty and empty output files are still written.
	 */
	private void buildSymphony3(String symphonyFolder) throws IOException {
		String line;
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> slist = new ArrayList<String>();
		FileReader fr = null;

		FileReader fsr = null;
		BufferedReader br = null;
		BufferedReader bsr = null;
		FileWriter fw = null;

		FileWriter fsw = null;

		BufferedWriter bw = null;

		BufferedWriter bsw = null;
		String rcpLauncherJVM = null;

		String jarname = "symphony";
		String sfileName = null;
		String sdesFileName = null;
		String ssjarFilePath = null;
		String sspresentJarPathConstant = null;

		// locate the "symphony" configuration folder inside the plug-in
		String basePath = new Path(jarname).toString();
		// FileLocator.toFileURL turns the bundle URL into a file URL, extracting the content to
		// disk when needed, so the plain File paths below work.
		URL configPath = FileLocator.find(
				Platform.getBundle("com.ibm.rtc.meetings.documents"),
				new Path(basePath), null);
		File fileDir = new File(FileLocator.toFileURL(configPath).getPath());
		String sjarLocation = fileDir.getAbsolutePath();

		File symFolder = new File(sjarLocation);

		if (OS.isWindows()) {
			sfileName = "winstart.bat";
			sdesFileName = symFolder + "/" + "winstart.bat";
			ssjarFilePath = "symwin.ini";
			sspresentJarPathConstant = symFolder + "/" + ssjarFilePath;

			// Forward slashes are used here because this path later becomes a replaceAll
			// replacement string, where backslashes act as escapes.
			sjarLocation = sjarLocation.replace(File.separatorChar, '/');
			String path = OSUtils.getRcpLauncherProps().getProperty(
					"jvm.location");
			// ${rcp.home}/jdk/jre/bin/java.exe
			rcpLauncherJVM = path.substring(0, path.lastIndexOf("bin") + 3);
			// Cuts after the last "bin", so "${rcp.home}/jdk/jre/bin/java.exe" becomes
			// "${rcp.home}/jdk/jre/bin", and the prefix is then swapped for the folder from
			// getSametimePath, giving "<folder>jdk/jre/bin".
			rcpLauncherJVM = rcpLauncherJVM.replace("${rcp.home}/",
					getSametimePath());
		} else if (OS.isOSX()) {
			// No launcher JVM lookup on macOS, so rcpLauncherJVM stays null and the script rewrite
			// falls back to this JVM's java.home.
			sfileName = "startsym30.sh";
			sdesFileName = symFolder + "/" + "startsym30.sh";
			ssjarFilePath = "symwin.ini";
			sspresentJarPathConstant = symFolder + "/" + ssjarFilePath;
		} else {
			sfileName = "linstart.sh";
			// On Linux the generated script and ini go to the user's home folder, where
			// startOOoProcess looks for linstart.sh.
			sdesFileName = System.getProperty("user.home")+"/"+"linstart.sh";
			ssjarFilePath = "symlin.ini";
			sspresentJarPathConstant = System.getProperty("user.home")+"/"
					+ ssjarFilePath;
			String path = OSUtils.getRcpLauncherProps().getProperty(
					"jvm.location");
			// ${rcp.home}/jdk/jre/bin/java.exe
			rcpLauncherJVM = path.substring(0, path.lastIndexOf("bin") + 3);
			rcpLauncherJVM = rcpLauncherJVM.replace("${rcp.home}/",
					getSametimePath());
		}
		// Set on every platform, but startOOoProcess only reads it for Windows and macOS.
		userPrefLocation = sjarLocation;
		basePath = new Path(sfileName).toString();
		configPath = FileLocator.find(
				Platform.getBundle("com.ibm.rtc.meetings.documents"),
				new Path(basePath), null);
		fileDir = new File(FileLocator.toFileURL(configPath).getPath());
		String jarLocation = fileDir.getAbsolutePath();

		basePath = new Path(ssjarFilePath).toString();
		configPath = FileLocator.find(
				Platform.getBundle("com.ibm.rtc.meetings.documents"),
				new Path(basePath), null);
		fileDir = new File(FileLocator.toFileURL(configPath).getPath());
		String iniFilePath = fileDir.getAbsolutePath();

		File file = new File(jarLocation);
		File ssfile = new File(iniFilePath);
		// Both templates must exist, otherwise neither is read.
		if (file.exists() && ssfile.exists()) {
			try {
				fr = new FileReader(jarLocation);

				fsr = new FileReader(iniFilePath);
				br = new BufferedReader(fr);
				while ((line = br.readLine()) != null) {
					list.add(line);
				}
				br.close();
				fr.close();
				bsr = new BufferedReader(fsr);
				while ((line = bsr.readLine()) != null) {
					slist.add(line);
				}
				bsr.close();
				fsr.close();

			} catch (IOException e) {
				e.printStackTrace();

			}
		}

		try {
			fw = new FileWriter(sdesFileName);
			bw = new BufferedWriter(fw);

			fsw = new FileWriter(sspresentJarPathConstant);
			bsw = new BufferedWriter(fsw);

			// Each script line goes through a fixed chain of literal-token replacements: install
			// path, version, home folder, the two java invocations rewritten to a quoted absolute
			// java binary, and ConfigDir. With rcpLauncherJVM "/opt/app/jdk/jre/bin", "java -jar
			// x.jar" becomes "\"/opt/app/jdk/jre/bin/java\" -jar x.jar".
			for (int i = 0; i < list.size(); i++) {
				String linestr = null;
				linestr = list.get(i).replaceAll(
						"SymphonyInstallPath/", symphonyFolder);
				linestr = linestr.replaceAll("version", pluginVersion);
				linestr = linestr.replaceAll("UserHomeDir",
						System.getProperty("user.home")
								.replace(File.separatorChar, '/'));
				if (rcpLauncherJVM == null)
					linestr = linestr.replaceAll(
							"java -cp",
							"\""
									+ System.getProperty("java.home").replace(
											File.separatorChar, '/')
									+ "/bin/java\" -cp");
				else
					linestr = linestr.replaceAll("java -cp", "\""
							+ rcpLauncherJVM + "/java\" -cp");

				if (rcpLauncherJVM == null)
					linestr = linestr.replaceAll(
							"java -jar",
							"\""
									+ System.getProperty("java.home").replace(
											File.separatorChar, '/')
									+ "/bin/java\" -jar");
				else
					linestr = linestr.replaceAll("java -jar", "\""
							+ rcpLauncherJVM + "/java\" -jar");

				linestr = linestr.replaceAll("ConfigDir", sjarLocation);

				bw.write(linestr);
				bw.newLine();

			}

			// The ini template gets only the home, install path and version substitutions; the
			// ConfigDir and java rewrites apply to the script alone.
			for (int i = 0; i < slist.size(); i++) {
				String linestr = null;
				String ssstr = null;
				linestr = slist.get(i).replaceAll("UserHomeDir",
						System.getProperty("user.home").replace(
								File.separatorChar, '/'));
				linestr = linestr.replaceAll("SymphonyInstallPath/",
						symphonyFolder);
				ssstr = linestr.replaceAll("version", pluginVersion);
				
				bsw.write(ssstr);
				bsw.newLine();

			}
			bw.flush();
			bsw.flush();
			bw.close();
			bsw.close();
			fw.close();
			fsw.close();

		} catch (IOException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Copies one platform start script from the bundle to the user's home folder with the install
	 * path and version filled in. It also adds the folders from any "set PATH=%PATH%;" line to
	 * this JVM's java.library.path system property. On macOS only the template name changes, and
	 * the output keeps the default startSymphony.sh name.
	 */
	private void buildSymphony1(String symphonyFolder) throws IOException {
		String line, jarLocation = null;
		ArrayList<String> list = new ArrayList<String>();
		FileReader fr = null;
		BufferedReader br = null;
		FileWriter fw = null;
		BufferedWriter bw = null;

		String jarname = "startSymphony.sh";
		String desFileName = System.getProperty("user.home")
				+ "/startSymphony.sh";

		if (OS.isWindows()) {
			jarname = "startSymphony.bat";
			desFileName = System.getProperty("user.home")
					+ "/startSymphony.bat";
		} else if (OS.isOSX()) {
			jarname = "macStartSymphony.sh";
		} else {
			jarname = "startSymphony.sh";
		}

		String basePath = new Path(jarname).toString();
		URL configPath = FileLocator.find(
				Platform.getBundle("com.ibm.rtc.meetings.documents"),
				new Path(basePath), null);
		File fileDir = new File(FileLocator.toFileURL(configPath)
				.getPath());
		jarLocation = fileDir.getAbsolutePath();

		File file2 = new File(jarLocation);
		if (file2.exists()) {
			try {
				fr = new FileReader(jarLocation);
				br = new BufferedReader(fr);
				while ((line = br.readLine()) != null) {
					list.add(line);
				}
				br.close();
				fr.close();

			} catch (IOException e) {
				e.printStackTrace();

			}
		}
		try {
			fw = new FileWriter(desFileName);
			bw = new BufferedWriter(fw);
			for (int i = 0; i < list.size(); i++) {
				String linestr = null;
				linestr = list.get(i).replaceAll(
						"SymphonyInstallPath/", symphonyFolder);
				linestr = linestr.replaceAll("version", pluginVersion);

				bw.write(linestr);
				bw.newLine();
			 // Lines are written before this check, so the PATH line stays in the script too. On
			 // Windows, for "set PATH=%PATH%;C:/a;C:/b" the text after the first ';' is
			 // "C:/a;C:/b", which is prepended to java.library.path with ';'.
			 if(linestr.startsWith("set PATH=%PATH%;") && OS.isWindows()){
					String pathValue = linestr.substring(linestr.indexOf(";")+1);
			
					
					String currentValue = System.getProperty(   "java.library.path" );
				
					System.setProperty( "java.library.path", pathValue+";"+currentValue);
					
 				} else if(linestr.startsWith("set PATH=%PATH%;")) {
					String pathValue = linestr.substring(linestr.indexOf(":")+1);
					
					
					String currentValue = System.getProperty(   "java.library.path" );
				
					System.setProperty( "java.library.path", pathValue +":"+currentValue);
					
				} 
			}

			// trailing empty line
			bw.newLine();

			bw.flush();
			bw.close();
			fw.close();

		} catch (IOException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Tries install folders in a fixed order and returns the first whose plug-ins directory
	 * exists. The last candidate on each platform is returned without a check, and buildenv tests
	 * it afterwards. Every result ends with '/', so callers append relative paths directly. On
	 * Windows the x86 program folder is the base when it exists, otherwise the plain one.
	 */
	private String getSofficePath() {

		String symphonyFolder = null;
		String pathStr = "framework/shared/eclipse/plugins";
		String pathOSX = "MacOS/shared/eclipse/plugins";

		File f = null;
		if (OS.isWindows()) {
			String osname = "C:/Program Files (x86)";
			f = new File(osname);
			if (!f.exists())
				osname = "C:/Program Files";

			symphonyFolder = osname + "/IBM/Lotus/Symphony/";
			f = new File(symphonyFolder + pathStr);
			if (!f.exists()) {
				symphonyFolder = osname + "/IBM/Lotus/Notes/";
				f = new File(symphonyFolder + pathStr);
				if (!f.exists()) {
					symphonyFolder = "C:/Lotus/Symphony/";
				}

			}
		} else if (OS.isOSX()) {

			symphonyFolder = "/Applications/Symphony.app/Contents/";
			f = new File(symphonyFolder + pathOSX);
			if (!f.exists()) {
				symphonyFolder = "/Applications/Notes.app/Contents/";
				f = new File(symphonyFolder + pathOSX);
			}

		} else {
			symphonyFolder = "/opt/ibm/lotus/Symphony/";
			f = new File(symphonyFolder + pathStr);
			if (!f.exists()) {
				symphonyFolder = "/opt/ibm/lotus/notes/";
				f = new File(symphonyFolder + pathStr);
			}
		}
		return symphonyFolder;
	}

	/**
	 * Same fallback pattern as getSofficePath, but each candidate is checked as a bare folder and
	 * the second one is returned even if it doesn't exist. Its trailing '/' matters because
	 * buildSymphony3 uses it to replace "${rcp.home}/".
	 */
	private String getSametimePath() {

		String sametimeFolder = null;

		File f = null;
		if (OS.isWindows()) {
			String osname = "C:/Program Files (x86)";
			f = new File(osname);
			if (!f.exists())
				osname = "C:/Program Files";

			sametimeFolder = osname + "/IBM/Lotus/Sametime Connect/";
			f = new File(sametimeFolder);
			if (!f.exists()) {
				sametimeFolder = osname + "/IBM/Lotus/Notes/";
				f = new File(sametimeFolder);

			}
		} else if (OS.isOSX()) {

			sametimeFolder = "/Applications/Sametime.app/Contents/";
			f = new File(sametimeFolder);
			if (!f.exists()) {
				sametimeFolder = "/Applications/Notes.app/Contents/";
				f = new File(sametimeFolder);
			}

		} else {
			sametimeFolder = "/opt/ibm/lotus/Sametime/";
			f = new File(sametimeFolder);
			if (!f.exists()) {
				sametimeFolder = "/opt/ibm/lotus/notes/";
				f = new File(sametimeFolder);
			}
		}
		return sametimeFolder;
	}

	/**
	 * Runs the start script buildenv produced, choosing its path from symphonyVersion and the
	 * platform: the home-folder script for 1.x, the config folder for 3.x on Windows and macOS,
	 * and linstart.sh in home on Linux. Both output streams are drained on background threads.
	 * Only for 3.x on Windows and macOS does it wait for the script to exit, warning on a non-zero
	 * code; otherwise it returns at once.
	 */
	public void startOOoProcess() throws IOException, InterruptedException {
		logger.fine("=================startOOoProcess ");
		String[] cmdArray = null;
		Process process = null;
		String filePath = null;
		if (OS.isWindows()) {

			if (symphonyVersion.equals("1.x"))
				filePath = System.getProperty("user.home")
						+ "\\startSymphony.bat";
			else
				filePath = userPrefLocation + "/winstart.bat";

			cmdArray = new String[3];
			cmdArray[0] = "CMD.exe";
			cmdArray[1] = "/c";
			// The quotes keep a path containing spaces together as one argument to cmd /c.
			cmdArray[2] = "\"" + filePath + "\"";

			process = Runtime.getRuntime().exec(cmdArray);

		} else {

			if (OS.isOSX()) {
				if (symphonyVersion.equals("1.x")) {
					filePath = System.getProperty("user.home")
							+ "/startSymphony.sh";
				} else {
					filePath = userPrefLocation + "/startsym30.sh";
				}
			} else {
				if (symphonyVersion.equals("1.x")) {
					filePath = System.getProperty("user.home")
							+ "/startSymphony.sh";
				} else {
					filePath = System.getProperty("user.home")+ "/linstart.sh";
				}
			}
			String[] scmd = { "chmod", "+x", filePath };

			// chmod is started but not waited for; bash receives the file as an argument, so the
			// script runs whether or not its execute bit is set yet.
			Runtime.getRuntime().exec(scmd);
			String[] sscmd = { "bash", filePath };
			process = Runtime.getRuntime().exec(sscmd);
		}

		if (process != null) {
			StreamGobbler outGobbler = new StreamGobbler("stdin",
					process.getInputStream());
			StreamGobbler errorGobbler = new StreamGobbler("stderr",
					process.getErrorStream());
			outGobbler.start();
			errorGobbler.start();
			if (symphonyVersion.equals("3.x")) {
				if (OS.isWindows() || OS.isOSX()) {
					int ret = process.waitFor();
	
					if (ret != 0) {
						logger.warning("startOOoProcess is failed");
						
					}
				}
			}

		} else {
			logger.warning("startOOoProcess is failed");
			
		}
	}

	/**
	 * Resolves lib/<jarname> relative to this class's package via getResource and returns the URL
	 * path; a missing resource makes getResource return null, so this throws NullPointerException.
	 */
	public String getclasspth(String jarname) {

		String clsPath = null;
		clsPath = this.getClass().getResource("lib/" + jarname).getPath()
				.toString();
		// A file URL path on Windows starts with '/' before the drive, e.g. "/C:/x/lib/a.jar"
		// becomes "C:/x/lib/a.jar"; on other systems the slash is kept.
		if (OS.isWindows() && clsPath.startsWith("/"))
			clsPath = clsPath.substring(1);

		return clsPath;

	}

	/**
	 * Scans the platform's plug-ins folder under sfolderPath for the first directory, in listFiles
	 * order, whose name starts with one of two base prefixes, and returns the text after its first
	 * '_'; "prefix_1.2.3" gives "1.2.3". Returns "" when nothing matches or the folder can't be
	 * listed, and always sets symphonyVersion as a side effect.
	 */
	public String getPluginVersion(String sfolderPath) {

		String version = "";
		String jarName = "";
		if (OS.isWindows()) {

			File binDirectory = new File(sfolderPath
					+ "framework/shared/eclipse/plugins/");
			File[] files = binDirectory.listFiles();

			for (int i = 0; files != null && i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					jarName = file.getName();
					// find the Symphony base plug-in
					if (jarName
							.startsWith("com.ibm.productivity.tools.base.app.win32")
							|| jarName
									.startsWith("com.ibm.symphony.basis.base.win32")) {
						version = jarName.substring(jarName.indexOf('_') + 1);
						if (logger.isLoggable(Level.FINE))
							logger.fine("Version: " + version);
						break;
					}
				}
			}
		} else if (OS.isOSX()) {
			File binDirectory = new File(sfolderPath
					+ "MacOS/shared/eclipse/plugins/");
			File[] files = binDirectory.listFiles();

			for (int i = 0; files != null && i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					jarName = file.getName();
					// find the Symphony base plug-in
					if (jarName
							.startsWith("com.ibm.productivity.tools.base.app.macosx")
							|| jarName
									.startsWith("com.ibm.symphony.basis.base.macosx")) {
						version = jarName.substring(jarName.indexOf('_') + 1);
						break;
					}
				}
			}
		} else {
			File binDirectory = new File(sfolderPath
					+ "framework/shared/eclipse/plugins/");
			File[] files = binDirectory.listFiles();

			for (int i = 0; files != null && i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					jarName = file.getName();
					// find the Symphony base plug-in
					if (jarName
							.startsWith("com.ibm.productivity.tools.base.app.linux")
							|| jarName
									.startsWith("com.ibm.symphony.basis.base.linux")) {
						version = jarName.substring(jarName.indexOf('_') + 1);
						break;
					}
				}
			}
		}

		// jarName holds the matched directory name; when none matched, it holds the last directory
		// name seen, or "" if there was none. Only names starting with the prefix tested here give
		// 1.x; everything else, including "", gives 3.x.
		if (jarName.startsWith("com.ibm.productivity"))
			symphonyVersion = "1.x";
		else
			symphonyVersion = "3.x";

		return version;
	}

}
