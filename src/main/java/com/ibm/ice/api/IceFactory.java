package com.ibm.ice.api;

import com.ibm.ice.candidates.RemoteCandidate;
import com.ibm.ice.impl.IceSessionImpl;
import com.ibm.ice.impl.PoolsMgr;
import com.ibm.utils.TransportType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Factory class to create an {@link IceSession} or {@link ICandidate}.
 */
public class IceFactory
{
	private static Logger _logger = Logger.getLogger(IceFactory.class.getName());
	private static String VERSION = "8.5.2.1.11";
	/**
	 * Created eagerly when the class loads, so the version is logged once, the first time the
	 * factory is used.
	 */
	private static IceFactory c_iceSessionFactory = new IceFactory();

	/**
	 * Private constructor that prints the {@link IceFactory} version.
	 */
	private IceFactory() 
	{
		// The guard skips building the message string when INFO logging is off.
		if (_logger.isLoggable(Level.INFO))
		{
			_logger.info("IceSDK Version = " + VERSION);
		}
	}
	
	/**
	 * Get instance of {@link IceFactory}. 
	 * @return {@link IceFactory}.
	 */
	public static final IceFactory getInstance()
	{
		return c_iceSessionFactory;
	}

	/**
	 * creates an {@link IceSession}
	 * @param listener is an interface to receive the different ICE events (see {@link IceSessionListener}).
	 * @param localIceMode the local ICE mode (see {@link IceSupportMode}).
	 * @param turnServer the TURN server IP address, may be null if TURN is not needed.
	 * @param properties Parameterization of the Ice session. 
	 * @return {@link IceSession}
	 */
	public IceSession createIceSession(IceSessionListener listener, IceSupportMode localIceMode, InetSocketAddress turnServer, Properties properties)
	{
		// The session comes from the shared pool rather than a constructor. The cast throws
		// ClassCastException if the pool ever hands out another IceSession implementation. init
		// must run before the session reaches the caller.
		IceSession iSession = PoolsMgr.getInstance().getNewIceSession();
		((IceSessionImpl)iSession).init(listener, localIceMode, turnServer, properties);

		return iSession;
	}
	
	/**
	 * creates an {@link IceSession} with support of ice-lite. 
	 * ICE Lite describes how peers should interact with STUN, TURN, and NAT
	 *  servers that are on the public Internet.  It is simpler than ICE
	 *   [RFC5245] since each of these servers has publicly facing IPv4 and IPv6
	 *   addresses, therefore removing the need for TURN extensions and
	 *   significantly reducing the configuration burden.
	 * IceSupportMode (the ICE implementation mode) in ice-lite should perform only the following limited subset of
	 *    ICE [RFC5245]:
	 *   o  The agent responds correctly to STUN binding requests in the
	 *      manner described below.
	 * 
	 *   o  Candidates provided to the remote agent are a single host local
	 *      candidate per family.
	 * 
	 *   o  There is no need to send binding requests or parse responses as
	 *      there is never any need to initiate an ICE check from an ice-lite
	 *      agent (since a full agent will always be controlling).
	 * 
	 *   o  No TURN extensions for ICE are required as the host candidates
	 *      are publicly routable.
	 * 
	 *   o  There is never any requirement to generate the next-state offer if
	 *      remote-candidates are received as there are no connectivity checks.
	 * 
	 * @param listener is an interface to receive the different ICE events (see {@link IceSessionListener}).
	 * @param localAddress IP address of the local interface.
	 * @param properties Parameterization of the Ice session. 
	 * @return {@link IceSession}
	 */
	public IceSession createIceSessionLite(IceSessionListener listener, InetAddress localAddress, Properties properties)
	{
		// Same pooled session as the full variant, but initLite takes no ICE mode and no TURN
		// server; the local address is the only interface used for gathering.
		IceSession iSession = PoolsMgr.getInstance().getNewIceSession();
		((IceSessionImpl)iSession).initLite(listener, localAddress, properties);

		return iSession;
	}


	/**
	 * creates {@link ICandidate}.
	 * @param address IP address.
	 * @param protocol transport type.
	 * @param componentId component id.
	 * @param priority priority.
	 * @param foundation foundation.
	 * @param candidateType type of the candidate (see {@link CandidateType}).
	 * @return {@link ICandidate}.
	 */
	public ICandidate createRemoteCandidate(InetSocketAddress address,
											TransportType protocol,
											int componentId,
											long priority,
											int foundation,
											CandidateType candidateType)
	{
		// Pooled candidate; init sets every field the caller supplies, so nothing from an earlier
		// use shows through those fields.
		RemoteCandidate remoteCandidate = PoolsMgr.getInstance().getNewRemoteCandidate();
		remoteCandidate.init(address, protocol, componentId, priority, foundation, candidateType);
		return remoteCandidate;
	}
	
	/**
	 * creates {@link ICandidate}.
	 * @param address IP address.
	 * @param protocol transport type.
	 * @param componentId component id.
	 * @param priority priority.
	 * @param foundation foundation.
	 * @param candidateType type of the candidate (see {@link CandidateType}).
	 * @param relatedAddr IP address of the related candidate - could be null.
	 * @return {@link ICandidate}.
	 */
	public ICandidate createRemoteCandidate(InetSocketAddress address,
											TransportType protocol,
											int componentId,
											long priority, int foundation,
											CandidateType candidateType,
											InetSocketAddress relatedAddr)
	{
		RemoteCandidate remoteCandidate = PoolsMgr.getInstance().getNewRemoteCandidate();
		remoteCandidate.init(address, protocol, componentId, priority, foundation, candidateType, relatedAddr);
		return remoteCandidate;
	}
	
	/**
	 * creates {@link ICandidate}.
	 * @param address IP address.
	 * @param protocol {@link ProtocolType#UDP}, {@link ProtocolType#TCP} or null.
	 * @param componentId component id.
	 * @param priority priority.
	 * @param foundation foundation.
	 * @param candidateType type of the candidate (see {@link CandidateType}).
	 * @return {@link ICandidate}.
	 * @see ProtocolType
	 */
	public ICandidate createRemoteCandidate(InetSocketAddress address,
									   ProtocolType protocol, 
									   int componentId, 
									   long priority, 
									   int foundation, 
									   CandidateType candidateType)
	{
         // Only UDP and TCP are mapped. Any other ProtocolType, or null, leaves transport null,
         // and null is passed on to the TransportType overload.
         TransportType transport = null;
		
        if (protocol == ProtocolType.UDP)
        {
        	transport = TransportType.UDP;
        }
        else if (protocol == ProtocolType.TCP)
        {
        	transport = TransportType.TCP;
        }
        
        // Delegates so that pooling and init stay in one place.
        return createRemoteCandidate(address, transport, componentId, priority, foundation, candidateType);
	}
	
	/**
	 * creates {@link ICandidate}.
	 * @param address IP address.
	 * @param protocol {@link ProtocolType#UDP}, {@link ProtocolType#TCP} or null.
	 * @param componentId component id.
	 * @param priority priority.
	 * @param foundation foundation.
	 * @param candidateType type of the candidate (see {@link CandidateType}).
	 * @param relatedAddr IP address of the related candidate - could be null.
	 * @return {@link ICandidate}.
	 * @see ProtocolType
	 */
	public ICandidate createRemoteCandidate(InetSocketAddress address,
			   ProtocolType protocol, 
			   int componentId, 
			   long priority, 
			   int foundation, 
			   CandidateType candidateType,
			   InetSocketAddress relatedAddr)
	{
		
		TransportType transport = null;
		
		// Same mapping as the overload without a related address: unmapped or null protocol yields
		// a null transport.
		if (protocol == ProtocolType.UDP)
		{
			transport = TransportType.UDP;
		}	
		else if (protocol == ProtocolType.TCP)
		{
			transport = TransportType.TCP;
		}
		
		// relatedAddr is passed through as given, including null.
		return createRemoteCandidate(address, transport, componentId, priority, foundation, candidateType, relatedAddr);
	}
}
