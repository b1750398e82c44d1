package com.ibm.collaboration.realtime.presence.person;

import java.util.Objects;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.Location;

/**
 * A PersonContact object contains the information for a Contact. 
 */
public class PersonContact {
    /**
     * Private and set only in the constructor, so the id cannot change after construction. The
     * other fields are protected, and subclasses may change them.
     */
    private String _contactId;
    protected String _status;
    protected String _statusDescription;
    protected CapabilitiesList _capabilities;
    protected Location _location;
    protected String _networkIconUrl;

    /**
     * Constructor
     * @param contactId the ID of the contact
     * @param status the Status of the contact
     * @param statusDesc the status description of the contact
     * @param location the location of the contact
     * @param capabilities the Capabilities of the contact
     */
    public PersonContact(String contactId, 
                   String status, 
                   String statusDesc, 
                   Location location, 
                   CapabilitiesList capabilities) {
        // These defaults are overwritten by the parameters below, so a null argument leaves a null
        // field. Only _networkIconUrl keeps its default of null.
        _contactId = "";
        _status = "";
        _statusDescription = "";
        _capabilities = new CapabilitiesList();
        _location = null;
        _networkIconUrl = null;
        _contactId = contactId;
        _status = status;
        _statusDescription = statusDesc;
        _location = location;
        _capabilities = capabilities;
    }
        
    /**
     * Gets the Status of the contact
     * @return the status
     */
    public String getStatus(){
        return _status;
    }

    
    /**
     * Gets the Status Description of the contact
     * @return the status description
     */
    public String getStatusDescription(){
        return _statusDescription;
    }
    
    /**
     * Gets the ID of the contact
     * @return the contact id
     */
    public String getContactId(){
        return _contactId;
    }

    
    /**
     * Over-ride default equals.
     * 
     * @param obj the object against with this object is tested.
     * 
     * @return true, if the two objects are equal; false, otherwise.
     */
    public boolean equals(Object obj)
    {
        if(null != obj){
            // The argument must be a PersonContact, or the cast throws ClassCastException.
            PersonContact contact = (PersonContact)obj;
            return (Objects.equals(_contactId, contact._contactId)
                && Objects.equals(_status, contact._status)
                && Objects.equals(_statusDescription, contact._statusDescription)
                && Objects.equals(_location, contact._location)
                && Objects.equals(_capabilities, contact._capabilities));
        }else{ 
            return false;
        }
    }


    /**
     * Overide the hashCode.
     * 
     * @return hash code
     */
    public int hashCode()
    {
        // Sum of the hash codes of the non-null fields. A null field adds nothing. For example,
        // with only id and status set, the result is id.hashCode() + status.hashCode().
        int code = 0;
        
        if(null != _contactId)
        {
            code += _contactId.hashCode();
        }
        
        if(null != _status)
        {
            code += _status.hashCode();
        }
        
        if(null != _statusDescription)
        {
            code += _statusDescription.hashCode();
        }
        
        if(null != _location)
        {
            code += _location.hashCode();
        }
        
        if(null != _networkIconUrl)
        {
        	code += _networkIconUrl.hashCode();
        }
        
        return code;
    }

    /**
     * Gets the Location of the contact
     * @return the location
     */
    public Location getLocation()
    {
        return _location;
    }
    
    /**
     * Gets the Capabilities of the contact
     * @return the capabilities
     */
    public CapabilitiesList getCapabilities()
    {
        // Returns a new CapabilitiesList on every call, built from the held one, rather than the
        // held list itself.
        return new CapabilitiesList(_capabilities);
    }
    
    /**
     * Gets the url for the network presence icon or null.
     */
    public String getNetworkIconUrl()
    {
    	return _networkIconUrl;
    }
}
