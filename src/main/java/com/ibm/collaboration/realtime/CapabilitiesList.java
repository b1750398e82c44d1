package com.ibm.collaboration.realtime;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides a mapping between a capability identifier and a locale independent
 * eyecatcher describing the capability. Applications can interpret the
 * capability by looking at the eycatcher and then retrieve the capability's
 * locale dependent text when displaying information to their users. The
 * capability name and eyecatcher mapping must be common across servers for the
 * enterprise so that this class can be used for both setting personal
 * capabilities and seting server capabilities.
 */

public class CapabilitiesList {

	/*
	 * Capability name and eyecatcher definitions. The capability names are
	 * intended to be the same across all servers if the capability means
	 * anything common for all servers. The EYECATCHER strings are to be
	 * defined independent of locale. The capability description is to be
	 * defined in resource bundles in the com package, with one resource bundle
	 * per locale.
	 */

	/**
	 * a camera that can be used, generally for video conferencing
	 */
	public final static String CAMERA = "camera";

	/**
	 * file transfer capability, can send and receive. presentity must be
	 * available for file transfer to be permitted.
	 */
	public final static String FILE_TRANSFER = "fileTransfer";

	/**
	 * microphone to use for audio
	 */
	public final static String MICROPHONE = "microphone";

	/**
	 * speaker to use in an audio session
	 */
	public final static String SPEAKER = "speaker";

	/**
	 * capable of supporting audio and video streams for any type of purpose
	 */
	public final static String AUDIO_VIDEO = "audioVideo";

	/**
	 * 1 to 1 rich text communication is supported
	 */
	public final static String RICH_TEXT = "richText";

	/**
	 * n-way rich text communication is supported (e.g audio/video/... must be
	 * specified)
	 */
	public final static String NWAY_RICH_TEXT = "nwayrichText";

	/**
	 * generic voice over IP capability
	 */
	public final static String VOIP = "voip";

	/**
	 * voice chat capability
	 */
	public final static String VOICE_CHAT = "voiceChat";

	/**
	 * telephony
	 */
	public final static String TELEPHONY = "telephony";

	/**
	 * file transfer capability for p2p.
	 */
	public final static String P2P_FILE_TRANSFER = "p2pFileTransfer";

	/**
	 * This key points to a comma separated list of ICT capabilities supported
	 * by a given ICT endpoiny i.e video conferencing. The following is a
	 * sample: <code>
	 * 		ict.martini.bridge.transcoder.WCDMA = 1, ict.martini.bridge.transcoder.GSM = 1, ict.martini.gateway.h323.talk = 1,ict.martini.gateway.h323.listen = 1, ict.martini.gateway.sip.talk = 1, ict.martini.gateway.sip.listen = 1, ict.martini.rule.re2negalgo.BFCP = 100, ict.martini.rule.re2negalgo.AUDIO = 70, ict.martini.video.talk = 1, ict.martini.video.listen = 1, ict.martini.audio.talk = 1, ict.martini.audio.listen = 1, ict.martini.bridge.transcoder.VRS = 1
	 * </code>
	 * 
	 */
	public final static String ICT_CAPABILITIES = "ICT";

	/**
	 * This is a key that indicates that the value is the hooks that are needed
	 * for specific dialog with a MeetingRoomConnector broker. Typically custom
	 * controls are predifined between a broker and a client and are identifed
	 * using a key that ties to a widget on display. This key can also store
	 * callback controlIds that are needed to load resources specific to the
	 * control. The value for this will be a multiline string of key/value pairs
	 * something appears in a properties file. If multiple key pairs are used,
	 * then the line separator is a comma. So for example to support recording
	 * active indication, a MRC broker generates a key/value such as: <br>
	 * &nbsp;&nbsp;&nbsp;<code> RecordingActiveRed.id=MRC..RedIndic</code>
	 * <br>
	 * And a client would get the controlId and look into its customUI cache. If
	 * its not found, then the clients logic, which is a up to the implementor
	 * to write for distribution, will create a custom button, with red/green
	 * with on/off active states, gets key id and sets the controlId in its
	 * custom UI cache. The custom key/value might have additional properties to
	 * support the toggling of the control. A custom toggle button will appear
	 * as a toggle button in the client and if selected can do controller
	 * specific action as needed, such as sending a conversation notice to the
	 * server.
	 * 
	 * <code>RecordingActiveGreen.paramNum = 23, RecordingActiveGreen.url = mrc/action/getrecordinginprogress, RecordingActiveGreen.paramNum = 35, RecordingActiveGreen.testValue= , RecordingActiveGreen.toggleControlId = MRC..RedIndic, RecordingActiveRed.paramNum = 23, RecordingActiveRed.url = mrc/action/getNoRecordingInProgress, RecordingActiveRed.testValue =20, RecordingActiveRed.toggleControlId = MRC..GreenButton</code>
	 * 
	 * 
	 */
	public final static String CUSTOM = "Custom";

	/**
	 * This is the client text message formatted and organized from a MRC
	 * subwindow
	 */
	public final static String CHAT_FROM_MRC = "ChatFromMRC";

	/**
	 * set of capabilities currently active
	 */
	protected HashMap _capabilities;

	/**
	 * Constructs a capabilities list with no initial mappings.
	 */
	public CapabilitiesList() {
		// Keys are capability names and values are eyecatcher strings. The put method never stores
		// a null value.
		_capabilities = new HashMap();
	}

	/**
	 * Copy constructor.
	 */
	public CapabilitiesList(CapabilitiesList capList) {
		// Clones the source map and then copies the clone, so this list never shares a map with
		// capList. The key and eyecatcher strings themselves are shared. A null capList throws
		// NullPointerException.
		HashMap hashCopy = (HashMap) (capList._capabilities.clone());
		_capabilities = new HashMap(hashCopy);
	}

	/**
	 * For entries added through put, this is true exactly when getCapabilityByKey returns
	 * non-null, because put rejects null eyecatchers.
	 */
	public boolean exists(String capabilityName) {
		return _capabilities.containsKey(capabilityName);
	}

	/**
	 * Returns the eyecatcher given a key. Returns null if the key is not
	 * currently in the list.
	 */
	public String getCapabilityByKey(String key) {
		return (String) _capabilities.get(key);
	}

	/**
	 * Returns the set of capabilities currently defined.
	 * 
	 * @return Map Map<String capabilityName,String eyecatcher>
	 */
	public Map getCapabilities() {
		// Returns the live backing map, not a copy. Changes made through it skip put's null check
		// and the lock taken by remove.
		return _capabilities;
	}

	/**
	 * Returns a set consisting of the capability names currently defined.
	 * 
	 * @return Set all keys currently defined
	 */
	public Set getKeys() {
		// This is a view backed by the map, so removing a name from the set also removes that
		// capability from this list.
		return _capabilities.keySet();
	}

	/**
	 * Maps the capabilityName to the specified eyecatcher. If there was a
	 * previous mapping for this capability name, it is replaced.
	 * 
	 * <ul>
	 * <li><b>Values of eycatcher</b></al>
	 * <li> eycatcher: the value of eyecatcher can be <i>true</i>,<i>false</i>
	 * or <i>any string</i>.
	 * <ul>
	 * <li><b><i>true</i></b>: indicates client has true value for this
	 * capability. <li><b><i>false</i></b>: indicates client has false value for
	 * this capability. <li><b><i>any string</i></b>: allowed.
	 * </ul>
	 * 
	 * @param capabilityName
	 *            the unique tag for a capability
	 * @param eyecatcher
	 *            the textual value uniquely identifying a capability
	 * @return the eyecatcher now associated with the capabilityName
	 * @throws NullValueException
	 *             if eyecatcher is null
	 */
	public String put(String capabilityName, String eyecatcher) throws NullValueException {
		// The null check runs before the map changes, so a rejected put leaves any earlier mapping
		// for the name in place.
		if (eyecatcher == null)
			throw new NullValueException();
		_capabilities.put(capabilityName, eyecatcher);

		// Reads the stored value back rather than returning the argument. It equals eyecatcher
		// unless another thread changed the mapping in between.
		return (String) _capabilities.get(capabilityName);
	}

	/**
	 * Removes the mapping for this capability name
	 * 
	 * @param capabilityName
	 *            the unique tag for a capability to remove
	 * @return the previous eyecatcher associated with the capabilityName, or
	 *         null if there was no such capabilityName defined.
	 */
	public synchronized String remove(String capabilityName) {
		// Reads before removing so the previous eyecatcher can be returned. Only this method is
		// synchronized on the list; put and the getters are not.
		String toReturn = (String) _capabilities.get(capabilityName);
		_capabilities.remove(capabilityName);
		return toReturn;
	}
}
