/*
 * Holds one call-routing rule that adds to the base location and endpoints a required user status,
 * an optional caller, an optional weekday or date range with a daily time window, and up to two
 * no-answer endpoints, each with a ring timeout in seconds. A rule is built from a status and
 * endpoints, from one preferred endpoint as the default rule, from persisted XML, or from a token
 * stream. The XML and token constructors end by dropping endpoints that share a device address.
 * isApplicable combines the enabled flag, caller, status and time checks with the base test, and
 * validateEndpoints repairs or rejects the rule when endpoints are no longer defined.
 * writeXmlValues writes the element names the XML constructor reads.
 */
package com.ibm.collaboration.realtime.telephony.sti.preferences;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;
import com.ibm.collaboration.realtime.telephony.sti.service.STICallServiceProvider;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointCondition;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.util.XmlAttribs;
import com.ibm.collaboration.realtime.util.XmlGenerator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SUTEndpointCondition extends EndpointCondition
{
	/**
	 * Numeric status codes kept in _status and written as integers in the token form; the *_TEXT
	 * strings below are what the XML form stores, and mapStatusToInt and mapStatusToXml convert
	 * between the two.
	 */
	public static final int    STATUS_ANY 					= 0;
	public static final int    STATUS_OFFLINE 				= 1;
	public static final int    STATUS_AVAILABLE 			= 2;
	public static final int    STATUS_AWAY 					= 3;
	public static final int    STATUS_IN_MEETING			= 4;
	public static final int    STATUS_DND 					= 5;
	public static final int    STATUS_ONLINE				= 6;
	public static final int    STATUS_MOBILE_ANY			= 7;
	public static final int    STATUS_UNKNOWN 				= -1;
	public static final String STATUS_ANY_TEXT 				= "any";
	public static final String STATUS_OFFLINE_TEXT 			= "offline";
	public static final String STATUS_AVAILABLE_TEXT		= "available";
	public static final String STATUS_AWAY_TEXT 			= "away";
	public static final String STATUS_IN_MEETING_TEXT		= "inMeeting";
	public static final String STATUS_DND_TEXT 				= "dnd";
	public static final String STATUS_ONLINE_TEXT			= "online";
	public static final String STATUS_UNKNOWN_TEXT			= "unknown";
	public static final String STATUS_MOBILE_ANY_TEXT		= "mobileAny";
	
	/**
	 * Returned by getKey for every default condition, so all default conditions share one key
	 * whatever their location or status.
	 */
	public static final String DEFAULT_CONDITION_KEY		= "SUT_DEFAULT_EC";

	public static final String PERSON_ID_PREFIX             = "pid:";
	
	/**
	 * Ring time for either no-answer endpoint when neither a setter nor a "seconds" XML attribute
	 * supplies one.
	 */
	private final static int NO_ANSWER_SECONDS_DEFAULT					= 10;
	
	private final static String ATTRIB_NO_ANSWER_SECONDS				= "seconds";
	private final static String ATTRIB_TIME_ZONE_OFFSET			        = "offset";
	private final static String ELEMENT_STATUS                          = "status";
	private final static String ELEMENT_IS_DEFAULT	                    = "isDefault";
	private final static String ELEMENT_IS_ENABLED	                    = "isEnabled";
	private final static String ELEMENT_NO_ANSWER_ENDPOINT              = "noAnswerEndpoint";
	private final static String ELEMENT_NO_ANSWER_ENDPOINT2             = "noAnswerEndpoint2";
	private final static String ELEMENT_CALLER                          = "caller";
	private final static String ELEMENT_TIMERANGE                       = "timerange";
	private final static String ELEMENT_TIME_ZONE	                    = "timeZone";
	
	/**
	 * A non-null caller makes isApplicable return false, so caller-specific conditions never match
	 * through that method.
	 */
	private String                _caller = null;
	private boolean               _isDefault = false;
	private boolean               _isEnabled = true;
	private String                _noAnswerEndpointKey = null;
	private String                _noAnswerEndpointKey2 = null;
	private int                   _noAnswerSeconds = NO_ANSWER_SECONDS_DEFAULT;
	private int                   _noAnswerSeconds2 = NO_ANSWER_SECONDS_DEFAULT;
	private int                   _status = STATUS_ANY;
	/**
	 * Encoded time range whose layout is described in isDateTimeConditionMatch; null or empty
	 * means no time restriction.
	 */
	private String                _timerange = null;
	private String                _timeZoneId = null;
	/**
	 * Offset in milliseconds of the user's time zone, captured when the time range is set; it is
	 * part of getKey, so otherwise equal conditions set at different offsets get different keys.
	 */
	private int                   _timeZoneOffset = 0;

	
	public SUTEndpointCondition(int status, String locationName, String preferredEndpointKey, String alternateEndpointKey)
	{
		super(locationName, preferredEndpointKey, alternateEndpointKey);

		// Stored as given with no range check; a code outside the constants never matches in
		// isStatusEqual and is written to XML as "unknown".
		setStatus(status);
	}
	
	public SUTEndpointCondition(String preferredEndpointKey)
	{
		// Default rule: location "$*$", no alternate endpoint, any status, and the default flag so
		// getKey returns DEFAULT_CONDITION_KEY.
		super("$*$", preferredEndpointKey, null);
		
		setStatus(STATUS_ANY);
		
		 _isDefault = true;
	}
	
	public SUTEndpointCondition(Node xmlNode)
	{
		super(xmlNode);
		
		// Only element children are read; each recognized name overwrites its field, and anything
		// absent keeps its initializer value, e.g. a missing noAnswerEndpoint leaves the key null
		// and its seconds at 10.
		NodeList nodes = xmlNode.getChildNodes();
		for (int i=0; i<nodes.getLength(); ++i)
		{
			Node node = nodes.item(i);
            if (Node.ELEMENT_NODE != node.getNodeType())
            	continue;
            
            String nodeName = node.getNodeName();
            String nodeValue = getElementValue(node);
            if (ELEMENT_STATUS.equals(nodeName))
            {
            	// Unrecognized status text maps to STATUS_UNKNOWN, which never matches in
            	// isStatusEqual.
            	_status = mapStatusToInt(nodeValue);
            }
            else if (ELEMENT_IS_DEFAULT.equals(nodeName)) 
            {
                // Boolean.valueOf gives true only for "true" in any case; any other text,
                // including null, gives false.
                _isDefault = Boolean.valueOf(nodeValue);
                
            }
            else if (ELEMENT_IS_ENABLED.equals(nodeName))
            {
                _isEnabled = Boolean.valueOf(nodeValue);
            }
            else if (ELEMENT_CALLER.equals(nodeName))
            {
            	_caller = nodeValue;
            }
            else if (ELEMENT_TIMERANGE.equals(nodeName))
            {
            	_timerange = nodeValue;
            }
            else if (ELEMENT_TIME_ZONE.equals(nodeName))
            {
            	_timeZoneId = nodeValue;
            	// Without an offset attribute the offset resets to 0; a non-numeric attribute
            	// makes Integer.parseInt throw NumberFormatException out of the constructor.
            	NamedNodeMap attributes = node.getAttributes();
            	if (attributes != null)
            	{
	            	Node offset = attributes.getNamedItem(ATTRIB_TIME_ZONE_OFFSET);
	            	if (offset != null)
	            		_timeZoneOffset = Integer.parseInt(offset.getNodeValue());
	            	else
	            		_timeZoneOffset = 0;
            	}
            }            
            else if (ELEMENT_NO_ANSWER_ENDPOINT.equals(nodeName))
            {
            	_noAnswerEndpointKey = nodeValue;
            	_noAnswerSeconds = getNoAnswerSecondsAttribute(node);
            }
            else if (ELEMENT_NO_ANSWER_ENDPOINT2.equals(nodeName))
            {
            	_noAnswerEndpointKey2 = nodeValue;
            	_noAnswerSeconds2 = getNoAnswerSecondsAttribute(node);
            }
		}
		
		// Runs after all children are read so duplicates are checked against the final endpoint
		// keys.
		validateSUTValues();
	}
	
	/**
	 * Constructor from a string tokenizer.
	 */
	public SUTEndpointCondition(StringTokenizer st)
	{
		super(st);
		
		// The SUT tokens are read only when at least nine remain after the base constructor:
		// status, enabled flag, first no-answer key and seconds, second key and seconds, caller,
		// time range, and a time-zone token that is discarded, so this form leaves _timeZoneId
		// null and _timeZoneOffset 0.
		if (st.countTokens() >= 9)
		{
			_status = Integer.parseInt(st.nextToken());
			_isEnabled = Boolean.valueOf(st.nextToken());
			
			_noAnswerEndpointKey = convertNull(st.nextToken());
			_noAnswerSeconds = Integer.parseInt(st.nextToken());
			
			_noAnswerEndpointKey2 = convertNull(st.nextToken());
			_noAnswerSeconds2 = Integer.parseInt(st.nextToken());
			
			_caller = convertNull(st.nextToken());
			
			_timerange = convertNull(st.nextToken());
			
			// skip timeZone
			st.nextToken();
		}
			
		// With no tokens left the status is normalized by updateStatus; otherwise one token is
		// skipped and the next one, if present, sets the default flag.
		if (!st.hasMoreTokens())
		{
			// No further tokens, normalize the status
			updateStatus(null);
		}
		else
		{
			st.nextToken();
			if (st.hasMoreTokens())
				_isDefault = Boolean.valueOf(st.nextToken());
		}
		
		validateSUTValues();
	}
	
	public String getCaller() 
	{
		return _caller;
	}

	public String getKey() 
	{
		// Example: location "Home", status 2, no caller, no time range, offset 0 gives
		// "Home_2_null_null_0"; null fields appear as the text "null".
		if (_isDefault)
			return DEFAULT_CONDITION_KEY;
		
		// Create a key for the location/status combination
		return getLocationName() + "_" + getStatus() + "_" + getCaller() + "_" + getTimerange() + "_" + getTimeZoneOffset();
	}
	
	public String getNoAnswerEndpointKey() 
	{
		return _noAnswerEndpointKey;
	}
	
	public String getNoAnswerEndpointKey2() 
	{
		return _noAnswerEndpointKey2;
	}
	
	public int getNoAnswerSeconds() 
	{
		return _noAnswerSeconds;
	}
	
	public int getNoAnswerSeconds2() 
	{
		return _noAnswerSeconds2;
	}
	
	public int getStatus() 
	{
		return _status;
	}
	
	public String getTimerange() 
	{
		return _timerange;
	}
	
	public String getTimeZoneId()
	{
		return _timeZoneId;
	}
	
	public int getTimeZoneOffset() 
	{
		return _timeZoneOffset;
	}
	
	/**
	 * Returns true if the condition is enabled, has no caller, its status and time range match
	 * the current user status and time, and the base condition is applicable.
	 */
	public boolean isApplicable()
	{
		STICallServiceProvider sci = STICallServiceProvider.getInstance();
		// Without a provider instance mobile rules count as unsupported, so in isStatusEqual the
		// mobile statuses also match their plain counterparts.
		boolean supportMobileRules = (sci == null) ? false : sci.isMobileRulesSupported();
		
		// The checks short-circuit left to right, so the community status lookup and time
		// calculation are skipped for disabled or caller-specific conditions. _isEnabled is read
		// directly, so a disabled default condition is not applicable even though isEnabled
		// reports true for it.
		if (_isEnabled && (_caller == null) && isStatusEqual(supportMobileRules)&& isDateTimeConditionMatch() && super.isApplicable())
			return true;
		
		return false;
	}
	
	public boolean isDefault() 
	{
		return _isDefault;
	}
	
	public boolean isEnabled()
	{
		// A default condition reports enabled whatever its flag holds.
		if (_isEnabled || _isDefault)
			return true;
		
		return false;
	}
	
	/**
	 * Determines if the specified endpoint key is used by the condition
	 */
	public boolean isEndpointUsed(String endpointKey)
	{
		// endpointKey must be non-null because equals is called on it; null no-answer keys never
		// match.
		if (endpointKey.equals(_noAnswerEndpointKey)
				|| endpointKey.equals(_noAnswerEndpointKey2)
				|| super.isEndpointUsed(endpointKey))
			return true;
		
		return false;
	}
	
	public void setCaller(String caller) 
	{
		_caller = caller;
	}
	
	public void setIsEnabled(boolean isEnabled)
	{
		_isEnabled = isEnabled;
	}
		
	public void setNoAnswerEndpointKey(String noAnswerEndpointKey) 
	{
		_noAnswerEndpointKey = noAnswerEndpointKey;
	}
	
	public void setNoAnswerEndpointKey2(String noAnswerEndpointKey2) 
	{
		_noAnswerEndpointKey2 = noAnswerEndpointKey2;
	}
	
	public void setNoAnswerSeconds(int seconds) 
	{
		_noAnswerSeconds = seconds;
	}
	
	public void setNoAnswerSeconds2(int seconds)
	{
		_noAnswerSeconds2 = seconds;
	}
	
	public void setStatus(int status) 
	{
		_status = status;
	}
	
	public void setTimerange(String timerange) 
	{
		_timerange = timerange;

		// Zone id and offset come from the provider's user time zone, with the offset taken at the
		// current instant, so it reflects any daylight saving in effect then. The provider
		// instance must exist whenever a non-null range is set.
		if (_timerange != null)
		{
			_timeZoneId = TimeZone.getTimeZone(STICallServiceProvider.getInstance().getUserTimezoneId()).getID();
			_timeZoneOffset = TimeZone.getTimeZone(STICallServiceProvider.getInstance().getUserTimezoneId()).getOffset(System.currentTimeMillis());
		}
		else 
		{
			_timeZoneId = null;
			_timeZoneOffset = 0;
		}
	}
	
	/**
	 * Validates the endpoint set for the condition. If any endpoint is invalid (not defined) it is
	 *   set to null. Then an attempt is made to validate the preferred and alternate endpoints.
	 * @return  0 if all endpoints were successfully validated, but no changes were made.<br>
	 *          1 if the condition can be added.<br>
	 *          2 if the condition should be removed.
	 */
	public int validateEndpoints()
	{
        // Remember the no answer endpoints to detect changes
        String prevNoAnswerEndpointKey = _noAnswerEndpointKey;
        // Keys as they were before any clearing, compared after validation to detect changes.
        String prevNoAnswerEndpointKey2 = _noAnswerEndpointKey2;
        
		// Undefined no-answer endpoints are cleared first, then the second moves into the first
		// slot so a surviving key always sits in _noAnswerEndpointKey.
		if (!EndpointManager.isEndpointDefined(_noAnswerEndpointKey))
			_noAnswerEndpointKey = null;
		
		if (!EndpointManager.isEndpointDefined(_noAnswerEndpointKey2))
			_noAnswerEndpointKey2 = null;
		
		// If any are null, move _noAnswerEndpoint2 to _noAnswerEndpoint
		if (_noAnswerEndpointKey == null)
		{
			_noAnswerEndpointKey = _noAnswerEndpointKey2;
			_noAnswerEndpointKey2 = null;
		}
		
		// First validate the preferred and alternate endpoints
		int ret = super.validateEndpoints();

		// If a condition endpoint was not defined remove the condition
		if (ret == 2)
		{
			// When the base result would remove the condition, the first no-answer endpoint
			// becomes the preferred one and the second moves up; example: preferred undefined and
			// no-answer keys A and B give preferred A, no-answer B, no-answer2 null, and a result
			// of 1.
			if (_noAnswerEndpointKey != null)
			{
				// If the no answer endpoint is defined, use that
				setPreferredEndpoint(_noAnswerEndpointKey);			

				_noAnswerEndpointKey = _noAnswerEndpointKey2;
				_noAnswerEndpointKey2 = null;							
				
				ret = 1;
			}
			else
			{
				// Keep the default condition if it could be recreated
				if (isDefault())
				{
					// A default condition with no fallback endpoint is kept only if the device
					// manager recreates it; if that call returns false, ret stays 2 and the
					// default is removed as well.
					if (STICallServiceProvider.getInstance().getSTIDeviceManager().createDefaultCondition(this))
						ret = 1;
				}
				else
				{
					ret = 2;
				}
			}
		}
		// if ret is 0 then all condition endpoints were valid, now check if they were changed
		else if (ret == 0)
		{
			// if either no answer endpoint is different, return 1
			if (!isEqual(prevNoAnswerEndpointKey, _noAnswerEndpointKey)
					|| !isEqual(prevNoAnswerEndpointKey2, _noAnswerEndpointKey2))
			{
				// Reached when the base reported no change but clearing or shifting altered a
				// no-answer key, e.g. an undefined second key set to null.
				ret = 1;
			}
		}
		else
		{
			// Any other base result, such as 1, is reported as 1.
			ret = 1;
		}
		
		return ret;
	}
	
	/**
	 * Ensures the preferred endpoint is set, if not an InvalidParameterException is thrown
	 */
	protected void validateValues()
	{
		// Ensure the preferred endpoint is set
		String prefEndpoint = getPreferredEndpointKey();
		// A key made only of whitespace counts as missing.
		if (prefEndpoint == null || prefEndpoint.trim().length() == 0)
		{
            ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.invalid_parameter));
		}
	}
	
	protected void writeXmlValues(XmlGenerator gen)
	{
		super.writeXmlValues(gen);
		// Status is written as text, so an unlisted code becomes "unknown" and reads back as
		// STATUS_UNKNOWN.
		addElement(gen, ELEMENT_STATUS, mapStatusToXml());
		addElement(gen, ELEMENT_IS_DEFAULT, _isDefault);
		addElement(gen, ELEMENT_IS_ENABLED, _isEnabled);
		addElement(gen, ELEMENT_CALLER, _caller);
		// The timeZone element is written only with a time range, carrying the captured offset as
		// an attribute and the zone id as its text.
		if (_timerange != null)
		{
			addElement(gen, ELEMENT_TIMERANGE, _timerange);
		
			XmlAttribs attribs = new XmlAttribs();
			attribs.put(ATTRIB_TIME_ZONE_OFFSET, _timeZoneOffset);
			gen.addElement(ELEMENT_TIME_ZONE, attribs, false);
			gen.addText(_timeZoneId);
			gen.endElement(ELEMENT_TIME_ZONE);
		}
		
		// Each no-answer endpoint is written only when set, with its ring time in the "seconds"
		// attribute that getNoAnswerSecondsAttribute reads back.
		if (_noAnswerEndpointKey != null)
		{
			XmlAttribs attribs = new XmlAttribs();
			attribs.put(ATTRIB_NO_ANSWER_SECONDS, _noAnswerSeconds);
			gen.addElement(ELEMENT_NO_ANSWER_ENDPOINT, attribs, false);
			gen.addText(_noAnswerEndpointKey);
			gen.endElement(ELEMENT_NO_ANSWER_ENDPOINT);
		}

		if (_noAnswerEndpointKey2 != null)
		{
			XmlAttribs attribs = new XmlAttribs();
			attribs.put(ATTRIB_NO_ANSWER_SECONDS, _noAnswerSeconds2);
			gen.addElement(ELEMENT_NO_ANSWER_ENDPOINT2, attribs, false);
			gen.addText(_noAnswerEndpointKey2);
			gen.endElement(ELEMENT_NO_ANSWER_ENDPOINT2);
		}
	}
	
	private static void addElement(XmlGenerator gen, String name, boolean value)
	{
		gen.addElement(name,  String.valueOf(value));
	}
	
	private int getNoAnswerSecondsAttribute(Node node)
	{
		// Falls back to 10 when the node has no attributes or no seconds attribute; a non-numeric
		// value throws NumberFormatException.
		int secs = NO_ANSWER_SECONDS_DEFAULT;
        NamedNodeMap attribs = node.getAttributes();
        if (attribs != null)
        {
        	Node secondsNode = attribs.getNamedItem(ATTRIB_NO_ANSWER_SECONDS);
        	if (secondsNode != null)
        	{
        		String secsText = secondsNode.getNodeValue();
        		secs = Integer.parseInt(secsText);
        	}
        }
        
        return secs;
	}
	
	private boolean isStatusEqual(boolean isMobileRulesSupported) 
	{
		int condStatus = getStatus();
		
		// Always return true if the condition is for any status
		if (condStatus == STATUS_ANY)
			return true;
		
		// Get the status of the community associated with this condition
		String communityStatus;
		// The status compared below is the status of the provider's community when it has an id,
		// otherwise the status of the default community.
		String communityId = STICallServiceProvider.getInstance().getCommunityId(); 
		if (communityId != null)
			communityStatus = CommunityUtil.getCommunity(communityId).getStatus();
		else
			communityStatus = CommunityUtil.getDefaultCommunity().getStatus();
		
		// Without mobile rule support, the mobile variants of a status also match
		boolean isEqual = false;
		// Available, away, in-meeting and busy match only the exact status when mobile rules are
		// supported, and also the matching "mobile ..." status otherwise. STATUS_ONLINE matches
		// any status but "offline", and any code not listed, such as STATUS_UNKNOWN, leaves the
		// result false.
		switch(condStatus)
		{
			case STATUS_OFFLINE:
				isEqual = ("offline".equals(communityStatus) ? true : false);
				break;
				
			case STATUS_AVAILABLE:
				if (isMobileRulesSupported)
				{
					isEqual = ("active".equals(communityStatus) ? true : false);
				}					
				else
				{
					isEqual = ("active".equals(communityStatus) ? true : false) || ("mobile active".equals(communityStatus));
				}
				break;
				
			case STATUS_AWAY:
				if (isMobileRulesSupported)
				{
					isEqual = ("away".equals(communityStatus) ? true : false);
				}					
				else
				{
					isEqual = ("away".equals(communityStatus) ? true : false) || ("mobile away".equals(communityStatus));
				}
				break;
				
			case STATUS_IN_MEETING:
				if (isMobileRulesSupported)
				{
					isEqual = ("inMeeting".equals(communityStatus) ? true : false);
				}					
				else
				{
					isEqual = ("inMeeting".equals(communityStatus) ? true : false) || ("mobile meeting".equals(communityStatus));
				}
				break;
				
			case STATUS_DND:
				if (isMobileRulesSupported)
				{
					isEqual = ("busy".equals(communityStatus)? true : false);
				}					
				else
				{
					isEqual = ("busy".equals(communityStatus)? true : false) || ("mobile busy".equals(communityStatus));
				}
				break;
				
			case STATUS_ONLINE:
				isEqual = (!("offline".equals(communityStatus)) ? true : false);
				break;
				
			case STATUS_MOBILE_ANY:
				if (isMobileRulesSupported)
				{
					// With mobile rules supported only the four mobile statuses match; without
					// them a mobile-any condition matches every status.
					isEqual = "mobile active".equals(communityStatus) 
							|| "mobile away".equals(communityStatus)
							|| "mobile meeting".equals(communityStatus)
							|| "mobile busy".equals(communityStatus);
				}					
				else
				{
					isEqual = true;
				}	
				break;		
		}
		
		return isEqual;
	}
	
	private int mapStatusToInt(String status)
	{
		// Text matching none of the constants, including null, yields STATUS_UNKNOWN.
		int mapped = STATUS_UNKNOWN;
		
		if (STATUS_ANY_TEXT.equals(status))
			mapped = STATUS_ANY;
		else if (STATUS_OFFLINE_TEXT.equals(status))
			mapped = STATUS_OFFLINE;
		else if (STATUS_AVAILABLE_TEXT.equals(status))
			mapped = STATUS_AVAILABLE;
		else if (STATUS_AWAY_TEXT.equals(status))
			mapped = STATUS_AWAY;
		else if (STATUS_IN_MEETING_TEXT.equals(status))
			mapped = STATUS_IN_MEETING;
		else if (STATUS_DND_TEXT.equals(status))
			mapped = STATUS_DND;
		else if (STATUS_ONLINE_TEXT.equals(status))
			mapped = STATUS_ONLINE;
		else if (STATUS_MOBILE_ANY_TEXT.equals(status))
			mapped = STATUS_MOBILE_ANY;
		
		return mapped;
	}

	private String mapStatusToXml()
	{
		String status = null;
		
		switch(_status)
		{
			case STATUS_ANY:
				status = STATUS_ANY_TEXT;
				break;
				
			case STATUS_OFFLINE:
				status = STATUS_OFFLINE_TEXT;
				break;
				
			case STATUS_AVAILABLE:
				status = STATUS_AVAILABLE_TEXT;
				break;
				
			case STATUS_AWAY:
				status = STATUS_AWAY_TEXT;
				break;
				
			case STATUS_IN_MEETING:
				status = STATUS_IN_MEETING_TEXT;
				break;
				
			case STATUS_DND:
				status = STATUS_DND_TEXT;
				break;
			
			case STATUS_ONLINE:
				status = STATUS_ONLINE_TEXT;
				break;
				
			case STATUS_MOBILE_ANY:
				status = STATUS_MOBILE_ANY_TEXT;
				break;
			default:
				status = STATUS_UNKNOWN_TEXT;
				break;
		}
		
		return status;
	}

	private void updateStatus(String status)
	{
		int updatedStatus = 0;
		// Codes 0 to 5 map to themselves; 99 and every other value map to 0, e.g. 7
		// (STATUS_MOBILE_ANY) becomes STATUS_ANY.
		switch (_status)
		{
			case STATUS_ANY:
			case 99:
				updatedStatus = 0;
				break;
			case STATUS_OFFLINE:
				updatedStatus = 1;
				break;
			case STATUS_AVAILABLE:
				updatedStatus = 2;
				break;
			case STATUS_AWAY:
				updatedStatus = 3;
				break;
			case STATUS_IN_MEETING:
				updatedStatus = 4;
				break;
			case STATUS_DND:
				updatedStatus = 5;
				break;
			default:
				updatedStatus = 0;
				break;
		}
		setStatus(updatedStatus);
	}
	
	private void validateSUTValues()
	{
		// If the preferred and alternate endpoints are duplicates or one of the condition endpoints
		// duplicates another one remove the duplicate endpoint.
		removeDuplicateEndpoint();
	}
	
	private void removeDuplicateEndpoint()
	{
		// The order of the checks below sets precedence: the preferred endpoint is always kept,
		// then the first no-answer endpoint, then the second, and the alternate is dropped if it
		// shares a device with any of them. Example: if the alternate and the second no-answer
		// endpoint share the first no-answer endpoint's address, both are cleared and the first is
		// kept.
		EndpointDescriptor preferredEndpoint = getEndpointDescriptor(getPreferredEndpointKey());
		EndpointDescriptor alternateEndpoint = getEndpointDescriptor(getAlternateEndpointKey());
		EndpointDescriptor noAnswerEndpoint   = getEndpointDescriptor(getNoAnswerEndpointKey());
		EndpointDescriptor noAnswerEndpoint2   = getEndpointDescriptor(getNoAnswerEndpointKey2());

		// If alternate endpoint is duplicated remove it
		if (alternateEndpoint != null)
		{
			if (isSameDevice(alternateEndpoint, preferredEndpoint)
					|| isSameDevice(alternateEndpoint, noAnswerEndpoint)
					|| isSameDevice(alternateEndpoint, noAnswerEndpoint2))
			{
					setAlternateEndpoint(null);
			}
		}
		
		// If second no answer endpoint is duplicated remove it
		if (noAnswerEndpoint2 != null)
		{
			if (isSameDevice(noAnswerEndpoint2, preferredEndpoint) || isSameDevice(noAnswerEndpoint2, noAnswerEndpoint))
				setNoAnswerEndpointKey2(null);
		}

		// If first no answer endpoint is duplicated remove it
		if (noAnswerEndpoint != null)
		{
			if (isSameDevice(noAnswerEndpoint, preferredEndpoint))
				setNoAnswerEndpointKey(null);
		}
	}

	private EndpointDescriptor getEndpointDescriptor(String endpointKey)
	{
		// A null key gives null, which isSameDevice treats as never matching.
		if (endpointKey == null)
			return null;
		
		return EndpointManager.getEndpoint(endpointKey);
	}
	
	private boolean isSameDevice(EndpointDescriptor ep1, EndpointDescriptor ep2)
	{
		if (ep1 == null)
			return false;
		
		if (ep2 == null)
			return false;
		
		// Two endpoints are the same device when their address URIs are equal, even if their keys
		// differ.
		return (ep1.getAddressUri().equals(ep2.getAddressUri()));
	}
	
	// Check if timerange match
	private boolean isDateTimeConditionMatch()
	{
		String timerange = getTimerange();
		if (timerange == null || timerange.equals(""))
		{
			return true;
		}
		
		String timeRegex = "";
		Calendar localCal, userCal;
		Date	currentLocalTime, userDateTime;
		int userTimeDiff = 0;
		
		localCal = Calendar.getInstance();
		currentLocalTime = localCal.getTime();
		
		//Get the 'user current date time'
		if (STICallServiceProvider.getInstance().getUserTimezoneId() != null){
			// userTimeDiff is the user zone's offset from GMT in milliseconds, or 0 when no user
			// zone id is known.
			userTimeDiff = TimeZone.getTimeZone(STICallServiceProvider.getInstance().getUserTimezoneId()).getOffset(currentLocalTime.getTime());
		}
		
		int GMTOffset = TimeZone.getDefault().getOffset(currentLocalTime.getTime());
		// Shifts the instant by the user offset minus the local offset, so formatting it in the
		// local zone shows the user's wall-clock time. Example: local zone GMT+1 and user zone
		// GMT-5 turn 14:00 local into a Date shown as 08:00.
		Date userCurrentTime = new Date(currentLocalTime.getTime() - GMTOffset  + userTimeDiff);
		
		// userCal is the same object as localCal, so setting its time makes DAY_OF_WEEK below the
		// user's weekday.
		userCal = localCal;
		userCal.setTime(userCurrentTime);
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyyMMddHHmm");		
			
		/* Time range layout by type (first character):
		 * '1' - chars 1..7 hold one flag per weekday starting with Monday ('X' excludes the day),
		 *       optionally followed by a daily start and end time (HHmmHHmm).
		 * '2', '3' - chars 1..16 hold the start and end date (yyyyMMdd), optionally followed
		 *       by a daily start and end time (HHmmHHmm).
		 */
		String bitMask = "";
		
		if (timerange.charAt(0) == '1')
		{
			// For type '1' the daily window, when present, is chars 8 to 15. The weekday index
			// (DAY_OF_WEEK + 5) % 7 maps Monday (2) to 0 and Sunday (1) to 6, so an 'X' at that
			// flag excludes the day.
			if (timerange.length() > 8)
				bitMask = timerange.substring(8,16);
			// Here condition be, 
			//   1) time within configured timerange
			//   2) weekday within bitMast[1~7]
			if (timerange.substring(1, 8).charAt((userCal.get(Calendar.DAY_OF_WEEK) + 5)%7) == 'X')
				return false;

		} else if (timerange.charAt(0) == '2' || timerange.charAt(0) == '3'){
			// The start date counts from midnight and the end date runs to 23:59 of that day; a
			// date that fails to parse returns false. Chars 17 to 24 hold the optional daily
			// window.
			if (timerange.length() > 17)
				bitMask = timerange.substring(17,25);
			String startDate = timerange.substring(1, 9);
			String endDate = timerange.substring(9, 17);
			try{
					if (userCurrentTime.before(simpleDate.parse(startDate)) || userCurrentTime.after(simpleDateTime.parse(endDate + "2359"))){
					return false;
				}
			}catch (Exception e){
				return false;
			}
		}
	
		// Start and end times are parsed on the user's current date; example: window "09001730"
		// matches from 09:00 until 17:30 and returns false after that. A time that fails to parse
		// also returns false.
		if (!bitMask.equals("")){
			String startTimeRange = bitMask.substring(0, 4);
			String endTimeRange = bitMask.substring(4, 8);
			String currentDate = simpleDate.format(userCurrentTime);
			try{
				if (userCurrentTime.before(simpleDateTime.parse(currentDate + startTimeRange)) || (userCurrentTime.after(simpleDateTime.parse(currentDate + endTimeRange)))){
					return false;
				}
			}catch (Exception e){
				return false;
			}
		}
			
		return true;
	}
}
