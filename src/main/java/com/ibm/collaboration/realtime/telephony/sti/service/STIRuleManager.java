package com.ibm.collaboration.realtime.telephony.sti.service;

import com.ibm.collaboration.realtime.contacts.storage.PhoneNumber;
import com.ibm.collaboration.realtime.locationawareness.LocationDescriptor;
import com.ibm.collaboration.realtime.locationawareness.LocationUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.exception.ServiceUnavailableException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.sti.STIService;
import com.ibm.collaboration.realtime.telephony.sti.device.NamedDeviceList;
import com.ibm.collaboration.realtime.telephony.sti.preferences.SUTEndpointCondition;
import com.ibm.collaboration.realtime.telephony.sti.rules.Action;
import com.ibm.collaboration.realtime.telephony.sti.rules.Condition;
import com.ibm.collaboration.realtime.telephony.sti.rules.ConditionList;
import com.ibm.collaboration.realtime.telephony.sti.rules.MatchCallingPartyNumber;
import com.ibm.collaboration.realtime.telephony.sti.rules.MatchDateTimeCondition;
import com.ibm.collaboration.realtime.telephony.sti.rules.MatchPresenceCondition;
import com.ibm.collaboration.realtime.telephony.sti.rules.RouteToDeviceListActionImpl;
import com.ibm.collaboration.realtime.telephony.sti.rules.Rule;
import com.ibm.collaboration.realtime.telephony.sti.rules.RuleImpl;
import com.ibm.collaboration.realtime.telephony.sti.strings.Errors;
import com.ibm.collaboration.realtime.telephony.sti.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.ui.contacts.ContactStorage;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointCondition;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Keeps the client-side view of the SUT rules and passes changes to the STI service. It tracks
 * which STI rules belong to which location and which rule-name set was last sent. Rules are
 * rebuilt from the endpoint manager conditions on a background job.
 */
public class STIRuleManager
{
      /**
       * Starts as the unknown-location placeholder so that a location name exists before the
       * location service is asked. handleCommunityLogout sets it to null, and
       * updateCurrentLocationName puts the placeholder back.
       */
      private String _currentLocationName;
      /**
       * Filled only by storeRulesOnTAS, with one entry per rule of an available (not offline-only)
       * condition. Emptied at the start of every store.
       */
      private final Vector<LocationRule> _locationRules;
      /**
       * Holds the rules last delivered through handleRules. It is null until then, and getRules
       * turns null into an empty array.
       */
      private Rule[] _rules;
      /**
       * Rule names last sent for the current location, or null when none were sent or the set was
       * deactivated.
       */
      private String[] _currentRuleSet;
      private final STIService _stiService;
      /**
       * While true, activateCurrentLocationRules does nothing, so a location change does not
       * override an endpoint the user picked by hand. setRulesForCurrentLocation does not check
       * this flag.
       */
      private boolean _preferredEndpointChangedManually;
      /**
       * Set by the clear callback. storeRulesOnTAS resets it before asking for a clear and then
       * polls it.
       */
      private boolean _handleRulesClearedCalled;
      /**
       * Non-null while a store job is scheduled or running. saveRules creates a job only when this
       * is null, so save requests that arrive in the meantime are dropped, not queued.
       */
      private Job _storeRulesJob;

      private static final Logger _logger = Logger.getLogger(STIRuleManager.class.getName());
      /**
       * Shared zero-length arrays, so callers get an empty array rather than null.
       */
      private static final Rule[] _emptyRules = new Rule[0];
      private static final String[] _emptyStrings = new String[0];

      STIRuleManager(final STIService stiService)
      {
            // The same placeholder that updateCurrentLocationName falls back to; keep the two in
            // step.
            _currentLocationName = "$$-UNKNOWN_LOCATION-$$";
            _locationRules = new Vector<LocationRule>();
            _preferredEndpointChangedManually = false;
            _handleRulesClearedCalled = false;
            _stiService = stiService;
      }

      /**
       * Tell the STIService to activate the SUT rules for the current location.
       */
      void activateCurrentLocationRules()
      {
            // Check if preferred endpoint changed manually by the user and should not be changed automatically.
            if (!_preferredEndpointChangedManually)
            {
                  // A failure is only logged and nothing is retried.
                  try
                  {
                        final STIService stiService = getStiService();
                        stiService.activateRules(_currentLocationName);
                  }
                  catch (TelephonyServiceException e)
                  {
                        if (_logger.isLoggable(Level.WARNING))
                        {
                              _logger.warning(NLS.bind(LogMessages.cannotApplyLocationRuleSet,_currentLocationName));
                        }
                  }
            }
      }

      /**
       * Adds a caller condition to the given list.
       *
       * @param conditions the conditions list to be modified.
       * @param callerNumber the expected caller number.
       */
      private void addCallerCondition(final ArrayList<MatchCallingPartyNumber> conditions, final String callerNumber)
      {
            // Only a result that is a tel: URI becomes a condition, and only the part after the
            // scheme is kept, so "tel:+4930123" gives "+4930123". A number that converts to null
            // or to another scheme is dropped without notice.
            String s = TelephonyCoreUtil.convertPhoneNumberToAddressUri(callerNumber);
            if ((s != null) && (s.startsWith("tel:")))
            {
                  conditions.add(new MatchCallingPartyNumber(s.substring("tel:".length())));
            }
      }

      /**
       * Adds the conditions for a particular endpoint status to the given conditions list.
       * The numbers are the presence status values matched by the STI service.
       *
       * @param status The endpoint status.
       * @param statusConditions A list to receive the corresponding conditions.
       */
      private void addStatusConditions(final int status, final List<MatchPresenceCondition> statusConditions)
      {
            // Maps the endpoint status to one or more presence values, and each value later
            // becomes a rule of its own. Status 6 adds exactly the values of statuses 2, 3, 4 and
            // 5 together, and status 0 adds those plus the value of status 1. Any other status
            // adds nothing.
            switch (status)
            {
                  case 1:
                  {
                        statusConditions.add(new MatchPresenceCondition(0));
                        break;
                  }
                  case 2:
                  {
                        statusConditions.add(new MatchPresenceCondition(32));
                        break;
                  }
                  case 4:
                  {
                        statusConditions.add(new MatchPresenceCondition(8));
                        break;
                  }
                  case 5:
                  {
                        statusConditions.add(new MatchPresenceCondition(128));
                        break;
                  }
                  case 3:
                  {
                        statusConditions.add(new MatchPresenceCondition(96));
                        statusConditions.add(new MatchPresenceCondition(64));
                        break;
                  }
                  case 7:
                  {
                        statusConditions.add(new MatchPresenceCondition(544));
                        statusConditions.add(new MatchPresenceCondition(608));
                        statusConditions.add(new MatchPresenceCondition(640));
                        statusConditions.add(new MatchPresenceCondition(520));
                        break;
                  }
                  case 6:
                  {
                        statusConditions.add(new MatchPresenceCondition(32));
                        statusConditions.add(new MatchPresenceCondition(96));
                        statusConditions.add(new MatchPresenceCondition(64));
                        statusConditions.add(new MatchPresenceCondition(128));
                        statusConditions.add(new MatchPresenceCondition(8));
                        break;
                  }
                  // This is the last case, so it needs no break; a case added after it must not
                  // fall into it.
                  case 0:
                  {
                        statusConditions.add(new MatchPresenceCondition(32));
                        statusConditions.add(new MatchPresenceCondition(96));
                        statusConditions.add(new MatchPresenceCondition(64));
                        statusConditions.add(new MatchPresenceCondition(128));
                        statusConditions.add(new MatchPresenceCondition(8));
                        statusConditions.add(new MatchPresenceCondition(0));
                  }
            }
      }

      /**
       * Forgets the last sent set, so the next setRulesForCurrentLocation sends the names again
       * even if they are unchanged.
       */
      void clearCurrentRuleSet()
      {
            _currentRuleSet = null;
      }

      /**
       * Clear internal rule set and location rules.
       */
      private void clearRules()
      {
            // Resets local state only; the rules on the server are cleared separately in
            // storeRulesOnTAS.
            _currentRuleSet = null;
            _locationRules.clear();
      }

      /**
       * Converts a SUT Endpoint Condition to a list with STI rules.
       *
       * @param sutCondition the SUT EndPoint condition.
       * @param namedDeviceListMap a mapping between condition keys and named device lists.
       * @return a list with the corresponding rules (one rule for each combination of presence and caller condition).
       */
      private List convertEndpointConditionToRules(
            final SUTEndpointCondition sutCondition,
            final HashMap<String, NamedDeviceList> namedDeviceListMap)
      {
      // Builds the cross product of presence values and caller numbers, naming each rule key plus
      // a running number from 1. For example, 2 presence values and 3 numbers give 6 rules, key1
      // to key6. With neither kind of condition there is a single rule named just key.
      final List<Rule> rules = new ArrayList<Rule>();

      // Stage 1: Extract data to create matching conditions
            List<MatchPresenceCondition> statusConditions = new ArrayList<MatchPresenceCondition>();
            ArrayList<MatchCallingPartyNumber> callerConditions = new ArrayList<MatchCallingPartyNumber>();
            MatchDateTimeCondition timeCondition = null;

            int statusCondition = sutCondition.getStatus();
            String callerCondition = sutCondition.getCaller();
            String timeCond = sutCondition.getTimerange();

            addStatusConditions(statusCondition, statusConditions);

            // This one time condition object goes into every rule built for the endpoint
            // condition.
            if (timeCond != null)
            {
                  timeCondition = new MatchDateTimeCondition(timeCond);
            }

            if (callerCondition != null)
            {
                  // A "pid:" caller stands for a person id. The match widens to the directory
                  // Telephone entry plus every non-blank number in the contact storage for that
                  // person. If the person is not found, no caller conditions are added.
                  if (callerCondition.startsWith("pid:"))
                  {
                        Person sutPerson = PeopleUtil.getPersonById(callerCondition.substring("pid:".length()));
                        if (sutPerson != null)
                        {
                              // Add Telephone
                              if (sutPerson.getDirectoryInfo() != null)
                              {
                                    String telephone = (String)sutPerson.getDirectoryInfo().get("Telephone");
                                    if ((telephone != null) && (telephone.length() > 0))
                                    {
                                          addCallerCondition(callerConditions, telephone);
                                    }
                              }
                              // Add phone numbers from the contact storage
                              ContactStorage contactStorage = new ContactStorage();
                              PhoneNumber[] phoneNumbers = contactStorage.getPhoneNumbers(sutPerson);
                              if (phoneNumbers != null)
                              {
                                    for (int i = 0; i < phoneNumbers.length; i++)
                                    {
                                          // Numbers are trimmed, and entries left blank are
                                          // skipped.
                                          String phoneNumber = phoneNumbers[i].getValue().trim();
                                          if (phoneNumber.length() > 0)
                                          {
                                                addCallerCondition(callerConditions, phoneNumber);
                                          }
                                    }
                              }
                        }
                  }
                  else
                  {
                        // Any other caller string is taken as a phone number directly.
                        addCallerCondition(callerConditions, callerCondition);
                  }
            }

      // Stage 2: Create rules
            String ruleName = sutCondition.getKey();
            int ruleNo = 1;

            // Reuses the device list prepared for this key, or else asks the device manager to
            // create one. All rules built from the condition route to that list.
            NamedDeviceList namedDeviceList = namedDeviceListMap.get(sutCondition.getKey());
            if (namedDeviceList == null)
            {
                  final STICallServiceProvider stiCallServiceProvider = STICallServiceProvider.getInstance();
                  namedDeviceList = stiCallServiceProvider.getSTIDeviceManager().createNamedDeviceList(sutCondition, true);
            }
            // This one action object is shared by every rule of the condition and by the offline
            // rules derived from them.
            Action action = new RouteToDeviceListActionImpl(namedDeviceList.getId());
            if (!statusConditions.isEmpty())
            {
                  if (callerConditions.isEmpty())
                  {
                        for (Iterator<MatchPresenceCondition> it = statusConditions.iterator(); it.hasNext();)
                              rules.add(createRule(ruleName + ruleNo++, action, it.next(), null, timeCondition));
                  }
                  else
                  {
                        for (final MatchPresenceCondition condition1 : statusConditions)
                        {
                              for (Iterator<MatchCallingPartyNumber> it2 = callerConditions.iterator(); it2.hasNext();)
                                    rules.add(createRule(ruleName + ruleNo++, action, condition1, it2.next(), timeCondition));
                        }
                  }
            }
            else
            {
                  if (!callerConditions.isEmpty())
                  {
                        for (Iterator<MatchCallingPartyNumber> it = callerConditions.iterator(); it.hasNext();)
                              rules.add(createRule(ruleName + ruleNo++, action, null, it.next(), timeCondition));
                  }
                  else
                  {
                        // No number suffix is added here, so the rule name is exactly the
                        // condition key.
                        rules.add(createRule(ruleName, action, null, null, timeCondition));
                  }
            }

            return rules;
      }

      /**
       * Create an offline rule based on the given rule.
       * The returned rule is a rule with the same conditions (except presence conditions)
       * as the given rule and uses unavailable presence for matching.
       *
       * @param basedOnRule the given rule as base for the offline rule.
       * @return the offline rule.
       */
      private Rule createOfflineRule(final Rule basedOnRule)
      {
            final Rule offlineRule = new RuleImpl();

            // The prefix keeps the offline rule apart from its base rule, for example
            // "offline:key1" for "key1".
            offlineRule.setName("offline:" + basedOnRule.getName());

            // Condition Unavailable
            final ConditionList conditions = offlineRule.getConditionList();

            // The base rule's presence conditions are skipped below, so this value is the only
            // presence match of the offline rule. It is the same value that status 1 maps to in
            // addStatusConditions.
            MatchPresenceCondition matchCondition = new MatchPresenceCondition(0);
            conditions.addCondition(matchCondition);

            // Same action as in original rule
            offlineRule.setAction(basedOnRule.getAction());

            // Other conditions of the original rule
            final Condition[] origConds = basedOnRule.getConditionList().getConditions();
            for (int i = 0; i < origConds.length; i++)
            {
                  if (!(origConds[i] instanceof MatchPresenceCondition))
                  {
                        conditions.addCondition(origConds[i]);
                  }
            }

            return offlineRule;
      }

      /**
       * Creates a STI Rule with the given parameters.
       *
       * @param ruleName the name of the rule.
       * @param action the action of the rule.
       * @param statusCondition the presence condition.
       * @param callerCondition the caller condition.
       * @param dateTimeCondition the date condition.
       * @return the rule as specified by the parameters.
       */
      private Rule createRule(
            String ruleName,
            Action action,
            MatchPresenceCondition statusCondition,
            MatchCallingPartyNumber callerCondition,
            MatchDateTimeCondition dateTimeCondition)
      {
            // Conditions are added as presence, then caller, then time. Null arguments are left
            // out, so a rule may carry no conditions at all.
            Rule rule = new RuleImpl();
            rule.setName(ruleName);
            rule.setAction(action);

            ConditionList conditionList = rule.getConditionList();
            if (statusCondition != null)
            {
                  conditionList.addCondition(statusCondition);
            }

            if (callerCondition != null)
            {
                  conditionList.addCondition(callerCondition);
            }

            if (dateTimeCondition != null)
            {
                  conditionList.addCondition(dateTimeCondition);
            }

            return rule;
      }

      /**
       * Remove offline rules from the STI rule set.
       * The method also removes all conditions with status 1 from the endpoint manager and
       * changes non-default conditions with status 0 to status 6.
       */
      void deleteOfflineRules()
      {
      // Remove all offline conditions from endpoint manager
            List<EndpointCondition> conditions = (List<EndpointCondition>) EndpointManager.getConditions();
            // Status 1 conditions are removed. Non-default status 0 conditions become status 6,
            // which drops just the presence value that status 1 contributes. Default conditions
            // keep status 0.
            for (final EndpointCondition condition : conditions)
            {
                  if (condition instanceof SUTEndpointCondition)
                  {
                        SUTEndpointCondition sutEndpointCondition = (SUTEndpointCondition)condition;
                        int redirectionStatus = sutEndpointCondition.getStatus();
                        if (redirectionStatus == 1)
                        {
                              EndpointManager.removeCondition(condition.getKey());
                        }
                        else if ((redirectionStatus == 0)
                              && !sutEndpointCondition.isDefault())
                        {
                              sutEndpointCondition.setStatus(6);
                        }
                  }
            }

            // Remove all (i.e. offline) rules
            try
            {
                  // An empty name list goes through the same setRules overload that
                  // storeRulesOnTAS uses for the offline set.
                  getStiService().setRules(_emptyStrings);
            }
            catch (TelephonyServiceException e)
            {
                  if (_logger.isLoggable(Level.WARNING))
                  {
                        // There are no rule names to report here, so null is bound.
                        _logger.warning(NLS.bind(LogMessages.cannotApplyRuleSet, null));
                  }
            }
      }

      /**
       * Returns all STI rule names valid for the current location.
       *
       * @return array with STI rule names or null if no rule name is valid for the current location.
       */
      private String[] getRuleNamesForCurrentLocation()
      {
             // Stays null rather than becoming an empty array when nothing matches, so
             // setRulesForCurrentLocation can tell "deactivate" from "set".
             String[] matchingRuleNames = null;

            // Create vector with all matching rules for current location
            if (_locationRules != null)
            {
                  final ArrayList<String> matchingRules = new ArrayList<String>(_locationRules.size());
                  // Names follow the insertion order of _locationRules. That order matters,
                  // because the result is compared with Arrays.equals.
                  for (final LocationRule locationRule : _locationRules)
                  {
                        if (locationRule.isApplicable(_currentLocationName))
                        {
                              matchingRules.add(locationRule.getRule().getName());
                        }
                  }

                  // Create STI rule name array for matching rules
                  if (!matchingRules.isEmpty())
                  {
                        matchingRuleNames = new String[matchingRules.size()];
                        matchingRuleNames = matchingRules.toArray(matchingRuleNames);
                  }
            }

            return matchingRuleNames;
      }

      /**
       * Returns all STI rules currently defined on the STI server
       */
      Rule[] getRules()
      {
            // Returns the stored array itself, so changes a caller makes to it are seen by later
            // callers.
            if (_rules != null)
            {
                  return _rules;
            }
            return _emptyRules;

      }

      /**
       * Returns a reference to the STIService provided by the STIPlug-in.
       * If the STIService is currenty not available an exception will be thrown.
       *
       * @return an STIService reference.
       */
      private STIService getStiService() throws TelephonyServiceException
      {
            // _stiService is final, so for a given instance this either always throws or never
            // does. Callers catch the exception and log it.
            if (_stiService == null)
            {
                  // Internal error. Plugin not available yet
                  throw new ServiceUnavailableException(Errors.stiServiceUnavailable);
            }

            return _stiService;
      }

      /**
       * This method handles the event that the user did log out from the community. It will clear the currently logged in
       * communities location name.
       */
      void handleCommunityLogout()
      {
            // Until updateCurrentLocationName runs again, handleRuleSetChanged compares against
            // null and so never matches.
            _currentLocationName = null;
      }

      /**
       * This method handles the event where the current set of STIRules should be replaced by the given rule set.
       *
       * @param newRules the new STIRules.
       */
      void handleRules(Rule[] newRules)
      {
            // Store rules provided by TAS
            _rules = newRules;
      }

      /**
       * This method is invoked by STI to notify the client that all rules have been removed.
       */
      void handleRulesCleared()
      {
            // Read by the wait loop in storeRulesOnTAS.
            _handleRulesClearedCalled = true;
      }

      /**
       * This handles the event where a set of STIRules stored on the STIServer has been changed and should
       * be reactivated if it belongs to the STIRules relevant for the currently logged in SUT user.
       *
       * @param priority the priority of the changed rule set.
       * @param ruleSetName the name of the changed rule set.
       */
      void handleRuleSetChanged(Integer priority, String ruleSetName)
      {
            // Only a change to the set named after the current location leads to reactivation.
            // priority is not used.
            if ((ruleSetName != null) && (ruleSetName.equals(_currentLocationName)))
            {
                  activateCurrentLocationRules();
            }
      }

      /**
       * Store endpoint conditions as STI rules and TAS preferred location on STI server.
       *
       * @param includeOfflineManager If true the given offline endpoint manager contents will be stored
       *            as offline rules (i.e. with offline presence status) for each condition in addition to the
       *            available endpoint manager conditions.<br />
       *            If false no offline rules will be stored for any condition on the server.
       * @param namedDeviceListMap a mapping between condition keys and named device lists.
       */
      void saveRules(final boolean includeOfflineManager, final HashMap<String, NamedDeviceList> namedDeviceListMap)
      {
            // The manager lock covers the check-and-create of _storeRulesJob.
            synchronized(this)
            {
                  // Start a background job to store the rules on the server in background.
                  if (_storeRulesJob == null)
                  {
                        // Any exception is logged and the job still returns OK_STATUS, so the job
                        // framework never sees a failure.
                        _storeRulesJob = new Job("SUTStoreRulesJob") {
                              protected IStatus run(IProgressMonitor monitor)
                              {
                                    try
                                    {
                                          storeRulesOnTAS(includeOfflineManager, namedDeviceListMap);
                                    }
                                    catch (Exception e)
                                    {
                                          _logger.log(Level.WARNING, "Error storing rules on TAS", e);
                                    }
                                    synchronized(this)
                                    {
                                          // Clearing the field after the store lets the next
                                          // saveRules schedule a new job.
                                          _storeRulesJob = null;
                                    }

                                    return Status.OK_STATUS;
                              }
                        };
                        // schedule returns at once, and the store then runs on a job worker
                        // thread.
                        _storeRulesJob.schedule();
                  }
            }
      }

      void setPreferredEndointChangedManually(boolean changed)
      {
            _preferredEndpointChangedManually = changed;
      }

      /**
       * Verifies if endpoint rules are valid for the new location. If need be, the rule set will be changed accordingly.
       */
      void setRulesForCurrentLocation()
      {
            // Get rule name array for current location
            updateCurrentLocationName();
            // The location is refreshed first, so the names are chosen and later sent under the
            // current name.
            String[] newRules = getRuleNamesForCurrentLocation();
            // Arrays.equals treats two nulls as equal and is order sensitive. Moving between two
            // locations without rules therefore sends nothing, while the same names in another
            // order are sent again.
            if (!Arrays.equals(newRules,_currentRuleSet))
            {
            // Tell TAS to apply the new matching rule set or to deactivate
            // rules if no match rules for current location available
                  try
                  {
                        final STIService stiService = getStiService();
                        if (newRules != null)
                        {
                              stiService.setRules(_currentLocationName, newRules);
                        }
                        else
                        {
                              // No valid rules for current location. Deactivate current rule set.
                              stiService.deactivateRules();
                              if (_logger.isLoggable(Level.FINE))
                              {
                                    _logger.fine(LogMessages.noLocationRules);
                              }
                        }
                        // Updated only after the service call succeeded. On failure the old value
                        // stays, so the next call tries again.
                        _currentRuleSet = newRules;
                  }
                  catch (TelephonyServiceException e)
                  {
                  // Not able to tell TAS new rule set for location
                        if (_logger.isLoggable(Level.WARNING))
                        {
                              _logger.warning(
                                    MessageFormat.format(
                                          LogMessages.cannotApplyLocationRuleSet,
                                          _currentLocationName));
                        }
                  }
            }
      }

      /**
       * Converts endpoint conditions to STI rules and stores them on the TAS.
       *
       * @param includeOfflineManager if true offline rules are stored in addition to the available rules.
       * @param namedDeviceListMap a mapping between condition keys and named device lists.
       */
      private synchronized void storeRulesOnTAS(final boolean includeOfflineManager, final HashMap<String, NamedDeviceList> namedDeviceListMap)
      {
      // Remove all old rules
            ArrayList<String> offlineConditions = new ArrayList<String>();
            // Local state is reset before the server clear, so _locationRules only holds rules
            // from this pass.
            clearRules();

            try
            {
                  // Reset before the request, so only a callback that arrives after this point
                  // ends the wait.
                  _handleRulesClearedCalled = false;
                  getStiService().clearRules();

                  // Wait max 30 seconds until rules have been cleared
                  for (int waiting = 0; waiting < 30000; waiting += 1000)
                  {
                        // Checks up to 30 times, one second apart, so the wait is about 30 seconds
                        // at most. After a timeout the store goes on anyway and the timeout is
                        // only logged.
                        if (_handleRulesClearedCalled)
                        {
                              break;
                        }
                        Thread.sleep(1000);
                  }

                  if (!_handleRulesClearedCalled)
                  {
                        if (_logger.isLoggable(Level.WARNING))
                        {
                              _logger.warning(LogMessages.cannotClearRules);
                        }
                  }
            }
            catch (TelephonyServiceException e)
            {
                  if (_logger.isLoggable(Level.WARNING))
                  {
                        _logger.warning(LogMessages.cannotClearRules);
                  }
            }
            catch (InterruptedException e)
            {
                  // Ignored
            }

            // Default conditions and conditions that are not SUT conditions produce no rules.
            List<EndpointCondition> conditions = (List<EndpointCondition>) EndpointManager.getConditions();
            for (final EndpointCondition condition : conditions)
            {
                  if (STIUtil.isSutCondition(condition) && !((SUTEndpointCondition)condition).isDefault())
                  {
                        final SUTEndpointCondition sutEndpointCondition = (SUTEndpointCondition)condition;

                        // In case of offline manager for this condition create 2 rules:
                        //      1st rule for available condition (for use in available mode)
                        //      2nd rule using "offline" / unavailable presence (for offline mode)
                        final boolean addOfflineRule =
                              includeOfflineManager && STIUtil.isOfflineCondition(sutEndpointCondition);

                        // Status 1 conditions are offline-only.
                        final boolean offlineOnly =
                              (sutEndpointCondition.getStatus() == 1);

                        // Skip offline only conditions unless offline rules are included.
                        if (!offlineOnly || includeOfflineManager)
                        {
                              // Create STI rules
                              try
                              {
                                    final List<Rule> rules =
                                          convertEndpointConditionToRules(
                                                sutEndpointCondition,
                                                namedDeviceListMap);

                                    for (final Rule rule : rules)
                                    {
                                          // Ends up naming the rule that joins the offline set.
                                          // That is the derived offline rule for an available
                                          // condition, or the rule itself for an offline-only
                                          // condition, whose presence value already equals the
                                          // offline one.
                                          Rule newRule = rule;

                                          // Set rule on TAS
                                          getStiService().setRule(rule);

                                          // Remember all available conditions for faster (de)activation
                                          if (!offlineOnly)
                                          {
                                                // Only rules of available conditions are tied to a
                                                // location; offline rules are never switched by
                                                // location.
                                                _locationRules.add(
                                                      new LocationRule(
                                                            sutEndpointCondition.getLocationName(),
                                                            rule));
                                          }

                                          if (addOfflineRule)
                                          {
                                          // Only create a separate offline rule on TAS if not an offline only condition
                                                if (!offlineOnly)
                                                {
                                                      // Create offline rule and set it on TAS
                                                      newRule = createOfflineRule(newRule);
                                                      getStiService().setRule(newRule);
                                                }

                                                offlineConditions.add(newRule.getName());
                                          }
                                    }
                              }
                              catch (TelephonyServiceException e)
                              {
                                    // A failure stops the remaining rules of this condition only.
                                    // Rules already set on the server stay there, and so do their
                                    // location entries.
                                    if (_logger.isLoggable(Level.WARNING))
                                    {
                                          _logger.warning(NLS.bind(LogMessages.cannotApplyRule, condition.getKey()));
                                    }
                              }
                        }
                        else
                        {
                              // Offline only condition without offline rules: no longer needed in endpoint manager
                              EndpointManager.removeCondition(condition.getKey());
                        }
                  }
            }

            // Activate offline rules on TAS
            final String[] offlineRuleNames = new String[offlineConditions.size()];
            // All offline rule names are sent as one set, which may be empty.
            offlineConditions.toArray(offlineRuleNames);

            try
            {
                  getStiService().setRules(offlineRuleNames);
            }
            catch (TelephonyServiceException e)
            {
                  if (_logger.isLoggable(Level.WARNING))
                  {
                        _logger.warning(NLS.bind(LogMessages.cannotApplyRuleSet, Arrays.toString(offlineRuleNames)));
                  }
            }

            // The order here is: offline set first, then the preferred endpoint update, then the
            // set for the current location.
            EndpointManager.updatePreferredEndpoint(true);

            // Now activate the corresponding rules for the current location.
            setRulesForCurrentLocation();
      }

      /**
       * Update current location for the currently logged in communities user using the
       * location service.
       * The current location of the user will be used to apply the corresponding user rules.
       */
      private void updateCurrentLocationName()
      {
            // Get current location using location service. If unable to
            // determine the current location the unknown location name will be assumed.
            LocationDescriptor descriptor = LocationUtil.getCurrentLocationDescriptor();
            // A null descriptor keeps the previous name. A null or blank name, such as "  ",
            // becomes the placeholder.
            if (descriptor != null)
            {
                  _currentLocationName = descriptor.getDisplayName();
            }
            if ((_currentLocationName == null) || (_currentLocationName.trim().length() == 0))
            {
                  _currentLocationName = "$$-UNKNOWN_LOCATION-$$";
            }

            if (_logger.isLoggable(Level.FINE))
            {
                  _logger.fine(NLS.bind(LogMessages.currentLocationName, _currentLocationName));
            }
      }
}
