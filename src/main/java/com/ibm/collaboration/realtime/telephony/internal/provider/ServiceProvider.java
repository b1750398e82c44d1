/*
 * Describes a registered call service provider through a few abstract accessors: id, community,
 * preference, configuration and capability checks. The default methods build on these. The unique
 * id joins id and community, the URI and video shortcuts ask isCapabilitySupported, and the limits
 * and flags parse configuration properties.
 */
package com.ibm.collaboration.realtime.telephony.internal.provider;

import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;

/**
 * A call service provider as registered: its id, community, configuration, and the service
 * itself, created on first use.
 */
public interface ServiceProvider {
    public String getId();
    /** The community the provider serves, or null for all. */
    public String getCommunityId();
    /** Order among providers: higher is preferred. */
    public int getPreference();
    public ConferenceSettings getConferenceSettings();
    public String getConfigurationProperty(String name);
    public boolean isCapabilitySupported(String capability);
    public CallServiceProvider getCallServiceProvider();

    /** The provider's property children (from its extension element). */
    public java.util.Properties getConfigurationProperties();
    /** Id and community together, unique among all providers. */
    public default String getUniqueId() {
        // Id "p1" in community "c1" gives "p1@c1". A null community is written as "p1@null".
        return getId() + "@" + getCommunityId(); //$NON-NLS-1$
    }
    /** A provider is valid when its call service can be made. */
    public default boolean isValid() {
        return getCallServiceProvider() != null;
    }
    public default boolean isVideoSupported() {
        return isCapabilitySupported("video"); //$NON-NLS-1$
    }
    public default boolean isSipUriSupported() {
        return isCapabilitySupported("sipUri"); //$NON-NLS-1$
    }
    public default boolean isTelUriSupported() {
        // Either capability name is enough, so a provider that reports only "telephony" still
        // counts.
        return isCapabilitySupported("telUri") || isCapabilitySupported("telephony"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    public default boolean isH323UriSupported() {
        return isCapabilitySupported("h323Uri"); //$NON-NLS-1$
    }
    /** A provider that carries the client's own computer audio and video (property sametimeAudioVideo). */
    public default boolean isSametimeAudioVideoProvider() {
        // Only "true", in any case, gives true. A missing or other value gives false.
        return Boolean.parseBoolean(getConfigurationProperty("sametimeAudioVideo")); //$NON-NLS-1$
    }
    /** Property maxAudioParticipants, 0 when unlimited or not set. */
    public default int getMaximumAudioParticipants() {
        return intProperty(getConfigurationProperty("maxAudioParticipants")); //$NON-NLS-1$
    }
    /** Property maxVideoParticipants, 0 when unlimited or not set. */
    public default int getMaximumVideoParticipants() {
        return intProperty(getConfigurationProperty("maxVideoParticipants")); //$NON-NLS-1$
    }
    private static int intProperty(String value) {
        try {
            // The value is trimmed before parsing: " 25 " gives 25, "-1" gives -1, and null, blank
            // or non-numeric values give 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
