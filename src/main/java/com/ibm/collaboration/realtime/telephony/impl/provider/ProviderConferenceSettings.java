package com.ibm.collaboration.realtime.telephony.impl.provider;

import com.ibm.collaboration.realtime.telephony.internal.provider.ConferenceCallInInfo;
import java.util.Properties;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * The conference settings of a provider, named by its {@code conferenceSettings} attribute. What the
 * provider's service asks of its users comes from the provider's property children: labels
 * ({@code clientIdLabel}, {@code clientPasswordLabel}, {@code passcodeLabel}, {@code helpUrl}, ...),
 * flags ({@code clientIdEnabled}, {@code passcodeRequired}, {@code dynamicConferenceEnabled}, ...),
 * call-in numbers, {@code serviceLocations} (comma-separated) and options {@code option.<i>.label},
 * {@code option.<i>.enabled}, {@code option.<i>.required}. The user's values are kept in
 * {@link #getConferenceSettingsProperties()}; the preference pages store them.
 */
public class ProviderConferenceSettings implements ConferenceSettingsInternal, IExecutableExtension {
    private final Properties _config = new Properties();
    private final Properties _values = new Properties();
    private String _providerId;
    private final ConferenceCallInInfo _callInInfo = new ConferenceCallInInfo() {
        public String getText() {
            return _values.getProperty("callInInfo"); //$NON-NLS-1$
        }
        public void setText(String text) {
            set("callInInfo", text); //$NON-NLS-1$
        }
    };

    public void setInitializationData(IConfigurationElement provider, String attribute, Object data) {
        _providerId = provider.getAttribute("id"); //$NON-NLS-1$
        for (IConfigurationElement property : provider.getChildren("property")) { //$NON-NLS-1$
            _config.setProperty(property.getAttribute("name"), property.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    private boolean flag(String name) {
        return Boolean.parseBoolean(_config.getProperty(name));
    }
    private void set(String name, String value) {
        if (value == null) {
            _values.remove(name);
        } else {
            _values.setProperty(name, value);
        }
    }
    public ConferenceCallInInfo getCallInInfo() {
        return _callInInfo;
    }
    public String getCallInNumberAux() {
        return _config.getProperty("callInNumberAux"); //$NON-NLS-1$
    }
    public String getCallInNumberToll() {
        return _config.getProperty("callInNumberToll"); //$NON-NLS-1$
    }
    public String getCallInNumberTollFree() {
        return _config.getProperty("callInNumberTollFree"); //$NON-NLS-1$
    }
    public String getClientId() {
        return _values.getProperty("clientId"); //$NON-NLS-1$
    }
    public String getClientIdLabel() {
        return _config.getProperty("clientIdLabel"); //$NON-NLS-1$
    }
    public String getClientPassword() {
        return _values.getProperty("clientPassword"); //$NON-NLS-1$
    }
    public String getClientPasswordLabel() {
        return _config.getProperty("clientPasswordLabel"); //$NON-NLS-1$
    }
    public Properties getConferenceSettingsProperties() {
        return _values;
    }
    public String getHelpUrl() {
        return _config.getProperty("helpUrl"); //$NON-NLS-1$
    }
    public String getHelpUrlLabel() {
        return _config.getProperty("helpUrlLabel"); //$NON-NLS-1$
    }
    /** Options are numbered from 0 without gaps. */
    public int getOptionCount() {
        int n = 0;
        while (_config.getProperty("option." + n + ".label") != null) { //$NON-NLS-1$ //$NON-NLS-2$
            n++;
        }
        return n;
    }
    public String getOptionLabel(int index) {
        return _config.getProperty("option." + index + ".label"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    public String getOptionValue(int index) {
        return _values.getProperty("option." + index); //$NON-NLS-1$
    }
    public String getPasscode() {
        return _values.getProperty("passcode"); //$NON-NLS-1$
    }
    public String getPasscodeLabel() {
        return _config.getProperty("passcodeLabel"); //$NON-NLS-1$
    }
    public String getServiceProviderId() {
        return _providerId;
    }
    public String getServiceLocation() {
        return _values.getProperty("serviceLocation"); //$NON-NLS-1$
    }
    public String[] getServiceLocations() {
        String locations = _config.getProperty("serviceLocations"); //$NON-NLS-1$
        return locations == null ? new String[0] : locations.split(" *, *"); //$NON-NLS-1$
    }
    public String getServiceLocationsLabel() {
        return _config.getProperty("serviceLocationsLabel"); //$NON-NLS-1$
    }
    public boolean isClientIdEnabled() {
        return flag("clientIdEnabled"); //$NON-NLS-1$
    }
    public boolean isClientIdRequired() {
        return flag("clientIdRequired"); //$NON-NLS-1$
    }
    public boolean isClientPasswordEnabled() {
        return flag("clientPasswordEnabled"); //$NON-NLS-1$
    }
    public boolean isClientPasswordRequired() {
        return flag("clientPasswordRequired"); //$NON-NLS-1$
    }
    public boolean isDynamicConferenceEnabled() {
        return flag("dynamicConferenceEnabled"); //$NON-NLS-1$
    }
    public boolean isOptionEnabled(int index) {
        return flag("option." + index + ".enabled"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    public boolean isOptionRequired(int index) {
        return flag("option." + index + ".required"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    public boolean isPasscodeEnabled() {
        return flag("passcodeEnabled"); //$NON-NLS-1$
    }
    public boolean isPasscodeRequired() {
        return flag("passcodeRequired"); //$NON-NLS-1$
    }
    public boolean isStaticConferenceEnabled() {
        return flag("staticConferenceEnabled"); //$NON-NLS-1$
    }
    public void setClientId(String clientId) {
        set("clientId", clientId); //$NON-NLS-1$
    }
    public void setClientPassword(String clientPassword) {
        set("clientPassword", clientPassword); //$NON-NLS-1$
    }
    public void setOptionValue(int index, String optionValue) {
        set("option." + index, optionValue); //$NON-NLS-1$
    }
    public void setPasscode(String passcode) {
        set("passcode", passcode); //$NON-NLS-1$
    }
    public void setServiceLocation(String location) {
        set("serviceLocation", location); //$NON-NLS-1$
    }
    /** The values stay with the settings; no meeting server is configured in the client. */
    public void updateMeetingServers() {
    }
}
