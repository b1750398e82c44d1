package com.ibm.collaboration.realtime.telephony.ui.endpoint;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointDescriptorInternal;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.util.EncoderDecoder;
import com.ibm.collaboration.realtime.util.XmlAttribs;
import com.ibm.collaboration.realtime.util.XmlGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Common functions for storing endpoint information in files.
 */
public class EndpointStorage {

	private static final String FILE_PREFIX = "endpoints_"; //$NON-NLS-1$
	private static final String FILE_EXT = ".xml"; //$NON-NLS-1$
	private static final int INDENTATION = 3;
	
	// XML attribute names
	private static final String ATTRIB_ALTERNATE_KEY = "alternateKey"; //$NON-NLS-1$
	private static final String ATTRIB_KEY = "key"; //$NON-NLS-1$
	
	// XML element names
	static final String ELEMENT_CONDITION = "callRoutingCondition"; //$NON-NLS-1$
	private static final String ELEMENT_CONDITIONS = "callRoutingConditions"; //$NON-NLS-1$
	private static final String ELEMENT_ENDPOINT = "endpoint"; //$NON-NLS-1$
	private static final String ELEMENT_ENDPOINTS = "endpoints"; //$NON-NLS-1$
	private static final String ELEMENT_PREFERRED_ENDPOINT = "preferredEndpoint"; //$NON-NLS-1$
	private static final String ELEMENT_ROOT = "endpointPreferences"; //$NON-NLS-1$

	private static final Logger _logger = Logger.getLogger(EndpointStorage.class.getPackage().getName());
	
	// Set to a file to delete
	private static File _fileToDelete = null; 

	/** 
	 * Load the endpoint settings from endoints_XXXX files.
	 * 
	 * @return true if the settings can be loaded; else, false.
	 **/
	static boolean loadSettings() {
		String filename = null;
		boolean loaded = false;
		File file = null;
		
		String[] filenames = getInputFilenames();
		
		try {
			// The first existing file in priority order wins. If it is not the primary (index 0),
			// it is marked so that the next save removes it after writing the primary name.
			for (int i = 0; i < filenames.length; i++) {
				filename = filenames[i];
				file = new File(filename);
				if (file.exists()) {
					loaded = true;
					if (i > 0)
						_fileToDelete = file;
					break;
				}
			}
			if (loaded)
				parse(file);
		} catch (Throwable th) {
			if (_logger.isLoggable(Level.WARNING)) {
				_logger
						.log(Level.WARNING, NLS.bind(
								LogMessages.cannot_load_endpoints, filename), th);
			}
		}
		return loaded;
	}

	/** 
	 * Save the endpoint settings to the ednpoints_XXXX file
	 **/
	static void saveSettings() {
		// This is always the primary name, the same as getInputFilenames()[0].
		String filename = getOutputFilename();
		FileOutputStream out = createFile(filename);
		if (out == null)
			return;
		try {
			XmlGenerator xml = new XmlGenerator(out, INDENTATION);
			xml.addElement(ELEMENT_ROOT, false);
			// Order in the file is: endpoints, the preferred endpoint (written inside
			// saveEndpoints), then conditions.
			saveEndpoints(xml);
			saveConditions(xml);
			xml.endElement(ELEMENT_ROOT);
			xml.close();
		} catch (Throwable th) {
			if (_logger.isLoggable(Level.WARNING)) {
				_logger
						.log(Level.WARNING, NLS.bind(
						        LogMessages.cannot_save_endpoints, filename), th);
			}
			return;
		}
		
		// Delete the old settings file that was loaded
		if (_fileToDelete != null) {
			try {
				File toDelete = _fileToDelete;
				// Cleared before the delete attempt, so each marked file is tried only once.
				_fileToDelete = null;
				if (!toDelete.delete()) {
					if (_logger.isLoggable(Level.FINE))
						_logger.log(Level.FINE, "EndpointStorgae file did not delete"); //$NON-NLS-1$
				}
			} catch (Throwable e) {
				
			}
		}
	}

	
	
	/**
	 * Create a new settings file. Delete the old one if it exists.
	 */
	private static FileOutputStream createFile(String filename) {
		FileOutputStream fos = null;
		try {
			// Deletes the file if it exists
			File file = new File(filename);
			// Failures from delete and createNewFile are only logged at FINE. The FileOutputStream
			// below truncates any existing file anyway.
			if (!file.delete()) {
				if (_logger.isLoggable(Level.FINE))
					_logger.log(Level.FINE, "EndpointStorgae file did not delete"); //$NON-NLS-1$
			}
			if (!file.createNewFile()) {
				if (_logger.isLoggable(Level.FINE))
					_logger.log(Level.FINE, "EndpointStorgae file already exists"); //$NON-NLS-1$
			}
			fos = new FileOutputStream(file);
		} catch (IOException e) {
			if (_logger.isLoggable(Level.WARNING)){
				_logger.log(Level.WARNING,
						NLS.bind(LogMessages.cannot_save_endpoints, filename), e);
			}
		}		
		return fos;
	}
	
	/** 
	 * @return the attribute value for name attribute.
	 * 	If the attribute is not found then null is returned.
	 */
	private static String getAttributeValue(Node elem, String name) {
		String value = null;

		NamedNodeMap attribMap = elem.getAttributes();
		if (attribMap != null) {
			Node attribNode = attribMap.getNamedItem(name);
			if (attribNode != null) {
				value = attribNode.getNodeValue();
				// An empty attribute is treated the same as a missing one.
				if (value != null && value.length() == 0) {
					value = null;
				}
			}
		}
		return value;
	}

	/**
	 * @return the community id
	 */
	private static String getCommunityId() {
		String id = null;
		// The telephony service community takes priority over the default community.
		if (CommunityAdapter.getTelephonyServiceCommunityId() != null) {
			id = CommunityAdapter.getTelephonyServiceCommunityId();
		} else {
			id = CommunityUtil.getDefaultCommunityId();
		}
		return id;
	}

	/**
	 * @return the file name for the specified key.
	 */
	private static String getFilename(String key) {
		IPath path = Platform.getStateLocation(TelephonyUIPlugin
				.getDefault().getBundle());
		String path2 = path.toFile().toString();
		// The key is passed through encodeUnd before becoming part of the file name in the plugin
		// state location. For example, key "jdoe_c1" gives "<state>/endpoints_" +
		// encodeUnd("jdoe_c1") + ".xml".
		return path2 + File.separator + FILE_PREFIX + EncoderDecoder.encodeUnd(key) + FILE_EXT;
	}

	/**
	 * @return an array of input filenames in order of weight. The filenames are either person id's or contact id's.
	 */
	private static String[] getInputFilenames() {
		// Priority order: [0] is the derived person id plus community, which is the current save
		// name. [1] is the local person id and [2] is the contact id; these are read only when [0]
		// is absent.
		String result[] = new String[3];
		String communityId = getCommunityId(); 
		result[0] = getFilename(getPersonId(communityId)); 
		
		// The filename is the local person's id.
		result[1] = getFilename(PeopleUtil.getLocalPerson(communityId).getId()); 
		
		// The filename is the contact id.
		result[2] = getFilename(PeopleUtil.getLocalPerson(communityId).getContactId()); 
		return result;
	}

	private static String getOutputFilename() {
		return getFilename(getPersonId(getCommunityId()));
	}

	/** 
	 * @return the person id used to identify the endpoints file.
	 **/
	private static String getPersonId(String communityId) {
		// The person id is an LDAP DN, so it looks something like:
		// cn=Doe\, John/ou=Unit/o=Example/dc=example/dc=com
		// How do we get a human readable string from this string?
		String personId = PeopleUtil.getLocalPerson(communityId).getContactId().toLowerCase();
		String[] tokens = personId.split("[,/]");
		String extractionTag = null;
		// Now that our string is broken into an array let's grab something we can use for the file name
		if (personId.contains("uid=")) {
			// The uid looks like what we want
			extractionTag = "uid=";
		} else if (personId.contains("cn=")) {
			// The cn looks promising too.
			extractionTag = "cn=";
		} else {
			// Can't determine, use the first token to be "safe"
			personId = tokens[0];
		}
		if (extractionTag != null) {
			// We have a tag, extract it.
			for (String comp: tokens) {
				if (comp.contains(extractionTag)) {
					// remove everything up to and including the single equal sign
					personId = comp.substring(comp.indexOf("=")+1).trim();
					break;
				}
			}
		}
		return personId + "_" + communityId;
	}
	
	/** 
	 * Parse the XML file.
	 * 
	 * @param file is the file to parse.
	 */
	private static void parse(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The settings file never has a DOCTYPE; refuse one to block external entities
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		DocumentBuilder xml = factory.newDocumentBuilder();
		Document doc = xml.parse(file);
		Element root = doc.getDocumentElement();
		// A file whose root is not endpointPreferences loads nothing, without an error.
		if (!ELEMENT_ROOT.equals(root.getTagName()))
			return;
		NodeList childNode = root.getChildNodes();
		for (int i = 0; i < childNode.getLength(); i++) {
			Node elem = childNode.item(i);
			if (Node.ELEMENT_NODE == elem.getNodeType()) {
				if (ELEMENT_ENDPOINTS.equals(elem.getNodeName())) {
					parseEndpoints(elem);
				}
				else if (ELEMENT_PREFERRED_ENDPOINT.equals(elem.getNodeName())) {
					parsePreferredEndpoint(elem);
				}
				else if (ELEMENT_CONDITIONS.equals(elem.getNodeName())) {
					parseConditions(elem);
				}
			}
		}
	}

	private static void parseConditions(Node root) {
		NodeList children = root.getChildNodes();
		for (int j = 0; j < children.getLength(); j++) { // For each child
													// element
			Node child = children.item(j);
			// If it's a node
			if (Node.ELEMENT_NODE == child.getNodeType()) {
				if (ELEMENT_CONDITION.equals(child.getNodeName())) {
					EndpointManager.addCondition(EndpointManager.createCondtionFromXml(child));
				}
			}
		}
	}

	private static void parseEndpoints(Node root) {
		NodeList children = root.getChildNodes();
		for (int j = 0; j < children.getLength(); j++) { // For each child
													// element
			Node child = children.item(j);
			// If it's a node
			if (Node.ELEMENT_NODE == child.getNodeType()) {
				if (ELEMENT_ENDPOINT.equals(child.getNodeName())) {
					String key = getAttributeValue(child, ATTRIB_KEY);
					// Endpoints without a key attribute are skipped.
					if (key != null) {
						EndpointDescriptorInternal endpoint = (EndpointDescriptorInternal) CallFactory
								.getInstance().createEndpointDescriptor(key);
						// Applied before the checks below, so they see the values loaded from the
						// file. Voicemail devices and endpoints that are already defined are not
						// added.
						endpoint.updateFromXml(child);
						// Cannot add the VM endpoint from a file.
						if (!endpoint.isVoicemailDevice()
								&& !EndpointManager.isEndpointDefined(endpoint)) {
							EndpointManager.addEndpoint(endpoint);
						}
					}
				}
			}
		}
	}
	
	private static void parsePreferredEndpoint(Node elem) {
		String preferredKey = getAttributeValue(elem, ATTRIB_KEY);
		// Without a key attribute the element is ignored. The alternate key may be null.
		if (preferredKey != null) {
			String alternateKey = getAttributeValue(elem, ATTRIB_ALTERNATE_KEY);
			EndpointManager.setSavedPreferredEndpoint(preferredKey, alternateKey);
		}
	}

	private static void saveConditions(XmlGenerator xml) {
		xml.addElement(ELEMENT_CONDITIONS, false);
		List<EndpointCondition> list = (List<EndpointCondition>) EndpointManager.getConditions();
		for (EndpointCondition condition : list) {
			condition.toXml(xml);
		}
		xml.endElement(ELEMENT_CONDITIONS);
	}
	
	/**
	 * Save the endpoints that are configured.
	 * Voicemail endpoints are not saved.
	 */
	private static void saveEndpoints(XmlGenerator xml) {
		xml.addElement(ELEMENT_ENDPOINTS, false);
		List<EndpointDescriptorInternal> list = (List<EndpointDescriptorInternal>) EndpointManager.getEndpoints();
		for (EndpointDescriptorInternal endpoint : list) {
			// Cannot save the VM endpoint.
			if (!endpoint.isVoicemailDevice())
				endpoint.toXml(xml);
		}
		xml.endElement(ELEMENT_ENDPOINTS);

		savePreferredEndpoint(xml);
	}
	
	/**
	 * Save the preferred endpoint for this user.
	 */
	private static void savePreferredEndpoint(XmlGenerator xml) {
		String preferredKey = EndpointManager.getPreferredEndpointKey();
		// Omitted when there is no preferred key. This matches parsePreferredEndpoint, which
		// ignores an element without a key.
		if (preferredKey != null) {
			XmlAttribs attribs = new XmlAttribs();
			attribs.put(ATTRIB_KEY, preferredKey);
			
			String alternateKey = EndpointManager.getAlternateEndpointKey();
			if (alternateKey != null) {
				attribs.put(ATTRIB_ALTERNATE_KEY, alternateKey);
			}
			xml.addElement(ELEMENT_PREFERRED_ENDPOINT, attribs, true);
		}
		
		
	}
	
	
}
