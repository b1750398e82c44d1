package com.ibm.collaboration.realtime.installhandler.oi;

import com.ibm.collaboration.realtime.installhandler.base.BaseRtcInstallHandler;
import com.ibm.collaboration.realtime.installhandler.base.InstallHandlerUtils;
import com.ibm.collaboration.realtime.installhandler.base.PropertyUtils;
import com.ibm.collaboration.realtime.installhandler.oi.strings.LogMessages;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.model.InstallAbortedException;
import org.osgi.framework.Bundle;

/**
 * Install Handler for plugin com.ibm.collaboration.realtime.oi
 */
public class OfficeIntegrationInstallHandler extends BaseRtcInstallHandler 
{
	private static final String TYPE_ERR = "err";
	private static final String TYPE_OUT = "out";
	private static final String KEY = "exec.command";
	private static final String U_KEY = "u.exec.command";

	private static final String DOT = ".";

	private static final String PLUGIN_CUSTOMIZATION = "plugin_customization.ini";
	private static final String PROP_PATH = "plugin.customization.path";
	private static final String PROP_REPLACE_EXISTING_FILE = "plugin.customization.replaceExistingFile";
	private static final String PROP_OVERWRITE_PROPS = "plugin.customization.overwriteProps";
	private static final String PROP_DISPLAYINSTALLOIUI = "com.ibm.collaboration.realtime.oi/displayInstallOIUI";
	private static final String PROP_UPDATEPROPERTY = "com.ibm.collaboration.realtime.oi.property";
	
	private static final String LIBRARY_LIST_PROPERTY_NAME = "native.libs";
	private static final String NEUTRALIZE_OLD_PLUGINS_FLAG_PROPERTY_NAME = "neutralize.old.plugin";
	private static final String NOTES_BRANDING_PLUGIN_ID = "com.ibm.notes.branding";
	private static final String NOTES_LAUNCHER_RCP_PROP = "config.notes.restartExe.win32";
	private static final String ST_LAUNCHER_PROP = "sametime.launcher";
	private static final String RCP_HOME_PROP = "${rcp.home}";
	private static final String RCP_LAUNCHER = "rcp/rcplauncher.exe";
	
	private static final String CUSTOMPROPERTIES_FILENAME = "customproperties";
	private static final String CUSTOMPROPERTIES_EXT = "ini";
	private static final String BROKERBRIDGE_FOLDER = "brokerbridge85";
	private static final String CUSTOMPROPERTIES_SECTION = "PropertyMapping";
	private static final String CUSTOMPROPERTIES_BAKEXT = "bak";
	private static final String MSI_MARKER_FILE_NAME = "oi.msi.txt";
	private static final String INSTALL_PATH_PROP_NAME = "product.install.dir";

	File testFile=null;
	
	
	public OfficeIntegrationInstallHandler(){
		super();

		if (logger.isLoggable(Level.FINER)){
			logger.entering(OfficeIntegrationInstallHandler.class.getName(), "ctor", this);
		}
		
		String temp = System.getenv("TEMP");
		
		testFile = new File(temp, "test.dmp");
	}

	@Override
	public void installInitiated(Properties propertiesIn)
			throws CoreException {

		if (logger.isLoggable(Level.FINER)){
			logger.entering(OfficeIntegrationInstallHandler.class.getName(), "installInitiated", propertiesIn);
		}
		
		FailIfMsiMarkerFilePresent(propertiesIn);

		if (logger.isLoggable(Level.FINER)){
			logger.exiting(OfficeIntegrationInstallHandler.class.getName(), "installInitiated");
		}
	}
	
	@Override
	protected void completeInstall(IFeatureContentConsumer consumerIn,
			Properties propertiesIn) {
		// noop for OI
	}

	@Override
	protected void uninstallInitiated(Properties propertiesIn) {
		// noop for OI 

	}

	@Override
	protected void completeConfigure(Properties propertiesIn) throws CoreException {
		log ("Doing completeConfigure");
		if (logger.isLoggable(Level.FINER)){
			logger.entering(OfficeIntegrationInstallHandler.class.getName(), "completeConfigure", propertiesIn);
		}
		
		FailIfMsiMarkerFilePresent(propertiesIn);
		
		doCheckRunningProcesses(propertiesIn);
		String launcher = "";
		Bundle bundle;			
		bundle = Platform.getBundle(NOTES_BRANDING_PLUGIN_ID);
			
		// with Notes branding the launcher comes from the RCP launcher properties
		if (bundle != null) {
			try {
				Properties customProperties = getRcpLauncherProps();
				String replaceString = customProperties.getProperty(NOTES_LAUNCHER_RCP_PROP);
				if (replaceString!=null && replaceString.length() > 0) {
					launcher = replaceString;
					// For example, "${rcp.home}/rcp/rcplauncher.exe" becomes "rcp/rcplauncher.exe"
					// after the prefix and the leading slash are removed. If the property is
					// missing or empty, sametime.launcher is left unset.
					if (launcher.startsWith(RCP_HOME_PROP)) {
						launcher = launcher.substring(RCP_HOME_PROP.length());													
					}
					// "Trim" any leading slash
					if (launcher.startsWith("/") || launcher.startsWith("\\"))
						launcher = launcher.substring(1);
					propertiesIn.put(ST_LAUNCHER_PROP, launcher);
				}					
			} catch (IOException e) {
				logger.severe("IO exception while reading RCP launcher properties: " + e.getMessage());
			}
		} else {
			// Without Notes branding the launcher is always the fixed RCP launcher path.
			launcher = RCP_LAUNCHER;
			propertiesIn.put(ST_LAUNCHER_PROP, launcher);
		}

		// The order matters. doExecCmd waits for the command to exit before checkErrorCode reads
		// result.txt from TEMP. Failures in neutralizeOldPlugins, and plain exceptions in
		// doPluginCustomization and doCustomProperties, are only logged. A CoreException from
		// doExecCmd, checkErrorCode or doPluginCustomization aborts the configure.
		try {
			try {
				log("Begin neutralizeOldPlugins");
				neutralizeOldPlugins(propertiesIn);
				log("End neutralizeOldPlugins");
			} catch (Exception e) {
				logger.severe("Exception in neutalizeOldPlugins");
				logger.severe(e.getLocalizedMessage());
			}
		
			try {
				log("Begin doExecCmd");
				doExecCmd(propertiesIn);
				log("End doExecCmd");
				
			} catch (CoreException e) {
				logger.severe("CoreException in doExecCmd");
				throw e;
			}
			
			try {
				log("Begin doExecCmd");
				checkErrorCode();
				log("End doExecCmd");
				
			} catch (CoreException e) {
				logger.severe("CoreExceptoin in checkErrorCode");
				throw e;
			}
	
			try {
				log("Begin doPluginCustomization");
				doPluginCustomization(propertiesIn);
				log("End doPluginCustomization");
			} catch (CoreException e) {
				logger.severe("CoreException in doPluginCustomization");
				throw e;
			} catch (Exception e) {
				logger.severe("Exception in doPluginCustomization");
				logger.severe(e.getLocalizedMessage());
			}
		
			try {
				log("Begin doCustomProperties");
				// Custom properties come from the in-memory preferences, not from
				// plugin_customization.ini.
				doCustomProperties(loadPreferencesFromMemory());
				log("End doCustomProperties");
			} catch (Exception e) {
				logger.severe("Exception in doCustomProperties");
				logger.severe(e.getLocalizedMessage());
			}
		} catch (CoreException e){
			if (logger.isLoggable(Level.FINER)){
				logger.throwing("OfficeIntegrationInstallHandler", "completeConfigure", e);
			}
			throw e;
		} catch (Exception e){
			if (logger.isLoggable(Level.FINER)){
				logger.throwing("OfficeIntegrationInstallHandler", "completeConfigure", e);
			}
			throw new InstallAbortedException(e.getLocalizedMessage(), e);
		}
			
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(OfficeIntegrationInstallHandler.class.getName(), "completeConfigure");
		}
	}

	private void doCustomProperties(Properties propertiesIn) throws IOException {
		log("inside doCustomProperties");
		IPath custpropsFile = new Path( InstallHandlerUtils.getInstallPath()).append(BROKERBRIDGE_FOLDER);

		// check for the file to be writeable
		File writeableCheckFile = new File(custpropsFile.toString(), CUSTOMPROPERTIES_FILENAME + DOT + CUSTOMPROPERTIES_EXT);
		log(writeableCheckFile.getAbsolutePath());
		// A missing or read-only customproperties.ini is skipped silently, not treated as an
		// error.
		if(!writeableCheckFile.exists()||!writeableCheckFile.canWrite())
		{
			log("CustomProperties.ini file could not be found or written to");
			return;
		}
		log("exists");
		IniFileHandler fileHandler = new IniFileHandler();
		File tempFile = File.createTempFile("rjp", null, new File(custpropsFile.toString()));


		try {
			log("enter fix PPZZ8A9CXT - catch for restricted files");
			// do the replace operation in a try block
			log ("enter replace");
			fileHandler.replaceFilePropertiesFromList(writeableCheckFile, tempFile, propertiesIn);
			log("out replace");
			
			File bakFile = new File(custpropsFile.toString(), CUSTOMPROPERTIES_FILENAME + DOT
					+ CUSTOMPROPERTIES_BAKEXT);
			// An existing .bak is deleted first so the rename of the current file to
			// customproperties.bak can succeed. The temp file then takes the .ini name.
			if (bakFile.exists())
				bakFile.delete();
			File realFile = new File (writeableCheckFile.getAbsolutePath());
			writeableCheckFile.renameTo(bakFile);
			if (!tempFile.renameTo(realFile)) {
				bakFile.renameTo(realFile);
				tempFile.delete();
				log("could not replace customproperties.ini file");
			}
			log("exit fix PPZZ8A9CXT - catch for restricted files");
			
		} catch (Exception e) {
			log ("could not replace customproperties.ini file");
		}
	}

	/**
	 * turn down usage of old plugins
	 * @param propertiesIn
	 * */
	protected void neutralizeOldPlugins(Properties propertiesIn) {
		String doIt = propertiesIn.getProperty(NEUTRALIZE_OLD_PLUGINS_FLAG_PROPERTY_NAME);
		// Only "true" in any case enables neutralizing. A missing flag skips it.
		if(doIt == null || !doIt.equalsIgnoreCase("TRUE"))
			return;
		
		File pluginsDir = InstallHandlerUtils.getSharedPluginsDir();
		
		File[] files = pluginsDir.listFiles();
		int numFiles = files.length;

		for (int i = 0; i < numFiles; i++) {
			File plugdir = files[i];

			String id = plugdir.getName();
			// This matches folder names containing both parts, e.g.
			// "com.ibm.collaboration.realtime.oi_8.0.1".
			if (id.contains("realtime.oi") && id.contains("_8.0")) {
				hideBatchFile(plugdir);
			}
		}
	}
  
 
	/**
	 * hide the bat and reg files found in a plugin directory
	 * @param plugdir - the plugin directory to search for .bat files
	 */
	private void hideBatchFile(File plugdir) {
		logger.severe("hideBats called with plugin named " + plugdir.getName() );
		File[] files = plugdir.listFiles();
		if (files == null){
			logger.severe("ERROR passed File object " + plugdir.getName()+ " not a normal folder");
			return;}
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			String fname = f.getName();
			String fnameL = fname.toLowerCase();
			if (fnameL.endsWith(".bat") || fnameL.endsWith(".reg")) {
				logger.severe("Renaming file " + fname );				
				//update extension
				File hidebat = new File (plugdir,fname + ".hide");
				// For example, "setup.bat" becomes "setup.bat.hide". The new name no longer ends
				// in .bat or .reg, so a repeated run leaves it alone.
				f.renameTo(hidebat);
			}
		}
	}

	@Override
	protected void completeUnconfigure(Properties propertiesIn)	
		throws CoreException {
		log("completeUnconfigure called. Undoing exec & plugin_customization.ini changes");

		if (logger.isLoggable(Level.FINER)){
			logger.entering(OfficeIntegrationInstallHandler.class.getName(), "completeUnconfigure", propertiesIn);
		}
		doCheckRunningProcesses(propertiesIn);		

		// Only a CoreException from the undo command stops unconfigure. Other exceptions are
		// logged.
		try {
			undoExecCmd(propertiesIn);
		} catch (CoreException e){
			log(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log(e.getMessage(), e);
		}
		
		if (logger.isLoggable(Level.FINER)){
			logger.exiting(OfficeIntegrationInstallHandler.class.getName(), "completeUnconfigure");
		}
	}
	
	public void doExecCmd(Properties propertiesIn) throws Exception {
 
		String command = getExecCommand(propertiesIn);
		if (command != null && command.length() > 0)
			doExec(command);
	}
	
	public void undoExecCmd(Properties propertiesIn) throws Exception {
		
		String command = getUndoCommand(propertiesIn);  
		if (command != null && command.length() > 0)
				doExec(command);
	}
		
	public void doCheckRunningProcesses(Properties propertiesIn) throws CoreException {
			
		ProcessCheckerNative nativeChecker = null;
		nativeChecker = new ProcessCheckerNative();		
		
		String libList = propertiesIn.getProperty(LIBRARY_LIST_PROPERTY_NAME);
		if (libList != null) {
					// The value is ';'-separated, e.g. "a.dll;b.dll". Without native.libs no
					// process check is made.
					nativeChecker.CheckRunningProcesses(feature, installIsInteractive(), libList.split(";"));
		}	

	}

	private String getExecCommand(Properties propertiesIn) {
		// There is no separator between OS and arch. On Platform.getOS() "win32" with getOSArch()
		// "x86" the key is "exec.command.win32x86".
		return PropertyUtils.getResolvedProperty(KEY + DOT + Platform.getOS() + Platform.getOSArch(), propertiesIn, true);
	}

	private String getUndoCommand(Properties propertiesIn) {
		// The key is built the same way as getExecCommand's, e.g. "u.exec.command.win32x86".
		return PropertyUtils.getResolvedProperty(U_KEY + DOT + Platform.getOS() + Platform.getOSArch(), propertiesIn, true);
	}

	public void doExec(String cmd) throws InterruptedException, CoreException, IOException {
        if ( logger.isLoggable(Level.FINER)){
        	logger.finer("Begin running cmd " + cmd );
        }
        log("Begin running cmd " + cmd );
        
		Runtime rt = Runtime.getRuntime();

		try {
			Process proc = rt.exec(cmd);
			InputStreamHandler error = new InputStreamHandler(proc.getErrorStream(), TYPE_ERR);			
			InputStreamHandler output = new InputStreamHandler(proc.getInputStream(), TYPE_OUT);

			error.start();
			output.start();
			
			// Both stream threads drain stdout and stderr while this waits, so the child cannot
			// stall on a full pipe. The threads are not joined, so trailing output may be logged
			// after this returns.
			proc.waitFor();
		

		} catch (IOException e) {
			if (logger.isLoggable(Level.FINER)){
				logger.finer("IOException " + e.getMessage());
			}
			throw e;
		}
	}
	
	private void doPluginCustomization(Properties propertiesIn) throws Exception {

		String path = propertiesIn.getProperty(PROP_PATH);
		// A missing path or a resource that cannot be found skips customization without error.
		if (path == null || path.length() <= 0) {
			return;
		}
		InputStream input = getFeatureResource(feature, path);
		if (input == null) {
			return;
		}
		// Either the feature's file replaces the existing one, or its properties are merged line
		// by line into it.
		if (replaceExistingFile(propertiesIn)) {
			replacePluginCustomization(input, propertiesIn);
		} else {
			updatePluginCustomization(input, overwriteProps(propertiesIn));
		}
	}
	
	private void replacePluginCustomization(InputStream input, Properties propertiesIn) throws IOException {
		File parentFile = getPluginCustomizationDir();
		replaceFile(input, parentFile.getAbsolutePath(), PLUGIN_CUSTOMIZATION, propertiesIn, false, false);
	}
	
	private void updatePluginCustomization(InputStream input, boolean overwriteProps) throws IOException {
		Properties propertiesIn = new Properties();
		propertiesIn.load(input);
		
		File parentFile = getPluginCustomizationDir();
		File origFile = new File(parentFile, PLUGIN_CUSTOMIZATION);
		
		if (!origFile.exists()) {
			log("Plugin customization file: " + origFile.getAbsolutePath()+ " not found.");
		} else {
			log("Found plugin customization file: " + origFile.getAbsolutePath()+ " not found.");
		}
		
		// A stale temp file from an earlier run is removed before writing.
		File tempFile = new File(parentFile, PLUGIN_CUSTOMIZATION + ".temp");
		if (tempFile.exists())
			tempFile.delete();

		BufferedReader reader = new BufferedReader(new FileReader(origFile));
		BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
		
		String line = null;
		while ((line = reader.readLine()) != null) {
			writeLine(line, writer, propertiesIn, overwriteProps);
		}
		
		// Only properties with no matching line in the file are still here, because writeLine
		// removes every name it finds. They are appended in the Properties iteration order, so
		// each name ends up written exactly once.
		for (Iterator i = propertiesIn.keySet().iterator(); i.hasNext();) {
			String name = (String) i.next();
			String value = propertiesIn.getProperty(name);
			writer.write(name + "=" + value);
			writer.write(lineSeparator);
		}
		writer.close();
		reader.close();
		
		// The original becomes the .bak only after the temp file is fully written. The temp file
		// then takes its name, and the backup is discarded.
		File backupFile = new File(parentFile, PLUGIN_CUSTOMIZATION + ".bak");
		origFile.renameTo(backupFile);
		tempFile.renameTo(origFile);
		backupFile.delete();
	}
	
	@Override
	protected void writeLine(String line, Writer writer, Properties propertiesIn, boolean overwriteProps) throws IOException {

		String output = line;
		// Lines starting with '#' pass through unchanged even if they contain '='.
		if (!line.startsWith("#")) {
			String name = getPropFromLine(line);
			if (name != null) {
				String value = propertiesIn.getProperty(name);
				if (value != null) {
					// When overwriteProps is false the existing line is kept. The name is still
					// removed, so the new value is not appended as a duplicate.
					if (overwriteProps) {
						output = name + "=" + value;
					}
					propertiesIn.remove(name);
				}
			}
		}
		writer.write(output);
		writer.write(lineSeparator);
	}
	
	private String getPropFromLine(String line) {

		String name = null;
		int index = line.indexOf('=');
		if (index > -1) {
			// The name is the raw text before the first '=', not trimmed. "a = b" yields "a ",
			// which does not match the key "a".
			name = line.substring(0, index);
		}
		return name;
	}
	
	private boolean replaceExistingFile(Properties propertiesIn) {

		boolean replace = false;
		String value = propertiesIn.getProperty(PROP_REPLACE_EXISTING_FILE);
		if (value != null) {
			replace = Boolean.valueOf(value).booleanValue();
		}
		return replace;
	}
	
	private boolean overwriteProps(Properties propertiesIn) {

		// Overwriting defaults to true, while replacing the whole file defaults to false.
		// Boolean.valueOf is true only for "true" in any case.
		boolean overwrite = true;
		String value = propertiesIn.getProperty(PROP_OVERWRITE_PROPS);
		if (value != null) {
			overwrite = Boolean.valueOf(value).booleanValue();
		}
		return overwrite;
	}
	
	private static File getPluginCustomizationDir() {
		
		File dir = null;
		File rcpDir = InstallHandlerUtils.getRcpDir();
		// The RCP directory is preferred when it exists. Otherwise plugin_customization.ini is
		// looked up in the install path.
		if (rcpDir.exists()) {
			dir = rcpDir;
		} else {
			String path = InstallHandlerUtils.getInstallPath();
			dir = new File(path);
		}
		return dir;
	}
	 
	private void checkErrorCode() throws CoreException, IOException{
		
		String temp = System.getenv("TEMP");
		File propsFile = new File(temp, "result.txt");
		if(propsFile.exists()){
			
			BufferedReader result = new BufferedReader(new FileReader(propsFile));
			int returnCode = result.read();
			// the batch file writes '0' on success
			if(!(48 == returnCode)){
				throw new InstallAbortedException("Batch File Error",new IOException());
			}
			result.close();
		}
		

	}
	
	private boolean installIsInteractive() {
		boolean installInteractive =true;
		
		File parentFile = getPluginCustomizationDir();
		File origFile = new File(parentFile, PLUGIN_CUSTOMIZATION);
		
		if (!origFile.exists()) {
			log("Plugin customization file: " + origFile.getAbsolutePath()+ " not found.");
		} else {
			log("Found plugin customization file: " + origFile.getAbsolutePath()+ " not found.");
		}
		
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(origFile));
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] props = line.split("=");
				 
				// The first line whose key starts with the property name decides the result. Only
				// a value of "false" (any case) turns interaction off. split("=") keeps only the
				// text up to the next '=' as the value.
				if (props.length > 1  && props[0].trim().startsWith(PROP_DISPLAYINSTALLOIUI)){
					if(props[1].trim().compareToIgnoreCase("false") == 0){
						installInteractive= false;
					}
					break;
				}
			}
			reader.close();
		} catch (IOException e) {
			log("error: Could not read "+PROP_DISPLAYINSTALLOIUI);
		}

		return installInteractive;
	}
	private Properties loadPreferencesFromMemory() throws IOException {
		Properties msProps = new Properties();
		// get the preferences service
		IPreferencesService preferencesService = Platform.getPreferencesService();
		String defaultValueParam="";
		// The preference node is com.ibm.collaboration.realtime.oi.property. With no stored value
		// the property is written as an empty string.
		String value = preferencesService.getString(
				PROP_UPDATEPROPERTY,
				"Message.SentRepresenting.AddressBook",
				defaultValueParam, null);

		msProps.setProperty("Message.SentRepresenting.AddressBook", value);
		log(lineSeparator);
		log("Property Message.SentRepresenting.AddressBook = " + value);
		log(lineSeparator);
		
		return msProps;
	}
	
	private Properties loadPreferencesFromFile() throws IOException {
		final String SEPARATOR = "/";
		final String EQUALS = "=";
		
		Properties msProps = new Properties();
		
		File parentFile = getPluginCustomizationDir();
		File origFile = new File(parentFile, PLUGIN_CUSTOMIZATION);
		
		if (!origFile.exists()) {
			log("Plugin customization file: " + origFile.getAbsolutePath()+ " not found.");
		} else {
			log("Found plugin customization file: " + origFile.getAbsolutePath()+ " not found.");
		}
		
		BufferedReader reader = new BufferedReader(new FileReader(origFile));
		
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith(PROP_UPDATEPROPERTY)){
				String[] props = line.split(EQUALS);
				if(props  != null && props.length > 0){
					
					String[] values = props[0].split(SEPARATOR);
					String key = null;
					if(values  != null && values.length > 1){
						key=values[1];
						for( int j=2; j < values.length; j++){
							key = key + (j < 1 ? SEPARATOR : "") + values[j];
						}
					}
					if(key != null){
						msProps.put(key, (props.length>1 ? props[1]: ""));
					}
				}
			}
		}
		reader.close();
		
		return msProps;
	}
	
	/**
	 * This drains one process stream line by line into the log, tagged "err" or "out".
	 */
	private class InputStreamHandler extends Thread {

		InputStream stream;
		String type;
		
		InputStreamHandler(InputStream stream, String type) {
			this.stream = stream;
			this.type = type;
		}
		
		@Override
		public void run() {
			
			BufferedReader reader = null;
			
			try {
				reader = new BufferedReader(new InputStreamReader(stream));
				
				String line = null;
				while ( (line = reader.readLine()) != null) {
			        if ( logger.isLoggable(Level.FINER)){
			        	logger.finer(type + "===>" + line);
			        }
			        log(type + "===>" + line);
				}
			} catch (Exception e) {
				log("Exception in RuntimeExecCommand input stream handler.", e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
	}
	/**
	 * This throws an unchecked RuntimeException. Both callers make the call outside any try block,
	 * so the exception leaves the handler unwrapped.
	 */
	private void FailIfMsiMarkerFilePresent(Properties propertiesIn) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(
					OfficeIntegrationInstallHandler.class.getName(),
					"FailIfMsiMarkerFilePresent", propertiesIn);
		}
		
		// get the install path
		String installPath = PropertyUtils.getResolvedProperty(INSTALL_PATH_PROP_NAME,
				propertiesIn, true);
		// get the marker file
		File markerFile = new File(installPath, MSI_MARKER_FILE_NAME);
		log ("Looking for marker file at: " + markerFile);
		
		if (markerFile.exists()) {
			if (logger.isLoggable(Level.WARNING))
				logger.warning(LogMessages.oiInstalledByMsiAlready);
			
			throw new RuntimeException (LogMessages.oiInstalledByMsiAlready);
		}
		if (logger.isLoggable(Level.FINER)) 
			logger.exiting(OfficeIntegrationInstallHandler.class.getName(), "FailIfMsiMarkerFilePresent");
	}

}
