/*
 * Singleton activator that ties the telephony UI to its preference node, image registry and one
 * shared AudioManager. start wires up call handling and telephony services; stop closes every open
 * clip and clears the static instance, so the static preference checks read false afterwards.
 * Preferences go through the managed store both as typed values and as string properties, and each
 * setProperty is saved at once. Incoming rings are tracked per call id in a synchronized map so a
 * ring can be stopped later by id, and contributed call actions are read from the extension
 * registry fresh on each request.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleContext;

import com.ibm.collaboration.realtime.telephony.ui.extension.CallActionDescriptor;
import com.ibm.collaboration.realtime.telephony.ui.extension.TrayCallActionDescriptor;
import com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences;
import com.ibm.collaboration.realtime.ui.RtcUIPlugin;
import com.ibm.collaboration.realtime.ui.managedprefs.ManagedPreferenceStore;
import com.ibm.collaboration.realtime.ui.managedprefs.PreferenceStoreMgr;

/**
 * Activator of the telephony UI plug-in: its preferences (as properties, with the managed store the
 * pages lock fields with), images, sounds and ring per incoming call, the audio devices the sounds
 * go to, and the call actions other plug-ins contribute to the call window and its tray icon.
 */
public class TelephonyUIPlugin extends RtcUIPlugin {

    public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.telephony.ui"; //$NON-NLS-1$
    /** Extension points of this plug-in: action elements (id, class, toolbarPath / path). */
    public static final String CALL_ACTIONS_EXTENSION_POINT = PLUGIN_ID + ".callActions"; //$NON-NLS-1$
    public static final String TRAY_CALL_ACTIONS_EXTENSION_POINT = PLUGIN_ID + ".trayCallActions"; //$NON-NLS-1$

    private static final Logger LOGGER = Logger.getLogger(TelephonyUIPlugin.class.getName());
    /**
     * Set by the constructor and again in start, cleared in stop; null before construction and
     * after stop, which the static preference checks test for.
     */
    private static TelephonyUIPlugin plugin;

    /**
     * One audio manager for the plug-in's lifetime: alerts, rings and device choice all go through
     * it, and stop closes its clips.
     */
    private final AudioManager audioManager = new AudioManager();
    /**
     * Ringing sound per incoming call id; guarded by this object's lock, since every method that
     * touches it is synchronized.
     */
    private final Map<String, AudioManager.Sound> rings = new HashMap<String, AudioManager.Sound>();
    /**
     * Guarded by this object's lock through initialize.
     */
    private boolean initialized;

    public TelephonyUIPlugin() {
        plugin = this;
    }

    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        // the call manager starts in a job; the call window listener hears its calls from now on
        TelephonyCallHandler.initialize();
        TelephonyUtil.loadTelephonyServices();
    }

    public void stop(BundleContext context) throws Exception {
        // Clips are closed while the instance is still reachable, before the static reference is
        // cleared.
        audioManager.closeAllClips();
        plugin = null;
        super.stop(context);
    }

    public static TelephonyUIPlugin getDefault() {
        return plugin;
    }

    /** Whether the telephony UI is hidden as a whole (preference "hideTelephonyUI"). */
    public static boolean isHideTelephonyUI() {
        // False when the plug-in is not running, so the UI shows by default before start and after
        // stop; the two checks below follow the same rule.
        return plugin != null && plugin.getPreferenceStore().getBoolean("hideTelephonyUI"); //$NON-NLS-1$
    }

    public static boolean isHidePreferredDevicesAction() {
        return plugin != null && plugin.getPreferenceStore().getBoolean("hidePreferredDevicesAction"); //$NON-NLS-1$
    }

    public static boolean isDisablePreferredDevicesAction() {
        return plugin != null && plugin.getPreferenceStore().getBoolean("disablePreferredDevicesAction"); //$NON-NLS-1$
    }

    /** A new id for a call the UI starts. */
    public static String getRandomId() {
        return UUID.randomUUID().toString();
    }

    /** Once, before the first call: applies the saved audio devices. */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Marked before the devices are applied, so a failure in setAudioDevice is not retried by
        // a later call.
        initialized = true;
        setAudioDevice(Preferences.getDeviceIn(), Preferences.getDeviceOut(), Preferences.getDeviceRing());
    }

    public IPreferenceStore getPreferenceStore() {
        // The typed preference API and the string properties both read the managed store, so a
        // change made through one is seen through the other.
        return getManagedPreferenceStore();
    }

    /** The store the preference pages edit; the same node as {@link #getProperty(String)}. */
    public ManagedPreferenceStore getManagedPreferenceStore() {
        return PreferenceStoreMgr.getInstance().getPreferenceStore(PLUGIN_ID);
    }

    /** @return the stored value, the default when only one is given, or null when neither is */
    public String getProperty(String key) {
        IPreferenceStore store = getPreferenceStore();
        // contains decides between a value and null, so a key the store does not know yields null
        // instead of the store's fallback string.
        return store.contains(key) ? store.getString(key) : null;
    }

    /** Stores the value; null removes it. */
    public void setProperty(String key, String value) {
        IPreferenceStore store = getPreferenceStore();
        if (value == null) {
            // setToDefault drops the stored value; the key then reads as its default, or as null
            // from getProperty when it has none.
            store.setToDefault(key);
        } else {
            store.setValue(key, value);
        }
        // Every change is saved at once; a failed save is only logged, and the value stays set in
        // memory.
        try {
            getManagedPreferenceStore().save();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
    }

    public boolean isEditable(String key) {
        return getManagedPreferenceStore().isEditable(key);
    }

    public ImageDescriptor getImageDescriptor(String path) {
        ImageRegistry registry = getImageRegistry();
        ImageDescriptor descriptor = registry.getDescriptor(path);
        // On the first request for a path, the descriptor from this bundle is cached, or the
        // missing-image descriptor when the path does not resolve. A bad path is therefore looked
        // up once and then always yields the placeholder.
        if (descriptor == null) {
            descriptor = imageDescriptorFromPlugin(PLUGIN_ID, path);
            if (descriptor == null) {
                descriptor = ImageDescriptor.getMissingImageDescriptor();
            }
            registry.put(path, descriptor);
        }
        return descriptor;
    }

    public Image getImage(String path) {
        // Registers the descriptor first, because the registry can only create an image for a key
        // it holds.
        getImageDescriptor(path);
        return getImageRegistry().get(path);
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    /** Plays a sound file once (the call window's alerts; the callers check that sound alerts are on). */
    public void playSoundPath(String path) {
        // A null path plays nothing.
        if (path != null) {
            audioManager.play(path, false);
        }
    }

    /** Rings for an incoming call until {@link #stopIncomingRing(String)}. */
    public synchronized void playIncomingRing(String callId) {
        // A second ring for the same call is ignored, so one call never has two looping sounds and
        // stopIncomingRing has only one to stop.
        if (callId == null || rings.containsKey(callId)) {
            return;
        }
        // true makes the sound repeat; the returned Sound is kept so it can be stopped by call id.
        rings.put(callId, audioManager.play(Preferences.getSoundCallerRing(), true));
    }

    public synchronized void stopIncomingRing(String callId) {
        // remove both forgets and fetches the sound; an unknown or already stopped id does
        // nothing.
        AudioManager.Sound sound = rings.remove(callId);
        if (sound != null) {
            sound.stop();
        }
    }

    public synchronized boolean isRinging(String callId) {
        return rings.containsKey(callId);
    }

    /** Chooses the devices for microphone, speaker and ring; a null name keeps the current one. */
    public void setAudioDevice(String in, String out, String ring) {
        audioManager.setDevices(in, out, ring);
    }

    public boolean isAlsaAvailable() {
        return audioManager.isAlsaAvailable();
    }

    public boolean isPulseAudioRunning() {
        return audioManager.isPulseAudioRunning();
    }

    /** Runs the configured command that restarts the sound server. */
    public void restartPulseAudio() {
        audioManager.runCommand(Preferences.getRestartPulseaudioCommand());
    }

    /** The call-window actions contributed at {@link #CALL_ACTIONS_EXTENSION_POINT}. */
    public ArrayList getCallActions() {
        // Descriptors are built anew from the registry on each call, one per contributed element;
        // with no contributions the list is empty.
        ArrayList<CallActionDescriptor> result = new ArrayList<CallActionDescriptor>();
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(CALL_ACTIONS_EXTENSION_POINT)) {
            result.add(new CallActionDescriptor(element));
        }
        return result;
    }

    /** The tray-menu actions contributed at {@link #TRAY_CALL_ACTIONS_EXTENSION_POINT}. */
    public ArrayList getTrayCallActions() {
        ArrayList<TrayCallActionDescriptor> result = new ArrayList<TrayCallActionDescriptor>();
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(TRAY_CALL_ACTIONS_EXTENSION_POINT)) {
            result.add(new TrayCallActionDescriptor(element));
        }
        return result;
    }
}
