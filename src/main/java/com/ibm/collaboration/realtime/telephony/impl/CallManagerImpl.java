/*
 * Keeps the client's calls in a map keyed by id and sits between them and the providers that
 * ServiceProviderManager lists. initialize starts each provider's call service and registers the
 * manager as its listener. Provider events then reach processCallEvent, which hands them to the
 * call filed under the event's id and then to the manager's own listeners. Calls are filed under a
 * temporary "new-N" id, re-filed through updateCallId once a provider assigns one, and removed
 * when they terminate. Operations not tied to a call go through first and each, which walk the
 * available services in the order getProviders gives and skip those that throw
 * UnsupportedCapabilityException.
 */
package com.ibm.collaboration.realtime.telephony.impl;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.device.MediaPlayer;
import com.ibm.collaboration.realtime.telephony.exception.ServiceUnavailableException;
import com.ibm.collaboration.realtime.telephony.exception.UnsupportedCapabilityException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.CallOptionsInternal;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProviderManager;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.service.ListenerManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The client's calls by id. It listens to every provider it started: an event of a known call goes
 * to that call first, then every event goes to the manager's own listeners.
 */
public class CallManagerImpl implements CallManagerInternal, CallListener {
    /**
     * Static, so temporary ids stay distinct across manager instances: the first call made is
     * "new-1", the next "new-2".
     */
    private static final AtomicInteger _nextId = new AtomicInteger(1);
    /**
     * Every read and change of this map holds its own lock.
     */
    private final Map<String, CallInternal> _calls = new LinkedHashMap<String, CallInternal>();
    private final ListenerManager _listeners = new ListenerManager();

    CallManagerImpl() {
    }

    /**
     * Each call service is initialized first and then given the manager as a listener; a provider
     * without a call service is skipped.
     */
    public void initialize() throws TelephonyServiceException {
        for (ServiceProvider sp : getServiceProviderManager().getProviders()) {
            CallServiceProvider service = sp.getCallServiceProvider();
            if (service != null) {
                service.initialize();
                service.addListener(this);
            }
        }
    }
    /**
     * The reverse order: the manager stops listening before each service is destroyed.
     */
    public void destroy() throws TelephonyServiceException {
        for (ServiceProvider sp : getServiceProviderManager().getProviders()) {
            CallServiceProvider service = sp.getCallServiceProvider();
            if (service != null) {
                service.removeListener(this);
                service.destroy();
            }
        }
    }
    /** The call is filed under a temporary id until its provider gives it one. */
    public Call createCall(String placeId) throws TelephonyServiceException {
        // The call starts with no provider (null) until startCall selects one.
        CallFactoryInternal factory = CallFactoryInternal.getInstanceInternal();
        CallInternal call = factory.createCallInternal(new CallId("new-" + _nextId.getAndIncrement(), null), null,
                this, new Date(), factory.createCallStatusInternal());
        if (placeId != null) {
            // A given place id is kept as the call's "placeId" property.
            call.getProperties().setProperty("placeId", placeId);
        }
        synchronized (_calls) {
            _calls.put(call.getId(), call);
        }
        return call;
    }
    /**
     * Null for an id that was never filed or has already been removed.
     */
    public Call getCall(String callId) {
        synchronized (_calls) {
            return _calls.get(callId);
        }
    }
    /** The calls whose status is "connected", oldest first. */
    public List getConnectedCalls() {
        List<Call> connected = new ArrayList<Call>();
        synchronized (_calls) {
            for (Call call : _calls.values()) {
                if ("connected".equals(call.getStatus().getStatus())) {
                    connected.add(call);
                }
            }
        }
        return connected;
    }
    /**
     * Asks every listed provider, not only the available ones.
     */
    public boolean isCapabilitySupported(String capability) {
        for (ServiceProvider sp : getServiceProviderManager().getProviders()) {
            if (sp.isCapabilitySupported(capability)) {
                return true;
            }
        }
        return false;
    }
    public void addListener(CallListener listener) throws TelephonyServiceException {
        _listeners.addListener(listener);
    }
    public void removeListener(CallListener listener) throws TelephonyServiceException {
        _listeners.removeListener(listener);
    }

    /**
     * The provider named by the options (their service provider id) if it serves the community;
     * else the most preferred provider of the community with the call's capability: "telephony"
     * for a telephone call, "video" for a video call, "audio" otherwise.
     */
    public ServiceProvider selectServiceProvider(CallOptions options) {
        Properties properties = options.getProperties();
        // Plain options name their provider through the "ServiceProviderId" property, while
        // CallOptionsInternal supplies its own id; without properties both the community and the
        // id are null.
        String communityId = properties == null ? null : properties.getProperty("communityId");
        String id = options instanceof CallOptionsInternal ? ((CallOptionsInternal) options).getServiceProviderId()
                : properties == null ? null : properties.getProperty("ServiceProviderId");
        ServiceProviderManager manager = getServiceProviderManager();
        // A named provider that getProvider does not return for the community falls back to
        // capability selection, as does options that name none.
        ServiceProvider provider = id == null ? null : manager.getProvider(id, communityId);
        if (provider == null) {
            boolean telephone = options instanceof CallOptionsInternal && ((CallOptionsInternal) options).isTelephoneCall();
            // A telephone call asks for "telephony" even when video is also set; otherwise a video
            // call asks for "video", and anything else for "audio".
            provider = manager.getProviderForCapability(telephone ? "telephony" : options.isVideoCall() ? "video" : "audio", communityId);
        }
        return provider;
    }
    /**
     * Removing and then putting moves the call to the end of the map's insertion order, so
     * getConnectedCalls lists it by when it got its provider id.
     */
    public void updateCallId(String oldId, CallInternal call) {
        synchronized (_calls) {
            _calls.remove(oldId);
            _calls.put(call.getId(), call);
        }
    }
    /**
     * Removes by the call's current id, so it has to follow any updateCallId for that call.
     */
    public void removeCall(CallInternal call) {
        synchronized (_calls) {
            _calls.remove(call.getId());
        }
    }

    /**
     * An event whose call id is null or unknown goes only to the manager's listeners. The call
     * handles its own listeners' failures itself, while a failure of the manager's dispatch goes
     * up to the caller.
     */
    public void processCallEvent(CallEvent event) throws TelephonyServiceException {
        CallInternal call = event.getCallId() == null ? null : (CallInternal) getCall(event.getCallId());
        if (call != null) {
            call.processCallEvent(event);
        }
        _listeners.dispatchEvent(event);
    }
    private static ServiceProviderManager getServiceProviderManager() {
        // Asks the factory on each use; nothing is cached here.
        return ProviderFactory.getInstance().createServiceProviderManager();
    }

    public boolean isServiceAvailable() {
        // True when at least one provider's call service reports itself available.
        return !services().isEmpty();
    }
    public Exception getServiceUnavailableCause() {
        // A new exception on each call, or null while some service is available.
        return isServiceAvailable() ? null : new ServiceUnavailableException(Errors.no_service_provider);
    }
    /** The call services that are available now, most preferred first. */
    private static List<CallServiceProvider> services() {
        return services(true);
    }
    /** The call services, most preferred first: every one, or those available now. */
    private static List<CallServiceProvider> services(boolean available) {
        List<CallServiceProvider> result = new ArrayList<CallServiceProvider>();
        for (ServiceProvider sp : getServiceProviderManager().getProviders()) {
            CallServiceProvider service = sp.getCallServiceProvider();
            if (service != null && (!available || service.isServiceAvailable())) {
                result.add(service);
            }
        }
        return result;
    }
    /**
     * One step run against a service; first returns its value, and each ignores it.
     */
    private interface Operation {
        Object run(CallServiceProvider service) throws TelephonyServiceException;
    }
    /** Runs the operation on the first available service that supports it. */
    private static Object first(Operation op) throws TelephonyServiceException {
        return first(op, services());
    }
    /**
     * Tries the services in order and returns the first result. Example: with services [A, B],
     * where A throws UnsupportedCapabilityException and B returns x, the result is x.
     */
    private static Object first(Operation op, List<CallServiceProvider> services) throws TelephonyServiceException {
        // Preset so an empty list ends in ServiceUnavailableException. Each decline replaces it,
        // so when every service declines, the last UnsupportedCapabilityException is thrown.
        TelephonyServiceException unsupported = new ServiceUnavailableException(Errors.no_service_provider);
        for (CallServiceProvider service : services) {
            try {
                // Any other TelephonyServiceException leaves at once, and the remaining services
                // are not tried.
                return op.run(service);
            } catch (UnsupportedCapabilityException e) {
                unsupported = e;
            }
        }
        throw unsupported;
    }
    /** Runs the operation on every available service that supports it. */
    private static void each(Operation op) throws TelephonyServiceException {
        // An empty list does nothing. A failure other than UnsupportedCapabilityException stops
        // the loop, and later services are skipped.
        for (CallServiceProvider service : services()) {
            try {
                op.run(service);
            } catch (UnsupportedCapabilityException e) {
                // that provider does not take part
            }
        }
    }
    /** The call that stands for the incoming call, connected with the options; the listener hears its events. */
    public Call connectIncomingCall(String callId, CallOptions options, CallListener listener) throws TelephonyServiceException {
        CallFactoryInternal factory = CallFactoryInternal.getInstanceInternal();
        // The call is filed under the provider's call key before connecting, so events keyed by it
        // already find the call, and the listener is added first so it hears them.
        CallInternal call = factory.createCallInternal(new CallId(callId, null), null, this, new Date(),
                factory.createCallStatusInternal());
        synchronized (_calls) {
            _calls.put(callId, call);
        }
        call.addListener(listener);
        call.connectIncomingCall(options);
        return call;
    }
    public void rejectIncomingCall(final String callId) throws TelephonyServiceException {
        // Goes to the first available service that does not decline; the call id does not choose
        // the service.
        first(s -> { s.rejectIncomingCall(callId); return null; });
    }
    public void redirectIncomingCall(final String callId, final Address target) throws TelephonyServiceException {
        first(s -> { s.redirectIncomingCall(callId, target); return null; });
    }
    public void setIncomingCallTimeoutSeconds(final int seconds) throws TelephonyServiceException {
        // Every available service that supports it gets the same timeout.
        each(s -> { s.setIncomingCallTimeoutSeconds(seconds); return null; });
    }
    public void requestProviderProperties(final String communityId) throws TelephonyServiceException {
        each(s -> { s.requestProviderProperties(communityId); return null; });
    }
    public List getEndpoints() throws TelephonyServiceException {
        final List all = new ArrayList();
        // Endpoints of all available services, concatenated in service order; an endpoint returned
        // by two services appears twice.
        each(s -> all.addAll(s.getEndpoints()));
        return all;
    }
    public List getObsoleteEndpoints(final List endpoints) throws TelephonyServiceException {
        final List all = new ArrayList();
        // Each service gets the same input list, and their answers are concatenated.
        each(s -> all.addAll(s.getObsoleteEndpoints(endpoints)));
        return all;
    }
    public void saveEndpoints(final List endpoints) throws TelephonyServiceException {
        each(s -> { s.saveEndpoints(endpoints); return null; });
    }
    public void setPreferredEndpoint(final EndpointDescriptor endpoint, final EndpointDescriptor remote, final boolean audioOut)
            throws TelephonyServiceException {
        each(s -> { s.setPreferredEndpoint(endpoint, remote, audioOut); return null; });
    }
    public MediaPlayer getAudioPlayer() throws TelephonyServiceException {
        // The first available service that offers a player supplies it.
        return (MediaPlayer) first(s -> s.getAudioPlayer(null));
    }
    public AudioVideoDeviceController getAudioVideoDeviceController() throws TelephonyServiceException {
        // the computer's devices: a provider's controller serves before it is signed in to its service
        return (AudioVideoDeviceController) first(s -> s.getAudioVideoDeviceController(), services(false));
    }
}
