/*
 * Keeps a server document's attribute map in step with Sametime awareness attribute events. As an
 * STServerListener, its attrChanged receives events, turns each recognised numeric key into a
 * named string value and passes it to checkIsAttributeChanged. That method compares the value
 * against the inherited _attributes map. It stores the value and reports it through
 * attributeChanged only when the key is new or the value differs. subscribeOnService and
 * unsubscribeFromService register this document with the STPresenceService held in the inherited
 * _service field.
 */
package com.ibm.collaboration.realtime.internal.sametime;

import com.ibm.collaboration.realtime.PresentityKey;
import com.ibm.collaboration.realtime.RtcSession;
import com.ibm.collaboration.realtime.internal.meeting.ServerDocument;
import com.ibm.collaboration.realtime.presence.server.ServerAttribute;
import com.lotus.sametime.awareness.AttributeEvent;
import com.lotus.sametime.core.types.STExtendedAttribute;

import java.util.logging.Logger;

public class STServerDocument extends ServerDocument implements STServerListener {

    /**
     * Passes the presentity key and session to ServerDocument; the no-argument constructor below
     * relies on the superclass's own no-argument constructor instead.
     */
    protected STServerDocument(PresentityKey key, RtcSession session) {
        super(key, session);
    }
    
    public STServerDocument() {
    }

	private static final Logger _logger = Logger.getLogger(STServerDocument.class.getName());

    /**
     * Walks every attribute in the event, so one event can update several named attributes in
     * turn, and keys matched by no branch are skipped. Each branch reads the value with the
     * accessor that fits that key: getString is used as is, getInt is rendered in decimal, and
     * getBoolean becomes the literal "true" or "false".
     */
    public void attrChanged(AttributeEvent e) {
    	STExtendedAttribute[] attributes = e.getAttributeList();
    	for (int i = 0; i < attributes.length; i++) {
    		if (attributes[i].getKey() == 9029) {
                String value = attributes[i].getString();
                checkIsAttributeChanged("audioBridgeEnabled",value);				              
    		}
    		else if (attributes[i].getKey() == 9002) {
                String value = attributes[i].getString();
                checkIsAttributeChanged("audioEnabled",value);				              
    		}
    		else if (attributes[i].getKey() == 9003) {
                String value = attributes[i].getString();
                checkIsAttributeChanged("videoEnabled",value);				          
    		}
    		else if (attributes[i].getKey() == 9001) {
                String value = attributes[i].getString();
                checkIsAttributeChanged("meetingEnabled",value);					
    		}
    		else if (attributes[i].getKey() == 9010) { 			
    		    // An int value of 8443 becomes the string "8443", so checkIsAttributeChanged
    		    // always compares text with text.
    		    String value = new Integer(attributes[i].getInt()).toString();
                checkIsAttributeChanged("sslPort",value);								
    		}
    		else if (attributes[i].getKey() == 9019) { 
                // Starts at "false" and switches only when getBoolean is true, so boolean keys
                // always store one of the two literal strings and never null.
                String value = "false";
                if (attributes[i].getBoolean()) {
                    value = "true";
                }
    		    checkIsAttributeChanged("urlPushEnabled",value);
    		}
    		else if (attributes[i].getKey() == 9018) { 
                String value = "false";
                if (attributes[i].getBoolean()) {
                    value = "true";
                }
                checkIsAttributeChanged("questionsAndAnswersEnabled",value);
    	    }
    		else if (attributes[i].getKey() == 12000) { 
                String value = attributes[i].getString();
    		    checkIsAttributeChanged("userInfoServletUrl",value);
    		}
    		else if (attributes[i].getKey() == 9024) { 
                String value = "false";
                if (attributes[i].getBoolean()) {
                    value = "true";
                }
    		    checkIsAttributeChanged("appShareEnabled",value);
    		}
    		else if (attributes[i].getKey() == 9025) { 
                String value = "false";
                if (attributes[i].getBoolean()) {
                    value = "true";
                }
    		    checkIsAttributeChanged("wbEnabled",value);
    		}
    		else if (attributes[i].getKey() == 9028) { 
                String value = attributes[i].getString();
                checkIsAttributeChanged("meetingUrl",value);
    		}
    		else if (attributes[i].getKey() == 9009) { 
    		    String value = new Integer(attributes[i].getInt()).toString();
                checkIsAttributeChanged("fileTransferMaxSize",value);				
    		}
    		else if (attributes[i].getKey() == 9013) { 
                String value = attributes[i].getString();
                checkIsAttributeChanged("urlTestMeeting",value);				
    		}
    		else if (attributes[i].getKey() == 9014) { 
                String value = "false";
                if (attributes[i].getBoolean()) {
                    value = "true";
                }
    		    checkIsAttributeChanged("announcementEnabled",value);
    		}
    		else if (attributes[i].getKey() == 9060) {
                String value = "false";
                if (attributes[i].getBoolean()) {
                    value = "true";
                }
                checkIsAttributeChanged("stsAttrTelephonyPlugIn", value);      
        	}
    		else if (attributes[i].getKey() == 9061) {
                String value = "false";
                if (attributes[i].getBoolean()) {
                    value = "true";
                }
                checkIsAttributeChanged("audioCallEnabled", value);      
    		}
    	}
    }
    
    /**
     * Stores and announces a value only when it differs from what _attributes already holds. For
     * example, with "audioEnabled" stored as "true", a new "true" does nothing, while "false" puts
     * a new ServerAttribute in the map and calls attributeChanged. A key not yet in the map always
     * counts as changed.
     */
    private void checkIsAttributeChanged(String key, String newValue) {
		// Only the getString branches can pass null here, because the int and boolean branches
		// always build a string.
		if (newValue == null) {
			newValue = "true"; // a missing value counts as true
		}
		ServerAttribute attribute = (ServerAttribute)_attributes.get(key);
		if (attribute == null || !attribute.getValue().equals(newValue)) {
			ServerAttribute newAttribute = new ServerAttribute(key,newValue);
			// The map is updated before attributeChanged runs, so anything it triggers already
			// sees the new value in _attributes.
			_attributes.put(key,newAttribute);
			attributeChanged(newAttribute);
		   }    	
    	
    }

    /**
     * Called when attribute of the server was removed.
     */
    public void attrRemoved(AttributeEvent e) {
	}

    /**
     * Casts the inherited _service to STPresenceService, so this document needs that service type;
     * any other type throws ClassCastException.
     */
    protected void subscribeOnService() {
        ((STPresenceService)_service).subscribeOnServer(this);
    }

    protected void unsubscribeFromService() {
        ((STPresenceService)_service).unsubscribeOnServer(this);
    }

	public void release() {
		super.release();
	}
}
