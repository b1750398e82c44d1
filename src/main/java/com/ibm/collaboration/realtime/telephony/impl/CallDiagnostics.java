/*
 * Traces the life of a call to a dedicated log file. Each instance attaches itself to one Call as
 * both a call listener and a property-change listener, then writes a FINE record for each call
 * event and property change it receives. The static helpers flatten a Call or a CallEvent into a
 * semicolon-separated key:value string for those records. All instances share one static logger,
 * whose file handler is attached once when the class loads.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallPropertiesEvent;
import com.ibm.collaboration.realtime.telephony.event.CallStartedEvent;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.event.ParticipantAddedEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class CallDiagnostics implements CallListener, PropertyChangeListener {

    /**
     * This is the source class for entering and exiting records, so those traces are filed under
     * CallImpl rather than under this diagnostics class.
     */
    static final String callSourceClass = CallImpl.class.getName();
    static final String sourceClass = CallDiagnostics.class.getName();
    static final Logger logger = Logger.getLogger(sourceClass);

    static {
        // Runs once per class load, so every instance writes through the same calls.log handler.
        addHandler(logger, "calls.log");
    }

    CallDiagnostics(Call call) {
        _call = call;
        // The call is described before the listeners are attached, so this first record shows the
        // call's state at creation.
        logger.log(Level.FINE, "Created call", getDetails(call, true));
        // A failure to register either listener is logged and swallowed, so building the
        // diagnostics never fails the call. If the property listener cannot be added, addListener
        // is not attempted.
        try {
            call.addPropertyChangeListener(this);
            call.addListener(this);
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception attempting to observe call", e);
        }

    }

    public void entering(String method, Object[] params) {
        // Logger.entering and Logger.exiting record at FINER, so a logger set to FINE alone does
        // not show these traces.
        logger.entering(callSourceClass, method, params);
    }

    public void exiting(String method, Object result) {
        logger.exiting(callSourceClass, method, result);
    }

    public void processCallEvent(CallEvent event) throws TelephonyServiceException {
        // The full event detail, including the call id, is the record's message, with no
        // parameters.
        logger.log(Level.FINE, getDetails(event, true));

    }

    public void propertyChange(PropertyChangeEvent event) {
        // Tags the record with the observed call's id alongside the raw event.
        logger.log(Level.FINE, "propertyChange", new Object[] { _call.getId(), event });
    }


    /**
     * The observed call. It is used only to tag property-change records with its id.
     */
    private Call _call;

    private static void addHandler(Logger logger, String filename) {
        // The log file is placed in the directory of the file named by the system.trace.file
        // property. When that property is absent, the parent is null and calls.log is resolved
        // against the working directory.
        File file = new File(System.getProperty("system.trace.file", ""));
        String tracefile = new File(file.getParentFile(), filename).toString();
        // Any failure here, including an unwritable path, skips setUseParentHandlers, so records
        // still go to the parent handlers instead of being lost.
        try {
            FileHandler handler = new FileHandler(tracefile);
            handler.setEncoding("UTF-8");
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
            logger.setUseParentHandlers(false);
        } catch (Throwable t) {
            // ignore
        }
    }

     /**
      * Adds each call attribute through addProperty, so null or empty values are left out. An
      * exception from any getter stops the listing at that point; the stack trace is printed and
      * the partial string is returned, for example "id:c1;active:true;ended:false".
      */
     public static String getDetails(Call call, boolean withCallId) {
         StringBuffer buff = new StringBuffer();

         if (withCallId)
             addProperty(buff, "id", call.getId());

         try {
             addProperty(buff, "active", call.isActive());
             addProperty(buff, "ended", call.isEnded());
             addProperty(buff, "locked", call.isLocked());
             addProperty(buff, "muted", call.isMuted());
             addProperty(buff, "paused", call.isPaused());
             addProperty(buff, "recording", call.isRecording());
             addProperty(buff, "videoCall", call.isVideoCall());
             addProperty(buff, "callStatus", call.getStatus().getStatus());
             addProperty(buff, "startTime", call.getStartTime());
             addProperty(buff, "participantInvitedCount", call
                     .getParticipantInvitedCount());

             // A missing initiator adds an empty string, which addProperty drops, so no initiator
             // key appears.
             if (call.getInitiator() != null) {
                 addProperty(buff, "initiator", call.getInitiator().getId());
             } else {
                 addProperty(buff, "initiator", "");
             }
             addProperty(buff, "properties", call.getProperties());
             addProperty(buff, "callOptions", call.getCallOptions());
             addProperty(buff, "providerData", call.getProviderData());
         }
         catch (Exception e) {
             e.printStackTrace();
         }
         return buff.toString();
     }

        /**
         * Starts with the fields every CallEvent has, then appends extra fields for each subtype
         * the event matches. The instanceof checks are independent, so an event that is several
         * subtypes contributes the fields of all of them.
         */
        public static String getDetails(CallEvent event, boolean withCallId) {
            StringBuffer buff = new StringBuffer();

            if (withCallId)
                addProperty(buff, "callId", event.getCallId());
            addProperty(buff, "participantId", event.getParticipantId());
            addProperty(buff, "addressURI", event.getAddressUri());
            addProperty(buff, "details", event.getDetails());
            addProperty(buff, "reason", event.getReason());
            addProperty(buff, "audioOnly", event.isAudioOnly());
            addProperty(buff, "videoOnly", event.isVideoOnly());

            if (event instanceof CallStartedEvent) {
                CallStartedEvent callEvent = (CallStartedEvent) event;
                List<Address> addresses = callEvent.getAddresses();
                // Participant ids are written directly, comma-separated, rather than through
                // addProperty, so a null id prints as "null".
                buff.append("addresses:");
                for (Iterator<Address> it = addresses.iterator(); it.hasNext();) {
                    Address address = it.next();
                    buff.append(address.getParticipantId());
                    if (it.hasNext())
                        buff.append(",");

                }
            }
            if (event instanceof ServiceEvent) {
                ServiceEvent evt = (ServiceEvent) event;
                addProperty(buff, "serviceType", evt.getServiceType());
                addProperty(buff, "communityId", evt.getCommunityId());
            }
            if (event instanceof ServiceErrorEvent) {
                ServiceErrorEvent evt = (ServiceErrorEvent) event;
                addProperty(buff, "severity", evt.getSeverity());
                addProperty(buff, "errorCode", evt.getErrorCode());
                addProperty(buff, "exception", evt.getException());
            }
            if (event instanceof com.ibm.collaboration.realtime.telephony.event.PropertyChangeEvent) {
                com.ibm.collaboration.realtime.telephony.event.PropertyChangeEvent evt =
                        (com.ibm.collaboration.realtime.telephony.event.PropertyChangeEvent) event;
                addProperty(buff, "propertyName", evt.getPropertyName());
                addProperty(buff, "propertyValue", evt.getPropertyValue());
            }
            if (event instanceof ParticipantAddedEvent) {
                ParticipantAddedEvent evt = (ParticipantAddedEvent) event;
                addProperty(buff, "displayName", evt.getDisplayName());
                addProperty(buff, "initiator", evt.isInitiator());
                addProperty(buff, "moderator", evt.isModerator());
                addProperty(buff, "properties", evt.getProperties());
            }
            if (event instanceof IncomingCallEvent) {
                IncomingCallEvent evt = (IncomingCallEvent) event;
                addProperty(buff, "callerName", evt.getCallerName());
                addProperty(buff, "conferenceCall", evt.isConferenceCall());
                // A null list adds nothing. Otherwise the ids are listed with commas and the list
                // is closed with "; ".
                List<String> partIds = evt.getConferenceParticipantIds();
                if (partIds != null) {
                    buff.append("conferenceParticipantIds:");
                    for (Iterator<String> it = partIds.iterator(); it.hasNext();) {
                        String id = it.next();
                        buff.append(id);
                        if (it.hasNext())
                            buff.append(",");
                    }
                    buff.append("; ");
                }
            }
            if (event instanceof CallPropertiesEvent) {
                CallPropertiesEvent evt = (CallPropertiesEvent) event;
                addProperty(buff, "properties", evt.getProperties());
            }

            return buff.toString();
        }

        /**
         * Skips null values and values whose text is empty, and puts ';' before every entry except
         * the first in the buffer. Adding id=c1 and then active=true to an empty buffer yields
         * "id:c1;active:true".
         */
        private static void addProperty(StringBuffer buff, String key, Object value) {
            if (value == null)
                return;
            if (value.toString().length() == 0)
                return;
            if (buff.length() > 0)
                buff.append(";");
            buff.append(key).append(":").append(value);
        }

}
