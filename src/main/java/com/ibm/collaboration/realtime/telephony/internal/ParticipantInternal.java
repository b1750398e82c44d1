package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Participant;

import java.beans.PropertyChangeListener;
import java.util.Properties;

/**
 * Internal extensions to the Participant interface.
 */
public interface ParticipantInternal extends Participant {
	
    
	/**
	 * Sets the address of the participant.
	 * 
	 * @param address
	 *            the address URI
	 */
	public void setAddressUri(String address);

	/**
	 * Sets the participant's display name.
	 * 
	 * @param displayName
	 *            the display name
	 */
	public void setDisplayName(String displayName);
	
	/**
	 * Sets the flag for audio mute.
	 * 
	 * @param isAudioMuted
	 *            the audio mute flag
	 */
	public void setIsAudioMuted(boolean isAudioMuted);
	
	/**
	 * Sets the flag for audio mute by moderator.
	 * 
	 * @param isAudioMutedByModerator
	 * 
	 */
	public void setIsAudioMutedByModerator(boolean isAudioMutedByModerator);

	/**
	 * Sets the flag for silenced.
	 * 
	 * @param isSilenced
	 *            the silenced flag
	 */
	public void setIsSilenced(boolean isSilenced);

	/**
	 * Sets the flag for hold.
	 * 
	 * @param isPaused
	 *            the hold flag
	 */
	public void setIsPaused(boolean isPaused);
	
	/**
	 * Sets the flag for talking.
	 * 
	 * @param isTalking
	 *            the talking flag
	 */
	public void setIsTalking(boolean isTalking);
	
	/**
	 * Sets the flag for video mute.
	 * 
	 * @param isVideoMuted
	 *            the video mute flag
	 */
	public void setIsVideoMuted(boolean isVideoMuted);
	
	/**
	 * Sets the flag for video mute by moderator.
	 * 
	 * @param isVideoMutedByModerator
	 * 
	 */
	public void setIsVideoMutedByModerator(boolean isVideoMutedByModerator);
	
	/**
	 * Sets the flag for visible.
	 * 
	 * @param isVisible
	 *            the visible flag
	 */
	public void setIsVisible(boolean isVisible);
	
	/**
	 * Sets the properties
	 * 
	 * @param properties
	 */
	public void setProperties(Properties properties);
	
	/**
	 * Sets the provider data.
	 * 
	 * @param providerData
	 *            the provider data
	 */
	public void setProviderData(Object providerData);
	
	/**
	 * Sets the participant status object.
	 * 
	 * @param status
	 * 
	 */
	public void setStatus(ParticipantStatusInternal status);
	
	/**
	 * Returns whether the call is connected.
	 */
	public boolean isConnected();
	
	/**
	 * Returns whether the call is disconnected.
	 */
	public boolean isDisconnected();
	
	/**
	 * Returns whether the call is declined.
	 */
	public boolean isDeclined();
	
	/**
	 * Returns whether the call is transferred.
	 */
	public boolean isTransfered();

	/**
	 * Returns whether this participant is the initiator of the call. Unlike the other state flags,
	 * this interface declares no setter for it.
	 */
	public boolean isInitiator();
	
	/**
	 * 
	 * @return True if participant represents the local user on this endpoint.
	 */
	public boolean isLocalUser();

	/**
	 * Returns the person object associated with this participant.
     * @return the person associated with this participant
     */
	public Person getPerson();

    /**
     * Adds a listener for property changes of this participant.
     *
     * @param listener
     *            the property change listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);
	
    /**
     * Removes a listener for property changes of this participant.
     *
     * @param listener
     *            the property change listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);
    
    /**
     * Removes all property change listeners of this participant.
     */
    public void removeAllPropertyChangeListeners();

     /** String holding name of Participant Address Uri property */
     public static final String PARTICIPANT_ADDRESS_URI = "PARTICIPANT_ADDRESS_URI";
     /** String holding name of Participant Display Name property */
     public static final String PARTICIPANT_DISPLAY_NAME= "PARTICIPANT_DISPLAY_NAME";
     /** String holding name of Participant is Audio Muted property */
     public static final String PARTICIPANT_IS_AUDIO_MUTED= "PARTICIPANT_IS_AUDIO_MUTED";
     /** String holding name of Participant is Audio Muted By Moderator property */
     public static final String PARTICIPANT_IS_AUDIO_MUTED_BY_MODERATOR= "PARTICIPANT_IS_AUDIO_MUTED_BY_MODERATOR";
     /** String holding name of Participant is Video Muted property */
     public static final String PARTICIPANT_IS_VIDEO_MUTED= "PARTICIPANT_IS_VIDEO_MUTED";
     /** String holding name of Participant is Video Muted By Moderator property */
     public static final String PARTICIPANT_IS_VIDEO_MUTED_BY_MODERATOR= "PARTICIPANT_IS_VIDEO_MUTED_BY_MODERATOR";
     /** String holding name of Participant is Paused property */
     public static final String PARTICIPANT_IS_PAUSED= "PARTICIPANT_IS_PAUSED";
     /** String holding name of Participant is Talking property */
     public static final String PARTICIPANT_IS_TALKING= "PARTICIPANT_IS_TALKING";
     /** String holding name of Participant is Visible property */
     public static final String PARTICIPANT_IS_VISIBLE= "PARTICIPANT_IS_VISIBLE";
     /** String holding name of Participant Status property */
     public static final String PARTICIPANT_STATUS = "PARTICIPANT_STATUS";     
     /** String holding name of Participant Video Status property */
     public static final String PARTICIPANT_VIDEO_STATUS = "PARTICIPANT_VIDEO_STATUS";
     /** String holding name of Participant is Silenced property */
     public static final String PARTICIPANT_IS_SILENCED = "PARTICIPANT_IS_SILENCED";


    public String getCallId();

    /** Connected and not disconnected. */
    public boolean isActive();

    public boolean isMuted();

    public boolean isMutedByModerator();

    public void setIsModerator(boolean isModerator);

     public static final String PARTICIPANT_IS_MODERATOR = "PARTICIPANT_IS_MODERATOR";
}
