package com.ibm.collaboration.realtime.telephony.ui.endpoint;

import com.ibm.collaboration.realtime.contacts.storage.PhoneNumber;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointDescriptorInternal;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.ServiceProviderUtil;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyCallHandler;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.telephony.ui.contacts.ContactStorage;
import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

/**
 * The EndpointManager class provides access to the Telephony Service endpoint 
 * settings for the current community, and maintains a copy of these settings.
 * The collection of Telephony Service endpoint settings includes endpoint descriptions,
 * endpoint conditions, and the current preferred endpoint and alternate endpoint.
 * The endpoint settings are loaded from, and saved to, a Telephony Service "storage" 
 * file.
 * <p>
 * The EndpointCondition class defines a condition that can be met by a location,
 * and specifies the endpoints to use when the condition is satisfied. 
 * <p>
 * @see EndpointCondition
 * @see EndpointDescriptor
 * @see EndpointDescriptorInternal
 * @see EndpointStorage
 */
public class EndpointManager extends EndpointManagerInternal
{
	/**
	 * Moves IDLE to SCHEDULED in loadSettings(), SCHEDULED to RUNNING when the job starts, and
	 * back to IDLE when it ends. It is read and written under the status lock, except for the
	 * unlocked read in requestProviderEndpoints().
	 */
	private enum LoadSettingsStatus
	{
		IDLE,
		SCHEDULED,
		RUNNING
	}

	/** The current alternate endpoint */
	private static String _alternateEndpointKey = null;

	/** The list of available softphone providers */
	private static List<String> _availableSoftphoneProviders = new ArrayList<String>(6);

	/** The endpoint condition factory */
	private static EndpointConditionFactory _conditionFactory = new EndpointConditionFactory();
	
	/** List of endpoint conditions */
	private static Map _conditions = Collections.synchronizedMap(new LinkedHashMap());

	/** The key of the last applicable condition */
	private static String _lastApplicableConditionKey = null;
	
	/** Indicates the status */
	private static LoadSettingsStatus _loadSettingsStatus = LoadSettingsStatus.IDLE;
	
	/** Indicates that there is a request for a job to load settings */
	private static boolean _loadSettingsRequested = false;
	
	/** Lock for loading and saving settings */
	private static final Object _loadSettingsReadWriteLock = new Object();
	
	/** Lock for running the load settings job */
	private static final Object _loadSettingsRunLock = new Object();
	
	/** Lock for loading settings status */
	private static final Object _loadSettingsStatusLock = new Object();
	
	/** If the preferred endpoint was changed manually by the user */
	private static boolean _preferredEndpointChangedManually = false;
	
	/** 
	 * Indicates that the endpoint provider has already been notified about a
	 * change to the preferred endpoint.
	 */
	private static boolean _providerNotifiedForPreferredEndpointChange = false;
	
	/** The endpoint that is saved */
	private static String _savedAlternateEndpointKey = null;

	/** The endpoint that is saved */
	private static String _savedPreferredEndpointKey = null;
	
	/** The job for saving Telephony Service settings in a separate thread */
	private static Job _saveSettingsJob = null;

	/** Lock for saving settings */
	private static final Object _saveSettingsLock = new Object();

	/** This flag indicates when settings have been loaded */
	private static boolean _settingsLoaded = false;
	
	/** Lock for updating the _availableSoftphoneProviders field */
	private static final Object _softphoneServiceLock = new Object();
	
	/** Indicates that the preferred endpoint must be validated once settings are loaded */
	private static boolean _validatePreferredEndpoint = false;

	/**
	 	The minimum delay time, in milliseconds, before loading Telephony Service settings; the
	 	value is used with loadSettings().
	 */
	private static final int LOAD_SETTINGS_DELAY = 1000;
		
	/**
	 * The minimum delay time, in milliseconds, before saving Telephony Service settings; the
	 * value is used with saveSettings().
	 */
	private static final int SAVE_SETTINGS_DELAY = 1000;
	
	/** Logger for this package. */ 
	private static final Logger _logger = Logger.getLogger(EndpointManager.class.getPackage().getName());

	// List of preference keys.
	private static final String ALTERNATE_ENDPOINT_PROPERTY = "PDMAlternateEndpoint";
	private static final String CONDITIONS_PROPERTY = "EPM_Conditions";
	private static final String ENDPOINTS_PROPERTY = "EPM_Endpoints";
	private static final String IGNORE_PREFERENCES_PROPERTY = "EPM_IgnorePreferences";
	private static final String PREFERRED_ENDPOINT_PROPERTY = "PDMPreferredEndpoint";
	private static final String SETTINGS_DELIM_PROPERTY = "EPM_Delim";
	/**
	 * The fixed field separator for endpoint and condition strings. SETTINGS_DELIM_PROPERTY can
	 * override it only for the lists of preference keys.
	 */
	private static final String SETTINGS_DELIM = "%";

	/**
	 * This private constructor prevents the class from being instantiated.
	 */
	private EndpointManager()
	{
	}
	
	/**
	 * Adds a telephony endpoint condition to condition list.
	 * 
	 * @param newCondition The endpoint condition to add to the condition list.
	 */
	public static void addCondition(EndpointCondition newCondition)
	{
		if(newCondition != null)
		{
			// A duplicate key replaces the condition. LinkedHashMap keeps the original position,
			// so the replacement is still evaluated in the same order.
			_conditions.put(newCondition.getKey(), newCondition);
			_settingsModified = true;
		}
	}

	/**
	 * Adds a list of telephony endpoint condition objects to the list.
	 * 
	 * @param newConditions A list of new EndpointCondition objects.
	 */
	public static void addConditions(List newConditions)
	{
		if(newConditions != null)
		{
			Iterator it = newConditions.iterator();
			while(it.hasNext())
				addCondition((EndpointCondition)it.next());
		}
	}

	/**
	 * Adds a new endpoint descriptor to the endpoint descriptor list. A new endpoint descriptor
	 * replaces any existing endpoint descriptor with the same key.
	 * <p>
	 * If a new computer endpoint is added and its softphone provider is currently
	 * available, the computer availability is updated.
	 * 
	 * @param endpoint New endpoint descriptor. A key match causes the new endpoint descriptor
	 * to replace the existing one.
	 */
	public static void addEndpoint(EndpointDescriptor endpoint)
	{
		if(endpoint != null)
		{
			// If we are updating a computer endpoint, make sure we preserve its
			// availability (so we don't have to wait for the provider to notify us
			// about its current state).
			// Remember that computer availability is determined by providers.
			String providerKey = null;
			if("com.ibm.collaboration.realtime.telephony.softphone.Computer".equals(endpoint.getKey()))
			{
				// Must be read before the put below, because after the put the lookup would return
				// the new descriptor and its default availability would be copied onto itself.
				EndpointDescriptor existingComputerEndpoint = getComputerEndpoint();
				if(existingComputerEndpoint != null)
				{
					// Preserve existing availability.
					((EndpointDescriptorInternal)endpoint).setIsAvailable(existingComputerEndpoint.isAvailable());
				}
				else
				{
					// Will need to request current availability from provider.
					providerKey = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
				}	
			}
			else if(endpoint.isSutSoftphone() && getSUTComputerEndpoint() == null)
			{
				// Will need to request current availability from provider.
				providerKey = "com.ibm.collaboration.realtime.telephony.sti.service";
			}
			
			if(_logger.isLoggable(Level.FINE))
			{
				_logger.log(Level.FINE,
					NLS.bind(LogMessages.adding_endpoint, new String[]{endpoint.getKey(), endpoint.getLabel(), endpoint.getAddressUri()}));
			}
			
			// Add the endpoint to the list.
			EndpointDescriptor oldEndpoint = (EndpointDescriptor)_endpoints.put(endpoint.getKey(), endpoint);
			
			_settingsModified = true;
			
			// Update the number of non-telephone endpoints.
			if(!endpoint.isTelephone())
				_nonTelEndpointCount++;
			// Keeps _nonTelEndpointCount equal to the number of non-telephone entries across
			// replacements. Replacing a telephone with a computer adds 1, replacing a computer
			// with a telephone subtracts 1, and like for like nets 0.
			if(oldEndpoint != null && !oldEndpoint.isTelephone())
				_nonTelEndpointCount--;

			// If the softphone provider is already available, mark the computer as available.
			if(providerKey != null)
			{
				synchronized(_availableSoftphoneProviders)
				{
					// handleSoftphoneServiceAvailability() keeps a provider key in this list even
					// when no matching computer endpoint existed yet. This check catches a
					// provider that reported availability before its endpoint was added.
					if(_availableSoftphoneProviders.contains(providerKey))
						updateComputerAvailability(endpoint, true);
				}
			}
		}
	}
	
	/**
	 * Adds a list of telephony endpoint descriptors to the endpoint descriptor list.
	 * 
	 * @param endpoints A list of telephony endpoints to add to the list.
	 */
	public static void addEndpoints(List endpoints)
	{
		if(endpoints != null)
		{
			Iterator it = endpoints.iterator();
			while(it.hasNext())
				addEndpoint((EndpointDescriptor)it.next());
		}
	}
	
	/**
	 * Removes all location-based conditions, and resets the 
	 * last-applicable-condition field.
	 */
	public static void clearConditions()
	{
		_conditions.clear();
		// Cleared so updatePreferredEndpoint() reapplies whichever condition is next applicable,
		// even one with the old key.
		_lastApplicableConditionKey = null;
		_settingsModified = true;
	}

	/**
	 * Remove the list of endpoint descriptors from the endpoint manager list.
	 */
	public static void clearEndpoints()
	{
		_endpoints.clear();
		_nonTelEndpointCount = 0;
		_settingsModified = true;
	}
	
	/**
	 * Removes all endpoint and condition settings.
	 */
	public static void clearSettings()
	{
		_endpoints.clear();
		_conditions.clear();
		_alternateEndpointKey = null;
		_preferredEndpointKey = null;
		_nonTelEndpointCount = 0;
		_settingsModified = true;
	}
	
	/**
	 * Converts a phone number to an endpoint descriptor.
	 * 
	 * @param number A PhoneNumber object.
	 * @return An EndpointDescriptor object; or null if there is no number value.
	*/
	public static EndpointDescriptor convertPhoneNumberToEndpoint(PhoneNumber number)
	{
		EndpointDescriptor endpoint = null;
		if(number != null)
		{
			String phoneNumber = number.getValue();
			// Null or blank numbers yield null, so callers must check the result before adding it.
			if(phoneNumber != null && phoneNumber.trim().length() > 0)
			{
				String label = number.getLabel();
				// A trailing colon is stripped from the label. For example "Work: " becomes
				// "Work", and a label without a colon is kept as is.
				if(label != null && label.trim().endsWith(":"))
					label = label.substring(0, label.lastIndexOf(":"));
				endpoint = CallFactory.getInstance().createEndpointDescriptor();
				endpoint.setLabel(label);
				endpoint.setDisplayValue(phoneNumber);
				endpoint.setIsTelephone(true);
				endpoint.setIsUserDefined(true);
				endpoint.setAddressUri(TelephonyCoreUtil.convertPhoneNumberToAddressUri(phoneNumber));
			}
		}
		return endpoint;
	}

	/**
	 * Returns the current Alternate endpoint.
	 * 
	 * @return An internal EndpointDescriptor object.
	 */
	public static EndpointDescriptor getAlternateEndpoint()
	{
		EndpointDescriptor endpoint = null;
		if(_alternateEndpointKey != null)
			endpoint = (EndpointDescriptor)_endpoints.get(_alternateEndpointKey);
		return endpoint;
	}
	
	/**
	 * Returns the key of the current Alternate endpoint.
	 * 
	 * @return The key of the Alternate endpoint.
	 */
	public static String getAlternateEndpointKey()
	{
		return _alternateEndpointKey;
	}
	
	/**
	 * Returns the endpoint condition with a given key from a list.
	 * 
	 * @param key The endpoint condition key to search for.
	 * @return An endpoint condition object corresponding to given key.
	 */
	public static EndpointCondition getCondition(String key)
	{
		if(key != null)
			return (EndpointCondition)_conditions.get(key);
		return null;
	}

	/**
	 * Synchronized method to return the endpoint condition with a given key 
	 * from a list.
	 * 
	 * @param key The endpoint condition key to search for.
	 * @return An endpoint condition object corresponding to given key.
	 */
	public static EndpointCondition getConditionSynchronized(String key)
	{
		// Waits for any storage read or write in progress under the read/write lock.
		synchronized(_loadSettingsReadWriteLock)
		{
			return getCondition(key);
		}
	}
	
	/**
	 * Returns a count of the endpoint conditions defined.
	 * 
	 * @return An int representing the count of endpoint conditions defined.
	 */
	public static int getConditionCount()
	{
		return _conditions.size();
	}

	/**
	 * Returns the endpoint condition that specifies a location with a given name.
	 * 
	 * @param location Location name associated with endpoint condition.
	 * @return An EndpointCondition object.
	 */
	public static EndpointCondition getConditionForLocation(String location)
	{
		if(location != null)
		{
			Iterator it = getConditions().iterator();
			while(it.hasNext())
			{
				EndpointCondition condition = (EndpointCondition)it.next();
				if(location.equals(condition.getLocationName()))
					return condition;
			}
		}
		return null;
	}

	/**
	 * Returns a list of all endpoint conditions.
	 * 
	 * @return The complete list of endpoint conditions.
	 */
	public static List getConditions()
	{
		// Returns a new list, so callers may iterate it while conditions are added or removed.
		Vector list = new Vector();
		list.addAll(_conditions.values());
		return list;
	}
	
	/**
	 * Returns a list of endpoint conditions that apply to a given location name.
	 * 
	 * @param location Location name associated with an endpoint condition.
	 * @return List of endpoint conditions associated with the given location name.
	 */
	public static List getConditionsForLocation(String location)
	{
		Vector list = new Vector();
		if(location != null)
		{
			List allConditions = getConditions();
			int count = allConditions.size();
			for(int i = 0; i < count; i++)
			{
				EndpointCondition condition = (EndpointCondition)allConditions.get(i);
				if(location.equals(condition.getLocationName()))
					list.add(condition);
			}
		}
		return list;
	}

	/**
	 * Returns a count of the endpoint descriptors defined.
	 * 
	 * @return An int representing the count of endpoint descriptors defined.
	 */
	public static int getEndpointCount()
	{
		return _endpoints.size();
	}

	/**
	 * Returns menu text associated with a given endpoint descriptor. If an endpoint
	 * label is available, it is combined with the display value.
	 * 
	 * @param endpoint Endpoint descriptor.
	 * @return A string representing an endpoint descriptor.
	 */
	public static String getEndpointMenuText(EndpointDescriptor endpoint)
	{
		String menuText = null;
		if(endpoint != null)
		{
			String label = endpoint.getLabel();
			if(label != null && label.trim().length() > 0)
			{
				// A blank label shows the display value alone.
				menuText = NLS.bind(Messages.preferred_device_display_format, label, endpoint.getDisplayValue());
			}
			else
				menuText = endpoint.getDisplayValue();
		}
		return menuText;
	}
	
	/**
	 * Returns first non-telephony endpoint descriptor in the list. This is typically a computer.
	 * 
	 * @return The first non-telephony endpoint or null if none was found.
	 */
	public static EndpointDescriptor getFirstNonTelephoneEndpoint()
	{
		EndpointDescriptor firstEndpoint = null;
		EndpointDescriptor preferredEndpoint = EndpointManager.getPreferredEndpoint();
		// The count check lets an empty non-telephone set skip the scan. It depends on
		// addEndpoint() and removal keeping the count exact.
		if(preferredEndpoint != null && !preferredEndpoint.isTelephone())
			firstEndpoint = preferredEndpoint;
		else if(EndpointManager.getNonTelephoneEndpointCount() > 0)
		{
			Iterator it = _endpoints.values().iterator();
			while(it.hasNext())
			{
				EndpointDescriptor endpoint = (EndpointDescriptor)it.next();
				if(!endpoint.isTelephone())
				{
					firstEndpoint = endpoint;
					break;
				}
			}
		}

		return firstEndpoint;
	}

	/**
	 * Returns the first telephone endpoint. This is typically the preferred device endpoint if defined; otherwise,
	 * it can return the first telephone endpoint in the list.
	 * 
	 * @return The first telephone endpoint or null if none was found.
	 */
	public static EndpointDescriptor getFirstTelephoneEndpoint()
	{
		return getFirstTelephoneEndpoint(false);
	}

	/**
	 * Returns the first telephone endpoint. This is typically the preferred device endpoint if defined; otherwise,
	 * it can return the first telephone endpoint in the list ignoring the one representing the computer.
	 * 
	 * @param ignoreComputer Indicates if computer endpoint should be ignored.
	 * @return The first telephone endpoint or null if none was found.
	 */
	public static EndpointDescriptor getFirstTelephoneEndpoint(boolean ignoreComputer)
	{
		EndpointDescriptor firstEndpoint = null;
		EndpointDescriptor preferredEndpoint = EndpointManager.getPreferredTelephoneEndpoint();
		// The preferred endpoint may come from the alternate key. The scan runs only if some
		// endpoint is a telephone, and it skips voicemail devices.
		if(preferredEndpoint != null && preferredEndpoint.isTelephone() && !(ignoreComputer && preferredEndpoint.isComputer()))
			firstEndpoint = preferredEndpoint;
		else if(EndpointManager.getEndpointCount() > EndpointManager.getNonTelephoneEndpointCount())
		{
			Iterator it = _endpoints.values().iterator();
			while(it.hasNext())
			{
				EndpointDescriptor endpoint = (EndpointDescriptor)it.next();
				if(endpoint.isTelephone() && !endpoint.isVoicemailDevice())
				{
					if(!(ignoreComputer && endpoint.isComputer()))
					{
						firstEndpoint = endpoint;
					    break;
					}
				}
			}
		}

		return firstEndpoint;
	}

	/**
	 * Returns the computer endpoint.
	 * 
	 * @return The computer endpoint.
	 */
	public static EndpointDescriptor getComputerEndpoint()
	{
		return getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
	}
	
	/**
	 * Returns the SUT computer endpoint for the community.
	 * 
	 * @return The SUT computer endpoint.
	 */
	public static EndpointDescriptor getSUTComputerEndpoint()
	{
		Iterator it = _endpoints.values().iterator();
		while(it.hasNext())
		{
			EndpointDescriptor endpoint = (EndpointDescriptor)it.next();
			if(endpoint.isSutSoftphone())
				return endpoint;
		}

		return null;
	}

	/**
	 * Returns the matching endpoint for a given endpoint descriptor. 
	 * Also see the isSameEndpoint() method.
	 * 
	 * @return The matching endpoint.
	 */
	public static EndpointDescriptor getMatchingEndpoint(EndpointDescriptor endpoint)
	{
		EndpointDescriptor matchingEndpoint = null;
		if(endpoint != null)
		{
			Iterator it = _endpoints.values().iterator();
			while(it.hasNext())
			{
				matchingEndpoint = (EndpointDescriptor)it.next();
				if(isSameEndpoint(endpoint, matchingEndpoint))
				{
					break;
				}
				
				// Reset after each mismatch so that an exhausted loop returns null rather than the
				// last endpoint examined.
				matchingEndpoint = null;
			}
		}
		return matchingEndpoint;
	}
	
	/**
	 * Returns a count of the nontelephone endpoint descriptors defined.
	 * 
	 * @return An int representing the count of nontelephone endpoint descriptors 
	 * defined.
	 */
	public static int getNonTelephoneEndpointCount()
	{
		return _nonTelEndpointCount;
	}

	/**
	 * Returns the preferred endpoint for a given location. A preferred endpoint is
	 * defined by an endpoint condition.
	 * 
	 * @param location Location name associated with endpoint condition.
	 * @return Preferred endpoint defined by an endpoint condition.
	 */
	public static EndpointDescriptor getPreferredEndpointForLocation(String location)
	{
		EndpointCondition condition = getConditionForLocation(location);
		if(condition != null)
			return getEndpoint(condition.getPreferredEndpointKey());
		return null;
	}

	/**
	 * Returns the key of the current preferred endpoint.
	 * 
	 * @return A string representing the preferred endpoint key.
	 */
	public static String getPreferredEndpointKey()
	{
		return _preferredEndpointKey;
	}
	
	/**
	 * Returns the Preferred endpoint if it is a telephone device; otherwise the Alternate
	 * endpoint if that is a telephone device. Voicemail devices are skipped.
	 * 
	 * @return Preferred telephone endpoint
	 */
	public static EndpointDescriptor getPreferredTelephoneEndpoint()
	{
		// Check if preferred endpoint is a telephone device.
		EndpointDescriptor preferredEndpoint = getPreferredEndpoint();
		if(preferredEndpoint != null && preferredEndpoint.isTelephone() && !preferredEndpoint.isVoicemailDevice())
			return preferredEndpoint;
		
		// Check if Alternate endpoint is a telephone device.
		EndpointDescriptor alternateEndpoint = getAlternateEndpoint();
		if(alternateEndpoint != null && alternateEndpoint.isTelephone() && !alternateEndpoint.isVoicemailDevice())
			return alternateEndpoint;

		return null;
	}
	
	/**
	 * Returns the voicemail endpoint. A voicemail endpoint that is not user defined
	 * is preferred.
	 * 
	 * @return The voicemail endpoint.
	 */
	public static EndpointDescriptor getVoicemailEndpoint()
	{
		EndpointDescriptor userVoicemailEndpoint = null;
		Iterator it = _endpoints.values().iterator();
		while(it.hasNext())
		{
			EndpointDescriptor endpoint = (EndpointDescriptor)it.next();
			if(endpoint.isVoicemailDevice())
			{
				// A configured voicemail endpoint is returned as soon as it is found. Otherwise
				// the first user-defined one seen is kept.
				if(!endpoint.isUserDefined())
					return endpoint;
				if(userVoicemailEndpoint == null)
					userVoicemailEndpoint = endpoint;
			}
		}

		return userVoicemailEndpoint;
	}

	/**
	 * Response to community logout.
	 */
	public static void handleCommunityLogout()
	{
		// With other communities still logged in, only telephone endpoints and all conditions are
		// dropped. The preferred and alternate keys stay as they are.
		if(CommunityUtil.isAnyCommunityLoggedIn())
		{
			// If there are other communities, make sure we remove all telephony endpoints.
			List endpoints = getEndpoints();
			Iterator it = endpoints.iterator();
			while(it.hasNext())
			{
				EndpointDescriptor endpoint = (EndpointDescriptor)it.next();
				if(endpoint.isTelephone())
					removeEndpoint(endpoint.getKey());
			}
			_conditions.clear();

			_settingsModified = true;
		}
		else
			// Clear all settings since this is the last community.
			clearSettings();

		_lastApplicableConditionKey = null;
		// Cleared so the next loadSettings() reads storage again instead of skipping the disk
		// load.
		_settingsLoaded = false;
		
		// Update the preferred device control.
		TelephonyUtil.updatePreferredDeviceControl();
	}
	
	/**
	 * Updates computer availability for the community.
	 * 
	 * @return Indicates if computer state has been changed.
	 */
	private static boolean updateComputerAvailability(
		EndpointDescriptor computerEndpoint,
		boolean availability)
	{
		boolean changed = false;
		
		// If the new availability is different, update it; if computer is the
		// preferred endpoint and it changes to not available, then update
		// the preferred endpoint to something else.
		if(_logger.isLoggable(Level.FINE))
		{
			_logger.fine("updateComputerAvailability: Computer endpoint: " +
				computerEndpoint.getDescription() +
				", current availability: " + computerEndpoint.isAvailable() +
				", new availability: " + availability);
		}
		if(computerEndpoint.isAvailable() != availability)
		{
			((EndpointDescriptorInternal)computerEndpoint).setIsAvailable(availability);
			changed = true;
			
			// If the computer is the preferred endpoint and it changed to NOT available,
			// update the preferred endpoint to something else.
			EndpointDescriptor preferredEndpoint = getPreferredEndpoint();
			// The preferred endpoint is re-chosen when there is none, when it is unavailable
			// (including the computer that just went offline), or when the computer just came
			// online and is not already preferred. A computer that stays preferred and available
			// is left alone.
			if(preferredEndpoint == null
				|| !preferredEndpoint.isAvailable()
				|| (computerEndpoint.isAvailable() && preferredEndpoint != computerEndpoint))
			{
				// Reset the last condition to force the preferred endpoint to be set again
				// from an applicable condition.
				_lastApplicableConditionKey = null;
				// The last condition key was cleared just above, so the first applicable condition
				// is applied again even though it has not changed.
				updatePreferredEndpoint();
			}
			
			// If there is no preferred endpoint, validate it.
			if(getPreferredEndpoint() == null)
			{
				EndpointManager.validatePreferredEndpoint();
			}
	
			// Save configuration to remember available computer.
			if(computerEndpoint.isSutSoftphone() && CommunityAdapter.isSUTEnabled())
			{ 
				// Only the SUT softphone's availability is persisted, and only when SUT is
				// enabled. Other computer changes mark nothing as modified.
				_settingsModified = true;
				EndpointManager.saveSettings();
			}
		}
		
		return changed;
	}
	
	/**
	 * Handles status of a softphone provider. This method updates related
	 * computer availability (following a call to the updateComputerAvailability() method).
	 * 
	 * @param providerKey Provider key.
	 * @param available Indicates if provider is available.
	 * 
	 * @return Indicates if computer state has been changed.
	 */
	public static boolean handleSoftphoneServiceAvailability(String providerKey, boolean available)
	{
		boolean changed = false;
		
		if(_logger.isLoggable(Level.FINE))
		{
			_logger.fine("handleSoftphoneServiceAvailability: Service provider: " +
				providerKey + ", available: " + available);
		}
		
		// Get the computer endpoint for the community.
		EndpointDescriptorInternal computerEndpoint = null;
		
		synchronized(_softphoneServiceLock)
		{
			// Update list of available service providers.
			if(available)
			{
				// Repeated reports with the same state return false without touching any endpoint.
				// Only a real transition reaches updateComputerAvailability().
				if(_availableSoftphoneProviders.contains(providerKey))
				{
					if(_logger.isLoggable(Level.FINE))
					{
						_logger.fine("handleSoftphoneServiceAvailability: Service provider already available, ignoring");
					}
					return changed;
				}
				
				// The key is recorded before the provider is mapped to an endpoint, so unknown
				// providers and providers without a computer endpoint still stay in the list for
				// addEndpoint() to find later.
				_availableSoftphoneProviders.add(providerKey);
			}
			else
			{
				if(!_availableSoftphoneProviders.remove(providerKey))
				{
					if(_logger.isLoggable(Level.FINE))
					{
						_logger.fine("handleSoftphoneServiceAvailability: Service provider was not available, ignoring");
					}
					return changed;
				}
			}
			
			// Map service provider to computer endpoint.
			if("com.ibm.collaboration.realtime.telephony.sti.service".equals(providerKey))
			{
				// STI computer.
				computerEndpoint = (EndpointDescriptorInternal)getSUTComputerEndpoint();
			}
			else if("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(providerKey))
			{
				// Conferencing computer.
				computerEndpoint = (EndpointDescriptorInternal)getComputerEndpoint();
			}
			else
			{
				if(_logger.isLoggable(Level.FINE))
				{
					_logger.fine("handleSoftphoneServiceAvailability: Ignoring unknown service provider");
				}
				return changed;
			}
			
			if(computerEndpoint == null)
			{
				if(_logger.isLoggable(Level.FINE))
				{
					_logger.fine("handleSoftphoneServiceAvailability: No computer found for service provider, ignoring");
				}
				return changed;
			}
			
			return updateComputerAvailability(computerEndpoint, available);
		} // End of synchronized block.
	}
	
	/**
	 * Indicates if any computer is available for the community.
	 * 
	 * @return Indicates if computer is available.
	 */
	public static boolean isComputerAvailable()
	{
		Iterator it = _endpoints.values().iterator();
		while(it.hasNext())
		{
			EndpointDescriptor endpoint = (EndpointDescriptor)it.next();
			if(endpoint.isComputer() && endpoint.isAvailable())
				return true;
		}
		
		return false;
	}

	/**
	 * Checks to see if a given endpoint condition is currently defined.
	 * 
	 * @param key The key representing the endpoint condition.
	 * @return True if the condition key is defined.
	 */
	public static boolean isConditionDefined(String key)
	{
		if(key != null)
			return _conditions.containsKey(key);
		return false;
	}
	
	/**
	 * Checks to see if an endpoint condition has been specified for the given location.
	 * 
	 * @param location Location name.
	 * @return True if an endpoint condition for the location exists.
	 */
	public static boolean isConditionDefinedForLocation(String location)
	{
		if(getConditionForLocation(location) != null)
			return true;
		return false;
	}

	/**
	 * Checks to see if an endpoint with a given key is currently defined.
	 * 
	 * @param key The key representing an endpoint.
	 * @return True if the endpoint key is defined.
	 */
	public static boolean isEndpointDefined(String key)
	{
		if(key != null)
			return _endpoints.containsKey(key);
		return false;
	}
	
	/**
	 * Checks to see if an endpoint is currently defined.
	 * 
	 * @param descriptor A telephony endpoint descriptor.
	 * @return True if the endpoint is defined.
	 */
	public static boolean isEndpointDefined(EndpointDescriptor descriptor)
	{
		if(getMatchingEndpoint(descriptor) != null)
			return true;
		return false;
	}

	/**
	 * Checks if an endpoint is used in any existing conditions.
	 * 
	 * @param key Endpoint key.
	 * 
	 * @return Indicates if endpoint descriptor is used as a preferred
	 * or alternate endpoint in an existing condition.
	 */
	public static boolean isEndpointUsedInCondition(String key)
	{
		if(key != null)
		{
			Iterator it = getConditions().iterator();
			while(it.hasNext())
			{
				EndpointCondition condition = (EndpointCondition)it.next();
				if(condition.isEndpointUsed(key))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares two endpoints; if the endpoints have the same booleans, labels, address uri or 
	 * display values, then return true; otherwise return false.
	 * 
	 * @param endpoint1 An endpoint.
	 * @param endpoint2 Another endpoint.
	 * @return True if the two endpoints are equal; otherwise, false.
	 */
	public static boolean isSameEndpoint(EndpointDescriptor endpoint1, EndpointDescriptor endpoint2)
	{
		boolean isSame = false;
		
		if (endpoint1 != null && endpoint2 != null)
		{
			
			isSame = true;
			String address1 = endpoint1.getAddressUri();
			String address2 = endpoint2.getAddressUri();		
			// First stage: the endpoints are the same device if the addresses are the same phone
			// number, or if both display values are non-null and equal. Without either, the result
			// is false whatever the other fields hold.
			if(TelephonyCoreUtil.isSamePhoneNumber(address1, address2))
			{
				// Phone numbers are the same.
			}
			else if (endpoint1.getDisplayValue() != null && endpoint2.getDisplayValue() != null && isEqual(endpoint1.getDisplayValue(), endpoint2.getDisplayValue()))
			{
				// display values are the same.
			}
			else 
			{
				// They must be different so return.
				isSame = false;
			}
			
		}
		
		// Second stage of matching. Descriptions must be equal unless either is null, labels must
		// be equal (two nulls are equal), and all flags must match. No-answer seconds are compared
		// only for user-defined endpoints, so configured endpoints with different timeouts still
		// match.
		if (endpoint1 != null && endpoint2 != null && isSame && (isEqual(endpoint1.getDescription(), endpoint2.getDescription()) || 
				endpoint1.getDescription() == null || endpoint2.getDescription() == null) 					 &&
		isEqual(endpoint1.getLabel(), endpoint2.getLabel()) 										 			 &&
		endpoint1.isTelephone()       == endpoint2.isTelephone() 				 						  	         &&
		endpoint1.isUserDefined()     == endpoint2.isUserDefined() 										 	 &&
		endpoint1.isVideoDevice()     == endpoint2.isVideoDevice() 										 	 &&
		endpoint1.isVoicemailDevice() == endpoint2.isVoicemailDevice() 										 	 &&
		(!endpoint1.isUserDefined() || // an XML config endpoint
		 endpoint1.getNoAnswerSeconds() == endpoint2.getNoAnswerSeconds()))            				 			 	 
		{		
			isSame = true;
		}
		else
		{
			isSame = false;
		}
		return isSame;
	}

	/**
	 * Loads settings using internal endpoint storage.
	*/
	public static void loadSettings()
	{
		// Load requests form a small state machine: IDLE schedules a job, SCHEDULED drops the
		// request because the pending job will read the latest state, and RUNNING records it so
		// one more job follows the current run.
		synchronized(_loadSettingsStatusLock)
		{
			if(_loadSettingsStatus == LoadSettingsStatus.IDLE)
			{
				// SCHEDULED is set before the job is created, so every call within the next
				// LOAD_SETTINGS_DELAY collapses into this single job.
				_loadSettingsStatus = LoadSettingsStatus.SCHEDULED;
				
				if(_logger.isLoggable(Level.FINE))
					_logger.fine("EndpointManager.loadSettings: Scheduling job to load settings");
				
				// Create job to run in a separate thread.
				Job job = new Job("Load Endpoint Settings Job")
				{
					protected IStatus run(IProgressMonitor monitor)
					{
						doLoadSettings();
						return Status.OK_STATUS;
					}
				};
				
				// Schedule the job for a later time.
				job.schedule(LOAD_SETTINGS_DELAY);
			}
			else if(_loadSettingsStatus == LoadSettingsStatus.RUNNING)
			{
				if(_logger.isLoggable(Level.FINE))
					_logger.fine("EndpointManager.loadSettings: Job already running, requesting new job");
				_loadSettingsRequested = true;
			}
			else if(_loadSettingsStatus == LoadSettingsStatus.SCHEDULED)
			{
				if(_logger.isLoggable(Level.FINE))
					_logger.fine("EndpointManager.loadSettings: Load settings job already scheduled, ignoring");
			}
			else if(_logger.isLoggable(Level.FINE))
				_logger.fine("EndpointManager.loadSettings: Unexpected _loadSettingsStatus value");
		}
	}

	/**
	 * Loads endpoints and conditions from internal storages. 
	 */
	private static void doLoadSettings()
	{
		// The run lock keeps two load jobs, or a load and requestProviderEndpoints(), from working
		// on the endpoint list at the same time. The status lock is only taken briefly inside it,
		// never the other way round.
		synchronized(_loadSettingsRunLock)
		{
			synchronized(_loadSettingsStatusLock)
			{
				_loadSettingsStatus = LoadSettingsStatus.RUNNING;
			}

			if(_logger.isLoggable(Level.FINE))
				_logger.fine("EndpointManager.doLoadSettings running");
	
			// True only on the run that actually read storage. It is passed to saveSettings() as
			// updateProvider, so the provider receives the full endpoint list once after a disk
			// load and not on later runs.
			boolean settingsLoadedFromIni = false;			// If settings loaded from disk
			if(!_settingsLoaded)
			{
				if(CommunityAdapter.isTelephonyServiceAvailable() && CommunityAdapter.getTelephonyServiceCommunityId() != null)
				{
					// Set _settingsLoaded true whether we can successfully load the settings or not;
					// this prevents multiple consecutive attempts that will never succeed.

					synchronized(_loadSettingsReadWriteLock)
					{
						_settingsLoaded = true;			// Transient endpoint settings have now been initialized
						settingsLoadedFromIni = true;	// Load settings from disk
						if(_logger.isLoggable(Level.FINE))
							_logger.fine("EndpointManager.doLoadSettings: Loading settings from disk");
			
						// Clear current endpoint/condition settings.
						clearSettings();
				
						// Load persistent settings from local disk.
						if(!EndpointStorage.loadSettings())
						{
							// Preferences are a fallback only when storage cannot be read and the
							// ignore flag is unset. doSaveSettings() sets that flag on the first
							// save, so the old preference keys are read at most until then.
							if(getProperty(IGNORE_PREFERENCES_PROPERTY) == null)
							{
								// Fall back to the endpoint and condition settings
								// stored in the preferences.
								loadSettingsFromPreferences();
							}
						}
					}
				}
				else if(_logger.isLoggable(Level.FINE))
					_logger.fine("EndpointManager.doLoadSettings: Telephony service not available, ignoring load settings request");
			}
			else if(_logger.isLoggable(Level.FINE))
				_logger.fine("EndpointManager.doLoadSettings: No need to load settings from disk, already loaded");
	
			// Read endpoint settings from the provider.
			addEndpoints(providerGetEndpoints());

			// Remove obsolete endpoints; this cannot be performed before endpoint settings are loaded.
			if(_settingsLoaded)
			{
				// Obsolete endpoints are asked for only after the stored list exists, so the
				// provider compares against the full list rather than the empty list left by
				// clearSettings().
				List endpoints = providerGetObsoleteEndpoints();
				Iterator it = endpoints.iterator();
				while(it.hasNext())
				{
					EndpointDescriptor endpoint = (EndpointDescriptor)it.next();
					removeEndpoint(endpoint.getKey());
				}
				
				// Ensure that transient and persistent settings are consistent.
				if(getEndpointCount() == 0)
					clearSettings();
			}
			
			// Hide the computer endpoint if there is a SUT softphone endpoint.
			List endpoints = getEndpoints();
			if(endpoints != null)
			{
				Iterator it = endpoints.iterator();
				while(it.hasNext())
				{
					EndpointDescriptor endpoint = (EndpointDescriptor)it.next();
					if(endpoint.isSutSoftphone())
					{
						endpoint = getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
						if(endpoint != null)
							((EndpointDescriptorInternal)endpoint).setIsHidden(true);
						break;
					}
				}
			}

			// If the preferred device is not user configurable, remove user-defined endpoints.
			if (_settingsLoaded && !CommunityAdapter.isAllowPreferredNumberChanges())
			{
				// Runs on every load once settings are loaded, so user-defined endpoints that came
				// back from storage or the provider are removed again when changes are not
				// allowed.
				EndpointManager.removeUserDefinedEndpoints();
			}
	
			// Set the preferred endpoint from the applicable condition.
			updatePreferredEndpoint();
	
			// If the preferred endpoint was initialized before the endpoint list could
			// be set, set it again.
			if(_preferredEndpointKey == null && _savedPreferredEndpointKey != null)
			{
				// This will also set the alternate endpoint if preferred endpoint is set.
				setPreferredEndpoint(_savedPreferredEndpointKey, _savedAlternateEndpointKey);
				// The saved keys are consumed once. They are used only when no applicable
				// condition produced a preferred endpoint, and are then cleared so a later load
				// cannot reapply stale keys.
				_savedPreferredEndpointKey = null;
				_savedAlternateEndpointKey = null;
			}
			
			// If a preferred endpoint has not been set yet, use the computer endpoint.
			else if(_preferredEndpointKey == null && _savedPreferredEndpointKey == null)
			{
				// The computer endpoint is the fallback only when neither a condition nor saved
				// keys gave a preferred endpoint. A null alternate clears any current alternate
				// key.
				EndpointDescriptor endpoint = getComputerEndpoint();
				if(endpoint != null)
					setPreferredEndpoint(endpoint.getKey(), null);
			}
	
			// Validate the preferred endpoint if it was requested before settings were loaded.
			if(_validatePreferredEndpoint)
				EndpointManager.validatePreferredEndpoint();
	
			// Save settings immediately; the provider is updated if settings were loaded from disk.
			if(_settingsLoaded)
				saveSettings(settingsLoadedFromIni, 0);
			
			// The status reset to IDLE and the read-and-clear of the reload request happen
			// together under the status lock. A loadSettings() call during the run therefore
			// either set the request before this point or sees IDLE and schedules its own job.
			boolean reload;
			synchronized(_loadSettingsStatusLock)
			{
				_loadSettingsStatus = LoadSettingsStatus.IDLE;
				reload = _loadSettingsRequested;
				_loadSettingsRequested = false;
			}
			
			// Runs only after the status is IDLE, so this call schedules a fresh delayed job
			// instead of being recorded as another request.
			if(reload)
				loadSettings();
		}
	}
	
	/**
	 * Loads settings if they haven't been loaded already.
	 */
	public static void loadSettingsIfNeeded()
	{
		// Only an already-loaded state skips the request. An in-progress load is handled by
		// loadSettings() itself.
		if(!_settingsLoaded)
			loadSettings();
	}
	
	/**
	 * Remove an existing endpoint condition from the condition list.
	 * 
	 * @param key The key representing an endpoint condition.
	 * @return True if the item was successfully removed.
	 */
	public static boolean removeCondition(String key)
	{
		boolean removed = false;
		if(key != null)
		{
			if(_conditions.remove(key) != null)
			{
				removed = true;
				_settingsModified = true;
			}
		}
		return removed;
	}

	/**
	 * Removes all user-defined endpoints from the endpoint descriptor list.
	 * 
	 * @return True if the endpoints were removed.
	 */
	public static boolean removeUserDefinedEndpoints()
	{
		if(!_settingsLoaded)
			return false;
		
		boolean removed = false;
		int xmlEndpoints = 0;
		List endpoints = getEndpoints();
		Iterator it = endpoints.iterator();
		while(it.hasNext())
		{
			EndpointDescriptor endpoint = (EndpointDescriptor)it.next();
			String key = endpoint.getKey();
			if(endpoint.isUserDefined())
			{
				removeEndpoint(key);
				removed = true;
			}
			else
				xmlEndpoints++;
		}
		
		if(removed)
		{
			// With no configured endpoints left, every condition would refer to removed endpoints,
			// so all are dropped.
			if(xmlEndpoints == 0)
				clearConditions();
			else if(xmlEndpoints == 1)
			{
				clearConditions();
				
				// After deleting a preferred number, a default condition with the first preferred number should be added.
				EndpointDescriptor endpoint = (EndpointDescriptor)getEndpoints().get(0);
				// Exactly one configured endpoint remains, so it becomes the preferred endpoint of
				// a single default condition. The factory may return null, which leaves no
				// conditions.
				EndpointCondition condition = _conditionFactory.createDefaultEndpointCondition(endpoint.getKey());
				if(condition != null)
					addCondition(condition);
			}
			else
				validateConditions();
			
			// The provider is updated, because it still holds the removed user-defined endpoints.
			saveSettings(true);
		}
		
		return removed;
	}

	/**
	 * Retrieves endpoints from the (configured) endpoint providers and adds them,
	 * unless a load settings job is scheduled.
	 */
	public static void requestProviderEndpoints()
	{
		// A scheduled load job fetches provider endpoints itself, so this request is dropped.
		// While a load is running it waits on the run lock instead.
		if(_loadSettingsStatus != LoadSettingsStatus.SCHEDULED)
		{
			synchronized(_loadSettingsRunLock)
			{
				List endpoints = providerGetEndpoints();
				// An empty result adds nothing and triggers no save.
				if(endpoints.size() > 0)
				{
					addEndpoints(endpoints);
					saveSettings();
				}
			}
		}
		else if(_logger.isLoggable(Level.FINE))
			_logger.fine("EndpointManager.requestProviderEndpoints: Ignoring request because loadSettings is scheduled to run");
	}

	/**
	 * Convenience method for saving endpoint settings using a default delay.
	 * 
	 * @see saveSettings(boolean, int)
	 */
	public static void saveSettings()
	{
		saveSettings(false, SAVE_SETTINGS_DELAY);
	}

	/**
	 * Convenience method for saving endpoint settings using a default 
	 * delay before actually doing so.
	 * 
	 * @param updateProvider Indicates that endpoints should be saved in a provider.	 
	 * 
	 * @see saveSettings(boolean, int)
	 */
	public static void saveSettings(boolean updateProvider)
	{
		saveSettings(updateProvider, SAVE_SETTINGS_DELAY);
	}
	
	/**
	 * Saves endpoint settings.
	 * 
	 * @param updateProvider Indicates that endpoints should be saved in a provider.
	 * @param delay Specifies time to wait before actually saving endpoints
	 * so that multiple update requests can be handled together.
	 * If set to zero, the settings are saved immediately.
	 */
	public static void saveSettings(boolean updateProvider, int delay)
	{
		synchronized(_saveSettingsLock)
		{
			if(_settingsModified)
			{
		        // A delay of 0 saves synchronously on the caller's thread. Otherwise a pending job
		        // absorbs this request and keeps the updateProvider value it was created with.
		        if(delay == 0)
		        {
		        	doSaveSettings(updateProvider);
		        }
		        else
		        {
		        	// If a job was already scheduled, this will have no impact.
		        	scheduleSaveSettingsJob(delay, updateProvider);
		        }
			}
		}
	}
	
	/**
	 * Sets the endpoint condition factory. You can set your own endpoint condition factory
	 * as long as it extends EndpointConditionFactory.
	 * 
	 * @param factory Condition factory.
	 * @see EndpointConditionFactory
	 */
	public static void setEndpointCondtionFactory(EndpointConditionFactory factory)
	{
		// Null is ignored. Only conditions created after the change use the new factory.
		if(factory != null)
			_conditionFactory = factory;
	}
	
	/**
	 * Sets current Preferred and Alternate endpoints, also updates provider.
	 * 
	 * @param preferred Preferred endpoint
	 * @param alternate Alternate endpoint
	 * @return True if the preferred endpoint was changed.
	 */
	public static boolean setPreferredEndpoint(String preferred, String alternate)
	{
		return setPreferredEndpoint(preferred, alternate, false);
	}
	
	/**
	 * Sets current Preferred and Alternate endpoints, also updates provider.
	 * 
	 * @param preferred Preferred endpoint
	 * @param alternate Alternate endpoint
	 * @param claimDeviceControl Indicates that the change was made manually; it is passed
	 * to the provider, and a change made this way is saved.
	 * @return True if the preferred endpoint was changed.
	 */
	public static boolean setPreferredEndpoint(String preferred, String alternate, boolean claimDeviceControl)
	{
		// The provider must be updated if it has never been notified, or if the previous
		// change was made manually and this one is not.
		boolean mustUpdateProvider = 
			(!claimDeviceControl && _preferredEndpointChangedManually) ||
			!_providerNotifiedForPreferredEndpointChange;

		boolean changed = false;
		
		// Must follow the mustUpdateProvider computation, which reads the previous manual flag.
		// For example, a manual change followed by an automatic one must notify the provider even
		// if the keys are unchanged.
		_preferredEndpointChangedManually = claimDeviceControl;
		
		if(preferred != null)
		{
			// If the preferred endpoint device is not currently available, use the alternate endpoint
			// as preferred endpoint and don't use an alternate endpoint.
			EndpointDescriptor preferredEndpoint = getEndpoint(preferred);
			// An unavailable preferred endpoint is replaced by the alternate, and the alternate is
			// cleared. For example, preferred A (unavailable) and alternate B become preferred B
			// with no alternate. With no alternate the preferred key becomes null. An unknown
			// preferred key is not swapped.
			if(preferredEndpoint != null && !preferredEndpoint.isAvailable())
			{
				preferred = alternate;
				alternate = null;
			}			
		}

    	//	Set preferred endpoint.
		if((preferred == null && _preferredEndpointKey != null) ||
		   (preferred != null && _endpoints.containsKey(preferred) && !preferred.equals(_preferredEndpointKey)))
		{
			// A non-null key that is not in the endpoint list leaves the current preferred key
			// unchanged. Only an explicit null clears it.
			_preferredEndpointKey = preferred;
			changed = true;
		}

		// Set alternate endpoint.
		if((alternate == null && _alternateEndpointKey != null) ||
		   (alternate != null && _endpoints.containsKey(alternate) && !alternate.equals(_alternateEndpointKey)))
		{
			// Same rule as the preferred key: an unknown alternate key is ignored, and a null
			// alternate clears the current one.
			_alternateEndpointKey = alternate;
			changed = true;
		}

		// Update PreferredDeviceAdmin control.
		if(changed)
			TelephonyUtil.updatePreferredDeviceControl();

		// Broadcast a change to the current provider.
		if(changed || mustUpdateProvider)
		{
			// The provider is also notified when nothing changed but it has never been told, or
			// the last change was manual. A failed notification leaves the notified flag false, so
			// the next call tries again.
			providerSetPreferredEndpoint();

			// Save the settings when the change was made manually.
			if (changed && claimDeviceControl)
			{
				// Only manual changes that actually altered a key are persisted. Automatic
				// condition-driven changes are recomputed on each load.
				_settingsModified = true;
				saveSettings(false);
			}
		}
		
		return changed;
	}
	
	/**
	 * Updates the preferred and alternate endpoint based on the applicable condition.
	 * 
	 * @return True if preferred endpoint was set.
	 */
	public static boolean updatePreferredEndpoint()
	{
		return updatePreferredEndpoint(false);
	}

	/**
	 * Updates the preferred and alternate endpoint based on the applicable condition.
	 * 
	 * @param ignoreCheck Perform update even if the applicable condition has not changed.
	 * 
	 * @return True if preferred endpoint was set.
	 */
	public synchronized static boolean updatePreferredEndpoint(boolean ignoreCheck)
	{
		// Set current preferred endpoint and alternate endpoint from the first
		// applicable condition.
		boolean changed = false;
		// Conditions are visited in insertion order. The first applicable one wins, even when it
		// is unchanged and so applies nothing. With no applicable condition the endpoints are left
		// as they are.
		Iterator it = getConditions().iterator();
		while(it.hasNext())
		{
			EndpointCondition condition = (EndpointCondition)it.next();
			if(condition.isApplicable())
			{
				// Check if the applicable condition has changed.
				if(ignoreCheck || !condition.getKey().equals(_lastApplicableConditionKey))
				{
					_lastApplicableConditionKey = condition.getKey();
					changed = setPreferredEndpoint(condition.getPreferredEndpointKey(), condition.getAlternateEndpointKey());
				}

				// Stopping here means later applicable conditions never override an earlier one,
				// even one whose preferred endpoint could not be set.
				break;
			}
		}

		if(changed) // Update preferred numbers list shown in Instant Messaging views.
		{
			MessageEvent e = new MessageEvent(MessageEventConstants.ImVoicePreferredNumberListRequest);
			MessageProcessor.getInstance().postMessageEvent(e);
		}
		
		return changed;
	}

	/**
	 * Checks the preferred endpoint and ensures that it meets current criteria
	 * for either telephony or softconferencing communication.
	 */
	public static void validatePreferredEndpoint()
	{
		// If settings are not loaded yet, defer validation until they are.
		if(!_settingsLoaded)
		{
			// Validation is deferred, not dropped. doLoadSettings() runs it once settings are
			// loaded.
			_validatePreferredEndpoint = true;
			return;
		}
		
		_validatePreferredEndpoint = false;

		// Verify, and update if needed, the preferred endpoint.
		EndpointDescriptor preferredEndpoint = getPreferredEndpoint();
		
		boolean changed = false;

	    // There is no preferred endpoint; use the first endpoint that is not a voicemail device.
		if(preferredEndpoint == null && !_endpoints.isEmpty())
		{
			List endpoints = getEndpoints();
			Iterator it = endpoints.iterator();
			while(it.hasNext())
			{
				// Falls back to the first non-voicemail endpoint in list order. If every endpoint
				// is voicemail, no preferred endpoint is set here.
				EndpointDescriptor endpoint = (EndpointDescriptor)it.next();
				if(!endpoint.isVoicemailDevice())
				{
					preferredEndpoint = endpoint;
					changed = true;
					break;
				}
			}
		}
		
		if(preferredEndpoint != null)
		{
			// The preferred endpoint is a telephone device and telephony is not allowed.
			if(preferredEndpoint.isTelephone() && !CommunityAdapter.isAllowTelephony())
			{
				// With telephony disallowed, a telephone preferred endpoint is replaced by a
				// non-telephone one only if voice chat is allowed. Otherwise it is cleared.
				if(CommunityAdapter.isAllowVoiceChat())
					preferredEndpoint = getFirstNonTelephoneEndpoint();
				else
					preferredEndpoint = null;
				
				changed = true;
			}

			// The preferred endpoint is NOT a telephone device, is NOT available, or voice chat is not allowed.
			else if(!preferredEndpoint.isTelephone() &&
					(!preferredEndpoint.isAvailable() || !CommunityAdapter.isAllowVoiceChat()))
			{
				// A computer-type preferred endpoint is kept only while it is available and voice
				// chat is allowed.
				preferredEndpoint = null;
				changed = true;
			}
		}
		
		if(changed)
			setPreferredEndpoint(preferredEndpoint == null ? null : preferredEndpoint.getKey(), _alternateEndpointKey);
	}


	/**
	 * This method returns the condition object.
	 *
	 * @param node an XML node corresponding to a condition.
	 * 
	 * @return The condition object created by the condition factory.
	 */
	static EndpointCondition createCondtionFromXml(Node node)
	{
		return _conditionFactory.createEndpointConditionFromXml(node);
	}
	
	/**
	 * Sets the saved preferred and alternate endpoint; before the endpoint
	 * list was initialized.
	 * 
	 * @param preferredEndpointKey Key of the preferred endpoint.
	 * @param alternateEndpointKey Key of the alternate endpoint.
	 */
	static void setSavedPreferredEndpoint(String preferredEndpointKey, String alternateEndpointKey)
	{
		// These keys are consumed in doLoadSettings() only if no condition sets a preferred
		// endpoint.
		_savedPreferredEndpointKey = preferredEndpointKey;
		_savedAlternateEndpointKey = alternateEndpointKey;
	}
	
	/**
	 * Adds the phone numbers of the local person of each community as new endpoint descriptors.
	 */
	private static void addContactStorageEndpoints()
	{
		Iterator it = CommunityUtil.getAllCommunities().iterator();
		ContactStorage storage = new ContactStorage();
		while(it.hasNext())
		{
			CommunityInternal community = (CommunityInternal)it.next();
			PersonInternal person = PeopleUtil.getLocalPerson(community);
			if(person != null)
			{
				PhoneNumber[] phoneNumbers = storage.getPhoneNumbers(person);
				for(int i = 0; i < phoneNumbers.length; i++)
				{
					EndpointDescriptor endpoint = convertPhoneNumberToEndpoint(phoneNumbers[i]);
					if(endpoint != null)
						addEndpoint(endpoint);
				}
			}
		}
	}
	
	/**
	 * Creates a condition from its string representation.
	 *
	 * @param condition Condition definition.
	 * 
	 * @return The condition object created by the condition factory.
	 */
	private static EndpointCondition createCondtionFromString(String condition)
	{
		StringTokenizer st = new StringTokenizer(condition, SETTINGS_DELIM);
		return _conditionFactory.createEndpointConditionFromStringTokens(st);
	}

	/**
	 * This method creates an endpoint from a string representation of an endpoint.
	 * 
	 * @param endpoint Endpoint definition.
	 * 
	 * @return The endpoint descriptor, or null if the definition has fewer than 8 tokens.
	 */
	private static EndpointDescriptor createEndpointFromString(String endpoint)
	{
		EndpointDescriptor endpointDescriptor = null;
		StringTokenizer st = new StringTokenizer(endpoint, SETTINGS_DELIM);
		// Layout after splitting on "%": key, address, description, display value, label,
		// telephone, user-defined, video, then optionally voicemail, no-answer seconds and
		// computer. Fewer than 8 tokens yields null.
		if(st.countTokens() >= 8)
		{
			endpointDescriptor = CallFactory.getInstance().createEndpointDescriptor(st.nextToken()); // Key
			String addressUri = st.nextToken();
			// StringTokenizer drops empty fields, so "a%%b" gives two tokens, not three. Unset
			// text fields are therefore stored as the literal "null" to keep the following fields
			// in place.
			if(!isNull(addressUri))
				endpointDescriptor.setAddressUri(addressUri);
			String description = st.nextToken();
			if(!isNull(description))
				endpointDescriptor.setDescription(description);
			String displayValue = st.nextToken();
			if(!isNull(displayValue))
				endpointDescriptor.setDisplayValue(displayValue);
			String label = st.nextToken();
			if(!isNull(label))
				endpointDescriptor.setLabel(label);
			// Boolean.valueOf() gives true only for "true" in any case. Any other token, including
			// a misplaced number, reads as false.
			endpointDescriptor.setIsTelephone(Boolean.valueOf(st.nextToken()).booleanValue());
			endpointDescriptor.setIsUserDefined(Boolean.valueOf(st.nextToken()).booleanValue());
			endpointDescriptor.setIsVideoDevice(Boolean.valueOf(st.nextToken()).booleanValue());
			
			// If there is an additional token, it is the voicemail device flag.
			if(st.hasMoreTokens())
				endpointDescriptor.setIsVoicemailDevice(Boolean.valueOf(st.nextToken()).booleanValue());
			// The next token is either the no answer seconds followed by the computer flag,
			// or the computer flag alone.
			if(st.hasMoreTokens())
			{
				// A token after the voicemail flag is the computer flag when it is "true" or
				// "false" and otherwise must be an integer. For example "...%false%20%true" sets
				// 20 seconds and marks a computer. Any other text makes Integer.parseInt() throw
				// NumberFormatException.
				String token = st.nextToken();
				if(token.equals("false") || token.equals("true"))
					endpointDescriptor.setIsComputer(Boolean.valueOf(token).booleanValue());
				else
				{
					endpointDescriptor.setNoAnswerSeconds(Integer.parseInt(token));
					if(st.hasMoreTokens())
						endpointDescriptor.setIsComputer(Boolean.valueOf(st.nextToken()).booleanValue());
				}
			}
		}
		return endpointDescriptor;
	}

	/**
	 * Save the settings to disk using an internal storage class.
	 * 
	 * @param updateProvider Indicates if the provider will be notified.
	 */
	private static void doSaveSettings(boolean updateProvider)
	{
		synchronized(_saveSettingsLock)
		{
			// Saves are refused until settings have been loaded, so storage is only written from a
			// loaded state. _settingsModified stays set, and the modification is written by the
			// first save after loading.
			if(!_settingsLoaded)
			{
				if(_logger.isLoggable(Level.FINE))
					_logger.fine("EndpointManager.doSaveSettings: Settings not loaded yet, ignoring save request");
			}
			else if(_settingsModified)
			{
				if(_logger.isLoggable(Level.FINE))
					_logger.fine("EndpointManager.doSaveSettings: Settings modified, saving");
		
				// Delete preference keys initially saved to the preferences.
				setProperty(SETTINGS_DELIM_PROPERTY, null);
				setProperty(ENDPOINTS_PROPERTY, null);
				// Once the ignore flag is stored, a later storage failure no longer falls back to
				// preference keys, even if they reappear.
				setProperty(CONDITIONS_PROPERTY, null);
				
				// Ignore the preference keys from now on.
				setProperty(IGNORE_PREFERENCES_PROPERTY, "true");
				
				// Remove any invalid conditions.
				validateConditions();
		
				// Notify the provider.
				if(updateProvider)
					providerSaveEndpoints();
				
				synchronized(_loadSettingsReadWriteLock)
				{
					// Save the settings to persistent storage.
					EndpointStorage.saveSettings();
					
					// Cleared under the same lock as the storage write, so
					// getConditionSynchronized() and a load never see the data written while the
					// flag still says modified.
					_settingsModified = false;
				}
				
				// Update incoming call timeout for SUT.
				if(PlatformUtil.isSutEnabled())
				{
					EndpointDescriptor computer = getSUTComputerEndpoint();
					// A no-answer time of 0 or less leaves the call manager's incoming timeout
					// unchanged.
					if(computer != null && computer.getNoAnswerSeconds() > 0 &&
							getCallManager().isCapabilitySupported("incomingCallTimeout"))
					{
						try
						{
							getCallManager().setIncomingCallTimeoutSeconds(computer.getNoAnswerSeconds());
						}
						catch(TelephonyServiceException e)
						{
							if(_logger.isLoggable(Level.WARNING))
								_logger.log(Level.WARNING, e.getMessage(), e);
						}
					}
				}
			}
			else if(_logger.isLoggable(Level.FINE))
				_logger.fine("EndpointManager.doSaveSettings: Settings not modified, nothing to save");
			
			// Cleared on every path, including direct saves with zero delay, so the next delayed
			// request can schedule a new job.
			_saveSettingsJob = null;
		}
	}
	
	/**
	 * Returns current call manager.
	 * 
	 * @return Internal call manager.
	 */
	private static CallManagerInternal getCallManager()
	{
		return TelephonyCallHandler.getCallManager();
	}
	
	/**
	 * Returns a preference string for a given key.
	 * 
	 * @param key A key for a given string that was saved.
	 * @return The value of the element, or null if the property is not defined or blank.
	 */
	private static String getProperty(String key)
	{
		String property = TelephonyUIPlugin.getDefault().getProperty(key);
		// A blank value counts as unset, so a whitespace-only ignore flag does not block the
		// preference fallback.
		if(property == null || property.trim().length() == 0)
			property = null;
		
		return property;		
	}
	
	/**
	 * Checks if two strings are the same or both are null.
	 * 
	 * @param value1 Value1
	 * @param value2 Value2
	 * @return Indicates if two values are the same string or both null.
	 */
	private static boolean isEqual(String value1, String value2)
	{
		if((value1 == null && value2 == null) || (value1 != null && value1.equals(value2)))
			return true;
		return false;
	}
	
	/**
	 * This method checks if value is the same as the string "null" or
	 * is null, representing an invalid setting.
	 * 
	 * @param value String value.
	 * @return True if value is the same as the string "null" or is null.
	 */
	private static boolean isNull(String value)
	{
		// The literal "null" is how unset fields are written in stored endpoint strings.
		if(value == null || value.equals("null"))
			return true;
		return false;
	}

	/**
	 * Loads the endpoint settings stored in preferences.
	 */
	private static void loadSettingsFromPreferences()
	{
		// The string required to delimit the preference keys.
		String settingsDelim = getProperty(SETTINGS_DELIM_PROPERTY);
		// The custom delimiter only splits the key lists below. Each endpoint and condition string
		// is still split on "%" by the parsers.
		if(settingsDelim == null || settingsDelim.trim().length() == 0)
			settingsDelim = SETTINGS_DELIM;

		// The endpoint keys
		String endpointsProperty = getProperty(ENDPOINTS_PROPERTY);
		if(endpointsProperty != null)
		{
			// Get the endpoint strings; each string must be converted to an
			// EndpointDescriptor object.
			StringTokenizer st = new StringTokenizer(endpointsProperty, settingsDelim);
			while(st.hasMoreTokens())
			{
				String key = st.nextToken();
				// The endpoints property holds only the names of other preferences. Each named
				// preference holds one endpoint string, and a missing or blank one is skipped.
				String endpoint = getProperty(key);
				if(endpoint != null)
				{
					EndpointDescriptor endpointObj = createEndpointFromString(endpoint);
					if(endpointObj != null)
						addEndpoint(endpointObj);
				}
			}
		}
		else
			// Use the phone numbers from the contact storage.
			addContactStorageEndpoints();
		
		// Add endpoint conditions.
		String conditionsProperty = getProperty(CONDITIONS_PROPERTY);
		if(conditionsProperty != null)
		{
			StringTokenizer st = new StringTokenizer(conditionsProperty, settingsDelim);
			while(st.hasMoreTokens())
			{
				String key = st.nextToken();
				String conditionStr = getProperty(key);
				if(conditionStr != null)
				{
					EndpointCondition condition = createCondtionFromString(conditionStr);
					if(condition != null)
						addCondition(condition);
				}
			}
		}

		// The alternate endpoint key
		_alternateEndpointKey = getProperty(ALTERNATE_ENDPOINT_PROPERTY);

		// The preferred endpoint key
		_preferredEndpointKey = getProperty(PREFERRED_ENDPOINT_PROPERTY);
	}

	/**
	 * Retrieves endpoints from endpoint providers
	 */
	@SuppressWarnings("unchecked")
	private static List<EndpointDescriptor> providerGetEndpoints()
	{
		List endpoints = null;
		try
		{
			// Read endpoints from the provider.
			endpoints = getCallManager().getEndpoints();
		}
		catch(TelephonyServiceException e)
		{
			if(_logger.isLoggable(Level.WARNING))
				_logger.log(Level.WARNING, LogMessages.endpoint_provider_error, e);
		}		
		
		if(endpoints == null)
		{
			// Provider failures are logged and turned into an empty list, so callers iterate the
			// result without a null check.
			endpoints = new ArrayList<EndpointDescriptor>(0);
		}
		
		return endpoints;
	}
	
	/**
	 * Retrieves obsolete endpoints from endpoint providers
	 */
	@SuppressWarnings("unchecked")
	private static List<EndpointDescriptor> providerGetObsoleteEndpoints()
	{
		List endpoints = null;
		try
		{
			endpoints = getCallManager().getObsoleteEndpoints(getEndpoints());
		}
		catch(TelephonyServiceException e)
		{
			if(_logger.isLoggable(Level.WARNING))
				_logger.log(Level.WARNING, LogMessages.endpoint_provider_error, e);
		}		
		
		if(endpoints == null)
			endpoints = new ArrayList<EndpointDescriptor>(0);

		return endpoints;
	}

	/**
	 * Saves the endpoints in the provider.
	 */
	private static void providerSaveEndpoints()
	{
		try
		{
			// Execute on provider.
			getCallManager().saveEndpoints(getEndpoints());
		}
		catch(TelephonyServiceException e)
		{
			if(_logger.isLoggable(Level.WARNING))
				_logger.log(Level.WARNING, LogMessages.endpoint_provider_error, e);
		}
	}
	
	/**
	 * Notifies provider of a new preferred and/or alternate endpoint.
	 */
	private static void providerSetPreferredEndpoint()
	{
		try
		{
			getCallManager().setPreferredEndpoint(getPreferredEndpoint(),
					getAlternateEndpoint(), _preferredEndpointChangedManually);
			// Set only after a successful provider call, so a failing provider is notified again
			// on the next setPreferredEndpoint().
			_providerNotifiedForPreferredEndpointChange = true;
		}
		catch(TelephonyServiceException e)
		{
			if(_logger.isLoggable(Level.WARNING))
				_logger.log(Level.WARNING, LogMessages.endpoint_provider_error, e);
		}
	}
	
	/**
	 * Schedule a job for saving the settings.
	 * 
	 * @param delay Time to wait before actually saving the settings.
	 * @param updateProvider Indicates if the provider should be notified.
	 */
	private static void scheduleSaveSettingsJob(int delay, final boolean updateProvider)
	{
		synchronized(_saveSettingsLock)
		{
			// At most one save job is pending. It is cleared at the end of doSaveSettings().
			if(_saveSettingsJob == null)
			{
				if(_logger.isLoggable(Level.FINE))
					_logger.fine("EndpointManager.scheduleSaveSettingsJob: Scheduling job to save settings");
				
				// Create job to run in a separate thread.
				_saveSettingsJob = new Job("Save Endpoint Settings Job")
				{
					protected IStatus run(IProgressMonitor monitor)
					{
						doSaveSettings(updateProvider);
						return Status.OK_STATUS;
					}
				};
				_saveSettingsJob.schedule(delay);
			}
			else if(_logger.isLoggable(Level.FINE))
				_logger.fine("EndpointManager.scheduleSaveSettingsJob: Save settings job already scheduled");
		}
	}

	/**
	 * Sets a preference key/value pair.
	 * 
	 * @param key The key of the setting.
	 * @param value The value of the setting.
	 */
	private static void setProperty(String key, String value)
	{
		TelephonyUIPlugin.getDefault().setProperty(key, value);
	}

	/**
	 * Validate location-based conditions after update.
	 * 
	 * @return True if a condition was removed or is no longer fully valid.
	 */
	private static boolean validateConditions()
	{
		boolean changed = false;
		
		// Verify that all conditions are valid.
		Iterator it = getConditions().iterator();
		while(it.hasNext())
		{
			EndpointCondition condition = (EndpointCondition)it.next();
			// Iterates a copy from getConditions(), so removeCondition() below can change the map
			// safely. The warning is shown once, however many conditions changed.
			int state = condition.validateEndpoints();
			
			// Preferred number is invalid.
			if(state == 2)
			{
				// Remove the condition.
				removeCondition(condition.getKey());
				changed = true;
			}
			
			// The condition is no longer fully valid.
			else if(state == 1)
				changed = true;
		}
		
		// There are conditions in the list that are no longer valid.
		if(changed)
			TelephonyUtil.displayInvalidRuleWarning();

		return changed;
	}
	
	/**
	 * Returns all endpoint descriptors that are allowed to be shown.
	 * 
	 * @return The list of endpoint descriptors that are not hidden.
	 */
	public static List<EndpointDescriptor> getEndpointsToDisplay()
	{
		Vector list = new Vector();
	
		// Get the current list of endpoint descriptors
		Vector workList = new Vector();
		workList.addAll(_endpoints.values());

		EndpointDescriptorInternal computerEndpointInternal = null;
		
		// Keep only visible endpoints.
		for(Iterator e = workList.iterator(); e.hasNext();) 
		{
			EndpointDescriptor tempEndpointDesc = (EndpointDescriptor)e.next();
			if(isEndpointVisible(tempEndpointDesc))
			    list.add(tempEndpointDesc);
		}
		
		// Return the filtered list
		return list;
	}
	
	/**
	 * Indicates if endpoint is visible.
	 * 
	 * @param endpoint Telephony endpoint.
	 * @return Indicates if endpoint is not hidden and should be displayed in
	 * an endpoint list.
	 */
	private static boolean isEndpointVisible(EndpointDescriptor endpoint)
	{
		if (endpoint == null)
			return false;
		
		// Descriptors that are not internal have no hidden flag and are always shown.
		if (endpoint instanceof EndpointDescriptorInternal)
		{
		   EndpointDescriptorInternal endpointInternal = (EndpointDescriptorInternal)endpoint;
		   return !endpointInternal.isHidden();
		}
		else		
		   return true;
	}
	
	/**
	 * Returns the first endpoint to use for a call with the specified modality. 
	 * If there is a preferred provider used with the call, it will be used.
	 * 
	 * @param call Telephony service call.
	 * @return Call endpoint or null if none was found.
	 */
	public static EndpointDescriptor getFirstEndpoint(Call call)
	{
		return getFirstEndpoint(call.isTelephoneCall(), call.isAudioCall(), call.isVideoCall(), call.getCallOptions(), CommunityAdapter.getTelephonyServiceCommunityId());
	}
	
	/**
	 * Returns the first endpoint to use for an incoming call. If the event specifies
	 * a called address, the endpoint for that address is returned.
	 * 
	 * @param callEvent Incoming call event.
	 * @return Call endpoint or null if none was found.
	 */
	public static EndpointDescriptor getFirstEndpoint(IncomingCallEvent callEvent)
	{
		// If a "called" uri is provided for the event, use it instead of endpoints.
		String calledUri = callEvent.getCalledAddressUri();
		if(calledUri != null)
			return getEndpointForAddressUri(calledUri);
		
		return getFirstEndpoint(callEvent.isTelephoneCall(), callEvent.isAudioCall(), callEvent.isVideoCall(), TelephonyCallHandler.getCallOptions(callEvent, null), callEvent.getCommunityId());
	}

	/**
	 * Returns the first endpoint to use for a call with the specified modality,
	 * any special properties requested, and the specified community.
	 * 
	 * @param isTelephoneCall Indicates if call has telephone modality.
	 * @param isAudioCall Indicates if call has audio modality.
	 * @param isVideoCall Indicates if call has video modality.
	 * @param callOptions Options identifying invitees or endpoints and those properties.
	 * @param communityId Community identifier;
	 * 
	 * @return Call endpoint or null if none was found.
	 */
	private static EndpointDescriptor getFirstEndpoint(boolean isTelephoneCall, boolean isAudioCall, boolean isVideoCall, CallOptions callOptions, String communityId)
	{
		String providerKey = (String)callOptions.getProperties().get("ServiceProviderId");
		// Internal providers always use the computer endpoint, whatever the preferred endpoint or
		// call modality.
		if (providerKey != null && providerKey.startsWith(TelephonyCallHandler.INTERNAL_SERVICE_PROVIDER_PREFIX))
		{
			return getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
		}
		EndpointDescriptor preferredEndpoint = getPreferredEndpoint();
		if (isTelephoneCall && "com.ibm.collaboration.realtime.telephony.sti.service".equals(providerKey))
		{
			if (preferredEndpoint != null && TelephonyCoreUtil.isTelUri(preferredEndpoint.getAddressUri()))
			{
				return preferredEndpoint;
			}

			return getFirstTelephoneEndpoint(false);
		}
		ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager().getProvider(providerKey, communityId);
		
		// A SUT softphone is matched through the computer endpoint for URI checks and as the
		// fallback result.
		if (preferredEndpoint != null && preferredEndpoint.isSutSoftphone())
		{
			// Use the computer endpoint instead of the SUT softphone.
			preferredEndpoint = getComputerEndpoint();
		}

		
		boolean isSipUri = false;
		boolean isTelUri = false;
		if (preferredEndpoint != null)
		{
			isSipUri = TelephonyCoreUtil.isSipUri(preferredEndpoint.getAddressUri());
			// H.323 addresses count as telephone addresses here, so a provider that supports tel
			// URIs accepts an H.323 preferred endpoint.
			isTelUri = TelephonyCoreUtil.isTelUri(preferredEndpoint.getAddressUri()) || TelephonyCoreUtil.isH323Uri(preferredEndpoint.getAddressUri());
		}
		
		
		if (provider != null && (provider.isSipUriSupported() && isSipUri || provider.isTelUriSupported() && isTelUri))
		{
			return preferredEndpoint;
		}
		
		// Reached only when the preferred address type is unsupported. A provider with audio or
		// video capability then uses the computer instead.
		if (provider != null && (provider.isCapabilitySupported("audio") || provider.isCapabilitySupported("video")))
		{
			return getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
		}
		
		if (isTelephoneCall && provider != null && provider.isTelUriSupported() && !isTelUri)
		{
			return getFirstTelephoneEndpoint(true);		
		}
		
		// May be null, or an endpoint whose address type the provider does not support.
		return preferredEndpoint;
	}
	
	/**
	 * Returns the list of alternate endpoints to use for an incoming call with the specified 
	 * modality. If a "preferred" endpoint is specified, it will be first in the list
	 * unless the list is otherwise empty.
	 * 
	 * @param callEvent Incoming call event.
	 * @param preferredEndpoint The preferred endpoint to use, typically indicated by the callee.
	 * @return The list of endpoints which satisfy the call modality and the
	 * provider requested for the call.
	 */
	public static List<EndpointDescriptor> getAlternateEndpoints(IncomingCallEvent callEvent, EndpointDescriptor preferredEndpoint)
	{
		List endpointList = new ArrayList();
		
		String providerKey = (String)TelephonyCallHandler.getCallOptions(callEvent, null).getProperties().get("ServiceProviderId");

		if (providerKey != null && providerKey.startsWith(TelephonyCallHandler.INTERNAL_SERVICE_PROVIDER_PREFIX))
		{
			return endpointList;
		}
		ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager().getProvider(providerKey, callEvent.getCommunityId());
		
		
		List endpoints = getEndpoints();
		
		boolean shouldAddSip = provider != null && provider.isSipUriSupported();
		boolean shouldAddTel = provider != null && provider.isTelUriSupported();
		
		for(Iterator e = endpoints.iterator(); e.hasNext();) 
		{
			EndpointDescriptor tempEndpointDesc = (EndpointDescriptor)e.next();
			if(!tempEndpointDesc.isVoicemailDevice()) 
			{			
				String addressUri = tempEndpointDesc.getAddressUri();				
				
				// Telephone calls accept any tel address without checking provider support. Only
				// STI narrows this, by excluding non-SUT endpoints. The cast assumes every stored
				// descriptor is internal.
				if (callEvent.isTelephoneCall() && TelephonyCoreUtil.isTelUri(addressUri))
				{
					// STI only gets SUT devices.
					if("com.ibm.collaboration.realtime.telephony.sti.service".equals(providerKey) && 
							((EndpointDescriptorInternal)tempEndpointDesc).isNonSutEndpoint())
						continue;
					else
						endpointList.add(tempEndpointDesc);
				}
				else if (callEvent.isVideoCall())
				{
					if (shouldAddSip && (TelephonyCoreUtil.isSipUri(addressUri) && tempEndpointDesc.isVideoDevice()))
					{
						endpointList.add(tempEndpointDesc);
					}
					if (shouldAddTel && ((TelephonyCoreUtil.isH323Uri(addressUri) || (TelephonyCoreUtil.isTelUri(addressUri) && !tempEndpointDesc.isComputer())) && tempEndpointDesc.isVideoDevice()))
					{
						endpointList.add(tempEndpointDesc);
						
					}
				}
				else if (callEvent.isAudioCall())
				{
					if (shouldAddSip && TelephonyCoreUtil.isSipUri(addressUri))
					{
						endpointList.add(tempEndpointDesc);
					}
					if (shouldAddTel && (TelephonyCoreUtil.isH323Uri(addressUri) || (TelephonyCoreUtil.isTelUri(addressUri) && !tempEndpointDesc.isComputer())))
					{
						endpointList.add(tempEndpointDesc);
					}
				}
			}
		}
		
		if (preferredEndpoint != null)
		{
			endpointList.remove(preferredEndpoint);
			
			// The preferred endpoint is put back first only when another endpoint qualified. For
			// example, a preferred endpoint alone yields an empty list rather than a list of one.
			if (!endpointList.isEmpty())
			{
				endpointList.add(0, preferredEndpoint);
			}
	
		} 
		return endpointList;	
	}

	/**
	 * Returns the first endpoint to use with the specified service provider.
	 * Internal providers use the computer endpoint; STI requires a telephone endpoint.
	 * 
	 * @param providerKey Service provider key.
	 * @return Call endpoint or null if none was found.
	 */
	public static EndpointDescriptor getFirstEndpoint(String providerKey)
	{
		EndpointDescriptor preferredEndpoint = getPreferredEndpoint();	
		
		if (providerKey != null)
		{
			if (providerKey.startsWith(TelephonyCallHandler.INTERNAL_SERVICE_PROVIDER_PREFIX))
			{
				return getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
			}
			else if (providerKey.equals("com.ibm.collaboration.realtime.telephony.sti.service"))
			{
				// STI needs a telephone endpoint.
				if(preferredEndpoint == null || !TelephonyCoreUtil.isTelUri(preferredEndpoint.getAddressUri()))
				{
					// STI keeps the preferred endpoint only if it has a tel address. Otherwise the
					// first telephone endpoint is used, and the computer is not excluded.
					return getFirstTelephoneEndpoint();
				}
			}
			else if (preferredEndpoint == null || preferredEndpoint.isSutSoftphone())
			{
				// Can be the first telephone endpoint, but can also be a SIP URI.
				return getFirstTelephoneEndpoint(true);	
			}
		}
		// Also reached when providerKey is null, which returns the preferred endpoint unchecked.
		return preferredEndpoint;
		
	}

	/**
	 * Returns the list of alternate endpoints to use with the specified service provider.
	 * If a "preferred" endpoint is specified, it will be first in the list unless the
	 * list is otherwise empty.
	 * 
	 * @param providerKey Service provider key.
	 * @param communityId Community identifier.
	 * @param preferredEndpoint The preferred endpoint to put first.
	 * @return The list of endpoints supported by the provider.
	 */
	public static List<EndpointDescriptor> getAlternateEndpoints(String providerKey, String communityId, EndpointDescriptor preferredEndpoint)
	{
		List endpointList = new ArrayList();
		
		if (providerKey != null && providerKey.startsWith(TelephonyCallHandler.INTERNAL_SERVICE_PROVIDER_PREFIX))
			return endpointList;
		
		ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager().getProvider(providerKey, communityId);
		
		List endpoints = getEndpoints();
		
		
		for(Iterator e = endpoints.iterator(); e.hasNext();) 
		{
			EndpointDescriptor tempEndpointDesc = (EndpointDescriptor)e.next();
			if(!tempEndpointDesc.isVoicemailDevice()) 
			{			
				String addressUri = tempEndpointDesc.getAddressUri();
				
				// STI accepts every tel address regardless of SUT, unlike the incoming-call
				// variant above.
				if(providerKey != null && providerKey.equals("com.ibm.collaboration.realtime.telephony.sti.service"))
				{
					if (TelephonyCoreUtil.isTelUri(addressUri))
						// STI only gets telephone endpoints.
						endpointList.add(tempEndpointDesc);
				}
				else {
					if (provider != null && provider.isSipUriSupported() && TelephonyCoreUtil.isSipUri(addressUri))
						endpointList.add(tempEndpointDesc);
					if (provider != null && provider.isTelUriSupported() && (TelephonyCoreUtil.isH323Uri(addressUri) || (TelephonyCoreUtil.isTelUri(addressUri) && !tempEndpointDesc.isComputer())))
						endpointList.add(tempEndpointDesc);				
					
				}
			}
		}
		
		if (preferredEndpoint != null)
		{
			endpointList.remove(preferredEndpoint);
			
			if (!endpointList.isEmpty())
			{
				endpointList.add(0, preferredEndpoint);
			}
	
		} 
		return endpointList;	
	}
	
	/**
	 * This method returns the preferred endpoint to use for an audio call capability. 
	 * The check consists of determining if the provider supports a TEL, SIP or H323 URI
	 * and if the preferred number matches one of these types.
	 * 
	 * @param providerKey Service provider that will handle the audio capability.
	 * @param communityId Community identifier.
	 * @return The audio endpoint or null if none was found.
	 */
	public static EndpointDescriptor getAudioEndpoint(String providerKey, String communityId)
	{
		// For the conferencing service the computer is the endpoint.
		if("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(providerKey))
		{
			return getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
		}

		EndpointDescriptor preferredEndpoint = getPreferredEndpoint();

		if (preferredEndpoint != null)
		{
			// STI needs a telephone endpoint that is a SUT endpoint. Anything else gives null
			// instead of a fallback.
			if ("com.ibm.collaboration.realtime.telephony.sti.service".equals(providerKey))
			{
				// Return the preferred endpoint if it is a telephony-capable device (STI).	    
				return (preferredEndpoint.isTelephone() && 
						!((EndpointDescriptorInternal)preferredEndpoint).isNonSutEndpoint()) ? preferredEndpoint : null;
			}
			else
			{
				ServiceProvider provider = ServiceProviderUtil.getProvider(providerKey, communityId);
				
				if (provider != null)
				{
					String addressUri = preferredEndpoint.getAddressUri();

					if ((provider.isTelUriSupported() && TelephonyCoreUtil.isTelUri(addressUri)) ||
						(provider.isSipUriSupported() && TelephonyCoreUtil.isSipUri(addressUri)) ||
						(provider.isH323UriSupported() && TelephonyCoreUtil.isH323Uri(addressUri)))
					{
						return preferredEndpoint;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * This method returns the preferred endpoint to use for a video call capability
	 * if the provider supports video.
	 * 
	 * @param providerKey Service provider that will handle the video capability.
	 * @param communityId Community identifier.
	 * @return The video endpoint or null if none was found.
	 */
	public static EndpointDescriptor getVideoEndpoint(String providerKey, String communityId)
	{
		// For the conferencing service the computer is the endpoint.
		if("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(providerKey))
			return getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
		
		ServiceProvider provider = ServiceProviderUtil.getProvider(providerKey, communityId);
		
		// Video support is the only check. The preferred endpoint's address type is not compared.
		if (provider != null && provider.isVideoSupported())
		{
			return getPreferredEndpoint();
		}

		return null;
	}

	/**
	 * Sets an endpoint device label.
	 * 
	 * @param endpoint Endpoint descriptor.
	 * @param label Device label (can be an empty string).
	 */
	public static void updateEndpointLabel(EndpointDescriptor endpoint, String label)
	{
		endpoint.setLabel(label);
		_settingsModified = true;
	}
	
	/**
	 * Sets an endpoint device number and address.
	 * 
	 * @param endpoint Endpoint descriptor.
	 * @param number Device number (can be an empty string).
	 */
	public static void updateEndpointNumber(EndpointDescriptor endpoint, String number)
	{
		endpoint.setDisplayValue(number);
		// The address is always derived from the new display value, so both stay consistent.
		endpoint.setAddressUri(TelephonyCoreUtil.convertPhoneNumberToAddressUri(number));
		_settingsModified = true;
	}
}
