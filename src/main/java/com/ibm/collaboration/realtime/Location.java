package com.ibm.collaboration.realtime;

import java.util.Properties;

/**
 * This class contains information describing the location of a user. This does
 * not contain all the information necessary to describe fully every aspect of
 * physical location of a user. For instance, it does not contain information to
 * describe a route from a user to another location. Thus, it does not contain
 * information to correlate with maps or other navigation information.
 */
public class Location {

	protected String _countryName;

	protected String _state;

	protected String _city;

	protected String _postalCode;

	protected String _phoneNumber;

	protected boolean _callMe;

	protected String _userDefinedLocationName;

	protected String _timeZoneId;

	protected String _actualTimeZoneId;

	protected Properties customLocAttr;

   	/**
     * Key to use store custom location attributes in a Location, usually used to store
     * extended attributes.
     */    
    static public final String CUSTOM_LOC_ATTRIBUTE= "CustomLocation";    
	/**
	 * Create a Location object.
	 */
	public Location() {
		// Every string starts empty rather than null because equals calls equals on these values.
		// They must stay non-null for comparisons to succeed.
		_countryName = "";
		_state = "";
		_city = "";
		_postalCode = "";
		_phoneNumber = "";
		_callMe = false;
		_userDefinedLocationName = "";
		_timeZoneId = "";
		_actualTimeZoneId = "";
		// Starts as an empty Properties. setCustomAttributes may later replace it with any object,
		// including null.
		customLocAttr = new Properties();
	}

	/**
	 * Retrieve the country name assigned to this Location
	 * 
	 * @return String CountryName
	 */
	public String getCountryName() {
		return _countryName;
	}

	/**
	 * Retrieve the state assigned to this Location
	 * 
	 * @return String State
	 */
	public String getState() {
		return _state;
	}

	/**
	 * Retrieve the city assigned to this Location
	 * 
	 * @return String City
	 */
	public String getCity() {
		return _city;
	}

	/**
	 * Retrieve the postal code assigned to this Location
	 * 
	 * @return String PostalCode
	 */
	public String getPostalCode() {
		return _postalCode;
	}

	/**
	 * Retrieve the phone number assigned to this Location
	 * 
	 * @return String PhoneNumber
	 */
	public String getPhoneNumber() {
		return _phoneNumber;
	}

	/**
	 * Retrieve the time zone id assigned to this Location
	 * 
	 * @return String TimeZoneId
	 */
	public String getTimeZoneId() {
		return _timeZoneId;
	}

	/**
	 * Retrieve the actual time zone id assigned to this Location
	 * 
	 * @return String ActualTimeZoneId
	 */
	public String getActualTimeZoneId() {
		return _actualTimeZoneId;
	}

	/**
	 * Retrieve the userDefinedLocationName assigned to this Location
	 * 
	 * @return String UserDefinedLocationName
	 */
	public String getUserDefinedLocationName() {
		return _userDefinedLocationName;
	}

	/**
	 * Performs object equality based on value not reference comparison. If the
	 * objects are both Locations and have the same value for all the fields the
	 * equality is true.
	 * 
	 * @param obj
	 *            location to compare
	 * @return boolean true if compared location equals this one
	 */
	public boolean equals(Object obj) {
		boolean retval = false;
		if (obj instanceof Location) {
			Location loc = (Location) obj;
			// Each string comparison calls equals on the other location's getter result, so the
			// other location's fields must be non-null as well. _callMe compares by value.
			retval = 
				
				loc.getCountryName().equals(_countryName) && 
				loc.getState().equals(_state) && 
				loc.getCity().equals(_city) && 
				loc.getPostalCode().equals(_postalCode) && 
				loc.getPhoneNumber().equals(_phoneNumber) && 
				loc.getUserDefinedLocationName().equals(_userDefinedLocationName) && 
				loc.getTimeZoneId().equals(_timeZoneId) && 
				loc.getActualTimeZoneId().equals(_actualTimeZoneId)  && 
				loc.getCallMe() == _callMe && 
				(loc.getCustomAttributes() == null || loc.getCustomAttributes().equals(customLocAttr));
		}
		return retval;
	}

    /* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Sums hashes only of fields that equals also compares, so equal locations always hash
		// alike. Locations that differ only in callMe or custom attributes share a hash.
		int hash = 0;
		// The null checks let hashCode work even after a setter has stored null.
		if(null != _countryName) { hash += _countryName.hashCode();}
		if(null != _state) { hash += _state.hashCode();}
		if(null != _city) { hash += _city.hashCode();	}
		if(null != _postalCode) { hash += _postalCode.hashCode(); } 
		if(null != _phoneNumber) { hash += _phoneNumber.hashCode(); } 
		if(null != _userDefinedLocationName) { hash += _userDefinedLocationName.hashCode(); } 
		if(null != _timeZoneId) { hash += _timeZoneId.hashCode(); } 
		if(null != _actualTimeZoneId) { hash += _actualTimeZoneId.hashCode(); } 
		return hash;
	}
		
	/**
	 * Retrieve the callMe flag in this location
	 * 
	 * @return boolean CallMe
	 */
	public boolean getCallMe() {
		return _callMe;
	}

	/**
	 * Set the call me flag
	 * 
	 * @param callMe -
	 *            This flag is set if the user would like his contacts to call
	 *            him
	 */
	public void setCallMe(boolean callMe) {
		_callMe = callMe;
	}

	/**
	 * Set the city
	 * 
	 * @param city - city name
	 */
	public void setCity(String city) {
		_city = city;
	}

	/**
	 * Set the country name
	 * 
	 * @param countryName - country name
	 */
	public void setCountryName(String countryName) {
		_countryName = countryName;
	}

	/**
	 * Set the phone number
	 * 
	 * @param phoneNumber - phone number
	 */
	public void setPhoneNumber(String phoneNumber) {
		_phoneNumber = phoneNumber;
	}

	/**
	 * Set the postal code
	 * 
	 * @param postalCode - postal code
	 */
	public void setPostalCode(String postalCode) {
		_postalCode = postalCode;
	}

	/**
	 * Set the state
	 * 
	 * @param state - State name
	 */
	public void setState(String state) {
		_state = state;
	}

	/**
	 * Set the time zone id
	 * 
	 * @param timeZoneId - time zone id
	 */
	public void setTimeZoneId(String timeZoneId) {
		_timeZoneId = timeZoneId;
	}

	/**
	 * Set the actual time zone id
	 * 
	 * @param actualTimeZoneId- actual timezoe id
	 */
	public void setActualTimeZoneId(String actualTimeZoneId) {
		_actualTimeZoneId = actualTimeZoneId;
	}


	/**
	 * Set the user defined location name
	 * 
	 * @param userDefinedLocationName-
	 *            User defined location name
	 */
	public void setUserDefinedLocationName(String userDefinedLocationName) {
		_userDefinedLocationName = userDefinedLocationName;
	}
	
    /**
     * Sets a custom location attribute, attributes are going to be key/value
     * pairs.
     * 
     * @param locationAttributeName name of attribute to store
     * @param locationAttributeValue value of the location, which can be any String
     */    
    public void setCustomLocationAttribute(String locationAttributeName,String locationAttributeValue) {
        // Properties rejects null names and values with NullPointerException. It also throws if
        // setCustomAttributes replaced the attributes with null.
        customLocAttr.setProperty(locationAttributeName,locationAttributeValue);
    }

    
    /**
     * Allows batch setting the custom attributes
     * 
     * @param props properties to set
     */    
    public void setCustomAttributes(Properties props) {
        // Keeps the caller's object itself, so later changes to props show up here and the
        // reverse.
        customLocAttr = props;
    }

    /**
     * Gets a custom location attributes based on the key associated with the attribute. 
     * 
     * @param attributeName name of attribute to return.
     */    
    public String getCustomAttribute(String attributeName) {
        // containsKey looks only at directly set entries, so a key present only in the Properties
        // defaults returns null here.
        if (customLocAttr.containsKey(attributeName)) {
            return customLocAttr.getProperty(attributeName);
        }
        return null;
    }

    /**
     * Gets all the customer attribute for this location. This function will
     * always return the attributes object, even if the object is simply null.
     */
    public Properties getCustomAttributes() {
        // Returns the live object, which is null only if setCustomAttributes was given null.
        return customLocAttr;
    }


}
