/*
 * Holds the chat room alert preference, keeping its play-sound flag and sound file path in the
 * persistent chat plugin's preference store under two fixed keys. The constructor loads both
 * values, saveValues writes them back after the parent has saved, and resetDefaults reloads them
 * from the store defaults before calling the parent's initializeValues and resetDefaults.
 */
package com.ibm.collaboration.realtime.persistentchat;

import com.ibm.collaboration.realtime.alertmanager.NotifyWindowPreference;
import com.ibm.collaboration.realtime.persistentchat.strings.Messages;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * <p>Preference for Chat Room Alerts.</p>
 *  
 *
 */
public class ExtAlertMeWhenPref extends NotifyWindowPreference
{

	/**
	 * alert chat room flag key
	 */
    public static final String ALERT_CHAT_ROOM_KEY = "AlertChatRoomKey";
    
    /**
     * Constructs a new ExtAlertMeWhenPref object.
     */
    public ExtAlertMeWhenPref()
    {
        // The same two keys are read here, written in saveValues and reset in resetDefaults, so
        // renaming one means changing all three places.
        Preferences preferences = ExtPersistentChatPlugin.getDefault().getPluginPreferences();        
        playSoundValue = preferences.getBoolean("pref_alertmewhen_soundenabled");
        soundFileValue = preferences.getString("pref_alertmewhen_soundfile");
        // the window is neither brought to front nor flashed for these alerts
        this.setShowBringWindowFront(false);
        this.setShowFlashWindow(false);
    }
    
    public String getLabel()
    {
        return Messages.ChatRoomAlerts;
    }

    public PreferencePage getPrefPage()
    {
        // No separate page is supplied, and setPrefPage ignores any page it is given.
        return null;
    }

    public boolean isVisible()
    {
        return true;
    }

    public void saveValues()
    {
        // The parent saves its own settings first; the plugin store then receives the current
        // sound values.
        super.saveValues();
        Preferences preferences = ExtPersistentChatPlugin.getDefault().getPluginPreferences();
        preferences.setValue("pref_alertmewhen_soundenabled", playSoundValue);
        preferences.setValue("pref_alertmewhen_soundfile", soundFileValue);
    }
    
    public boolean resetDefaults()
    {
        // Fields take the store defaults, not the saved values, so changes are discarded before
        // the parent reinitializes.
        playSoundValue = ExtPersistentChatPlugin.getDefault().getPluginPreferences().getDefaultBoolean("pref_alertmewhen_soundenabled");
        soundFileValue = ExtPersistentChatPlugin.getDefault().getPluginPreferences().getDefaultString("pref_alertmewhen_soundfile");
        super.initializeValues();
        return super.resetDefaults();
    }

    /**
     * @return A string key for alerts.
     */
    protected String getAlertSettingsKey()
    {
        // The parent looks up this alert's settings through the key returned here.
        return ALERT_CHAT_ROOM_KEY;
    }
    
    public void setPrefPage (PreferencePage page)
    {
        //nothing to do for this class
    }
    
    protected void createNotificationControls (Composite parent)
    {
        // The parent's controls are built first, so the note label is added after them.
        super.createNotificationControls (parent);
        
        // Build up the annotation info section
        new Label(parent, 8).setText(Messages.NotificationPrefNote);   
    }
}
