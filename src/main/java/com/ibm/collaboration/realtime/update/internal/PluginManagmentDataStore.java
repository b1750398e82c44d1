/*
 * Persists plugin-management settings as settings.xml in the update plugin's state location. The
 * file has a features root whose feature children carry featureId attributes, plus an
 * alertUserOfUpdates attribute on the root. Each instance loads the document lazily into doc on
 * first use and keeps it, and each writer saves the whole document after a change. Whether the
 * file exists is cached in a static field shared by all instances: it is set on the first check
 * and turned true by writes.
 */
package com.ibm.collaboration.realtime.update.internal;

import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.jse.util.xml.SearchableNode;
import com.ibm.jse.util.xml.XMLUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginManagmentDataStore {

	private File userDataPath = null;
	private SearchableNode doc = null;
	/**
	 * Null until first checked. Once false, it stays false for every instance until
	 * addFeaturesToList or setAlertUserOfUpdates writes the file.
	 */
	private static Boolean settingFileExist = null;

	private static final Logger logger = Logger.getLogger(PluginManagmentDataStore.class.getName());

	/**
	 * A missing file gives false without loading anything. Otherwise an XPath lookup matches a
	 * feature element by exact featureId in the in-memory document.
	 */
	public boolean isFeatureInList(String featureToFind) {
		if (doc == null) {
			File xmlFile = getUserDataFile();
			if (!doesFileExistCache(xmlFile)) {
				return false;
			}
			doc = XMLUtil.loadDocument(xmlFile);
		}
		String xpath = "/features/feature[@featureId = '" + featureToFind + "']";
		Element feature = doc.selectElement(xpath);
		if (feature == null) {
			return false;
		} else {
			return true;
		}
	}

	private boolean doesFileExistCache(File userDataFile) {
		// The first call stores that file's existence; later calls return the cached value, even
		// when given another file.
		boolean exists = settingFileExist == null ? settingFileExist = userDataFile.exists() : settingFileExist;
		return exists;
	}

	private File getUserDataFile() {
		// Resolved once per instance from the activator's state location.
		if (userDataPath == null) {
			File pluginRoot = UpdatePluginActivator.getDefault().getStateLocation().toFile();
			userDataPath = new File(pluginRoot, "settings.xml");
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("getUserDataPath: " + userDataPath);
			}
		}
		return userDataPath;
	}

	public void addFeaturesToList(String[] arrayOfFeatures) {
		if (doc == null) {
			doc = loadSettingsDocument();
		}
		for (int index = 0; index < arrayOfFeatures.length; index++) {
			String feature = arrayOfFeatures[index];
			// doc is already set at this point, so the check runs against the in-memory document.
			// An id that is repeated in the input or already stored is therefore added only once.
			if (!isFeatureInList(feature)) {
				Element featureElement = XMLUtil.createElementInDocument(doc.getDocument().getDocumentElement(), "feature", false);
				featureElement.setAttribute("featureId", feature);
			}
		}

		File userDataFile = getUserDataFile();
		XMLUtil.saveDocument(doc, userDataFile, true);
		settingFileExist = Boolean.TRUE;
	}

	/**
	 * When the file is absent, returns a fresh in-memory document with an empty features root;
	 * nothing is written until a caller saves.
	 */
	private SearchableNode loadSettingsDocument() {
		Document document = null;

		File userDataFile = getUserDataFile();
		if (!doesFileExistCache(userDataFile)) {
			document = XMLUtil.createNewDocument();
			XMLUtil.createElementInDocument(document, "features", false);
		} else {
			return XMLUtil.loadDocument(userDataFile);
		}
		return new SearchableNode(document);
	}

	public void setAlertUserOfUpdates(String enable) {
		if (doc == null) {
			doc = loadSettingsDocument();
		}
		Element root = doc.getDocument().getDocumentElement();
		root.setAttribute("alertUserOfUpdates", enable);

		File userDataFile = getUserDataFile();
		XMLUtil.saveDocument(doc, userDataFile, true);
		settingFileExist = Boolean.TRUE;
	}

	/**
	 * Returns the stored string, or "true" when there is no file or the attribute is empty.
	 */
	public String isAlertUserForUpdatesEnabled() {
		if (doc == null) {
			File file = getUserDataFile();
			if (!doesFileExistCache(file)) {
				return "true"; // true by default
			}
			doc = XMLUtil.loadDocument(file);
		}

		Element root = doc.getDocument().getDocumentElement();
		String attribute = root.getAttribute("alertUserOfUpdates");
		// DOM getAttribute returns an empty string for a missing attribute, which maps to the
		// default here.
		if (attribute == null || attribute.equals("")) {
			return "true";
		}
		return attribute;
	}

	public void removeFeatures(String featureId) {
		if (doc == null) {
			doc = loadSettingsDocument();
		}
		Element root = doc.getDocument().getDocumentElement();

		// An id that is not present leaves the document unchanged, but the document is still
		// saved.
		String xpath = "/features/feature[@featureId = '" + featureId + "']";
		Element featureElement = doc.selectElement(xpath);
		if (featureElement != null) {
			root.removeChild(featureElement);
		}

		File userDataFile = getUserDataFile();
		XMLUtil.saveDocument(doc, userDataFile, true);
	}

	/**
	 * With no settings file, the fresh document has no feature children, so the result is an empty
	 * array.
	 */
	public String[] getFeatureIds() {
		if (doc == null) {
			doc = loadSettingsDocument();
		}
		NodeList featureNodes = doc.selectNodes("/features/feature");
		String[] returnValues = new String[featureNodes.getLength()];
		for (int index = 0; index < featureNodes.getLength(); index++) {
			returnValues[index] = ((Element) featureNodes.item(index)).getAttribute("featureId");
		}
		return returnValues;
	}

	public static void main(String[] args) {
		PluginManagmentDataStore dataStore = new PluginManagmentDataStore();
		// Setting userDataPath before any other call makes getUserDataFile return it without
		// consulting the plugin activator.
		dataStore.userDataPath = new File("c:\\temp\\setting.xml");
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, Boolean.toString(dataStore.isFeatureInList("jane")));
		}
		dataStore.addFeaturesToList(new String[] { "jane", "doe" });
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, Boolean.toString(dataStore.isFeatureInList("jane")));
		}
		String[] featureIds = dataStore.getFeatureIds();
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, Integer.toString(featureIds.length));
		}
	}
}
