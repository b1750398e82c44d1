package com.ibm.collaboration.realtime.telephony.internal.provider;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

import java.util.Properties;

/**
 * Interface to conference settings provider.
 */
public interface ConferenceSettings {
	
	/**
	 * Returns conference call in info
	 * @return ConferenceCallInInfo callInInfo
	 */
	public ConferenceCallInInfo getCallInInfo();
	
	/**
	 * Returns auxiliary numbers for call in
	 * @return String auxiliary numbers
	 */
	public String getCallInNumberAux();
	
	/**
	 * Returns toll numbers for call in
	 * @return String toll numbers
	 */
	public String getCallInNumberToll();
	
	/**
	 * Returns toll free numbers for call in
	 * @return String toll free numbers
	 */
	public String getCallInNumberTollFree();
	
	/**
	 * Returns dynamic (user-entered) client id.
	 */
	public String getClientId();
	
	/**
	 * Returns client id label.
	 */
	public String getClientIdLabel();
	
	/**
	 * Returns dynamic (user-entered) client password
	 */
	public String getClientPassword();
	
	/**
	 * Returns client password label.
	 */
	public String getClientPasswordLabel();
	
	/**
	 * Returns properties object
	 * @return Properties conference settings properties
	 */
	public Properties getConferenceSettingsProperties();
	
	/**
	 * Returns help URL
	 * @return String URL of help file
	 */
	public String getHelpUrl();
	
	/**
	 * Returns label for the help URL
	 * @return String help URL label
	 */
	public String getHelpUrlLabel();
	
	/**
	 * Returns the number of extra conference options. The index taken by the option methods
	 * selects one of these options.
	 */
	public int getOptionCount();
	
	/**
	 * Returns the display label of the option at the given index.
	 */
	public String getOptionLabel(int index);
	
	/**
	 * Returns the current value of the option at the given index, the one setOptionValue writes.
	 */
	public String getOptionValue(int index);
	
	/**
	 * Returns dynamic (user-entered) passcode
	 */
	public String getPasscode();
	
	/**
	 * Returns passcode label.
	 */
	public String getPasscodeLabel();
	
	/**
	 * Returns this settings provider's id.
	 * @return String
	 */
	public String getServiceProviderId();
	
	/**
	 * Returns dynamic (user-entered) conference service location
	 * @return String meetingService
	 */
	public String getServiceLocation();
	
	/**
	 * Returns preconfigured configuration service locations
	 * @return String array of service locations
	 */
	public String[] getServiceLocations();
	
	/**
	 * Returns the label for the preconfigured locations from getServiceLocations.
	 */
	public String getServiceLocationsLabel();
	
	/**
	 * Returns whether dynamic (user-entered) client id is enabled
	 */
	public boolean isClientIdEnabled();
	
	/**
	 * Returns whether client id is required
	 */
	public boolean isClientIdRequired();
	
	/**
	 * Returns whether dynamic (user-entered) client password is enabled
	 */
	public boolean isClientPasswordEnabled();
	
	/**
	 * Returns whether client password is required
	 */
	public boolean isClientPasswordRequired();
	
	/**
	 * Returns whether this provider supports dynamic (ad-hoc) conferences
	 * @return boolean dynamicConference
	 */
	public boolean isDynamicConferenceEnabled();
	
	/**
	 * Returns whether specific option is enabled
	 * @return boolean option
	 */
	public boolean isOptionEnabled(int index);
	
	/**
	 * Returns whether specific option is required
	 * @return boolean option
	 */
	public boolean isOptionRequired(int index);
	
	/**
	 * Returns whether dynamic (user-entered) passcode is enabled
	 */
	public boolean isPasscodeEnabled();
	
	/**
	 * Returns whether passcode is required
	 */
	public boolean isPasscodeRequired();
	
	/**
	 * Returns whether this provider supports static conferences
	 * @return boolean staticConferences
	 */
	public boolean isStaticConferenceEnabled();
	
	/**
	 * Sets the dynamic (user-entered) client id.
	 */
	public void setClientId(String clientId);
	
	/**
	 * Sets the dynamic (user-entered) client password.
	 */
	public void setClientPassword(String clientPassword);
	
	/**
	 * Sets the user-entered value of the option at the given index. It is read back through
	 * getOptionValue.
	 */
	public void setOptionValue(int index, String optionValue);
	
	/**
	 * Sets the dynamic (user-entered) passcode.
	 */
	public void setPasscode(String passcode);
	
	/**
	 * Sets the dynamic (user-entered) conference service location
	 * @param location
	 */
	public void setServiceLocation(String location);
	
	/**
	 * Refreshes the meeting servers of this provider. A failed update is reported as a
	 * TelephonyServiceException.
	 */
	public void updateMeetingServers() throws TelephonyServiceException;
}
