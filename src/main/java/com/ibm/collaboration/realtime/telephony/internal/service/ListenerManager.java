package com.ibm.collaboration.realtime.telephony.internal.service;

import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ListenerList;

/**
 * This is handler for all listeners and events dispatch
 *
 */
public class ListenerManager {
	/**
	 * An Eclipse ListenerList ignores a listener that is already registered, so adding the same
	 * listener twice registers it once.
	 */
	private final ListenerList _listeners = new ListenerList();
	static final Logger logger = Logger.getLogger(ListenerManager.class.getName());
	
	/**
	 * Add call listener
	 *
	 * @param callListener
	 *            the  listener
	 * @throws TelephonyServiceException
	 *             if unable to add due to specified call listener
	 */

	public void addListener(CallListener callListener)
			throws TelephonyServiceException{
		
		// A null listener is reported as an invalid parameter rather than stored.
		if(callListener == null)
			ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.null_parameter));
		
		_listeners.add(callListener);
		
	}
	

	/**
	 * Dispatch event through listener chain
	 *
	 * @param event
	 *            the call event
	 * @throws TelephonyServiceException
	 *             if unable to dispatch this event
	 */

	public void dispatchEvent(CallEvent event) throws TelephonyServiceException{
		
		if(event == null)
			ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.null_parameter));
		
		// An event without a type is reported as invalid before any listener sees it.
		if(event.getEventType() == null)
			ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.invalid_event_type));
		
		if(!_listeners.isEmpty()){
			// The ListenerList hands out a snapshot array. Listeners added or removed by a
			// callback during dispatch do not change this round.
			Object[] listeners = _listeners.getListeners(); 
			for(int i=0; i < listeners.length; i++){
				// Every Throwable from one listener is logged and then dropped, so the remaining
				// listeners are still called and nothing reaches the caller.
				try{					
					((CallListener)listeners[i]).processCallEvent(event);
				}catch(Throwable e){
					if(logger.isLoggable(Level.WARNING)){
			    		logger.log(Level.WARNING, e.getMessage(), e);
					}
				}
			}
		}
	}
	
	/**
	 * Return a list of all existing listeners. Returned list can be an
	 * empty one if no listeners found.
	 * 
	 * @return a list of all existing listeners
	 */

	public List getListeners() {
		// The returned list is a new copy, so changing it does not add or remove registrations.
		List list = new ArrayList();
		Object[] arr = _listeners.getListeners();
		for(int i=0; i<arr.length; i++){
			list.add(arr[i]);
		}
		return list;
	}
	

	/**
	 * Remove call listener
	 *
	 * @param callListener
	 *            the listener
	 */

	public void removeListener(CallListener callListener) {	
		if(callListener == null)
			ExceptionThrower.throwRuntimeException(new InvalidParameterException(Errors.null_parameter));
		
		_listeners.remove(callListener);
	}
	

	/**
	 * Remove all listeners
	 */

	public void removeAllListeners() {
		_listeners.clear();
	}
}
