/*
 * Collects diagnostic files into one zip archive. main runs a fixed sequence of steps. It sets up
 * logging, parses flags into static fields, and fills in default locations. It then loads a
 * properties file list (bundled or external), and expandPath turns each entry into concrete file
 * paths. writeFiles streams those paths into rcpLocation/deploy/installHistory. Every step reads
 * and writes the same static fields, so the order matters: expandPath and writeFiles need the
 * locations that finalizeArgs derives. Every failure ends through cleanupAndExit, which schedules
 * generated temporary files for deletion and then calls System.exit with one of the RC_ codes.
 */
package com.ibm.rcp.collectionutility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CollectionUtility {
	
	/**
	 * Passed as the source class name to every logp call so log records identify this class.
	 */
	private static String CLAZZ_NAME = CollectionUtility.class.getName();
	private static final String PKG_NAME = CollectionUtility.class.getPackage().getName();
	
	/**
	 * Named after the package; addLoggers detaches it from parent handlers and attaches its own
	 * console and file handlers, so output goes only where those handlers send it.
	 */
	public static Logger LOGGER = Logger.getLogger(PKG_NAME);
	
	/**
	 * Each of these flags consumes the following argument as its value in getCollectionUtilityArgs
	 * and is matched ignoring case; -tempDir is the exception and must match exactly.
	 */
	private static final String PRODUCTNAME = "-productName";
	private static final String PRODUCTVERSION = "-productVersion";
	private static final String INSTALLACTION = "-action";

	private static final String WORKSPACELOCATION = "-workspace";
	private static final String LOGLOCATION = "-logLocation";
	private static final String FILELISTLOCATION = "-fileListLocation";
	private static final String SHAREDLOCATION = "-sharedLocation";
	private static final String TEMPDIR = "-tempDir";

	/**
	 * Checked only by exact list membership in addLoggers before parsing, so -Verbose or -S in
	 * other casing are not recognised; the argument parser itself ignores these switches.
	 */
	private static final String VERBOSE = "-verbose";
	private static final String VERBOSE2 = "-v";
	
	private static final String SILENT = "-s";
	
	/**
	 * Used as the process exit status through cleanupAndExit: 1 for bad or missing arguments, 3
	 * for output directory or zip write failures, 4 for an unreadable file list.
	 */
	public static final int RC_SUCCESS = 0;
	public static final int RC_FAILURE_PARAMETERS = 1;
	public static final int RC_FAILURE = 2;
	public static final int RC_FAILURE_PERMISSIONS = 3;
	public static final int RC_FAILURE_FILELIST = 4;
	
	/**
	 * Shared run settings, null until set by the argument parser; finalizeArgs replaces null or
	 * empty values with defaults before anything reads them to build paths or the zip name.
	 */
	private static String productName = null;
	private static String productVersion = null;
	private static String installAction = null;
	private static String workspaceLocation = null;
	private static String logLocation = null;
	private static String fileListLocation = null;
	private static String tempDir = null;
	private static String sharedLocation = null;
	/**
	 * No command-line flag sets these two; finalizeArgs derives rcpLocation from where this class
	 * was loaded and installLocation from its parent directory.
	 */
	private static String installLocation = null;
	private static String rcpLocation = null;
	/**
	 * Absolute path of the utility's own log file in java.io.tmpdir; expandPath maps the
	 * collectionutility.xml key to it so that log is zipped too.
	 */
	private static String collectionLog = null;
	private static boolean verbose = false;
	/**
	 * When true the console formatter prefixes each message with its level, for example "INFO:
	 * Completed".
	 */
	private static boolean formatResults = false;
	
	/**
	 * Paths of files generated during expansion (list files and the environment store);
	 * cleanupAndExit marks each one still present for deletion. Being a set, a path added twice is
	 * deleted once.
	 */
	private static HashSet deleteList = new HashSet();
	
	/**
	 * Captured once at class load, so the temp probe file, the zip name and every later
	 * recomputation of the zip name in error messages share the same value.
	 */
	private static final String savedTimeStamp = String.valueOf(System.currentTimeMillis());
	
	/**
	 * Loggers come first so parsing errors are reported; finalizeArgs must follow parsing so
	 * defaults only fill gaps; expansion needs the finalized locations. Ending with
	 * cleanupAndExit(RC_SUCCESS) gives a zero exit status and removes generated temp files.
	 */
	public static void main(String[] args) {
		String _method = "main";
		// Add the appropriate loggers first
		addLoggers(args);
		// Then get the command line parameters
		getCollectionUtilityArgs(args);
		// Finalize the args
		finalizeArgs(args);
		// Then get the list of files to gather data from
		Properties unexpandedFileList = getFileList(fileListLocation);
		// Then expand the list of files
		Properties expandedFileList = expandPath(unexpandedFileList);
		// Then write the files/directories out to the zip file
		writeFiles(expandedFileList, getOutputZipName());
		LOGGER.logp(Level.INFO, CLAZZ_NAME, _method, "Completed");
		cleanupAndExit(RC_SUCCESS);
	}
	
	private static void addLoggers(String[] args) {
		String _method = "addLoggers";
		// Without this, records would also reach the root logger's default console handler and
		// print twice.
		LOGGER.setUseParentHandlers(false);
		if(args != null) {
			// Scans the raw arguments before the real parser runs, because the verbose and silent
			// switches must shape the handlers before anything else is logged.
			List argsList = Arrays.asList(args);
			if(argsList.contains(VERBOSE) || argsList.contains(VERBOSE2)) {
				CollectionUtility.setVerbose(true);
			}
			// -s suppresses only the console handler; the file handler below is still added, so
			// the full log is kept either way.
			if(!argsList.contains(SILENT)) {
				Handler console = new ConsoleHandler();
				class ConsoleFormatter extends Formatter {
					public String format(LogRecord record) {
						// A message that is exactly "\n" is printed as a bare blank line with no
						// level prefix; finalizeArgs logs such records as section separators.
						// getMessage is used raw, so parameters passed to logp do not appear in
						// console output.
						String output = new String("\n");
						if(!"\n".equals(record.getMessage())) {
							output = new StringBuffer().append(new String(
									(CollectionUtility.formatResults) ?
									new StringBuffer().append(record.getLevel()).append(": ").toString()
									: ""))
							.append(record.getMessage())
							.append("\n").toString();
						}
						// The stack trace goes straight to System.err instead of into the returned
						// string.
						if(record.getThrown() != null) {
							record.getThrown().printStackTrace();
						}
						return output;
					}
				};
				console.setFormatter(new ConsoleFormatter());
				LOGGER.addHandler(console);
				if(CollectionUtility.isVerbose()) {
					// Without -v or -verbose the console handler keeps its default level, so
					// FINEST detail reaches only the file log.
					console.setLevel(Level.FINEST);
				}
			}
		}
		try {
			String tempUtilityDir = System.getProperty("java.io.tmpdir");
			// Always java.io.tmpdir/collectionutility.xml; FileHandler writes XML records by
			// default, matching the name.
			setCollectionLog(new File(tempUtilityDir, "collectionutility.xml").getAbsolutePath());
			if(collectionLog != null) {
				Handler fileHandler = new FileHandler(collectionLog);
				fileHandler.setEncoding("UTF-8");
				LOGGER.addHandler(fileHandler);
				// The file handler accepts everything, so it keeps the full FINEST trace even when
				// the console shows less.
				fileHandler.setLevel(Level.ALL);
				LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, "Output file is: ", collectionLog);
			}
		} catch (SecurityException se) {
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, "Unable to log output to file", se);
		} catch (IOException ioe) {
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, "Unable to log output to file", ioe);
		}
		// The logger passes every record on, leaving each handler's own level to filter, so
		// handlers never miss records the logger would otherwise drop.
		LOGGER.setLevel(Level.FINEST);
	}
	
	/**
	 * Defaults are filled in dependency order. tempDir must be settled first because the workspace
	 * and log defaults derive from it. rcpLocation must be known before installLocation and
	 * sharedLocation, which are computed from its parent. The dump of settings at the end assumes
	 * every field has been resolved.
	 */
	@SuppressWarnings("resource")
	private static void finalizeArgs(String[] programArgs) {
		String _method = "finalizeArgs";
		LOGGER.finest("\n");
		// Set the temporary directory based on java.io.tmpdir if not provided
		if(tempDir == null) {
			setTempDir(new File(System.getProperty("java.io.tmpdir")).getAbsolutePath());
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("Using default temporary directory: ")
					.append(tempDir).toString());
		} else {
			// Probes a user-supplied temp directory by creating and deleting a file named after
			// the saved timestamp, for example 12345.tmp. Any failure exits with
			// RC_FAILURE_PARAMETERS.
			File tempTest = new File(tempDir, new StringBuffer()
					.append(savedTimeStamp).append(".tmp").toString());
			try {
				// createNewFile returns false if that file already exists, which is also treated
				// as unusable. A directory that does not exist throws IOException and lands in the
				// catch.
				if(tempTest.createNewFile()) {
					tempTest.delete();
				} else {
					LOGGER.info("\n");
					LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
							.append("Unable to create temporary directory in ")
							.append(tempDir).toString());
					cleanupAndExit(RC_FAILURE_PARAMETERS);
				}
			} catch (IOException ie) {
				LOGGER.info("\n");
				LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
						.append("Unable to write to ")
						.append(tempDir).toString());
				cleanupAndExit(RC_FAILURE_PARAMETERS);
			}
		}
		// Set the workspace location based on tempDir if not provided
		if((workspaceLocation == null) || "".equals(workspaceLocation)) {
			setWorkspaceLocation(tempDir);
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("Using default temporary directory for workspace: ")
					.append(workspaceLocation).toString());
		}
		// Set the log location based on tempDir if not provided
		if((logLocation == null) || "".equals(logLocation)) {
			// For example tempDir /tmp yields /tmp/rcp_install.log.
			setLogLocation(new File(tempDir, "rcp_install.log").getAbsolutePath());
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("Using default temporary directory for log location: ")
					.append(logLocation).toString());
		}
		// Use the internal file list if none was provided
		if(fileListLocation == null) {
			// The empty string tells getFileList to load the bundled filelist.properties resource
			// instead of opening a file.
			setFileListLocation("");
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, "Using default internal file list");
		}
		// Set the install action to unknown if not provided
		if((installAction == null) || "".equals(installAction)) {
			setInstallAction("unknown");
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, "No install action was specified");
		}
		// Set the product name to unknown if not provided, otherwise strip its spaces
		if((productName == null) || "".equals(productName)) {
			setProductName("unknown");
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, "No product name was specified");
		} else {
			// Spaces are removed because the name becomes the first part of the zip file name, for
			// example "My Product" becomes "MyProduct".
			setProductName(removeSpaces(productName));
		}
		// Set the product version to empty string if not provided
		if(productVersion == null) {
			// An empty version is left out of the zip name entirely, whereas null would be
			// appended as text, so it must not stay null.
			setProductVersion("");
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, "No product version was specified");
		}
		// Set the rcp location to the directory containing this code
		try {
			// The code source location is the jar or classes directory this class was loaded from;
			// its parent is taken, so /opt/app/rcp/utility.jar gives rcpLocation /opt/app/rcp.
			File currentLocation = new File(CollectionUtility.class.
					getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
			setRcpLocation(currentLocation.getAbsolutePath());
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("RCP directory was: ")
					.append(rcpLocation).toString());
		} catch (URISyntaxException e) {
			LOGGER.logp(Level.INFO, CLAZZ_NAME, _method,
					"Unable to detect rcp location - defaulting to temporary directory");
			// Only a malformed URI is handled here; the temp directory then stands in, and the
			// install and shared defaults below derive from it.
			setRcpLocation(tempDir);
		}
		// Set the installLocation - will normally be one directory above rcp_home normally
		if((installLocation == null) || "".equals(installLocation)) {
			// Continuing the example, rcpLocation /opt/app/rcp gives installLocation /opt/app.
			String installRelativeLocation = new File(rcpLocation).getParent();
			setInstallLocation(installRelativeLocation);
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("Install directory was: ")
					.append(installLocation).toString());
		}
		// Set the sharedLocation - will normally be one directory above rcp_home
		// under a shared directory normally
		if((sharedLocation == null) || "".equals(sharedLocation)) {
			// Continuing the example, this gives /opt/app/shared.
			String sharedRelativeLocation = new File(rcpLocation).getParent();
			sharedRelativeLocation = new File(sharedRelativeLocation, "shared").getAbsolutePath();
			setSharedLocation(sharedRelativeLocation);
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("Shared directory was: ")
					.append(sharedLocation).toString());
		}
		LOGGER.finest("\n");
		// Output the command line for debugging
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, "Command line:");
		// Each raw argument is logged with a one-based index, including the values consumed by
		// flags.
		for(int i = 0; i < programArgs.length; i++) {
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("Argument ").append(i + 1).append(" = ").append(programArgs[i]).toString());
		}
		LOGGER.finest("\n");
		// Output the setting for debugging purposes
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Product Name: ").append(productName).toString());
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Product Version: ").append(productVersion).toString());
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Install Action: ").append(installAction).toString());
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Workspace Location: ").append((workspaceLocation != null) ? workspaceLocation : "not set").toString());
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("RCP Location: ").append((rcpLocation != null) ? rcpLocation : "not set").toString());
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Shared Location: ").append((sharedLocation != null) ? sharedLocation : "not set").toString());
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Install Location: ").append((installLocation != null) ? installLocation : "not set").toString());
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Log Location: ").append((logLocation != null) ? logLocation : "not set").toString());
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Temporary Directory: ").append((tempDir != null) ? tempDir : "not set").toString());
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Properties Location: ").append((fileListLocation != null) ? fileListLocation : "not set").toString());
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Verbose: ").append((CollectionUtility.isVerbose()) ? "true" : "false").toString());
	}
	
	/**
	 * Walks the arguments once; a recognised flag advances i to take the next argument as its
	 * value, so that value is never examined as a flag itself. Unrecognised arguments, including
	 * -v and -s, are ignored, and a repeated flag keeps its last value. A flag given as the final
	 * argument makes args[++i] throw, which is reported as a missing parameter naming that flag
	 * before exiting with RC_FAILURE_PARAMETERS.
	 */
	private static void getCollectionUtilityArgs(String[] args) {
		String _method = "getCollectionUtilityArgs";
		LOGGER.entering(CLAZZ_NAME, "getCollectionUtilityArgs");
		String arg = null;
		try {
			for(int i = 0; i < args.length; i++) {
				arg = args[i];
				if(arg.equalsIgnoreCase(PRODUCTNAME)) {
					setProductName(args[++i]);
				}
				if(arg.equalsIgnoreCase(PRODUCTVERSION)) {
					setProductVersion(args[++i]);
				}
				if(arg.equalsIgnoreCase(INSTALLACTION)) {
					setInstallAction(args[++i]);
				}
				if(arg.equalsIgnoreCase(WORKSPACELOCATION)) {
					setWorkspaceLocation(args[++i]);
				}
				if(arg.equalsIgnoreCase(LOGLOCATION)) {
					setLogLocation(args[++i]);
				}
				if(arg.equalsIgnoreCase(SHAREDLOCATION)) {
					setSharedLocation(args[++i]);
				}
				if(arg.equalsIgnoreCase(FILELISTLOCATION)) {
					setFileListLocation(args[++i]);
				}
				// Case-sensitive, unlike the other flags: "-TEMPDIR value" is ignored and its
				// value treated as an unknown argument.
				if(arg.equals(TEMPDIR)) {
					setTempDir(args[++i]);
				}
			}
		} catch (ArrayIndexOutOfBoundsException aie) {
			LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
					.append("Missing parameter for ")
					.append(arg).toString());
			cleanupAndExit(RC_FAILURE_PARAMETERS);
		}
		LOGGER.exiting(CLAZZ_NAME, "getCollectionUtilityArgs");
	}
	
	/**
	 * Requires finalizeArgs to have run so productVersion is non-null. For example MyProduct,
	 * version 8.5, action install and timestamp 12345 give MyProduct_8.5_install_12345.zip; an
	 * empty version gives MyProduct_install_12345.zip.
	 */
	private static String getOutputZipName() {
		String _method = "getOutputZipName";
		LOGGER.entering(CLAZZ_NAME, "getOutputZipName");
		String outputZipName = new StringBuffer()
				.append(productName).append("_")
				.append((!"".equals(productVersion)) ? new StringBuffer().append(productVersion).append("_").toString() : "")
				.append(installAction).append("_")
				.append(savedTimeStamp)
				.append(".zip").toString();
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Output zip file: ").append(outputZipName).toString());
		LOGGER.exiting(CLAZZ_NAME, _method, outputZipName);
		return outputZipName;
	}
	
	/**
	 * Writes the zip into rcpLocation/deploy/installHistory. Only the values of the expanded
	 * properties are used, visited in Properties enumeration order rather than key order. Files
	 * that cannot be opened are skipped, and a path whose normalized entry name is already stored
	 * is skipped too. A fixed info.txt entry is appended last. Any IOException while writing exits
	 * with RC_FAILURE_PERMISSIONS.
	 */
	private static void writeFiles(Properties files, String outputZipName) {
		String _method = "writeFiles";
		LOGGER.entering(CLAZZ_NAME, "writeFiles");
		ZipOutputStream zipStream = null;
		FileInputStream inputStream = null;
		try {
			File installHistoryDir = new File(rcpLocation, "deploy");
			installHistoryDir = new File(installHistoryDir, "installHistory");
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("Install history path: ")
					.append(installHistoryDir).toString());
			if(!installHistoryDir.exists()) {
				// mkdirs also creates a missing deploy parent; failure exits with
				// RC_FAILURE_PERMISSIONS before any zip is opened.
				boolean createdDirs = installHistoryDir.mkdirs();
				if(!createdDirs) {
					LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
							.append("Unable to create directory ")
							.append(installHistoryDir).toString());
					cleanupAndExit(RC_FAILURE_PERMISSIONS);
				}
			} else {
				LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
						.append("Directory ")
						.append(installHistoryDir)
						.append(" already exists - no need to create").toString());
			}
			File newZipFile = new File(installHistoryDir, outputZipName);
			// An existing zip with the same name would be overwritten, but the timestamp in the
			// name makes names differ between runs.
			zipStream = new ZipOutputStream(new FileOutputStream(newZipFile));
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("Created new zip stream for ").append(newZipFile.getAbsolutePath())
					.toString());
			// Tracks normalized entry names because ZipOutputStream rejects a duplicate entry name
			// with an exception, which would otherwise abort the whole archive; two different
			// source paths can normalize to the same name.
			ArrayList zipTableEntries = new ArrayList();
			for (Enumeration fileList = files.elements(); fileList.hasMoreElements();) {
				String fileLocation = (String) fileList.nextElement();
				try {
					// Entries that are directories (dir. keys include them) also fail to open and
					// are skipped this way, so only regular files end up in the archive.
					inputStream = new FileInputStream(fileLocation);
					LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
							.append("Opening input stream for ").append(fileLocation).toString());
				} catch (FileNotFoundException fnfe) {
					// No need to throw as the file may not exist
					LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
							.append("Skipping missing file: ").append(fileLocation).toString());
					continue;
				}
				// Normalize the entry for the zip file before adding
				String zipFileLocationEntry = normalizeZipEntryPath(fileLocation);
				// Check to see if the normalized entry has already been stored
				if(zipTableEntries.contains(zipFileLocationEntry)) {
					LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
							.append("Skipping already stored file: ").append(fileLocation).toString());
					continue;
				} else {
					zipTableEntries.add(zipFileLocationEntry);
					// The entry is opened only after the source opened successfully, so a missing
					// file never leaves an empty entry behind.
					zipStream.putNextEntry(new ZipEntry(zipFileLocationEntry));
					LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
							.append("Zip table entry created for ").append(zipFileLocationEntry).toString());
				}
				// Copies in 4096-byte chunks; read returns -1 at end of file, which stops the
				// loop.
				byte[] buf = new byte[4096];
				int len;
				while ((len = inputStream.read(buf)) > 0) {
					zipStream.write(buf, 0, len);
				}
				LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
						.append("Zip entry for ").append(zipFileLocationEntry).append(" completed").toString());
				// Each entry must be closed before the next putNextEntry.
				zipStream.closeEntry();
				inputStream.close();
				LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
						.append("Streams closed for ").append(fileLocation).toString());
			}
			// Add info key at end
			zipStream.putNextEntry(new ZipEntry("info.txt"));
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, "Zip table entry created for info.txt");
			// Encoded with the platform default charset.
			zipStream.write(new String("This file contains critical provisioning debugging " +
					"information.  Please do not remove this file unless directed to by an IBM " +
					"representative.").getBytes());
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, "Zip entry for info.txt completed");
			zipStream.closeEntry();
			// Finish zip file with stream close
			zipStream.close();
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("Zip file ").append(newZipFile.getAbsolutePath()).append(" completed")
					.toString());
		} catch (IOException e) {
			// Recomputing the name gives the same value as the one used to create the file,
			// because the timestamp is fixed.
			LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
					.append("Failure occured while writing zip file ")
					.append(getOutputZipName()).toString());
			cleanupAndExit(RC_FAILURE_PERMISSIONS);
		} finally {
			// Cleanup resources here
			if(zipStream != null) {
				try {
					zipStream.close();
				} catch (IOException e) {
					LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
							.append("Unable to close zip file ")
							.append(getOutputZipName()).toString(), e);
				}
			}
			// inputStream still refers to the last opened source if an exception interrupted its
			// copy, so it is closed here.
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
							.append("Unable to close input file ")
							.append(getOutputZipName()).toString(), e);
				}
			}
		}
		LOGGER.exiting(CLAZZ_NAME, "writeFiles");
	}
	
	/**
	 * Turns an absolute path into a relative entry under colutil/. For example C:\Users\a\log.txt
	 * becomes Users\a\log.txt, then colutil/Users/a/log.txt, and /var/log/a.log becomes
	 * colutil/var/log/a.log. A null input returns null.
	 */
	private static String normalizeZipEntryPath(String fileLocation) {
		String _method = "normalizeZipEntryPath";
		// Avoid JVM exception and return null
		if(null == fileLocation) {
			return null;
		}
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Path name before normalization ").append(fileLocation).toString());
		// Remove a Windows-style drive letter and the separator following it
		String zipFileLocationEntry = fileLocation.replaceFirst("\\A\\p{Alpha}:[\\\\,/]", "");
		// Remove / from the beginning
		if(zipFileLocationEntry.startsWith("/")) {
			zipFileLocationEntry = zipFileLocationEntry.substring(1);
		}
		// Temporary conversion back to Tmp directory
		zipFileLocationEntry = zipFileLocationEntry.replace("-Tmp-", "Tmp");
		// Next we prefix the entry with the colutil directory
		zipFileLocationEntry = new StringBuffer()
				.append("colutil").append(File.separator)
				.append(zipFileLocationEntry).toString();
		// Finally remap \ to / for storing in zip file
		zipFileLocationEntry = zipFileLocationEntry.replaceAll("\\\\", "/");
		return zipFileLocationEntry;
	}
	
	/**
	 * Builds a new Properties of concrete paths from the raw file list. Output keys are either the
	 * original key or, for wildcard and dir. entries, key.0, key.1 and so on; only the values
	 * matter to writeFiles. Keys that fail a step are logged and left out rather than stopping the
	 * run. Generated list and environment files are recorded in deleteList.
	 */
	private static Properties expandPath(Properties unexpandedProperties) {
		String _method = "expandPath";
		Properties expandedProperties = new Properties();
		final String BEGIN_PROPERTY_EXPANSION_DELIMITER = "${";
		final String END_PROPERTY_EXPANSION_DELIMITER = "}";
		// For example ${rcp.home}; each token below is replaced with the matching finalized
		// location.
		final String rcpSubstitution = new StringBuffer().append(BEGIN_PROPERTY_EXPANSION_DELIMITER).append("rcp.home").append(END_PROPERTY_EXPANSION_DELIMITER).toString();
		final String installSubstitution = new StringBuffer().append(BEGIN_PROPERTY_EXPANSION_DELIMITER).append("install.dir").append(END_PROPERTY_EXPANSION_DELIMITER).toString();
		final String workspaceSubstitution = new StringBuffer().append(BEGIN_PROPERTY_EXPANSION_DELIMITER).append("workspace.location").append(END_PROPERTY_EXPANSION_DELIMITER).toString();
		final String sharedSubstitution = new StringBuffer().append(BEGIN_PROPERTY_EXPANSION_DELIMITER).append("shared.dir").append(END_PROPERTY_EXPANSION_DELIMITER).toString();
		final String tempSubstitution = new StringBuffer().append(BEGIN_PROPERTY_EXPANSION_DELIMITER).append("temp.dir").append(END_PROPERTY_EXPANSION_DELIMITER).toString();
		// Only the opening part ${env. is fixed; the variable name and closing brace are found per
		// value.
		final String envSubstitution = new StringBuffer().append(BEGIN_PROPERTY_EXPANSION_DELIMITER).append("env.").toString();
		for (Enumeration keyList = unexpandedProperties.keys(); keyList.hasMoreElements();) {
			String key = (String) keyList.nextElement();
			String unexpandedProperty = (String) unexpandedProperties.get(key);
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("Processing key ").append(key).append(" with unexpanded property ").append(unexpandedProperty)
					.toString());
			// Handle special properties first
			if("collectionutility.xml".equals(key)) {
				expandedProperties.setProperty(key, collectionLog);
				continue;
			}
			if("log.location".equals(key)) {
				expandedProperties.setProperty(key, logLocation);
				continue;
			}
			// Handle normal properties
			if ((unexpandedProperty.indexOf(BEGIN_PROPERTY_EXPANSION_DELIMITER) == -1) && 
					(unexpandedProperty.indexOf("*") == -1) && 
					(!key.startsWith("dir.")) &&
					(!key.startsWith("env.")) &&
					(!key.startsWith("list.")) &&
					(!key.startsWith("fulllist.")) &&
					(!key.startsWith("parse."))) {
				expandedProperties.setProperty(key, unexpandedProperty);
			} else if (((unexpandedProperty.indexOf(BEGIN_PROPERTY_EXPANSION_DELIMITER) != -1) &&
					(unexpandedProperty.indexOf(END_PROPERTY_EXPANSION_DELIMITER) == -1))) {
				LOGGER.logp(Level.WARNING, CLAZZ_NAME, _method, new StringBuffer()
						.append("Skipping key due to missing closing substitution bracket: ").append(key)
						.toString());
			} else {
				// String.replace substitutes every occurrence literally, so a value may use the
				// same token more than once.
				String expandedProperty = unexpandedProperty.replace(rcpSubstitution, getRcpLocation());
				expandedProperty = expandedProperty.replace(workspaceSubstitution, getWorkspaceLocation());
				expandedProperty = expandedProperty.replace(sharedSubstitution, getSharedLocation());
				expandedProperty = expandedProperty.replace(installSubstitution, getInstallLocation());
				expandedProperty = expandedProperty.replace(tempSubstitution, getTempDir());
				// Expand an environment variable reference
				int environmentLocation = expandedProperty.indexOf(envSubstitution);
				if(environmentLocation != -1) {
					String environmentKey = expandedProperty.substring(environmentLocation + envSubstitution.length(), expandedProperty.indexOf(END_PROPERTY_EXPANSION_DELIMITER, environmentLocation));
					if(environmentKey != null) {
						String environmentValue = System.getenv(environmentKey);
						if(environmentValue != null) {
							String fullEnvironmentKey = new StringBuffer()
									.append(envSubstitution).append(environmentKey).append(END_PROPERTY_EXPANSION_DELIMITER)
									.toString();
							expandedProperty = expandedProperty.replace(fullEnvironmentKey, environmentValue);
						} else {
							LOGGER.logp(Level.WARNING, CLAZZ_NAME, _method, new StringBuffer()
									.append("Unable to read environment variable ")
									.append(environmentKey).append(" for key: ").append(key)
									.toString());
							continue;
						}
					}
				}
				// Any ${ left at this point is an unknown token or a second environment reference,
				// so the key is skipped instead of passing an unresolved path on.
				if (expandedProperty.indexOf(BEGIN_PROPERTY_EXPANSION_DELIMITER) == -1) {
					LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
							.append("Key ").append(key).append(" expanded property ").append(expandedProperty).toString());
					// Process wildcard file filter
					if (expandedProperty.indexOf("*") != -1) {
						List filesToFilter = getFilteredListOfFiles(new File(expandedProperty));
						if(filesToFilter != null) {
								int i = 0;
								for(Iterator iterator = filesToFilter.iterator(); iterator.hasNext(); i++) {
									String fileLocation = ((File)iterator.next()).getAbsolutePath();
									expandedProperties.setProperty(new StringBuffer()
											.append(key).append(".").append(i).toString(), fileLocation);
							}
						} else {
							LOGGER.logp(Level.WARNING, CLAZZ_NAME, _method, new StringBuffer()
									.append("Skipping invalid file filter for key: ").append(key)
									.toString());
						}
					} else if (key.startsWith("dir.")) {
						// dir. keys recurse, include subdirectories and drop dump files from log
						// directories; each result gets its own numbered key.
						List filesToGather = getListOfFiles(new File(expandedProperty), true, true, true);
						if(filesToGather != null) {
								int i = 0;
								for(Iterator iterator = filesToGather.iterator(); iterator.hasNext(); i++) {
									String fileLocation = ((File)iterator.next()).getAbsolutePath();
									expandedProperties.setProperty(new StringBuffer()
											.append(key).append(".").append(i).toString(), fileLocation);
							}
						} else {
							LOGGER.logp(Level.WARNING, CLAZZ_NAME, _method, new StringBuffer()
									.append("Skipping invalid directory for key: ").append(key)
									.toString());
						}
					} else if (key.startsWith("list.")) {
						// list. keys zip a generated text file listing the directory's direct
						// children, not the children themselves; the file is marked for deletion.
						List filesToGather = getListOfFiles(new File(expandedProperty), false, false, false);
						if(filesToGather != null) {
							expandedProperty = generateListFile(key, filesToGather);
							if(expandedProperty != null) {
								expandedProperties.setProperty(key, expandedProperty);
								deleteList.add(expandedProperty);
							} else {
								LOGGER.logp(Level.WARNING, CLAZZ_NAME, _method, new StringBuffer()
										.append("Skipping invalid list file directory for key: ").append(key)
										.toString());
							}
						} else {
							LOGGER.logp(Level.WARNING, CLAZZ_NAME, _method, new StringBuffer()
									.append("Skipping invalid list directory for key: ").append(key)
									.toString());
						}
					} else if (key.startsWith("fulllist.")) {
						// fulllist. keys list recursively, subdirectories included and dump files
						// kept, in a generated file that is zipped and later deleted.
						List filesToGather = getListOfFiles(new File(expandedProperty), true, true, false);
						if(filesToGather != null) {
							expandedProperty = generateListFile(key, filesToGather);
							if(expandedProperty != null) {
								expandedProperties.setProperty(key, expandedProperty);
								deleteList.add(expandedProperty);
							} else {
								LOGGER.logp(Level.WARNING, CLAZZ_NAME, _method, new StringBuffer()
										.append("Skipping invalid fulllist file directory for key: ").append(key)
										.toString());
							}
						} else {
							LOGGER.logp(Level.WARNING, CLAZZ_NAME, _method, new StringBuffer()
									.append("Skipping invalid fulllist directory for key: ").append(key)
									.toString());
						}
					} else if("env.store".equals(key)) {
						// The expanded value is the path where the environment dump is written;
						// that file is zipped and then marked for deletion.
						boolean generateEnvironmentStoreFile = generateEnvironmentStoreFile(expandedProperty);
						if(generateEnvironmentStoreFile) {
							expandedProperties.setProperty(key, expandedProperty);
							deleteList.add(expandedProperty);
						} else {
							LOGGER.logp(Level.WARNING, CLAZZ_NAME, _method, new StringBuffer()
									.append("Unable to gather and store environment data for key: ").append(key)
									.toString());
						}
					} else if("parse.rcplauncher.log".equals(key)) {
						// The value is a launcher log; it is replaced by the path read from that
						// log, so the referenced file is zipped rather than the log.
						expandedProperty = getJvmPropertiesLocation(expandedProperty);
						if(expandedProperty != null) {
							expandedProperties.setProperty(key, expandedProperty);
						} else {
							LOGGER.logp(Level.WARNING, CLAZZ_NAME, _method, new StringBuffer()
									.append("Skipping unparsable entry: ").append(key)
									.toString());
						}
					}else {
						expandedProperties.setProperty(key, expandedProperty);
					}
				} else {
					LOGGER.logp(Level.WARNING, CLAZZ_NAME, _method, new StringBuffer()
							.append("Skipping unknown expansion parameter for key: ").append(key)
							.toString());
				}
			}
		}
		return expandedProperties;
	}
	
	private static void cleanupAndExit(int returnCode) {
		// deleteOnExit runs at JVM shutdown, which System.exit starts right after, so generated
		// files go away on success and on every failure path. Files already gone are skipped.
		for (Iterator tempListIterator = deleteList.iterator(); tempListIterator.hasNext();) {
			File fileToDelete = new File((String)tempListIterator.next());
			if(fileToDelete.exists()) {
				fileToDelete.deleteOnExit();
			}
		}
		System.exit(returnCode);
	}
	
	/**
	 * Splits on the space character only, so tabs survive. For example "My  Prod uct" becomes
	 * "MyProduct", and an all-space or empty input gives "".
	 */
	private static String removeSpaces(String stringWithSpace) {
		String stringWithoutSpace = "";
		StringTokenizer st = new StringTokenizer(stringWithSpace, " ", false);
		while(st.hasMoreElements()) {
			stringWithoutSpace = new StringBuffer()
					.append(stringWithoutSpace)
					.append(st.nextElement()).toString();
		}
		return stringWithoutSpace;
	}
	
	/**
	 * An empty location loads the bundled resource from the classpath; any other value is opened
	 * as a file. A missing file, an absent resource or a load error each exit with
	 * RC_FAILURE_FILELIST, so callers always get a loaded list back.
	 */
	private static Properties getFileList(String fileListLocation) {
		String _method = "getFileList";
		Properties fileListProperties = new Properties();
		InputStream inputStream = null;
		if("".equals(fileListLocation)) {
			inputStream = CollectionUtility.class.
					getResourceAsStream("/com/ibm/rcp/collectionutility/filelist.properties");
		} else {
			try {
				inputStream = new FileInputStream(fileListLocation);
			} catch (FileNotFoundException fnfe) {
				LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
						.append("Unable to locate file list: ").append(fileListLocation).toString(),
						fnfe);
				cleanupAndExit(CollectionUtility.RC_FAILURE_FILELIST);
			}
		}
		if(null == inputStream) {
			LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
					.append("Unable to read file list: ").append(fileListLocation).toString());
			cleanupAndExit(CollectionUtility.RC_FAILURE_FILELIST);
		}
		else {
			try {
				// Properties.load reads the stream as ISO-8859-1 with backslash escapes, so
				// Windows paths in the list need doubled backslashes.
				fileListProperties.load(inputStream);
			} catch (IOException e) {
				LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
						.append("Unable to read file list: ").append(fileListLocation).toString(),
						e);
				cleanupAndExit(CollectionUtility.RC_FAILURE_FILELIST);
			} finally {
				if(inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ioe) {
						LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
								.append("Unable to close file list: ").append(fileListLocation).toString(),
								ioe);
					}
				}
			}
		}
		return fileListProperties;
	}
	
	/**
	 * Only the last path component may hold wildcards; the parent directory is taken literally.
	 * Each * becomes .* and other characters go into the regex as they are, and file names are
	 * lower-cased before matching. No match or an unreadable directory gives an empty list.
	 */
	private static List getFilteredListOfFiles(File wildPath) {
			String _method = "getFilteredListOfFiles";
			File dir = wildPath.getParentFile();
			String wildName = wildPath.getName();
			final String wildExpression = wildName.replaceAll("\\*", ".*");
			FilenameFilter fileFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					LOGGER.logp(Level.FINEST, CLAZZ_NAME, "getFilteredListOfFiles", new StringBuffer()
							.append(new StringBuffer()
							.append("Comparing file ").append(name).append(" for ").append(dir).toString())
							.toString());
					return name.toLowerCase().matches(wildExpression);
				}};
			List result = new ArrayList();
			File[] filteredFiles = dir.listFiles(fileFilter);
			if ((filteredFiles != null) && (filteredFiles.length > 0)) {
				result.addAll(Arrays.asList(filteredFiles));
			}
			return result;
	}
	
	private static List getListOfFiles(File dir, boolean recursive, boolean includeDir, boolean filterJavaCore) {
		String _method = "getListOfFiles";
		// Excludes JVM dump files by prefix and suffix, for example javacore1.txt, heapdump.phd or
		// core.dmp, so large dumps in log directories are not collected.
		final FilenameFilter	javaCoreFileFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				LOGGER.logp(Level.FINEST, CLAZZ_NAME, "getListOfFiles", new StringBuffer()
						.append(new StringBuffer()
						.append("Checking to see if file ").append(name).append(" is a java core file in ").append(dir).toString())
						.toString());
				return !((name.startsWith("javacore") && name.endsWith(".txt")) ||
						(name.startsWith("heapdump") && name.endsWith(".phd")) ||
						(name.startsWith("core") && name.endsWith(".dmp")) ||
						(name.startsWith("Snap") && name.endsWith(".trc")) ||
						(name.startsWith("IEOOP") && name.endsWith(".dmp")));
			}
		};
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Passed in dir ").append(dir)
				.append(" recursive ").append(recursive)
				.append(" includeDir ").append(includeDir)
				.append(" filterJavaCore ").append(filterJavaCore).toString());
		List result = new ArrayList();
		File[] topDirList = null;
		// Dump filtering applies only when requested and the directory is the workspace logs
		// directory, matched by equality, or any path containing systemdata/logs, matched by
		// substring. So nested directories below systemdata/logs are filtered, but subdirectories
		// of the workspace logs directory are not.
		if (filterJavaCore && 
				((dir.getAbsolutePath().indexOf(new File("systemdata", "logs").getPath()) != -1) || 
						dir.getAbsolutePath().equals(new File(getWorkspaceLocation(), "logs").getAbsolutePath()))) {
			LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
					.append("Filtering java core files from top level workspace logs directory").toString());
			topDirList = dir.listFiles(javaCoreFileFilter);
		} else {
			topDirList = dir.listFiles();
		}
		// listFiles gives null when the path is not a directory or cannot be read; callers treat
		// null as an invalid entry and skip the key.
		if(null == topDirList) {
			return null;
		}
		List filesDirs = Arrays.asList(topDirList);
		for (int i = 0; i < filesDirs.size(); i++) {
			File file = (File)filesDirs.get(i);
			if (recursive && file.isDirectory()) {
				// Under rcpLocation, subdirectories whose path contains installHistory or extras
				// are not entered. Otherwise archives written there by earlier runs would be
				// collected again. Matching is by substring, so any path containing these words is
				// skipped.
				if ((dir.getAbsolutePath().indexOf(rcpLocation) != -1) && 
						((file.getAbsolutePath().indexOf("installHistory") != -1) || 
						(file.getAbsolutePath().indexOf("extras") != -1))) {
					LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
							.append("Skipping installHistory/extras dir").toString());
				} else {
					// Recursion keeps the same flags; a directory's contents are added before the
					// directory itself when includeDir is set.
					List searchList = getListOfFiles(file, recursive, includeDir, filterJavaCore);
					if(searchList != null) {
						result.addAll(searchList);
					}
					if (includeDir) {
						result.add(file);
						LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
								.append("Including file ").append(file).append(" for ").append(dir).toString());
					}
				}
			} else {
				// Plain files always land here, and so do subdirectories when not recursive, so a
				// list. file names them as entries without descending into them.
				result.add(file);
			}
		}
		return result;
	}
	
	/**
	 * Writes each file's absolute path on its own line to tempDir/<key>, for example
	 * /tmp/list.plugins, replacing any earlier file of that name. Returns that path, or null if it
	 * cannot be written. PrintStream records write errors instead of throwing, so only opening or
	 * closing failures reach the catch.
	 */
	private static String generateListFile(String name, List files) {
		String _method = "generateListFile";
		String listFileLocation = new File(tempDir, name).getAbsolutePath();
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Generating list file ").append(listFileLocation).append(" for ").append(name)
				.toString());
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(listFileLocation);
			PrintStream printStream = new PrintStream(outputStream);
			for (Iterator fileNames = files.iterator(); fileNames.hasNext();) {
				String filePath = ((File)fileNames.next()).getAbsolutePath();
				printStream.println(filePath);
				LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
						.append("Added file ").append(filePath).append(" for ").append(name)
						.toString());
			}
			outputStream.close();
		} catch (IOException ioe1) {
			LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
					.append("Unable to write to file: ").append(listFileLocation).toString(),
					ioe1);
			return null;
		} finally {
			if(outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ioe1) {
					LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
							.append("Unable to close list file: ").append(listFileLocation).toString(),
							ioe1);
				}
			}
		}
		return listFileLocation;
	}
	
	/**
	 * Scans the log line by line and returns the text between the first pair of double quotes
	 * after the first "jvm.properties" on the line. For example, from "load jvm.properties from
	 * "/opt/rcp/jvm.properties"" it returns /opt/rcp/jvm.properties. A missing file or no matching
	 * line returns null.
	 */
	private static String getJvmPropertiesLocation(String rcpLauncherLog) {
		String _method = "getJvmPropertiesLocation";
		FileReader inputReader = null;
		BufferedReader bufferedReader = null;
		String jvmPropertiesLocation = null;
		String key = "jvm.properties";
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Parsing file ").append(rcpLauncherLog).append(" for ").append(key)
				.toString());
		if((new File(rcpLauncherLog).exists())) {
			try {
				String entry = null;
				inputReader = new FileReader(rcpLauncherLog);
				bufferedReader = new BufferedReader(inputReader);
				while((entry = bufferedReader.readLine()) != null) {
					if (entry.contains(key) && entry.contains("\"")) {
						int locationOfPropKey = entry.indexOf(key) + key.length();
						int locationOfFirstQuote = locationOfPropKey + entry.substring(locationOfPropKey).indexOf("\"")
								+ "\"".length();
						// When no closing quote follows, indexOf yields -1 and this index lands
						// one below the start, so the greater-than test rejects the line and
						// scanning continues.
						int locationOfSecondQuote = locationOfFirstQuote + entry.substring(locationOfFirstQuote).indexOf("\"");
						if ((locationOfFirstQuote != -1) && (locationOfSecondQuote != -1)) {
							if (locationOfSecondQuote > locationOfFirstQuote) {
								jvmPropertiesLocation = entry.substring(locationOfFirstQuote,
										locationOfSecondQuote);
								break;
							}
						}
					}
				}
				if(null == jvmPropertiesLocation) {
					LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
							.append("Skipping missing value for parse: ")
							.append(key).toString());
				}
			} catch (IOException ioe) {
				LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
						.append("Unable to parse file: ")
						.append(rcpLauncherLog).toString(),
						ioe);
				return null;
			} finally {
				try {
					if (bufferedReader != null) {
						bufferedReader.close();
					}	
				} catch (IOException ioe) {
					LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
							.append("Unable to close buffered reader for file: ")
							.append(rcpLauncherLog).toString(),
							ioe);
				}
				try {
					if (inputReader != null) {
						inputReader.close();
					}
				} catch (IOException ioe) {
					LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
							.append("Unable to close input reader for file: ")
							.append(rcpLauncherLog).toString(),
							ioe);
				}
			}	
		} else {
			// Skip if we can't parse the file
			LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
					.append("Skipping invalid file to parse: ")
					.append(rcpLauncherLog).toString());
		}
		return jvmPropertiesLocation;
	}
	
	/**
	 * Copies every environment variable into a Properties object and stores it at the given path
	 * with a header comment. Properties.store also adds a timestamp comment and escapes
	 * non-Latin-1 characters. Returns true only when storing and the first close both succeed; the
	 * existing file is truncated either way.
	 */
	private static boolean generateEnvironmentStoreFile(String name) {
		String _method = "generateEnvironmentStoreFile";
		File environmentStoreFileLocation = new File(name);
		LOGGER.logp(Level.FINEST, CLAZZ_NAME, _method, new StringBuffer()
				.append("Generating list file ").append(environmentStoreFileLocation).append(" for ").append(name)
				.toString());
		boolean success = false;
		Map environmentMap = System.getenv();
		Properties environmentStoreProperties = new Properties();
		environmentStoreProperties.putAll(environmentMap);
    FileOutputStream fos = null;
    try {
        environmentStoreFileLocation.createNewFile();
        fos = new FileOutputStream(environmentStoreFileLocation);
        environmentStoreProperties.store(fos, "This file contains the environment variables at the time of execution");
        fos.close();
        success = true;
    } catch (IOException ioe) {
    	LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
					.append("Unable to write to file: ").append(environmentStoreFileLocation).toString(),
					ioe);
    } finally {
			try {
				if(fos != null) {
					fos.close();
				}
			} catch (IOException ioe) {
	    	LOGGER.logp(Level.SEVERE, CLAZZ_NAME, _method, new StringBuffer()
						.append("Unable to close file: ").append(environmentStoreFileLocation).toString(),
						ioe);
			}
    }
		return success;
	}
	
	/**
	 * Plain accessors on the shared static settings with no validation. A setter called after
	 * finalizeArgs changes what expandPath, writeFiles and the zip name see.
	 */
	public static String getProductName() {
		return productName;
	}

	public static void setProductName(String productName) {
		CollectionUtility.productName = productName;
	}

	public static String getProductVersion() {
		return productVersion;
	}

	public static void setProductVersion(String productVersion) {
		CollectionUtility.productVersion = productVersion;
	}

	public static String getInstallAction() {
		return installAction;
	}

	public static void setInstallAction(String installAction) {
		CollectionUtility.installAction = installAction;
	}

	public static String getWorkspaceLocation() {
		return workspaceLocation;
	}

	public static void setWorkspaceLocation(String workspaceLocation) {
		CollectionUtility.workspaceLocation = workspaceLocation;
	}

	public static String getLogLocation() {
		return logLocation;
	}

	public static void setLogLocation(String logLocation) {
		CollectionUtility.logLocation = logLocation;
	}

	public static String getSharedLocation() {
		return sharedLocation;
	}

	public static void setSharedLocation(String sharedLocation) {
		CollectionUtility.sharedLocation = sharedLocation;
	}

	public static String getInstallLocation() {
		return installLocation;
	}

	public static void setInstallLocation(String installLocation) {
		CollectionUtility.installLocation = installLocation;
	}

	public static String getTempDir() {
		return tempDir;
	}

	public static void setTempDir(String tempDir) {
		CollectionUtility.tempDir = tempDir;
	}

	public static boolean isVerbose() {
		return verbose;
	}

	public static void setVerbose(boolean verbose) {
		CollectionUtility.verbose = verbose;
	}

	public static String getRcpLocation() {
		return rcpLocation;
	}

	public static void setRcpLocation(String rcpLocation) {
		CollectionUtility.rcpLocation = rcpLocation;
	}

	/**
	 * An empty string here means the bundled file list; a null value is replaced by the empty
	 * string in finalizeArgs.
	 */
	public static void setFileListLocation(String fileListLocation) {
		CollectionUtility.fileListLocation = fileListLocation;
	}

	public static String getFileListLocation() {
		return fileListLocation;
	}

	public static String getCollectionLog() {
		return collectionLog;
	}

	/**
	 * Set by addLoggers before the file handler is created; expandPath later reads it for the
	 * collectionutility.xml key.
	 */
	public static void setCollectionLog(String collectionLog) {
		CollectionUtility.collectionLog = collectionLog;
	}

}
