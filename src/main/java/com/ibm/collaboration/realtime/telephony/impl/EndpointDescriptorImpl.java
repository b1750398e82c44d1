/*
 * Describes one endpoint a call can reach: a fixed key, its addresses, labels, a no-answer time
 * and a set of device flags, plus the calls now on it. The flags and texts are plain mutable
 * fields, while the call list is touched only under the object's lock. toXml writes the values as
 * attributes of one element, and updateFromXml reads the same attribute names back onto an
 * existing instance, so the two must keep their names in step.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointDescriptorInternal;
import com.ibm.collaboration.realtime.util.XmlAttribs;
import com.ibm.collaboration.realtime.util.XmlGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An endpoint known by its key; without a key given, a new unique one is made. It is saved as an
 * {@code <endpoint>} element whose attributes hold its values.
 */
public class EndpointDescriptorImpl implements EndpointDescriptorInternal {
    /**
     * Final identity of the endpoint; toXml writes it, but updateFromXml never reads it back.
     */
    private final String _key;
    private String _addressUri = null;
    private boolean _isComputer = false;
    private boolean _isTelephone = false;
    private String _label;
    private String _description;
    private String _displayValue;
    private int _noAnswerSeconds;
    private boolean _userDefined;
    private boolean _videoDevice;
    private boolean _voicemailDevice;
    private boolean _sutSoftphone;
    /**
     * The only flag that starts true; toXml does not write it and updateFromXml does not set it,
     * so it keeps its value across a round trip on the same instance.
     */
    private boolean _available = true;
    private boolean _nonSutEndpoint;
    private boolean _hidden;
    private String _sutAddressUri;
    /**
     * Kept free of duplicates by addCall, and read or changed only inside synchronized methods.
     */
    private final List<Call> _calls = new ArrayList<Call>();

    EndpointDescriptorImpl() {
        // A random UUID string gives each endpoint made without a key its own value.
        this(UUID.randomUUID().toString());
    }
    EndpointDescriptorImpl(String key) {
        _key = key;
    }
    public String getKey() {
        return _key;
    }
    public String getAddressUri() {
        return _addressUri;
    }
    public void setAddressUri(String addressUri) {
        _addressUri = addressUri;
    }
    public boolean isComputer() {
        return _isComputer;
    }
    public void setIsComputer(boolean value) {
        _isComputer = value;
    }
    public boolean isTelephone() {
        return _isTelephone;
    }
    public void setIsTelephone(boolean value) {
        _isTelephone = value;
    }
    public String getLabel() {
        return _label;
    }
    public void setLabel(String value) {
        _label = value;
    }
    public String getDescription() {
        return _description;
    }
    public void setDescription(String value) {
        _description = value;
    }
    public String getDisplayValue() {
        return _displayValue;
    }
    public void setDisplayValue(String value) {
        _displayValue = value;
    }
    public int getNoAnswerSeconds() {
        return _noAnswerSeconds;
    }
    public void setNoAnswerSeconds(int value) {
        _noAnswerSeconds = value;
    }
    public boolean isUserDefined() {
        return _userDefined;
    }
    public void setIsUserDefined(boolean value) {
        _userDefined = value;
    }
    public boolean isVideoDevice() {
        return _videoDevice;
    }
    public void setIsVideoDevice(boolean value) {
        _videoDevice = value;
    }
    public boolean isVoicemailDevice() {
        return _voicemailDevice;
    }
    public void setIsVoicemailDevice(boolean value) {
        _voicemailDevice = value;
    }
    public boolean isSutSoftphone() {
        return _sutSoftphone;
    }
    public void setIsSutSoftphone(boolean value) {
        _sutSoftphone = value;
    }
    public boolean isAvailable() {
        return _available;
    }
    public void setIsAvailable(boolean value) {
        _available = value;
    }
    public String toString() {
        return "[key=" + _key + " addressUri=" + _addressUri + "]";
    }
    public boolean isNonSutEndpoint() {
        return _nonSutEndpoint;
    }
    public void setIsNonSutEndpoint(boolean value) {
        _nonSutEndpoint = value;
    }
    public boolean isHidden() {
        return _hidden;
    }
    public void setIsHidden(boolean value) {
        _hidden = value;
    }
    public String getSutAddressUri() {
        return _sutAddressUri;
    }
    public void setSutAddressUri(String address) {
        _sutAddressUri = address;
    }
    /** @return false when the call is on this endpoint already */
    public synchronized boolean addCall(Call call) {
        // contains compares by equals, and both steps run under the lock, so a second add of an
        // equal call returns false and leaves the list unchanged; ArrayList.add always returns
        // true, so a new call yields true.
        return !_calls.contains(call) && _calls.add(call);
    }
    public synchronized boolean removeCall(Call call) {
        // Removes the first equal entry; false when no equal call was on this endpoint.
        return _calls.remove(call);
    }
    public synchronized void clearCalls() {
        _calls.clear();
    }
    public void toXml(XmlGenerator xml) {
        // The calls and the available flag are not written; the attribute names here must match
        // those updateFromXml reads.
        XmlAttribs a = new XmlAttribs();
        a.put("key", _key); //$NON-NLS-1$
        a.put("addressUri", _addressUri); //$NON-NLS-1$
        a.put("sutAddressUri", _sutAddressUri); //$NON-NLS-1$
        a.put("label", _label); //$NON-NLS-1$
        a.put("description", _description); //$NON-NLS-1$
        a.put("displayValue", _displayValue); //$NON-NLS-1$
        a.put("noAnswerSeconds", _noAnswerSeconds); //$NON-NLS-1$
        a.put("computer", _isComputer); //$NON-NLS-1$
        a.put("telephone", _isTelephone); //$NON-NLS-1$
        a.put("userDefined", _userDefined); //$NON-NLS-1$
        a.put("video", _videoDevice); //$NON-NLS-1$
        a.put("voicemail", _voicemailDevice); //$NON-NLS-1$
        a.put("sutSoftphone", _sutSoftphone); //$NON-NLS-1$
        a.put("nonSut", _nonSutEndpoint); //$NON-NLS-1$
        a.put("hidden", _hidden); //$NON-NLS-1$
        xml.addElement("endpoint", a, true); //$NON-NLS-1$
    }
    /** Takes the values of an element {@link #toXml} wrote; the key stays. */
    public void updateFromXml(Node endpoint) {
        // The cast throws ClassCastException if the node is not an element, such as a text node.
        Element e = (Element) endpoint;
        // A missing attribute sets the field to null, overwriting any earlier value.
        _addressUri = text(e, "addressUri"); //$NON-NLS-1$
        _sutAddressUri = text(e, "sutAddressUri"); //$NON-NLS-1$
        _label = text(e, "label"); //$NON-NLS-1$
        _description = text(e, "description"); //$NON-NLS-1$
        _displayValue = text(e, "displayValue"); //$NON-NLS-1$
        String seconds = text(e, "noAnswerSeconds"); //$NON-NLS-1$
        // A missing attribute gives 0 and "30" gives 30; a value that is not a whole number makes
        // Integer.parseInt throw NumberFormatException, leaving the fields above updated and those
        // below as they were.
        _noAnswerSeconds = seconds == null ? 0 : Integer.parseInt(seconds);
        // Boolean.parseBoolean is true only for "true" in any letter case; a missing attribute
        // (null) or any other text gives false, so every flag below is cleared unless the element
        // says true.
        _isComputer = Boolean.parseBoolean(text(e, "computer")); //$NON-NLS-1$
        _isTelephone = Boolean.parseBoolean(text(e, "telephone")); //$NON-NLS-1$
        _userDefined = Boolean.parseBoolean(text(e, "userDefined")); //$NON-NLS-1$
        _videoDevice = Boolean.parseBoolean(text(e, "video")); //$NON-NLS-1$
        _voicemailDevice = Boolean.parseBoolean(text(e, "voicemail")); //$NON-NLS-1$
        _sutSoftphone = Boolean.parseBoolean(text(e, "sutSoftphone")); //$NON-NLS-1$
        _nonSutEndpoint = Boolean.parseBoolean(text(e, "nonSut")); //$NON-NLS-1$
        _hidden = Boolean.parseBoolean(text(e, "hidden")); //$NON-NLS-1$
    }
    private static String text(Element e, String name) {
        // hasAttribute separates a missing attribute from a present one, so callers get null for a
        // missing one.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
