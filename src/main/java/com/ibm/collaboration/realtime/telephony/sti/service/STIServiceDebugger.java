/*
 * Gives debugging code direct access to the STI service: the constructor takes the service from
 * the STICallServiceProvider singleton and switches on client debugging, after which most public
 * methods pass their arguments straight to that service. A few methods read state from the
 * provider's device, user or call managers instead. Conference and user methods first build
 * ParticipantImpl objects from plain strings and flags. If the service lookup fails, _service
 * stays null and only the two listener methods check for that before use.
 */
package com.ibm.collaboration.realtime.telephony.sti.service;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.sti.STIService;
import com.ibm.collaboration.realtime.telephony.sti.STIServiceListener;
import com.ibm.collaboration.realtime.telephony.sti.device.Device;
import com.ibm.collaboration.realtime.telephony.sti.device.NamedDeviceList;
import com.ibm.collaboration.realtime.telephony.sti.event.STIEvent;
import com.ibm.collaboration.realtime.telephony.sti.participant.Participant;
import com.ibm.collaboration.realtime.telephony.sti.participant.ParticipantImpl;
import com.ibm.collaboration.realtime.telephony.ui.CallHandler;

import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * STI Service Debugger tool class.
 * <p>Create an instance of this helper class and invoke the desired API through it.</p>
 * <p>This class is only useful while debugging the client-side implementation of the STI Service Interface.</p>
 *
 */
public class STIServiceDebugger
{
      /**
       * The logger is named after the package, so it follows whatever level and handlers are
       * configured for the package's logger.
       */
      private static final Logger _logger = Logger.getLogger(STIServiceDebugger.class.getPackage().getName());

      /**
       * Fixed for the lifetime of the instance; used by getDevices, getNamedDeviceLists and
       * getUnifiedNumber.
       */
      private final STICallServiceProvider _provider;
      /**
       * Null when the provider could not supply the service during construction.
       */
      private STIService _service;

      /**
       * The service is looked up once here, so a service that becomes available later is not
       * picked up by this instance.
       */
      public STIServiceDebugger()
      {
            _provider = STICallServiceProvider.getInstance();
            try
            {
                  _service = _provider.getStiService();
                  // Client debugging is switched on here and never switched off anywhere in this
                  // class.
                  _service.setClientDebugging(true);
            }
            catch (TelephonyServiceException e)
            {
                  // The failure is only logged, so construction still completes.
                  if (_logger.isLoggable(Level.WARNING)) _logger.log(Level.WARNING, e.getMessage(), e);
            }
      }

      public void placeCall(String sourceAddress, String targetAddress)
      {
            // A null source address makes the call a no-op.
            if (sourceAddress == null)
            {
                  return;
            }
            // With no target, the single-argument startCall overload is used; otherwise both
            // addresses go to the two-argument overload.
            if (targetAddress == null)
            {
                  _service.startCall(sourceAddress);
            }
            else
            {
                  _service.startCall(sourceAddress, targetAddress);
            }
      }

      public void dropCall(String callId)
      {
            _service.dropCall(callId);
      }

      public void logUserSession()
      {
            _service.logUserSession();
      }

      public void queryRuleSetNames()
      {
            // Like the other query methods, this returns nothing to its caller.
            _service.getRuleSetNames();
      }

      public void queryRules(String name)
      {
            _service.getRules(name);
      }

      public void clearRules()
      {
            _service.clearRules();
      }

      public void queryDevices()
      {
            _service.getDeviceList();
      }

      public Device[] getDevices()
      {
            // Reads the provider's device manager rather than asking the service, unlike
            // queryDevices.
            return _provider.getSTIDeviceManager().getDevices();
      }

      public void setDevices(Device[] devices)
      {
            _service.setDeviceList(devices);
      }

      public void queryNamedDeviceLists()
      {
            _service.getNamedDeviceLists();
      }

      public NamedDeviceList[] getNamedDeviceLists()
      {
            return _provider.getSTIDeviceManager().getNamedDeviceLists();
      }

      public void resetComm()
      {
            _service.resetComm();
      }

      public void dropAllCalls()
      {
            _service.dropAllCalls();
      }

      public void resetRules()
      {
      }

      public void resetDevices()
      {
      }

      public void activateRules()
      {
            _service.activateRules();
      }

      public void deactivateRules()
      {
            _service.deactivateRules();
      }

      public void getCalls()
      {
            _service.getCalls();
      }

      public void getPreferredTarget()
      {
            _service.getPreferredTarget();
      }

      public String getUnifiedNumber()
      {
            return _provider.getSUTUserManager().getUnifiedNumber();
      }

      public void pbxConference(String id, String participantName, String participantAddress)
      {
            // Nothing is sent unless CallHandler knows a call with this id.
            if (CallHandler.getCall(id) != null)
            {
                  // Uses the same trailing flags (false, true) as the server participants built in
                  // startConference and createConference.
                  ParticipantImpl participant = new ParticipantImpl(participantAddress, participantName, false, true);

                  _service.pbxConference(id, participant);
            }
      }

      public void singleStepConference(String deviceType, String deviceNumber, String serverAddress, boolean requestConsultationMode, List sutUsers)
      {
      }

      public void setPreferredTarget(String address, String endPointDescriptor)
      {
            _service.setPreferredTarget(address, endPointDescriptor);
      }

      public void startConference(String serverAddress, String serverLanguage,
                  Object[] participantList)
      {
            ParticipantImpl server = new ParticipantImpl(serverAddress, serverLanguage, false, true);
            // Converts the loosely typed rows described at createParticipants into Participant
            // objects before starting the conference.
            Participant[] participants = createParticipants(participantList);
            _service.startConferenceCall(server, participants);
      }

      public void createConference(String serverAddress, String serverLanguage)
      {
            _service.createConference(new ParticipantImpl(serverAddress,
                        serverLanguage, false, true));
      }

      public void destroyConference(String conferenceId)
      {
            _service.destroyConference(conferenceId);
      }

      public void lockConference(String conferenceId)
      {
            _service.lockConference(conferenceId);
      }

      public void unlockConference(String conferenceId)
      {
            _service.unlockConference(conferenceId);
      }

      public void muteConference(String conferenceId)
      {
            _service.muteConferenceCall(conferenceId);
      }

      public void unmuteConference(String conferenceId)
      {
            _service.unmuteConferenceCall(conferenceId);
      }

      public void dialUser(String conferenceId, String clientAddress,
                  String clientName, boolean meetingParticipantRole)
      {
            // The service takes arrays of participants, so the single user is wrapped in a
            // one-element array; the last flag is false here, unlike the server participants.
            Participant[] participants = new Participant[1];
            participants[0] = new ParticipantImpl(clientAddress, clientName,
                        meetingParticipantRole, false);

            _service.dialConferenceUsers(conferenceId, participants);
      }

      public void hangupUser(String conferenceId, String clientAddress,
                  String clientName, boolean meetingParticipantRole)
      {
            // Builds the participant the same way dialUser does, so dialling and hanging up
            // describe the user identically.
            Participant[] participants = new Participant[1];
            participants[0] = new ParticipantImpl(clientAddress, clientName,
                        meetingParticipantRole, false);

            _service.hangupConferenceUsers(conferenceId, participants);
      }

      public void muteUser(String conferenceId, String clientAddress,
                  String clientName, boolean meetingParticipantRole)
      {
            // Same one-element participant array as dialUser, passed to the mute request.
            Participant[] participants = new Participant[1];
            participants[0] = new ParticipantImpl(clientAddress, clientName,
                        meetingParticipantRole, false);

            _service.muteConferenceUsers(conferenceId, participants);
      }

      public void unmuteUser(String conferenceId, String clientAddress,
                  String clientName, boolean meetingParticipantRole)
      {
            // Same one-element participant array as dialUser, passed to the unmute request.
            Participant[] participants = new Participant[1];
            participants[0] = new ParticipantImpl(clientAddress, clientName,
                        meetingParticipantRole, false);

            _service.unmuteConferenceUsers(conferenceId, participants);
      }

      public void clearJoinConference()
      {
            _service.clearJoinConference();
      }

      public void getConferences()
      {
            _service.getConferences();
      }

      public void addSTIServiceListener(STIServiceListener client)
      {
            // Adding a listener is skipped silently when no service was obtained.
            if (_service != null) _service.addServiceListener(client);

      }

      public void removeSTIServiceListener(STIServiceListener client)
      {
            // Removing a listener is likewise skipped when no service was obtained.
            if (_service != null)
            {
                  _service.removeServiceListener(client);
            }
      }

      public Enumeration getCallIds()
      {
            // Fetches the provider singleton again instead of using _provider; both come from
            // STICallServiceProvider.getInstance.
            STICallServiceProvider stiCallServiceProvider = STICallServiceProvider.getInstance();
            return stiCallServiceProvider.getSUTCallManager().getCallIds();
      }

      protected String getDetails(STIEvent event)
      {
            // The details are simply the event's toString text.
            return event.toString();
      }

      /**
       * Each element must itself be an Object[] of at least three entries: String address, String
       * name and Boolean flag. For example, {"tel:100", "Ann", Boolean.TRUE} yields
       * ParticipantImpl("tel:100", "Ann", true). Any other shape throws ClassCastException or
       * ArrayIndexOutOfBoundsException, and a null flag throws NullPointerException.
       */
      private Participant[] createParticipants(Object[] _participantList)
      {
            // The output array has exactly one participant per input row, in the same order.
            Participant[] participants = new Participant[_participantList.length];
            for (int i = 0; i < _participantList.length; i++)
            {
                  String address = (String) ((Object[]) _participantList[i])[0];
                  String name = (String) ((Object[]) _participantList[i])[1];
                  boolean authorizations = ((Boolean) ((Object[]) _participantList[i])[2]).booleanValue();
                  // The three-argument constructor is used here, unlike the four-argument form
                  // used elsewhere in this class.
                  participants[i] = new ParticipantImpl(address, name,
                              authorizations);
            }

            return participants;
      }
}
