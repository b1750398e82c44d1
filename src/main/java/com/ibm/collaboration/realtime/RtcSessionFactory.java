/*
 * Resolves a ProtocolSessionFactory from a protocol id, then hands sign-in info lookup and session
 * creation to it. Both public methods use the same resolution. An RtcLoader installed in
 * RtcLoaderManager takes precedence; only without one is a built-in factory class instantiated by
 * reflection. Nothing is cached, so each call resolves the factory again.
 */
package com.ibm.collaboration.realtime;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RtcSessionFactory provides ways to obtain RtcSession objects.
 * <p>
 * It is designed for applications that want to control RtcSession
 * creation
 */
public class RtcSessionFactory {

	/**
	 * These classes are loaded by name at run time, so they must be on the classpath and have a
	 * public no-argument constructor.
	 */
	private static final String ST_FACTORY_CLASS_NAME = "com.ibm.collaboration.realtime.internal.sametime.STRtcSessionFactory";
	private static final String SIP_FACTORY_CLASS_NAME = "com.ibm.collaboration.realtime.internal.sip.SIPRtcSessionFactory";
	
	private static final Logger _logger = Logger.getLogger(RtcSessionFactory.class.getName());
	
	/**
	 * Get the sign in information of the protocol requested
	 */
    public static SigninInfo getSigninInfo(String protocolId) {
        return getProtocolSessionFactory(protocolId).getSigninInfo();
    }
	
	/**
     * Create an RTC session with the given signin info
     */
	public static RtcSession createRtcSession(SigninInfo signinInfo) {
        ProtocolSessionFactory pf = getProtocolSessionFactory(signinInfo.getProtocolId());
		return pf.createRtcSession(signinInfo);
	}
	
	private static ProtocolSessionFactory getProtocolSessionFactory(String protocolId) {
		ProtocolSessionFactory factory = null;
		
		RtcLoader loader = RtcLoaderManager.getLoader();
		if(loader != null){
			try {
				// The search key is null and the protocol id travels as the extension. A thrown
				// AmbiguousLoadException leaves factory null.
				factory = (ProtocolSessionFactory) loader.load(RtcLoader.SESSION_FACTORY,null, protocolId);
			} catch (AmbiguousLoadException e) {
					
			}
			if (factory == null) {
				_logger.logp(Level.SEVERE,RtcSessionFactory.class.getName(),"createRtcSession","Loader returned null factory");
			}
						
		} else {
            factory = createFactory(getFactoryClassName(protocolId));
		}
		return factory;
		
	}

    private static String getFactoryClassName(String protocolId) {
        // The match is case-sensitive: "Sametime" selects the Sametime factory, while "SIP",
        // "sametime" or any other id falls through to the SIP factory.
        if (protocolId.equals(SigninInfo.SAMETIME_PROTOCOL_ID)) {
            return ST_FACTORY_CLASS_NAME; 
        } else {
            return SIP_FACTORY_CLASS_NAME;
        }        
    }
	
	private static ProtocolSessionFactory  createFactory(String className) {
		ProtocolSessionFactory factory = null;
		try {
			// instantiate through the public no-argument constructor
			factory = (ProtocolSessionFactory) Class.forName(className).getConstructor((Class[]) null).newInstance((Object[]) null);
		} catch (Exception e) {
			// Any reflective failure is logged, and the method returns a null factory.
			_logger.logp(Level.SEVERE, RtcSessionFactory.class.getName(), "createFactory", "", e);
		}
		_logger.exiting( RtcSessionFactory.class.getName(), "createSession", "create new Session instance");
		return factory;
	}


}
