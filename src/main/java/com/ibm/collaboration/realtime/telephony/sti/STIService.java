/*
 * Issues requests to the STI service, which delivers every answer asynchronously as STIEvents to
 * the listeners added through addServiceListener, so a listener must be added before any request
 * whose result matters. Query methods such as getCalls and getConferences return nothing
 * themselves. The requests fall into calls, routing rules, devices and conferences; calls are
 * named by their id string and conferences by their conference id.
 */
package com.ibm.collaboration.realtime.telephony.sti;

import com.ibm.collaboration.realtime.telephony.sti.device.Device;
import com.ibm.collaboration.realtime.telephony.sti.device.NamedDeviceList;
import com.ibm.collaboration.realtime.telephony.sti.participant.Participant;
import com.ibm.collaboration.realtime.telephony.sti.rules.Rule;

/**
 * The user's session with the unified-telephony (STI) service. Requests are answered through
 * STIEvents to the service listeners: the call requests return the id of the call they start.
 */
public interface STIService {
	public void addServiceListener(STIServiceListener listener);
	public void removeServiceListener(STIServiceListener listener);
	public void setClientDebugging(boolean on);
	public void logUserSession();
	public void resetComm();

	// calls
	public String startCall(String sourceAddress);
	/**
	 * The one-argument form gives only the source address.
	 */
	public String startCall(String sourceAddress, String targetAddress);
	public void dropCall(String callId);
	public void dropAllCalls();
	public void holdCall(String callId);
	public void retrieveCall(String callId);
	public void addParticipant(String callId, String address);
	public void dropParticipant(String callId, String address);
	public void mergeCalls(String callId1, String callId2);
	public void getCalls();
	public void pbxConference(String callId, Participant participant);

	// call routing
	public void getRuleSetNames();
	public void getRules(String ruleSetName);
	public void setRule(Rule rule);
	public void clearRules();
	/**
	 * setRules and activateRules each come with and without a rule-set name.
	 */
	public void setRules(String ruleSetName, String[] ruleNames);
	public void setRules(String[] ruleNames);
	public void activateRules();
	public void activateRules(String ruleSetName);
	public void deactivateRules();
	public void getPreferredTarget();
	/**
	 * The preferred target is given as an address together with an endpoint descriptor in string
	 * form.
	 */
	public void setPreferredTarget(String address, String endpointDescriptor);

	// devices
	public void getDeviceList();
	public void setDeviceList(Device[] devices);
	public void getNamedDeviceLists();
	public void setNamedDeviceList(NamedDeviceList list);

	// conferences
	public void startConferenceCall(Participant server, Participant[] participants);
	public void createConference(Participant server);
	/**
	 * Once created, a conference is named by its conferenceId string in every later request.
	 */
	public void destroyConference(String conferenceId);
	public void lockConference(String conferenceId);
	public void unlockConference(String conferenceId);
	public void muteConferenceCall(String conferenceId);
	public void unmuteConferenceCall(String conferenceId);
	public void dialConferenceUsers(String conferenceId, Participant[] participants);
	public void hangupConferenceUsers(String conferenceId, Participant[] participants);
	public void muteConferenceUsers(String conferenceId, Participant[] participants);
	public void unmuteConferenceUsers(String conferenceId, Participant[] participants);
	public void clearJoinConference();
	public void getConferences();
}
