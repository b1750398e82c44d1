package com.ibm.collaboration.realtime;

import java.util.EventObject;

/**
 * The base class for all Self related events.
 * 
 */
public class SelfEvent extends EventObject{

	private static final long serialVersionUID = 1L;
	/**
	 * The constructor stores self without a null check. A null source, by contrast, is rejected by
	 * EventObject with IllegalArgumentException.
	 */
	protected Self _self;
	
	 /**
     * Create a SelfEvent.
     *
     * @param source the object on which the Event initially occurred.
     * @param self the Self whose status changed
     */
    public SelfEvent(Object source, Self self) {
        super(source);
        _self = self;
    }
    
    /**
     * Gets the Self object that status changed on.
     * @return the Self object that status changed on.
     */
    public Self getSelf() {
    	return _self;
    }
    
}
