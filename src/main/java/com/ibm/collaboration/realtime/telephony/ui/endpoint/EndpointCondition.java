package com.ibm.collaboration.realtime.telephony.ui.endpoint;

import com.ibm.collaboration.realtime.locationawareness.LocationDescriptor;
import com.ibm.collaboration.realtime.locationawareness.LocationUtil;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;
import com.ibm.collaboration.realtime.util.XmlAttribs;
import com.ibm.collaboration.realtime.util.XmlGenerator;

import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * EndpointCondition consists of location name, preferred endpoint and alternate endpoint.
 * It is used to determine the preferred endpoint for a specified location.
 * 
 */
public class EndpointCondition implements Cloneable {
	//	 Return values from validateEndpoints
    public final static int VALIDATE_RESULT_UNCHANGED = 0;
    public final static int VALIDATE_RESULT_MODIFIED = 1;
    public final static int VALIDATE_RESULT_INVALID = 2; // Unable to handle

    /**
     * Marker for a condition that matches every location. It is written to XML as
     * LOCATION_ANY_TEXT and mapped back when read.
     */
    public final static String LOCATION_ANY = "$*$";
    private static final String LOCATION_ANY_TEXT = "any";

    private String _alternateEndpointKey = null;
    private String _preferredEndpointKey = null;
    private String _locationName = null;

    // XML element and attribute names
    private static final String ATTRIB_KEY = "key";
    private static final String ELEMENT_ALTERNATE_ENDPOINT = "alternateEndpoint";
    private static final String ELEMENT_PREFERRED_ENDPOINT = "preferredEndpoint";
    private static final String ELEMENT_LOCATION = "location";

    /**
     * EndpointCondition constructor that takes location and endpoint keys.
     */
    public EndpointCondition(String location, String preferredEndpointKey, String alternateEndpointKey) {
        this._locationName = location;
        this._preferredEndpointKey = preferredEndpointKey;
        this._alternateEndpointKey = alternateEndpointKey;
        validateValues();
    }

    /**
     * EndpointCondition constructor that takes a StringTokenizer.
     */
    public EndpointCondition(StringTokenizer st) {
        // Exactly three tokens are consumed: location, preferred key, alternate key. Extra tokens
        // stay in the tokenizer. With fewer than three, the fields stay null and validateValues
        // rejects the condition.
        if (st.countTokens() >= 3) {
            // A literal "null" token stands for an absent value, so that a missing alternate key
            // can be written as text.
            _locationName = convertNull(st.nextToken());
            _preferredEndpointKey = convertNull(st.nextToken());
            _alternateEndpointKey = convertNull(st.nextToken());
        }
        validateValues();
    }

    /**
     * EndpointCondition constructor that takes an XML Node.
     */
    public EndpointCondition(Node elem) {
        NodeList children = elem.getChildNodes();
        // Children are read in document order, so a repeated element overwrites the earlier value.
        // Unknown elements are ignored, and an element with no text yields null.
        for (int j = 0; j < children.getLength(); j++) { // For each child element
            Node child = children.item(j);
            // If it's a node
            if (Node.ELEMENT_NODE == child.getNodeType()) {
                String childName = child.getNodeName();
                String value = getElementValue(child);
                // Set values
                if (ELEMENT_LOCATION.equals(childName)) {
                    if (LOCATION_ANY_TEXT.equals(value)) {
                        _locationName = LOCATION_ANY;
                    }
                    else {
                        _locationName = value;
                    }
                }
                else if (ELEMENT_PREFERRED_ENDPOINT.equals(childName)) {
                    _preferredEndpointKey = value;
                }
                else if (ELEMENT_ALTERNATE_ENDPOINT.equals(childName)) {
                    _alternateEndpointKey = value;
                }
            }
        }
        validateValues();
    }

    /**
     * Clone this object
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // This is a shallow copy. All fields are Strings, which cannot change, so the clone's
        // fields can be reset without affecting the original.
        return super.clone();
    }

    /**
     * A default constructor that is not accessible from callers.
     */
    private EndpointCondition() {
    }

    /**
     * @return the alternate endpoint key.
     */
    public String getAlternateEndpointKey() {
        return _alternateEndpointKey;
    }

    /**
     * @return the key of the location. There is only one calling rule for each location.
     */
    public String getKey() {
        // There is one condition per location, so the location alone forms the key. For example,
        // "Office" becomes "Office_99".
        return _locationName + "_99";
    }

    /**
     * @return the key of the preferred endpoint.
     */
    public String getPreferredEndpointKey() {
        return _preferredEndpointKey;
    }

    /**
     * @return the location display name.
     */
    public String getLocationName() {
        return _locationName;
    }

    /**
     * @return true if the current location name equals the endpoint condition's location name.
     */
    public boolean isApplicable() {
        return isLocationEqual();
    }

    /**
     * @return true if the endpoint is used by this object.
     */
    public boolean isEndpointUsed(String endpointKey) {
        // endpointKey must not be null, because equals is called on it. The fields themselves may
        // be null.
        if (endpointKey.equals(_preferredEndpointKey) || endpointKey.equals(_alternateEndpointKey))
            return true;
        return false;
    }

    /**
     * Set the alternate endpoint to the specified value.
     */
    public void setAlternateEndpoint(String endpointKey) {
        _alternateEndpointKey = endpointKey;
    }

    /**
     * Set the preferred endpoint to the specified value.
     */
    public void setPreferredEndpoint(String endpointKey) {
        // Only the preferred key is required. The alternate setter accepts null or blank because
        // the alternate endpoint is optional.
        if (endpointKey == null || endpointKey.trim().length() == 0) {
            ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.invalid_parameter));
        }

        this._preferredEndpointKey = endpointKey;
    }

    /**
     * Set the location.
     */
    public void setLocationName(String locationName) {
        if (locationName == null || locationName.trim().length() == 0) {
            ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.invalid_parameter));
        }

        _locationName = locationName;
    }

    /**
     * Write as XML
     */
    public void toXml(XmlGenerator xml) {
        XmlAttribs attribs = new XmlAttribs();
        attribs.put(ATTRIB_KEY, getKey());
        xml.addElement(EndpointStorage.ELEMENT_CONDITION, attribs, false);
        writeXmlValues(xml);
        xml.endElement(EndpointStorage.ELEMENT_CONDITION);
    }

    /**
     * Validate endpoints for conditions. If an endpoint is not defined then null will be used. If an endpoint and alternate endpoint
     * are null then the result will be invalid.
     * 
     * The state of the condition may change but it cannot be corrected. It will return unchanged, modified or invalid.
     */
    public int validateEndpoints() {
        // The original keys are kept so that the final state can be compared against them to
        // choose the return value.
        String origPreferred = _preferredEndpointKey;
        String origAlternate = _alternateEndpointKey;

        // If endpoint is not defined then clear the key
        if (!EndpointManager.isEndpointDefined(_preferredEndpointKey)) {
            _preferredEndpointKey = null;
        }
        if (!EndpointManager.isEndpointDefined(_alternateEndpointKey)) {
            _alternateEndpointKey = null;
        }

        // If the preferred endpoint does not exist then make it the alternate endpoint. If there is no alternate endpoint then nothing
        // to work with
        if (_preferredEndpointKey == null) {
            if (_alternateEndpointKey == null) {
                // Both keys are already cleared at this point. An invalid condition is left with
                // no endpoints rather than restored.
                return VALIDATE_RESULT_INVALID;
            }
            _preferredEndpointKey = _alternateEndpointKey;
            _alternateEndpointKey = null;
        }
        if (isEqual(origPreferred, _preferredEndpointKey) && isEqual(origAlternate, _alternateEndpointKey)) {
            return VALIDATE_RESULT_UNCHANGED;
        }
        return VALIDATE_RESULT_MODIFIED;
    }

    /**
     * Add a XML element value if it is not null or blank
     */
    protected static void addElement(XmlGenerator xml, String element, String value) {
        // Null and empty values produce no element, so an absent alternate reads back as null. A
        // whitespace-only value is still written.
        if (value != null && value.length() > 0) {
            xml.addElement(element, value);
        }
    }

    /**
     * @return null if value is "null" else value
     */
    protected String convertNull(String value) {
        if (value != null && value.equals("null")) {
            return null;
        }
        return value;
    }

    /**
     * @return the value of an XML element
     */
    protected String getElementValue(Node elem) {
        // Only the first text node is used. An element with no text child yields null.
        String value = null;
        NodeList children = elem.getChildNodes();
        for (int j = 0; j < children.getLength(); j++) { // For each child element
            Node child2 = children.item(j);
            if (Node.TEXT_NODE == child2.getNodeType()) {
                value = child2.getNodeValue();
                break;
            }
        }
        return value;
    }

    protected boolean isEqual(String s1, String s2) {
        // Treats two nulls as equal, unlike a plain equals call.
        if ((s1 == null && s2 == null) || ((s1 != null && s1.equals(s2)))) {
            return true;
        }
        return false;
    }

    /**
     * @return true if the location equals the current location or the location is ANY_LOCATION; else return false.
     */
    protected boolean isLocationEqual() {
        // If location is "any" then it matches. Else compare the current location with the endpoint condition's location.
        if (_locationName == null || LOCATION_ANY.equals(_locationName)) {
            return true;
        }

        LocationDescriptor locationDescriptor = LocationUtil.getCurrentLocationDescriptor();
        // The match is an exact, case-sensitive comparison against the current location's display
        // name. An unknown current location never matches a named condition.
        if (locationDescriptor == null || locationDescriptor.getDisplayName() == null
                || !locationDescriptor.getDisplayName().equals(_locationName)) {
            return false;
        }
        return true;
    }

    protected void validateValues() {
        // Location and preferred key must be non-blank. The alternate key is not checked because
        // it is optional.
        if (_locationName == null || _locationName.trim().length() == 0 || _preferredEndpointKey == null
                || _preferredEndpointKey.trim().length() == 0) {
            ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.invalid_parameter));
        }
    }

    /**
     * Write XML data, but not the condition element
     */
    protected void writeXmlValues(XmlGenerator xml) {
        // Turns the internal marker back into its XML text, the reverse of the node constructor.
        if (LOCATION_ANY.equals(_locationName)) {
            addElement(xml, ELEMENT_LOCATION, LOCATION_ANY_TEXT);
        } else {
            addElement(xml, ELEMENT_LOCATION, _locationName);
        }
        addElement(xml, ELEMENT_PREFERRED_ENDPOINT, _preferredEndpointKey);
        addElement(xml, ELEMENT_ALTERNATE_ENDPOINT, _alternateEndpointKey);
    }
}
