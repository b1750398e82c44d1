package com.ibm.ice.api;

/**
 * Defines the different keys of properties in the {@link java.util.Properties}.
 * on the caller's side
 */
public class PropertyKey 
{
		// The property is to see whether or not we allocate on the TURN server ipv6 addresses 
		public final static String ALLOCATE_IPV6_ON_TURN = "ibm.allocateIpv6OnTurnServer";
		
		/**
		 * A compile-time constant, so its value is inlined into the classes that reference it;
		 * changing it requires recompiling them.
		 */
		public final static boolean ALLOCATE_IPV6_ON_TURN_DEFAULT = false; // default value for allocate ipv6
		
		// STRING for get property for holding default for waiting time before conclude the Ice to complete. 
		// Wait time is measured between the time the first connection is set as default
		// and re-calculation of the default due to received connectiv-check from the remotepeer or response to our connectivity-check
		public final static String WAIT_BEFORE_CONCLUDE_STR = "ice.waitBeforeConcludeIce"; 
		
		/**
		 * Public, static and not final, so any code can change this shared default for every
		 * session that reads it afterwards.
		 */
		public static int s_waitBeforeConcludeDefault = 2000 ; 
}
