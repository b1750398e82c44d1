/*
 * Wraps one registered provider: the fixed id, community, preference and configuration come in
 * through the constructor, while the call service and conference settings are built on first
 * request through the Maker and cached. Both lazy getters are synchronized on this object, so
 * concurrent first calls build only one instance. A failed make is logged through
 * ServiceProviderManagerImpl.logProblem and returns null; null is not cached, so the next call
 * tries again. isCapabilitySupported triggers creation of the call service.
 */
package com.ibm.collaboration.realtime.telephony.impl.provider;

import com.ibm.collaboration.realtime.telephony.internal.provider.ConferenceSettings;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import java.util.Properties;

/**
 * A registered provider. The call service is made by the given maker on first use.
 */
public class ServiceProviderImpl implements ServiceProvider {
    /** Makes the provider's objects (its call service, its conference settings). */
    public interface Maker {
        /**
         * Called with "class" for the call service and "conferenceSettings" for the settings; may
         * return null or throw, and make turns a throw into null.
         */
        public Object make(String attribute) throws Exception;
    }

    private final String _id;
    private final String _communityId;
    private final int _preference;
    private final Properties _configuration;
    private final Maker _maker;
    /**
     * Stays null until a make succeeds, so each call after a failure tries to build the service
     * again.
     */
    private CallServiceProvider _service = null;
    private ConferenceSettings _conferenceSettings = null;

    public ServiceProviderImpl(String id, String communityId, int preference, Properties configuration, Maker maker) {
        _id = id;
        _communityId = communityId;
        _preference = preference;
        _configuration = configuration;
        _maker = maker;
    }
    public String getId() {
        return _id;
    }
    public String getCommunityId() {
        return _communityId;
    }
    public int getPreference() {
        return _preference;
    }
    public String getConfigurationProperty(String name) {
        return _configuration.getProperty(name);
    }
    /** Null when the provider declares no conferenceSettings class. */
    public synchronized ConferenceSettings getConferenceSettings() {
        if (_conferenceSettings == null) {
            _conferenceSettings = (ConferenceSettings) make("conferenceSettings");
        }
        return _conferenceSettings;
    }
    public synchronized CallServiceProvider getCallServiceProvider() {
        if (_service == null) {
            _service = (CallServiceProvider) make("class");
        }
        return _service;
    }
    /** False when the call service can't be made. */
    public boolean isCapabilitySupported(String capability) {
        CallServiceProvider service = getCallServiceProvider();
        return service != null && service.isCapabilitySupported(capability);
    }
    /**
     * Catches every exception from the Maker, so a provider whose class cannot be created yields
     * null rather than an error to the caller.
     */
    private Object make(String attribute) {
        try {
            return _maker.make(attribute);
        } catch (Exception e) {
            ServiceProviderManagerImpl.logProblem(e, _id, attribute);
            return null;
        }
    }
    /**
     * Returns the Properties given to the constructor, not a copy, so changes to it are seen by
     * getConfigurationProperty.
     */
    public java.util.Properties getConfigurationProperties() {
        return _configuration;
    }
    /**
     * Used by the manager's FINE log of the loaded providers; for example "[id=sip
     * communityId=null preference=5]".
     */
    public String toString() {
        return "[id=" + _id + " communityId=" + _communityId + " preference=" + _preference + "]";
    }
}
