/*
 * Coordinates the ICE work for a group of media sessions. init or initLite creates fresh local
 * credentials and registers them with ICEPasswordsManager. It also builds a new IceWorkScheduler
 * for the session. setRemoteCredentials then registers the session with ConnectionsEngine under a
 * "local:remote" key. Each media session reports back twice: mediaSessionCreated counts it and
 * maps its host candidate addresses to it, and mediaSessionReady decides Succeeded or Failed once
 * every session has reported. Incoming stray or waiting connectivity checks are routed to a media
 * session by their local address. closeIceSession tears everything down and returns pooled
 * objects, and cleanIceSession resets the fields so a pooled instance can be reused.
 */
package com.ibm.ice.impl;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.IceSession;
import com.ibm.ice.api.IceSessionListener;
import com.ibm.ice.api.IceSupportMode;
import com.ibm.ice.api.MediaSession;
import com.ibm.ice.api.MediaSessionListener;
import com.ibm.ice.candidates.LocalCandidate;
import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.pairs.CheckListState;
import com.ibm.ice.pairs.Pair;
import com.ibm.ice.pairs.WaitingConnectivityCheck;
import com.ibm.stun.utils.AuthenticationManager;
import com.ibm.utils.Configuration;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an implementation of the ICE session described in the RFC
 * 
 * 
 */
public class IceSessionImpl implements IceSession
{
  /**
   * Shared by all instances; log text is built only after checking that the level is enabled, so
   * disabled levels cost no string building.
   */
  private static Logger _logger = Logger.getLogger( IceSessionImpl.class.getName() );

  /**
   * The state of the IceSession
   * 
   */
  public enum IceSessionState
  {
    /**
     * The session starts as In_Progress and is set back to it by cleanIceSession. Only
     * mediaSessionReady sets Succeeded or Failed, and only closeIceSession sets Closed.
     */
    In_Progress , Succeeded , Failed , Closed;
  }

  /**
   *  The state of the IceSession
   */
  IceSessionState _state = IceSessionState.In_Progress;

  /**
   * The user name of the IceSession. This name should be use when the remote side wants to send STUN packets to this
   * IceSession
   */
  private String _localAuthenticationUserName = null;

  /**
   * The password of the IceSession, should be use as the Integritiy
   */
  private String _locaAuthenticationPassword = null;

  /**
   * The media sessions in the IceSession
   */
  private List<MediaSessionImpl> _mediaSessions = null;

  /**
   * The number of the MediaSessions that were USERFUL in the IceSession.
   * 
   * USEFUL means that the componentIds were agreed between local and remote sides. If the componentId is not used, then
   * the MediaSession is Not USEFUL
   */

  private int _allMediaSessionsReadyToUse = 0;

  /**
   * Schedule work (checkList work and allocation WORK)
   */
  private IceWorkScheduler _workScheduler = null;

  /**
   * The listener of the <code>IceSessionImpl</code>
   */
  private IceSessionListener _iceSessionlistener = null;

  /**
   * The mediaSession mapping using the local address Key : InetSocketAddress of one of the local candidates in the
   * MediaSession. Value : the MediaSession.
   * 
   */
  private HashMap<InetSocketAddress, MediaSessionImpl> _meidaSessionsByInetAddress = null;

  /**
   * Number of the created MediaSessions using mediaSessionCreated method
   */
  private int _createdMediaSessions = 0;

  /**
   * Waiting Connections. This connections were received on the remote side, but the local side was wasn't ready to
   * handle them
   */
  private List<WaitingConnectivityCheck> _waitingConnChecks = new Vector<WaitingConnectivityCheck>( 3 );

  /**
   * The IceSession Id
   */
  private String _myId = null;

  /**
   * The remote password is used for the Local - Remote connections
   */
  private String _remotePassword = null;
  
  /**
   * Holds "remoteUsername:localUsername", built in setRemoteCredentials and returned by
   * getLocalAuthenticationInfo; null until remote credentials arrive.
   */
  private String _remoteLocalAuthenticationInfo = null;
  /**
   * Holds "localUsername:remoteUsername", the key under which this session is registered with
   * ConnectionsEngine and later removed from it and from ICEPasswordsManager.
   */
  private String _localRemoteAuthenticationInfo = null;


  /**
   * The ICE support mode of the local side: Full or Lite
   * 
   * Lite - means that local side doesn't support the ICE mechanism and it also means that no candidates from the peer
   * ICE.
   * 
   * The local IceMode also determine what local candidate list should be in the provider MediaSession.
   */
  private IceSupportMode _localIceMode = IceSupportMode.Full;

  /**
   * The local address of the relevant IPV4 or IPV6 network interface card. Used when we are working in Lite mode.
   */
  private InetAddress _localAddress = null;

  /**
   * Buffer size used for sending.
   */
  private int _sendBufferSize = Configuration.getInstance().getSendBufferSize();

  /**
   * Buffer size used for receiving.
   */
  private int _receiveBufferSize = Configuration.getInstance().getReceiveBufferSize();
  

  /**
   * Full-mode style setup: the TURN argument is only handed to Configuration and logged.
   * initIceSession runs first, so credentials and the scheduler exist before the mode is recorded.
   */
  public void init(IceSessionListener listener ,  IceSupportMode iceMode ,
      InetSocketAddress turnServerDeprecated ,Properties  properties
     )
  {
    initIceSession( listener , properties , turnServerDeprecated );
    _localIceMode = iceMode;

    if( _logger.isLoggable( Level.INFO ) )
    {
      StringBuffer buff = new StringBuffer();
      buff.append( "New IceSession created = " );
      buff.append( toString() );
      buff.append( " ICE mode = " );
      buff.append( _localIceMode );
      buff.append( " turn server argument = " );
      buff.append( turnServerDeprecated );
      _logger.info( buff.toString() );
    }
  }

  /**
   * Lite-mode setup: no TURN argument is passed, and the given local address is kept for
   * getLocalAddress, which otherwise returns null.
   */
  public void initLite(IceSessionListener listener ,  InetAddress localAddress, Properties properties )
  {
    initIceSession( listener, properties , null );
    _localIceMode = IceSupportMode.Lite;
    _localAddress = localAddress;

    if( _logger.isLoggable( Level.INFO ) )
    {
      StringBuffer buff = new StringBuffer();
      buff.append( "New IceSession created = " );
      buff.append( toString() );
      buff.append( " ICE mode = " );
      buff.append( _localIceMode );
      buff.append( " Local Address = " );
      buff.append( _localAddress );
      _logger.info( buff.toString() );
    }
  }

  /**
   * Creates a new scheduler, address map and waiting list on every call, replacing the nulls left
   * by cleanIceSession. A pooled instance therefore must pass through init or initLite before any
   * other method.
   */
  private void initIceSession(IceSessionListener listener, Properties properties, InetSocketAddress deprecatedTurnServerArg)
  {
    _workScheduler = new IceWorkScheduler();
    _meidaSessionsByInetAddress = new HashMap<InetSocketAddress , MediaSessionImpl>();
    _waitingConnChecks = new Vector<WaitingConnectivityCheck>(3);

    // Credentials are generated fresh for each session, so a reused pooled object never keeps the
    // username of its previous life.
    _localAuthenticationUserName = AuthenticationManager.instance().generateUsername();
    _locaAuthenticationPassword = AuthenticationManager.instance().generatePassword();

    _iceSessionlistener = listener;

    // Optional : override settings from configuration
    Configuration.getInstance().setup( properties );
    // If the Configuration class loaded at runtime has no setDeprecatedTurnServerArg method, the
    // JVM throws NoSuchMethodError; it is caught so the argument is simply ignored.
    try {
      Configuration.getInstance().setDeprecatedTurnServerArg( deprecatedTurnServerArg );
    }
    catch (NoSuchMethodError e) {
       if( _logger.isLoggable( Level.FINE ) )
      {
        _logger.fine( "Ignore TurnServerArg value" );
      }
    }
    // The local username is registered with no remote username yet; setRemoteCredentials registers
    // it again once the remote username is known.
    ICEPasswordsManager.getInstance().set(_localAuthenticationUserName, null, _locaAuthenticationPassword);
    
  }

  
  /**
   * Ignored after close. Example: remote username "R" and local username "L" give
   * _remoteLocalAuthenticationInfo "R:L" and _localRemoteAuthenticationInfo "L:R".
   */
  public void setRemoteCredentials(String remoteUsername , String remotePassword)
  {
    if (_state == IceSessionState.Closed) {
        if( _logger.isLoggable( Level.INFO ) )
        {
          _logger.info( toString() + " This IceSession was closed." );
        }
        return;
      }
    
    if( _logger.isLoggable( Level.INFO ) )
        {
          _logger.info( toString() + " setRemoteCredentials. remoteUsername = " 
              + remoteUsername );
        }
    _remotePassword = remotePassword;
    
    StringBuffer buff = new StringBuffer();
    buff.append( remoteUsername );
    buff.append( ":" );
    buff.append( _localAuthenticationUserName );
    
    _remoteLocalAuthenticationInfo = buff.toString();
    
    ICEPasswordsManager.getInstance().set(_localAuthenticationUserName, remoteUsername, _locaAuthenticationPassword);
    buff = new StringBuffer();
    buff.append( _localAuthenticationUserName );
    buff.append( ":" );
    buff.append( remoteUsername );
    
    _localRemoteAuthenticationInfo = buff.toString();
    // The "L:R" string is the lookup key; closeIceSession removes the session using this same
    // field.
    ConnectionsEngine.getInstance().setIceSession( this , _localRemoteAuthenticationInfo );
    
    
  }

  public IceSupportMode getLocalIceMode()
  {
    return _localIceMode;
  }

  /**
   * Takes the instance from PoolsMgr. The last init argument is true only for the first media
   * session of this IceSession, because _mediaSessions is still null until addMediaSession runs
   * just below.
   */
  public MediaSession createMediaSession(String mSessionName , MediaSessionListener lstr , int[] componenets , int[] ports , boolean enableLocalIPV6)
  {
    if (_state == IceSessionState.Closed) {
        if( _logger.isLoggable( Level.INFO ) )
        {
          _logger.info( toString() + " This IceSession was closed." );
        }
        return null;
      }
    
    MediaSessionImpl session = PoolsMgr.getInstance().getNewMediaSession();
    session.init( mSessionName , lstr , componenets , ports , this , enableLocalIPV6 , _mediaSessions == null );
    addMediaSession( session );
    return session;
  }

  /**
   * Same flow as the pooled variant but with remote candidates and remote ICE mode supplied up
   * front; the instance is constructed directly instead of taken from PoolsMgr.
   */
  public MediaSession createMediaSession(String mSessionName , MediaSessionListener lstr , int[] componenets , int[] ports , List<ICandidate> remoteCandidates , IceSupportMode remoteIceMode , boolean enableLocalIPV6)
  {
    if (_state == IceSessionState.Closed) {
        if( _logger.isLoggable( Level.INFO ) )
        {
          _logger.info( toString() + " This IceSession was closed." );
        }
        return null;
      }
    
    MediaSessionImpl session = new MediaSessionImpl();
    session.init( mSessionName , lstr , componenets , ports , remoteCandidates, remoteIceMode, this , enableLocalIPV6 , _mediaSessions == null );

    addMediaSession( session );
    return session;
  }

  /**
   * Starts every media session in creation order. When none were created it only logs and returns.
   */
  public void startSession()
  {
    if( _mediaSessions == null )
    {
      if( _logger.isLoggable( Level.INFO ) )
      {
        _logger.info( toString() + " No MediaSessions in ths IceSession" );
      }
      return;
    }
    
    for( MediaSessionImpl mSession : _mediaSessions )
    {
      mSession.startMS();
    }
  }

  /**
   * The list is created lazily, so a null _mediaSessions means no media session was added yet;
   * createMediaSession relies on this to flag the first one.
   */
  private void addMediaSession(MediaSessionImpl session)
  {
    if( _logger.isLoggable( Level.FINE ) )
    {
      _logger.fine( toString() + " Adding new session to the sessions list = " + session );
    }

    if( _mediaSessions == null )
    {
      _mediaSessions = new Vector<MediaSessionImpl>();
    }

    _mediaSessions.add( session );
  }

  public String getLocalPassword()
  {
    if (_state == IceSessionState.Closed) {
        if( _logger.isLoggable( Level.INFO ) )
        {
          _logger.info( toString() + " This IceSession was closed." );
        }
        return null;
      }
    return _locaAuthenticationPassword;
  }

  public String getLocalUserName()
  {
    if (_state == IceSessionState.Closed) {
        if( _logger.isLoggable( Level.INFO ) )
        {
          _logger.info( toString() + " This IceSession was closed." );
        }
        return null;
      }
    return _localAuthenticationUserName;
  }

  public synchronized void restartIceSession(MediaSession mediaSession)
  {
  }

  /**
   * Passes the unfrozen foundation to every other media session, skipping the source by identity.
   * The call is ignored once the session has left In_Progress.
   */
  public synchronized void unfreezeFoundation(MediaSessionImpl mediaSession ,  long foundation)
  {

    if( _state != IceSessionState.In_Progress )
    {
      if( _logger.isLoggable( Level.FINE ) )
      {
        _logger.fine( toString() + " This ICE session was already completed. " + toString() );
      }
      return;
    }

    if( _logger.isLoggable( Level.FINE ) )
    {
      _logger.fine( toString() + " Unfreeze foundation = " + foundation + " source mediaSession = " + mediaSession );
    }

    for( MediaSessionImpl mSession : _mediaSessions )
    {
      if( mSession != mediaSession )
      {
        mSession.unfreezeFoundation( foundation );
      }
    }
  }

  /**
   * Called back once per media session after its local candidates exist; the listener is told the
   * session started only when every requested media session has reported.
   */
  public synchronized void mediaSessionCreated(MediaSessionImpl session)
  {
    if( _state != IceSessionState.In_Progress )
    {
      if( _logger.isLoggable( Level.FINE ) )
      {
        _logger.fine( toString() + " This ICE session was already completed. " + toString() );
      }
      return;
    }
    
    // This count is compared with _mediaSessions.size(), so the list must already hold every media
    // session before the last of these callbacks arrives.
    _createdMediaSessions++;
    if( _logger.isLoggable( Level.INFO ) )
    {
      StringBuffer buff = new StringBuffer();
      buff.append( toString() );
      buff.append( " mediaSessionCreated = " );
      buff.append( session );
      buff.append( " createdMediaSessions = " );
      buff.append( _createdMediaSessions );
      buff.append( " asked MediaSessions = " );
      buff.append( _mediaSessions.size() );
      _logger.info( buff.toString() );
    }

    // Only host candidates are indexed by their socket address; a later entry for the same address
    // overwrites an earlier one in the HashMap.
    List<LocalCandidate> lcandidates = session.getLocalCandidateList();

    for( LocalCandidate lcandidate : lcandidates )
    {
      if( lcandidate.getCandidateType() == CandidateType.host )
      {
        if( _logger.isLoggable( Level.FINE ) )
        {
          StringBuffer buff = new StringBuffer();
          buff.append( "InetSocketAddress" );
          buff.append( lcandidate.getAddress() );
          buff.append( " Media Session" );
          buff.append( session );
          
          _logger.fine( buff.toString() );
        }

        _meidaSessionsByInetAddress.put( lcandidate.getAddress() , session );
      }
    }

    // Example: with two media sessions the first call leaves the count at 1 and does nothing more;
    // the second call brings it to 2 and fires iceSessionStarted.
    if( _createdMediaSessions == _mediaSessions.size() )
    {
      // Start the Ice over the media level
      _iceSessionlistener.iceSessionStarted( _mediaSessions , this );
    }
  }

  /**
   * Starts checks only on the first media session; the others are started from mediaSessionReady
   * when they are still Frozen. At least one media session must exist, otherwise get(0) fails.
   */
  public void startIceProcess()
  {
    if (_state == IceSessionState.Closed) {
        if( _logger.isLoggable( Level.INFO ) )
        {
          _logger.info( toString() + " This IceSession was closed." );
        }
        return;
      }
    
    MediaSessionImpl session = _mediaSessions.get( 0 );
    if( _logger.isLoggable( Level.INFO ) )
    {
      _logger.info( toString() + " Start IceChecking for first mediaSession = " + session );
    }
    session.startIceProcess();
  }

  /**
   * Called when a media session finishes checking. When created is true, non-default buffer sizes
   * are applied to it. After the last expected call the overall outcome is fixed.
   */
  public synchronized void mediaSessionReady(MediaSessionImpl session , boolean created)
  {
    if( _logger.isLoggable( Level.INFO ) )
    {
      _logger.info( toString() + " mediaSessionReady = " + session + " Created = " + created );
    }
    
    if( _state != IceSessionState.In_Progress )
    {
      if( _logger.isLoggable( Level.FINE ) )
      {
        _logger.fine( toString() + " This ICE session was already completed. " + toString() );
      }
      return;
    }
    
    // Every call is counted, so a media session reporting twice counts twice toward the total.
    _allMediaSessionsReadyToUse++;
    if( created )
    {
      // Sizes equal to the Configuration defaults are skipped, so only values changed through
      // configuration or the setters are pushed to the sockets.
      if( _receiveBufferSize != Configuration.s_receiveBufferSizeDefault )
      {
        session.setReceiveBufferSize( _receiveBufferSize );
      }
      if( _sendBufferSize != Configuration.s_sendBufferSizeDefault )
      {
        session.setSendBufferSize( _sendBufferSize );
      }
    }


    // Example: with three media sessions, the third report triggers this check. If any engine is
    // not Completed (say one is Running), the state becomes Failed; otherwise it becomes
    // Succeeded.
    if( _allMediaSessionsReadyToUse == _mediaSessions.size() )
    {
      for( MediaSessionImpl mediaSession : _mediaSessions )
      {
        if( mediaSession.getIceEngine().getState() != CheckListState.Completed )
        {
          _state = IceSessionState.Failed;
          break;
        }
      }
      if( _state != IceSessionState.Failed )
      {
        _state = IceSessionState.Succeeded;
      }
      
      if( _logger.isLoggable( Level.FINE ) )
      {
        _logger
            .fine( toString() + " All sessions were finished ICE Checking mechanism. IceSession state = " + _state );
      }
      return;
    }

    // Find the MediaSessions in Frozen state and get them rolling
    for( MediaSessionImpl mediaSession : _mediaSessions )
    {
      if( _logger.isLoggable( Level.FINE ) )
      {
        _logger.fine( toString() + " Found MediaSession in state = " + mediaSession.toString() + " "
            + mediaSession.getIceEngine().getState() );
      }
      // While some sessions are still pending, any engine still Frozen is started here, so later
      // media sessions begin checking after an earlier one reports ready.
      if( mediaSession.getIceEngine().getState() == CheckListState.Frozen )
      {
        mediaSession.startIceProcess();
      }
    }
  }

  /**
   * Replaces the stored list as a whole rather than appending; getWaitingConnections later drains
   * matching entries from it.
   */
  public void onWaitingConnections(List<WaitingConnectivityCheck> waitingConnecitvityChecks)
  {
    if( _logger.isLoggable( Level.FINE ) )
    {
      _logger.fine( toString() + " Waiting connections received." );
    }
    _waitingConnChecks = waitingConnecitvityChecks;
  }

  /**
   * Routes the check through the host candidate map filled in mediaSessionCreated; a check whose
   * local address is not a known host candidate is logged at SEVERE and dropped.
   */
  public void onStrayConnectivityCheck(IceConnection iceConnection , int priority , boolean useCandidate ,
      boolean isControlling , boolean isControlled , long tieBreaker)
  {
    if( _logger.isLoggable( Level.FINE ) )
    {
      _logger.fine( toString() + "IceConnection = " + iceConnection );
    }
    MediaSessionImpl mediaSession = _meidaSessionsByInetAddress.get( iceConnection.getLocalAddress() );
    
    if ( mediaSession == null) {
          if( _logger.isLoggable( Level.SEVERE ) )
          {
            _logger.severe( toString() + " Failed to find mediaSession for address = " + iceConnection.getLocalAddress() );
          }
          return;
    }
    
   
    mediaSession.onStrayConnectivityCheck( iceConnection , priority , useCandidate , isControlling , isControlled ,
        tieBreaker );
  }


  /**
   * The new size is kept for media sessions reported later through mediaSessionReady and is pushed
   * to every existing media session right away.
   */
  public void setSendSocketBufferSize( int size )
  {
    _sendBufferSize  = size; 
    if( _logger.isLoggable( Level.INFO ) )
    {
      StringBuffer buff = new StringBuffer();
      buff.append( "New send Buffer size = ");
      buff.append( _sendBufferSize );
      buff.append( " For IceSession " );
      buff.append( toString() );
      _logger.info( buff.toString() );
    }

    if( _mediaSessions != null )
    {
      for( MediaSessionImpl mSession : _mediaSessions )
      {
        mSession.setSendBufferSize( size );
      }

    }
  }

  /**
   * Same pattern as the send size: it is stored for later media sessions and applied at once to
   * existing ones.
   */
  public void setReceiveSocketBufferSize( int size )
  {
    _receiveBufferSize = size;
    if( _logger.isLoggable( Level.INFO ) )
    {
      StringBuffer buff = new StringBuffer();
      buff.append( "New receive Buffer size = ");
      buff.append( _receiveBufferSize );
      buff.append( " For IceSession " );
      buff.append( toString() );
      _logger.info( buff.toString() );
    }

    if( _mediaSessions != null )
    {
      for( MediaSessionImpl mSession : _mediaSessions )
      {
        mSession.setReceiveBufferSize(size);
      }

    }
  }

  /**
   * Removes and returns the waiting checks whose local address maps to the given media session,
   * using the iterator's remove so the list can shrink during the loop. Returns null, not an empty
   * list, when none match.
   */
  public List<WaitingConnectivityCheck> getWaitingConnections(MediaSessionImpl impl)
  {
    List<WaitingConnectivityCheck> waitings = null;
    Iterator<WaitingConnectivityCheck> iter = _waitingConnChecks.iterator();
    while( iter.hasNext() )
    {
      WaitingConnectivityCheck connection = iter.next();
      MediaSessionImpl mSession = _meidaSessionsByInetAddress.get( connection.getIceConnection().getLocalAddress() );

      if( mSession == impl )
      {
        if( waitings == null )
        {
          waitings = new Vector<WaitingConnectivityCheck>();
        }
        
        waitings.add( connection );
        iter.remove();
      }
    }

    return waitings;

  }

  @Override
  public String toString()
  {
    // The id is the hash code as decimal text, cached on first use; cleanIceSession clears it.
    if( _myId == null )
    {
      _myId = Integer.toString( hashCode() );
    }
    return _myId;
  }

  /**
   * Returns every field to its starting value so a pooled instance can be handed out again. The
   * send and receive buffer sizes are not reset and carry over to the next use.
   */
  void cleanIceSession()
  {
    if( _logger.isLoggable( Level.INFO ) )
    {
      _logger
          .info( "Cleaning the IceSession = " + toString() );
    }
    
    _state = IceSessionState.In_Progress;
    _localAuthenticationUserName = null;
    _localAddress = null;
    _locaAuthenticationPassword = null;
    _mediaSessions = null;
    _allMediaSessionsReadyToUse = 0;
    _workScheduler = null;
    _iceSessionlistener = null;
    _meidaSessionsByInetAddress = null;

    _createdMediaSessions = 0;
    _waitingConnChecks = null;
    _myId = null;
    _remotePassword = null;
    _remoteLocalAuthenticationInfo = null;
    _localRemoteAuthenticationInfo = null;

    _localIceMode = IceSupportMode.Full;
    
  }

  public IceWorkScheduler getWorkScheduler()
  {
    return _workScheduler;
  }

  /**
   * Returns the live internal list, which is null before the first media session is created.
   */
  public List<? extends MediaSession> getAllMediaSessions()
  {
    return _mediaSessions;
  }

  /**
   * Media sessions are optional here. Cleanup runs in order: stop the scheduler,
   * close media sessions, deregister credentials, then return pairs, media sessions and finally
   * this object to the pools.
   */
  public void closeIceSession()
  {
    // A second close only logs and returns.
    if (_state == IceSessionState.Closed) {
        if( _logger.isLoggable( Level.INFO ) )
        {
          _logger.info( toString() + " This IceSession was alredy closed." );
        }
        return;
      }
    
    if( _logger.isLoggable( Level.INFO ) )
    {
      _logger.info( "Close IceSession = " + this );
    }

    // The state is marked Closed before any teardown, so the Closed guards in the public methods
    // reject calls made during cleanup.
    _state = IceSessionState.Closed;

    // Cancelling the scheduler first stops further timer ticks from running check work on media
    // sessions that are about to be closed.
    _workScheduler.stopWorkScheduler();

    // An empty Vector stands in when no media session exists, so both loops below simply do
    // nothing.
    List<MediaSessionImpl> sessions = _mediaSessions != null ? _mediaSessions : new Vector<MediaSessionImpl>();
    for( MediaSessionImpl mSession : sessions )
    {
      mSession.close();
    }

    ConnectionsEngine.getInstance().removeIceSession( _localRemoteAuthenticationInfo );
    ICEPasswordsManager.getInstance().removeIceSession( _localAuthenticationUserName, _localRemoteAuthenticationInfo );
    
    for( MediaSessionImpl ms : sessions )
    {
      // Each component's selected pair goes back to the pool before its media session is returned.
      for( Integer componentId : ms.getSelectedPairs().keySet() )
      {
        Pair p = ms.getSelectedPairs().get( componentId );
        PoolsMgr.getInstance().returnPair( p );
      }
      PoolsMgr.getInstance().returnMediaSession( ms );
    }

    // The session returns itself to the pool last, after all of its fields have been used for
    // cleanup.
    PoolsMgr.getInstance().returnIceSession( this );
  }

  public IceSessionState getState()
  {
    return _state;
  }

  public String getRemotePassword()
  {
    return _remotePassword;
  }


  /**
   * Returns the "remoteUsername:localUsername" string, or null before setRemoteCredentials.
   */
  public String getLocalAuthenticationInfo()
  {
    return _remoteLocalAuthenticationInfo;
  }


  public InetAddress getLocalAddress()
  {
    return _localAddress;
  }
}
