package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.VideoResolution;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.util.LinuxInfo;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.io.File;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Preferences and properties convenience methods.
 */
public class Preferences {

  // Preferences Keys/Values
	public static final String VIDEO_WINDOW_PROPORTIONS = "videoWindowProportions";
	public static final String VIDEO_WINDOW_PROPORTIONS_SMALL = "small";
	public static final String VIDEO_WINDOW_PROPORTIONS_MEDIUM = "medium";
	public static final String VIDEO_WINDOW_PROPORTIONS_LARGE = "large";
	/**
	 * Equals medium, which is the same fallback getPreferredVideoDesktopProportions names
	 * directly. Change both together.
	 */
	public static final String VIDEO_WINDOW_PROPORTIONS_DEFAULT = VIDEO_WINDOW_PROPORTIONS_MEDIUM;
    
	public static final String INT_AV_CONF = "st_avc";

	public static final String EXT_AV_CONF = "ext_avc";
	
	public static final String PREF_ENABLE_MEDIA_QUALITY_SERVICE_PROVIDER = "enableMediaQualityServiceProvider";
	public static final String PREF_DEVICE_IN    = "deviceIn";
    public static final String PREF_DEVICE_OUT   = "deviceOut";
    public static final String PREF_DEVICE_RING  = "deviceRing";
    public static final String PREF_LINUX_LIB    = "linux_lib";
	public static final String PREF_USE_PULSEAUDIO = "usePulseAudio";

    public static final String PREF_MIC_BOOST_DISABLED = "mic_boost_disabled"; 

	public static final String PREF_ENABLE_SOUND_ALERTS = "enableSoundAlerts";
    public static final String PREF_ENABLE_TELEPHONE_SOUND_ALERTS = "enableTelephoneSoundAlerts";
    public static final String PREF_VIDEO_STATISTICS_ENABLED = "enableVideoStatistics";
    
    public static final String PREF_MUTE_SOUND_ENABLED = "muteSoundEnabled";
    private static final String PREF_INCOMING_CALL_SOUND_ENABLED = "incomingCallSoundEnabled";
    private static final String PREF_CALLING_SOUND_ENABLED = "callingSoundEnabled";
    private static final String PREF_HANG_UP_SOUND_ENABLED = "hangUpSoundEnabled";
    private static final String PREF_PAUSE_RESUME_SOUND_ENABLED = "pauseResumeSoundEnabled";

    public static final String PREF_PREFERRED_CONFERENCING_SOLUTION = "preferredConferencingSolution";
    
    public static final String PREF_VIDEO_BITRATE = "videoBitrate";
    
    public static final String PREF_CAMERA_DEVICE = "cameraDevice";

    public static final String PREF_TELE_SERVICE_LOC = "telephonyServiceLocation";
	public static final String PREF_TELE_CALLIN_INFO = "telephonyCallInInfo";
	
	public static final String PREF_RESTART_PULSEAUDIO_COMMAND = "restartPulseAudioCommand";
	
    /**
     * The default command on every platform when nothing else applies.
     */
    public static final String DEFAULT_RESTART_PULSEAUDIO_COMMAND = "pulseaudio --start";
    
	/**
	 * Used only for Ubuntu 8.04 and older when no command is stored.
	 */
	public static final String DEFAULT_RESTART_PULSEAUDIO_COMMAND_OLD = "pulseaudio -D";
    
    public static final String PREF_ENABLE_RESTART_PULSEAUDIO_BUTTON = "enableRestartPulseAudio";

    /**
     * Also the value used on every non-Linux platform.
     */
    public static final boolean DEFAULT_ENABLE_RESTART_PULSEAUDIO_BUTTON = false;
    
    public static final String PREF_CALL_ACTION_PROVIDER_ID = "callActionProviderId";
    
    public static final String PREF_VIDEO_CALL_ACTION_PROVIDER_ID = "videoCallActionProviderId";
    
    public static final String PREF_CALL_ACTION_PROVIDER_ENABLED = "callActionProviderEnabled";
    
    public static final String PREF_VIDEO_CALL_ACTION_PROVIDER_ENABLED = "videoCallActionProviderEnabled";
    
    // Preferences Sound Keys/Values
    public static final String SOUND_CALLEE_RING = "soundCalleeRing";
    public static final String SOUND_HANG_UP = "soundHangUp";
    public static final String SOUND_PAUSE   = "soundPause";
    public static final String SOUND_RESUME  = "soundResume";
    public static final String SOUND_ALERT   = "soundAlert";
    
    /**
     * Set passed key/value property
     * 
     * @param key - String representation of key to set
     * @param value - String representation of value to set
     */
    private static void setProperty(final String key, final String value){
        // Writes go straight to the plugin instance, and a null value is passed through as is.
        TelephonyUIPlugin.getDefault().setProperty(key, value);
    }
    
    /**
     * Get passed key property
     * 
     * @param key - String representation of key to get property
     * @return - String representation of key's value
     */
    private static String getProperty(final String key){
    	TelephonyUIPlugin plugin = TelephonyUIPlugin.getDefault();
    	// Returns null when no plugin instance exists. Every getter here treats null as unset, so
    	// reads fall back to their defaults.
    	return plugin == null?null:plugin.getProperty(key);
    }
    
    /**
     * Get muteAlerts setting
     * 
     * @return boolean setting - default = true
     */
    public static boolean isMuteAlerts(){
        boolean mute = true;
        // Default-true boolean getters only use the stored value when one exists. A stored value
        // parses as true only for "true" (ignoring case), so "1" or "yes" turn the setting off.
        if(getProperty(PREF_MUTE_SOUND_ENABLED) != null){
            mute = Boolean.valueOf(getProperty(PREF_MUTE_SOUND_ENABLED));
        }
        return mute;
    }
    
    /**
     * Set muteAlerts setting
     * @param mute boolean setting
     */
    public static void setMuteAlerts(final boolean mute){
        setProperty(PREF_MUTE_SOUND_ENABLED, String.valueOf(mute));
    }
    
	/**
     * Get incomingCallSoundEnabled setting
     * 
     * @return boolean setting - default = true, aka incoming call will play
     */
    public static boolean isIncomingCallSoundEnabled(){
    	boolean value = true;
    	if(getProperty(PREF_INCOMING_CALL_SOUND_ENABLED) != null){
    		value = Boolean.valueOf(getProperty(PREF_INCOMING_CALL_SOUND_ENABLED));
    	}
        return value;
    }
	
    /**
     * Set incomingCallSoundEnabled setting
     * @param enabled boolean setting
     */
    public static void setIncomingCallSoundEnabled(final boolean enabled){
        setProperty(PREF_INCOMING_CALL_SOUND_ENABLED, String.valueOf(enabled));
    }
    
	/**
     * Get getCallingSoundEnabled setting
     * 
     * @return boolean setting - default = true, aka calling will play
     */
    public static boolean isCallingSoundEnabled(){
    	boolean value = true;
    	if(getProperty(PREF_CALLING_SOUND_ENABLED) != null){
    		value = Boolean.valueOf(getProperty(PREF_CALLING_SOUND_ENABLED));
    	}
        return value;
    }
    
    /**
     * Set CallingSoundEnabled setting
     * @param enabled boolean setting
     */
    public static void setCallingSoundEnabled(final boolean enabled){
        setProperty(PREF_CALLING_SOUND_ENABLED, String.valueOf(enabled));
    }
    
	/**
     * Get HangUpSoundEnabled setting
     * 
     * @return boolean setting - default = true, aka hang up will play
     */
    public static boolean isHangUpSoundEnabled(){
    	boolean value = true;
    	if(getProperty(PREF_HANG_UP_SOUND_ENABLED) != null){
    		value = Boolean.valueOf(getProperty(PREF_HANG_UP_SOUND_ENABLED));
    	}
        return value;
    }
	
    /**
     * Set HangUpSoundEnabled setting
     * @param enabled boolean setting
     */
    public static void setHangUpSoundEnabled(final boolean enabled){
        setProperty(PREF_HANG_UP_SOUND_ENABLED, String.valueOf(enabled));
    }
    
	/**
     * Get PauseResumeSoundEnabled setting
     * 
     * @return boolean setting - default = true, aka pause/resume will play
     */
    public static boolean isPauseResumeSoundEnabled(){
    	boolean value = true;
    	if(getProperty(PREF_PAUSE_RESUME_SOUND_ENABLED) != null){
    		value = Boolean.valueOf(getProperty(PREF_PAUSE_RESUME_SOUND_ENABLED));
    	}
        return value;
    }
	
    /**
     * Set PauseResumeSoundEnabled setting
     * @param enabled boolean setting
     */
    public static void setPauseResumeSoundEnabled(final boolean enabled){
        setProperty(PREF_PAUSE_RESUME_SOUND_ENABLED, String.valueOf(enabled));
    }
    
    /**
     * Retrieve alert Incoming Call setting
     * 
     * @return true if the incoming call alert is on
     */
    public static boolean getAlertIncoming(){
    	// Reads the alert manager's preference store, not this plugin's store, so the keys in this
    	// class do not apply.
    	return AlertManagerPlugin.getDefault().getPrefAsBoolean("pref_event_9_alert_incoming");
    }

    /**
     * Retrieve alert Incoming time out setting
     * @return int timeout in seconds
     */
    public static int getTimeOut(){
    	// Also read from the alert manager's store. The value is in seconds.
    	return AlertManagerPlugin.getDefault().getPrefAsInt("pref_event_9_timeout_seconds");
    }
    
    /**
     * Get preferred audio In device
     * 
     * @return String audioIn name
     */
    public static String getDeviceIn(){
    	return getProperty(PREF_DEVICE_IN);
    }
    
    /**
     * Get preferred audio Out device
     * 
     * @return String audioOut name
     */
    public static String getDeviceOut(){
    	return getProperty(PREF_DEVICE_OUT);
    }
    
    public static void setDeviceRing(final String value){
        setProperty(PREF_DEVICE_RING, value);
    }
    
    public static void setDeviceIn(final String value){
        setProperty(PREF_DEVICE_IN, value);
    }
    
    public static void setDeviceOut(final String value){
        setProperty(PREF_DEVICE_OUT, value);
    }
    
    /**
     * Get preferred audio Ring device
     * 
     * @return String audioRing name
     */
    public static String getDeviceRing(){
        // When no ring device has been chosen, the output device is used. This fallback may itself
        // be null.
        String ringDevice = getProperty(PREF_DEVICE_RING);
        if(ringDevice != null){
            return ringDevice;
        } else {
            return getDeviceOut();
        }
    }
    
    /**
     * Set Disable microphone boost setting
     * @param disable = true for disabled
     */
    public static void setDisableMicBoost(final boolean disable){
        setProperty(PREF_MIC_BOOST_DISABLED, String.valueOf(disable));
    }
    
    /**
     * Ascertain whether to disable mic boost
     * @return boolean = true for disabled
     */
    public static boolean isMicBoostDisabled(){
        // This getter defaults to false, unlike the other boolean sound settings here, so an unset
        // preference leaves mic boost enabled.
        boolean disable = false;
        if(getProperty(PREF_MIC_BOOST_DISABLED) != null){
        	disable = Boolean.valueOf(getProperty(PREF_MIC_BOOST_DISABLED));
        }
        return disable;
    }  
    
    /**
     * Get hear alerts (ringtones) setting
     * 
     * @return boolean setting - default = true, aka alerts are heard
     */
    public static boolean isEnableSoundAlerts(){
    	boolean value = true;
    	if(getProperty(PREF_ENABLE_SOUND_ALERTS) != null){
    		value = Boolean.valueOf(getProperty(PREF_ENABLE_SOUND_ALERTS));
    	}
        return value;
    }
	
    /**
     * Set hear alerts (ringtones) setting
     * @param enable - set alerts to be heard
     */
    public static void setEnableSoundAlerts(final boolean enable){
        setProperty(PREF_ENABLE_SOUND_ALERTS, String.valueOf(enable));
    }
    
    /**
     * Get hear telephone alerts (ringtones) setting
     * 
     * @return boolean setting - default = true, aka alerts are heard
     */
    public static boolean isEnableTelephoneSoundAlerts(){
    	boolean value = true;
    	if(getProperty(PREF_ENABLE_TELEPHONE_SOUND_ALERTS) != null){
    		value = Boolean.valueOf(getProperty(PREF_ENABLE_TELEPHONE_SOUND_ALERTS));
    	}
        return value;
    }
	
    /**
     * Set hear telephone alerts (ringtones) setting
     * @param enable - set alerts to be heard
     */
    public static void setEnableTelephoneSoundAlerts(final boolean enable){
        setProperty(PREF_ENABLE_TELEPHONE_SOUND_ALERTS, String.valueOf(enable));
    }
    
    /**
	 * Get SoundCallerRing path location
     */
    public static String getSoundCallerRing(){
    	// Caller ring uses a literal key with no public constant, unlike callee ring. The setter
    	// below must use the same text.
    	return getSoundPath("soundCallerRing", "callerring");
    }
    
    /**
	 * Get SoundCalleeRing path location
     */
    public static String getSoundCalleeRing(){
        return getSoundPath(SOUND_CALLEE_RING, "calleering");
    }
    
    /**
	 * Get SoundHangUp path location
     */
    public static String getSoundHangUp(){
        return getSoundPath(SOUND_HANG_UP, "hangup");
    }
    public static String getSoundLeaveCall(){
        // The join and leave tones use literal keys that no setter in this class writes, so they
        // normally resolve to the bundled default.
        return getSoundPath("leaveCall", "exit_tone");
    }
    public static String getSoundJoinCall(){
        return getSoundPath("joinCall", "entry_tone");
    }
    
    /**
	 * Get SoundPause path location
     */
    public static String getSoundPause(){
        // Pause and resume share the same default "hold" sound, but each has its own preference
        // key.
        return getSoundPath(SOUND_PAUSE, "hold");
    }
    
    /**
	 * Get SoundResume path location
     */
    public static String getSoundResume(){
        return getSoundPath(SOUND_RESUME, "hold");
    }
    
    /**
	 * Get SoundAlert path location
     */
    public static String getSoundAlert(){
        return getSoundPath(SOUND_ALERT, "alert3");
    }
    
    /**
	 * Get SoundBusy path location
     */
    public static String getSoundBusy(){
        // Busy also uses a literal key, which must match the one in setSoundBusy.
        return getSoundPath("soundBusy", "busy");
    }
   
    // Set Sound Path Locations
    /**
     * Set Sound Path Callee Ring
     * @param value - new location
     */
    public static void setSoundCalleeRing(final String value){
        setProperty(SOUND_CALLEE_RING, value);
    }
    
    /**
     * Set Sound Path Caller Ring
     * @param value - new location
     */
    public static void setSoundCallerRing(final String value){
        setProperty("soundCallerRing", value);
    }
    
    /**
     * Set Sound Path Hang Up
     * @param value - new location
     */
    public static void setSoundHangUp(final String value){
        setProperty(SOUND_HANG_UP, value);
    }
   
    /**
     * Set Sound Path Pause
     * @param value - new location
     */
    public static void setSoundPause(final String value){
        setProperty(SOUND_PAUSE, value);
    }
    
    /**
     * Set Sound Path Resume
     * @param value - new location
     */
    public static void setSoundResume(final String value){
        setProperty(SOUND_RESUME, value);
    }
    
    /**
     * Set Sound Path Alert
     * @param value - new location
     */
    public static void setSoundAlert(final String value){
        setProperty(SOUND_ALERT, value);
    }
    
    /**
     * Set Sound Path Busy
     * @param value - new location
     */
    public static void setSoundBusy(final String value){
        setProperty("soundBusy", value);
    }
    
    /**
     * Whether OSS audio is used
     * @return always false
     */
    public static boolean isUseOSS() {
    	return false;
    }
    
    /**
     * Get whether audio recordings should be compressed
     * @return boolean compress or not
    */
    public static boolean isRecordingCompress() {
    	// Reads the recordingCompress key, which is not the recordCompress key used by isCompress
    	// and setCompress. An absent value gives false.
    	return Boolean.valueOf(getProperty("recordingCompress"));
    }
 
    
    /**
	 * Get default Recording path location
     */
    public static String getRecordingDirectory(){
    	// An unset directory falls back to the user's home directory. An empty stored string is
    	// returned unchanged.
    	if(getProperty("recordingDirectory")==null) {
    		return System.getProperty("user.home");
    	}
        return getProperty("recordingDirectory");
    }
    
    /**
     * Set Recording Path Location
     * @param value - new location
     */
    public static void setRecordingFilePath(final String value){
        setProperty("recordingDirectory", value);
    }
    
    /**
     * Set close warning dialog value
     * @param value - boolean ask for confirmation
     */
    public static void setCloseWarning(final boolean value){
        setProperty("closeWarning", String.valueOf(value));
    }
    
    /**
     * get close warning dialog setting
     * @return boolean
     */
    public static boolean isCloseWarning(){
        boolean closeWarning = true;
		return closeWarning;
    }
    
    /**
	 * Get path location of sound file or default
     * @param key - key lookup for preference
     * @param sound - default sound file name
     */
    public static String getSoundPath(final String key, final String sound){
        String soundPath = getProperty(key);
        // Falls back to the bundled sound when the stored path is null, blank, or does not name an
        // existing regular file. The fallback is therefore also used after a chosen file is
        // deleted or moved.
        if (soundPath ==  null || soundPath.trim().length() == 0 || !isFileValid(soundPath)) {
            // The default file is resolved against the plugin's location. For example, sound
            // "hangup" becomes sounds/hangup.wav, joined with the platform separator.
            soundPath = OSUtils.getFilePath(TelephonyUIPlugin.getDefault(), "sounds" + File.separator + sound + ".wav");
        }
        return soundPath;
    }

    /**
     * Get recordCompress setting
     * @return boolean setting - default = false
     */
    public static boolean isCompress(){
        // An absent value gives false. Only "true" (ignoring case) enables compression.
        return Boolean.valueOf(getProperty("recordCompress"));
    }
    
    /**
     * Set recordCompress setting
     * @param compress - boolean setting
     */
    public static void setCompress(final boolean compress){
        setProperty("recordCompress", String.valueOf(compress));
    }   
    

    /**
     * Set Preferred Conferencing Solution.
     */
    public static void setPreferredConferencingSolution(final String value){
        setProperty(PREF_PREFERRED_CONFERENCING_SOLUTION, value);
    }
    
    /**
     * Get Preferred Conferencing Solution.
     */
    public static String getPreferredConferencingSolution(){
        String value = getProperty(PREF_PREFERRED_CONFERENCING_SOLUTION);
        // An unset preference means the internal conferencing solution. An empty stored string is
        // returned as is, not replaced.
        if (value == null){
        	value = INT_AV_CONF;
        }
        return value;
    }
    
    /**
     * Returns true if the preferred conferencing solution is editable. 
     */
    public static boolean isPreferredConferencingSolutionEditable() {
        // Editability is checked on the bare key, with no community prefix.
        return TelephonyUIPlugin.getDefault().isEditable(PREF_PREFERRED_CONFERENCING_SOLUTION);
    }
    
    /**
     * Returns whether the MeetingServerConfInfoSynchronized flag is synchronized
     * @return true unless the flag is explicitly set to false
     */
    public static boolean isMeetingServerConfInfoSynchronized(){
    	String value = getProperty("MeetingServerConfInfoSynchronized");
    	// Missing, empty or "true" (ignoring case) all count as synchronized. Any other stored
    	// text, such as "yes" or "no", gives false.
    	if(value == null || value.length() == 0 || Boolean.valueOf(value)){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Sets whether MeetingServerConfInfoSynchronized is with 
     * meeting server (true) or not (false).
     * 
     * @param synchronizedFlag MeetingServerConfInfoSynchronized is with meeting server
     */
    public static void setMeetingServerConfInfoSynchronized(boolean synchronizedFlag){
    	setProperty("MeetingServerConfInfoSynchronized", Boolean.toString(synchronizedFlag));
    }
    
    
    
    /**
     * Get Preferred Audio Device for the passed in location
     * @return the preferred device, or null if none is set
     */
    public static String getPreferredDeviceForLocation(final String location){
        // The location is the preference key itself. An unknown location returns null.
        return getProperty(location);
    }
    
    public static void setPreferredDeviceForLocation(final String location, final String value){
        // A null location is ignored. The location string is used directly as the preference key,
        // so it shares a namespace with every other unscoped key in this class.
        if (location != null){
            setProperty(location, value);
        }
    }
    
    /**
     * Returns the preferred desktop proportions from the preferences. 
     * @return  desktop portions. 
     *          One of VIDEO_WINDOW_PROPORTIONS_SMALL, VIDEO_WINDOW_PROPORTIONS_MEDIUM or
     *          VIDEO_WINDOW_PROPORTIONS_LARGE.
     */
    public static String getPreferredVideoDesktopProportions()
    {
        String size = getProperty(VIDEO_WINDOW_PROPORTIONS);
        // Only a missing value falls back to medium. Any other stored text is returned unchanged,
        // and the size calculation treats it as medium.
        if (size == null){
            size = VIDEO_WINDOW_PROPORTIONS_MEDIUM;
        }
        return size;
    }

    /**
     * Sets the preferred desktop proportions into the preferences.
     * 
     * @param v desktop proportions. 
     *          One of VIDEO_WINDOW_PROPORTIONS_SMALL, VIDEO_WINDOW_PROPORTIONS_MEDIUM or
     *          VIDEO_WINDOW_PROPORTIONS_LARGE.
     */
    public static void setPreferredVideoDesktopProportions(final String v)
    {
        setProperty(VIDEO_WINDOW_PROPORTIONS , v);
    }
    
    /**
     * Returns the preferred videoClientArea size from the preferences. 
     * @return videoClientArea size. 
     */
    public static Point getPreferredVideoClientAreaSize()
    {    
      return getPreferredVideoClientAreaSize(null);    
    }
    
    /**
     * Returns the preferred videoClientArea size from the preferences for the 
     * given call. 
     * 
     * @param call The call for which the videoClientArea size is sought.
     * 
     * @return videoClientArea size. 
     */
    public static Point getPreferredVideoClientAreaSize(Call call)
    {
        Display disp = Display.getDefault();
        // The width is a share of the primary monitor's width, set by the proportions preference:
        // small takes an eighth, large a half, and medium or any unrecognised value a third. For
        // example, a 1920-pixel-wide monitor gives 240, 960 or 640.
        Rectangle r = disp.getPrimaryMonitor().getBounds();
        String size = getPreferredVideoDesktopProportions();
        int w;
        if (size.equals(VIDEO_WINDOW_PROPORTIONS_SMALL))
        {
          w = r.width/8;
        }
        else if (size.equals(VIDEO_WINDOW_PROPORTIONS_LARGE))
        {
            w = r.width/2;
        }
        else
        {
            w = r.width/3;
        }
        Point position;
        try
        {
            VideoResolution format;
            if(call == null)
            {
              // With no call, the resolution comes from a freshly created call manager. The cast
              // requires that manager to be a CallManagerInternal, and only
              // TelephonyServiceException is caught below.
              CallManagerInternal callManager = (CallManagerInternal) CallFactory.getInstance().createCallManager();
              format = callManager.getAudioVideoDeviceController().getResolution();
            }
            else
            {
              // The call passed in must be a CallInternal. A ClassCastException here is not
              // caught.
              format = ((CallInternal) call).getAudioVideoDeviceController().getResolution(); 
            }
            
            // The height keeps the camera resolution's aspect ratio. For example, a 640x480 format
            // gives a ratio of 1.333, so a width of 640 yields a height of 480, and a width of 240
            // yields 180. The float division keeps the fraction that integer division would drop.
            float ass = (float)format.getWidth() / format.getHeight();
            position = new Point(w, (int)(w/ass));
        }
        catch (TelephonyServiceException e)
        {
            // extremely weird but don't let errors on the video to impact the telephony UI behaviour.
            position = new Point(352, 288);
        }
        // Holds either the monitor-derived size or the fixed 352x288 size used when the device
        // controller throws TelephonyServiceException.
        return position;
    }    
    
    /**
     * Validate passed in file path 
     * @param filePath String representing file path
     * @return boolean 
     */
    public static boolean isFileValid(final String filePath){
        return new File(filePath).isFile();
    }
    
    private static void setProperty(final String communityIid, final String key, final String value){
        // Community-scoped keys are stored as "<community id>:<key>". For example, community "c1"
        // and key telephonyPhoneNumber give "c1:telephonyPhoneNumber". The isEditable checks build
        // the same prefix, so the two formats must stay in step.
        TelephonyUIPlugin.getDefault().setProperty(communityIid + ":" + key, value);
    }
    
    private static String getProperty(final String communityIid, final String key){
        // A null key returns null without a lookup, so the scoped getters below report it as an
        // empty string.
        return key==null?null:TelephonyUIPlugin.getDefault().getProperty(communityIid + ":" + key);
    }
    
    /**
     * Get the Call-In Info.
     */
    public static String getCallInInfo(final String commuIid){
        // Absent scoped values are returned as an empty string rather than null. The same holds
        // for the client ID, password, passcode, service location, phone number and options below.
        if (getProperty(commuIid, PREF_TELE_CALLIN_INFO) == null)
            return "";
        else
            return getProperty(commuIid, PREF_TELE_CALLIN_INFO);
    }
    
    /**
     * Set Call-In Info. 
     */
    public static void setCallInInfo(final String commuIid, final String value){
        setProperty(commuIid, PREF_TELE_CALLIN_INFO, value);
    }
    
    /**
     * Return true if the Call-In Info is editable. 
     */
    public static boolean isCallInInfoEditable(final String commuIid) {
        // Editability is checked on the community-prefixed key, matching how the value is stored.
        return TelephonyUIPlugin.getDefault().isEditable(commuIid + ":" + PREF_TELE_CALLIN_INFO);
    }
    /**
     * Get the Client ID.
     */
    public static String getClientID(final String commuIid){
        if (getProperty(commuIid, "telephonyClientID") == null)
            return "";
        else
            return getProperty(commuIid, "telephonyClientID");
    }
    
    /**
     * Set Client ID. 
     */
    public static void setClientID(final String commuIid, final String value){
        setProperty(commuIid, "telephonyClientID", value);
    }
    
    /**
     * Set Client Password. 
     * @param pw string of password
     */
    public static void setClientPassword(final String commuIid, final String pw){
        setProperty(commuIid, "telephonyClientPassword", pw);
    }
    
    /**
     * Get the client password.
     * @return String of password
     */
    public static String getClientPassword(final String commuIid){
        if (getProperty(commuIid, "telephonyClientPassword") == null)
            return "";
        else
            return getProperty(commuIid, "telephonyClientPassword");
    }
    
    /**
     * Set Passcode. 
     * @param pw string of passcode
     */
    public static void setPasscode(final String commuIid, final String pw){
        setProperty(commuIid, "telephonyPasscode", pw);
    }
    
    /**
     * Get passcode.
     * @return String of passcode
     */
    public static String getPasscode(final String commuIid){
        if (getProperty(commuIid, "telephonyPasscode") == null)
            return "";
        else
            return getProperty(commuIid, "telephonyPasscode");
    }
    /**
     * Set Dynamic Conference
     * @param enable boolean
     */
    public static void enableDynamicConference(final String commuIid, final boolean enable){
        setProperty(commuIid, "enableDynamicConference", String.valueOf(enable));
    }
    
    /**
     * Get Dynamic Conference Flag
     * @return Boolean of conference
     */
    public static boolean isDynamicConferenceEnabled(final String commuIid){
        // An absent value gives false. This differs from the unscoped boolean getters that default
        // to true.
        return Boolean.valueOf(getProperty(commuIid, "enableDynamicConference"));
    }
    
    
    /**
     * Set Service Location. 
     */
    public static void setServiceLocation(final String commuIid, final String value){
        setProperty(commuIid, PREF_TELE_SERVICE_LOC, value);
    }
    
    /**
     * Get Service Location. 
     */
    public static String getServiceLocation(final String commuIid){
        if (getProperty(commuIid, PREF_TELE_SERVICE_LOC) == null)
            return "";
        else
            return  getProperty(commuIid, PREF_TELE_SERVICE_LOC);
    }
    
    /**
     * Return true if the Service Location is editable. 
     */
    public static boolean isServiceLocationEditable(final String commuIid) {
        return TelephonyUIPlugin.getDefault().isEditable(commuIid + ":" + PREF_TELE_SERVICE_LOC);
    }
    
    /**
     * Set Phone Number. 
     */
    public static void setPhoneNumber(final String commuIid, final String value){
        setProperty(commuIid, "telephonyPhoneNumber", value);
    }
    
    /**
     * Get Phone Number. 
     */
    public static String getPhoneNumber(final String commuIid){
        String ret = "";
        if (getProperty(commuIid, "telephonyPhoneNumber") == null)
            return ret;
        else
            return  getProperty(commuIid, "telephonyPhoneNumber");
    }
    
    /**
     * Set Option. 
     */
    public static void setOption(final int index, final String commuIid, final String value){
        // The option index is appended to the key. For example, index 2 stores under
        // "telephonyOption2" in the given community. Any int is accepted, including negatives.
        setProperty(commuIid, "telephonyOption" + index, value);
    }
    
    /**
     * Get Option. 
     */
    public static String getOption(final int index, final String commuIid){
        if (getProperty(commuIid, "telephonyOption" + index) == null)
            return "";
        else
            return getProperty(commuIid, "telephonyOption" + index);
    }
    
    private static String getExternalServiceProviderId(){
    	String commuId = TelephonyUtil.getExternalServiceProviderCommunityId();
    	return TelephonyUtil.getExternalServiceProviderId(commuId);
    }
    
    /**
     * Set manual dial telephone numbers. 
     * @param value the list string.
     */
    public static void setManualDialCallInInfo(final String value){
        setProperty("manualDialCallInInfo", value);
    }
    
    /**
     * Get manual dial telephone numbers in the preferences.  
     * 
     * @return String manualDialCallInInfo.
     */
    public static String getManualDialCallInInfo(){
        // An absent list is returned as an empty string, never null.
        if (getProperty("manualDialCallInInfo") == null)
            return "";
        else
            return getProperty("manualDialCallInInfo");
    }
    
    /**
     * Save the Camera Device to preferences.
     *
     * @param value camera device name
     */
	public static void setCameraDevice(final String value){
        setProperty(PREF_CAMERA_DEVICE, value);
	}
	
    /**
     * Get the Video Bitrate.
     */
	public static int getVideoBitrate(){
		String value = getProperty(PREF_VIDEO_BITRATE);
		// Absent or empty means 0. Any other stored text must parse as an int, or
		// NumberFormatException is thrown.
		return (value != null && value.length() != 0)?Integer.parseInt(value):0;
	}
	
    /**
     * Get the Camera Device from the preferences.
     * @return The camera device name
     */
	public static String getCameraDevice() {
		String value = getProperty(PREF_CAMERA_DEVICE);
		// An empty stored name is normalised to null, so callers only need to test for null.
		return (value != null && value.length() != 0)?value:null;
	}
	
    /**
     * Set the Video Bitrate.
     *
     * @param bitrate A bitrate
     */
    public static void setVideoBitrate(final int bitrate){
		setProperty(PREF_VIDEO_BITRATE, Integer.toString(bitrate));
    }
    
    public static String getRestartPulseaudioCommand(){
	  	String result = DEFAULT_RESTART_PULSEAUDIO_COMMAND;
		
    	// On any other OS, the default start command is always returned and the stored preference
    	// is ignored.
    	if(OSUtils.isLinux()){
    		// set it up for the osType
    		String cmd = getProperty(PREF_RESTART_PULSEAUDIO_COMMAND);
    		// A stored command takes precedence over detection, even when it is an empty string.
    		if(cmd==null){
    			LinuxInfo linfo = LinuxInfo.getInstance();
    			// The version is compared as a number. Ubuntu 8.04 or older gets the daemon-style
    			// command, while 8.10 or any other distribution keeps the default.
    			if(linfo.getDistribution()==LinuxInfo.Distribution.UBUNTU && linfo.getVersion()<=8.04){
    				// this is an old distribution.
    				result = DEFAULT_RESTART_PULSEAUDIO_COMMAND_OLD;
    			}
    		} else {
    			result = cmd;
    		}
    	}
    		
    	return result;
    }
    
    public static boolean getEnablePulseAudioRestartButton(){
    	boolean result = DEFAULT_ENABLE_RESTART_PULSEAUDIO_BUTTON;
	    // Off Linux, the button flag is always false, whatever is stored.
	    if(OSUtils.isLinux()){
	    	// set it up for the osType
	    	String flag = getProperty(PREF_ENABLE_RESTART_PULSEAUDIO_BUTTON);
	    	// An absent flag keeps the default of false. Any stored text other than "true"
	    	// (ignoring case) also gives false.
	    	if(flag==null){
	    	} else {
	    		try{
	    			result = Boolean.valueOf(flag);
	    		}catch(Exception e){
	    			// do nothing.
	    		}
	    	}
	    }
	    	
	    return result;
    }
    
    /**
     * Enable collection of video statistics.
     * @return true to collection of statistics is enabled. 
     */
    public static boolean getEnableVideoStatistics()
    {
      // An absent value parses as false, so statistics collection is off unless explicitly
      // enabled.
      return Boolean.parseBoolean(getProperty(PREF_VIDEO_STATISTICS_ENABLED));
    }    
    
    /**
     * Enable default handling of the Media Quality Service Provider.
     * @return true to enable the default handling.
     */
    public static boolean enableMediaQualityServiceProvider()
    {
      // An absent value gives false, so the default handling is off unless explicitly enabled.
      return Boolean.parseBoolean(getProperty(PREF_ENABLE_MEDIA_QUALITY_SERVICE_PROVIDER));
    }
    
    
    /**
	 * Get Call Action provider id.
     *
     * @return The call action provider id.
     */
	public static String getCallActionProviderId()
	{
	    return getProperty(PREF_CALL_ACTION_PROVIDER_ID);
	}
	
    /**
     * Sets the Call Action provider id.
     */
    public static void setCallActionProviderId(final String callActionProviderId)
    {
        setProperty(PREF_CALL_ACTION_PROVIDER_ID, callActionProviderId);
    }

    /**
	 * Get Video Call Action provider id.
     *
     * @return The video call action provider id.
     */
	public static String getVideoCallActionProviderId()
	{
	    return getProperty(PREF_VIDEO_CALL_ACTION_PROVIDER_ID);
	}
	
    /**
     * Sets the Video Call Action provider id.
     */
    public static void setVideoCallActionProviderId(final String callActionProviderId)
    {
        setProperty(PREF_VIDEO_CALL_ACTION_PROVIDER_ID, callActionProviderId);
    }
    
    /**
     * @return whether the call action provider is enabled, default = true
     */
    public static boolean isCallActionProviderEnabled()
    {
        boolean  isEnabled = true;
	    String v = getProperty(PREF_CALL_ACTION_PROVIDER_ENABLED);
	    // Only a stored value can disable the provider. The default is enabled.
	    if (v != null)
	    {
	        isEnabled = Boolean.valueOf(v);
	    }
	    return isEnabled;
	}
	
	
	/**
	 * @return whether the video call action provider is enabled, default = true
	 */
	public static boolean isVideoActionProviderEnabled()
    {
        boolean  isEnabled = true;
        String v = getProperty(PREF_VIDEO_CALL_ACTION_PROVIDER_ENABLED);
        // Same rule as the audio provider, but with its own key.
        if (v != null)
        {
            isEnabled = Boolean.valueOf(v);
        }
        return isEnabled;
	}
	
}
