package com.ibm.collaboration.realtime.telephony.softphone.sip;

import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;

/**
 * Event dispatcher class for receiving SIP events from the network and handing
 * the events to multiple listeners.
 * 
 */
public class SIPDispatcher implements SipListener {

  /**
   * Default SIP stack package for creating SIP API objects.
   */
  public static final String DEFAULT_SIP_STACK_PATH = "com.ibm.ws";

  /**
   * Default SIP stack name to use.
   */
  public static final String DEFAULT_SIP_STACK_NAME = "Sametime-Softphone";

  /**
   * Default SIP router class name.
   */
  public static final String DEFAULT_SIP_ROUTER_PATH = Router.class.getName();

  /**
   * Default listening address for incoming SIP messages.
   */
  public static final String DEFAULT_SIP_LISTENING_ADDRESS = "0.0.0.0";

  /**
   * Default listening port for incoming SIP messages.
   */
  public static final String DEFAULT_SIP_LISTENING_PORT = "5090";

  /**
   * Default listening transport for incoming SIP messages.
   */
  public static final String DEFAULT_SIP_LISTENING_TRANSPORTS = "UDP";

  private static final String CNAME = SIPDispatcher.class.getName();

  /** logger for this class */
  private static final Logger LOGGER = Activator.LOGGER;
  private static final Logger SIP_LOGGER = Logger.getLogger(CNAME);

  /**
   * The single instance is created when the class loads, so every static method can use it without
   * a null check.
   */
  private static SIPDispatcher instance = null;
  static {
    synchronized (SIPDispatcher.class) {
      if (instance == null) {
        instance = new SIPDispatcher();
        if (LOGGER.isLoggable(Level.FINE)) {
          // The handler is added only once, at class load, so raising the level later does not
          // create sip.log.
          LoggingUtil.addHandler(SIP_LOGGER, "sip.log");
        }
        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.finest(new StringBuilder("System properties:\n").append(// $NON-NLS-1$
                  LoggingUtil.getPropertiesAsString(System.getProperties()))
                  .toString());
        }
      }
    }
  }

  private SipStack sipStack;
  /**
   * Maps an upper-case transport name such as "UDP" or "TLS" to the provider listening on it.
   */
  private final Map/* <String, SipProvider> */sipProviderMap;
  private HeaderFactory headerFactory = null;
  private MessageFactory messageFactory = null;
  private AddressFactory addressFactory = null;
  private final List/* <SipListener> */listeners;
  private SipURI sipProxyURI = null;

  /**
   * The constructor is private; the only instance is the static one made at class load.
   */
  private SIPDispatcher() {
    sipStack = null;

    // list for holding listeners
    listeners = new Vector(1);

    sipProviderMap = new Hashtable(3);
  }

  /**
   * Start the SIP stack.
   * 
   * @param config the configuration properties for the SIP stack
   */
  private void start(Properties config) {
    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.logp(Level.FINER, CNAME, "start", new StringBuilder("config=")
              .append(LoggingUtil.getPropertiesAsString(config)).toString());// $NON-NLS-1$
    }

    String sipListeningAddress = config.getProperty(
            "sip.listening.address",
            DEFAULT_SIP_LISTENING_ADDRESS);
    // A non-numeric port value throws NumberFormatException here, before the try, so it reaches
    // the caller of init.
    int sipListeningPort = Integer.parseInt(config.getProperty(
            "sip.listening.port", DEFAULT_SIP_LISTENING_PORT));
    String sipListeningTransports = config.getProperty(
            "sip.listening.transports",
            DEFAULT_SIP_LISTENING_TRANSPORTS);

    // The defaults are written into the caller's Properties object, so the caller sees the added
    // keys afterwards.
    if (!config.containsKey("javax.sip.STACK_NAME")) {
      config.setProperty("javax.sip.STACK_NAME",
              DEFAULT_SIP_STACK_NAME);
    }

    if (!config.containsKey("javax.sip.ROUTER_PATH")) {
      config.setProperty("javax.sip.ROUTER_PATH",
              DEFAULT_SIP_ROUTER_PATH);
    }

    try {
      // create SipStack object
      SipFactory sipFactory = SipFactory.getInstance();
      sipFactory.setPathName(config.getProperty(
              "sip.stack.path", DEFAULT_SIP_STACK_PATH));
      if (LOGGER.isLoggable(Level.FINER)) {
        // The handler goes on the logger named after the stack package, for example "com.ibm.ws".
        LoggingUtil.addHandler(
                Logger.getLogger(sipFactory.getPathName()), "sipstack.log"); //$NON-NLS-1$
      }
      sipStack = sipFactory.createSipStack(config);

      headerFactory = sipFactory.createHeaderFactory();
      addressFactory = sipFactory.createAddressFactory();
      messageFactory = sipFactory.createMessageFactory();

      // Ports are tried in steps of two, so TLS can take the odd port beside each even one. With
      // port 5090 and transports "UDP TLS", UDP binds 5090 and TLS binds 5091. The search covers
      // at most 500 starts, from the configured port up to that port plus 998.
      for (int port = sipListeningPort; port < sipListeningPort + 1000; port += 2) {
        // the limit of 1000 keeps the search for a free port bounded
        try {
          StringTokenizer transportTokens = new StringTokenizer(
                  sipListeningTransports);
          while (transportTokens.hasMoreTokens()) {
            String transport = transportTokens.nextToken();

            // This raises the loop variable itself, so every later transport in the same try, and
            // the next step of the search, counts from the raised number.
            if (transport.equalsIgnoreCase("TLS")) {
              // TLS listens on the next port number
              port++;
            }

            // create a ListeningPoint and SipProvider for each transport
            ListeningPoint listeningPoint = sipStack.createListeningPoint(
                    sipListeningAddress, port, transport);
            SipProvider provider = sipStack.createSipProvider(listeningPoint);
            provider.addSipListener(this);
            // Keys are stored in upper case so lookups in getSipProvider match whatever case the
            // configuration used. A repeated transport name replaces the earlier provider.
            sipProviderMap.put(transport.toUpperCase(), provider);
          }
          // This is reached only when every listed transport got a listening point and provider on
          // this port; otherwise the search moves on.
          break;
        } catch (ObjectInUseException e) {
          // listening port in use; try next one
          LOGGER.logp(Level.FINER, CNAME, "start",//$NON-NLS-1$
                  new StringBuilder(String.valueOf(e.getLocalizedMessage())).append(" (port ") // $NON-NLS-1$
                          .append(port).append(')').toString(), e);
        } catch (Throwable e) {
          LOGGER.throwing(CNAME, "start", e);//$NON-NLS-1$
          LOGGER.severe(e.toString());
        }
      }

      // start the sip stack
      sipStack.start();

      if (LOGGER.isLoggable(Level.FINE)) {
        StringBuffer traceBuf = new StringBuffer();
        traceBuf.append(// $NON-NLS-1$
                "Created SipStack:" + sipStack.getClass()) // $NON-NLS-1$
                .append(" config:") //$NON-NLS-1$
                .append(LoggingUtil.getPropertiesAsString(config)).append('\n'); // $NON-NLS-1$
        Iterator itr = sipStack.getSipProviders();
        while (itr.hasNext()) {
          SipProvider sipProvider = (SipProvider) itr.next();
          traceBuf.append("\tSipProvider:").append(sipProvider).append('\n'); //$NON-NLS-1$ // $NON-NLS-2$
          ListeningPoint[] lps = sipProvider.getListeningPoints();
          for (int i = 0; i < lps.length; i++) {
            traceBuf.append("\t\tListeningPoint:").append(lps[i].getIPAddress()) //$NON-NLS-1$
                    .append(':').append(lps[i].getPort()).append('/')
                    .append(lps[i].getTransport()).append('\n');
          }
          traceBuf.append('\n');
        }
        LOGGER.logp(Level.FINE, CNAME, "start", traceBuf.toString()); // $NON-NLS-1$
      }

      String proxyConfig = config
              .getProperty("javax.sip.OUTBOUND_PROXY");
      // A value such as "host:5060/udp" or "host/5060/udp" is split into host, port and transport
      // of the proxy URI.
      // An unset or empty value leaves sipProxyURI null.
      if (proxyConfig != null && !proxyConfig.equals("")) { //$NON-NLS-1$
        // Proxy configuration is in the format <address>/<port>/<transport>
        StringTokenizer proxyTokens = new StringTokenizer(proxyConfig, "/:"); //$NON-NLS-1$

        SipURI proxyURI = addressFactory.createSipURI(null, proxyTokens.nextToken());
        if (proxyTokens.hasMoreTokens()) {
          proxyURI.setPort(Integer.parseInt(proxyTokens.nextToken()));
        }
        if (proxyTokens.hasMoreTokens()) {
          proxyURI.setTransportParam(proxyTokens.nextToken());
        }
        sipProxyURI = proxyURI;
      }
    } catch (Throwable e) {
      LOGGER.throwing(CNAME, "start", e);//$NON-NLS-1$
      LOGGER.severe(e.toString());
    }
  }

  /**
   * This needs a stack created by start; before that, sipStack is null and this call throws
   * NullPointerException.
   */
  private void shutdown() {
    Iterator itr = sipStack.getSipProviders();

    // detach this dispatcher from each provider and delete the providers
    while (itr.hasNext()) {
      SipProvider provider = (SipProvider) itr.next();
      provider.removeSipListener(this);
      try {
        sipStack.deleteSipProvider(provider);
      } catch (Throwable e) {
        LOGGER.throwing(CNAME, "shutdown", e);//$NON-NLS-1$
        LOGGER.severe(e.toString());
      }
    }
    // Listening points are deleted only after their providers, because JAIN SIP refuses to delete
    // a listening point that a provider still uses.
    itr = sipStack.getListeningPoints();

    while (itr.hasNext()) {
      ListeningPoint listeningPoint = (ListeningPoint) itr.next();
      try {
        sipStack.deleteListeningPoint(listeningPoint);
      } catch (Throwable e) {
        LOGGER.throwing(CNAME, "shutdown", e);//$NON-NLS-1$
        LOGGER.severe(e.toString());
      }
    }
    try {
      sipStack.stop();
    } catch (Throwable e) {
      LOGGER.throwing(CNAME, "shutdown", e);//$NON-NLS-1$
      LOGGER.severe(e.toString());
    } finally {
      // The map and listeners are cleared even if stop fails, so listeners must register again
      // after a new init.
      sipProviderMap.clear();
      listeners.clear();
    }
  }

  /**
   * Starts a SIP stack with the specified configuration.
   * 
   * @param config the configuration properties for the SIP stack
   */
  public static void init(Properties config) {
    instance.start(config);
  }

  /**
   * Shuts down the Dispatcher and sipStack.
   */
  public static void uninit() {
    instance.shutdown();
  }

  /**
   * Adds a listener to the dispatcher.
   * 
   * @param listener the listener which receives SIP events
   */
  public static void addSipListener(SipListener listener) {
    // Duplicates are allowed, so a listener added twice gets each event twice. Removal takes out
    // one occurrence.
    instance.listeners.add(listener);
  }

  /**
   * Removes a listener from the dispatcher.
   * 
   * @param listener the listener which receives SIP events
   */
  public static void removeSipListener(SipListener listener) {
    instance.listeners.remove(listener);
  }

  /**
   * Return the SipProvider to use for the specified SIP target URI.
   * 
   * @param uri the SIP URI to send
   * @return the SipProvider associated with the specified address
   */
  public static SipProvider getSipProvider(URI uri) {
    // A sips URI always selects TLS, whatever its transport parameter says. A non-SIP URI, or one
    // with no transport, takes the default below.
    String transport = null;
    if (uri.isSipURI()) {
      SipURI sipUri = (SipURI) uri;
      if (sipUri.isSecure()) {
        transport = "TLS";
      } else {
        transport = sipUri.getTransportParam();
      }
    }
    if (transport == null || transport.equals("")) { //$NON-NLS-1$
      // default to any started transport
      if (instance.sipProviderMap.size() > 0) {
        // Hashtable iteration order is not defined, so with several transports started this pick
        // is arbitrary.
        transport = (String) instance.sipProviderMap.keySet().iterator().next();
      } else {
        // a crude guess
        transport = "UDP";
      }
    }

    // This returns null when the chosen transport has no provider, including when nothing was
    // started.
    return (SipProvider) instance.sipProviderMap.get(transport.toUpperCase());
  }

  /**
   * Gets the factory for the SIP Address objects.
   * 
   * @return the instance of <code>AddressFactory</code>
   */
  public static AddressFactory getAddressFactory() {
    return instance.addressFactory;
  }

  /**
   * Gets the factory for the SIP Header objects.
   * 
   * @return the instance of <code>HeaderFactory</code>
   */
  public static HeaderFactory getHeaderFactory() {
    return instance.headerFactory;
  }

  /**
   * Gets the instance of the SIP Stack for which this object is a proxy.
   * 
   * @return the instance of <code>SipStack</code>
   */
  public static SipStack getSipStack() {
    return instance.sipStack;
  }

  /**
   * Gets the factory for the SIP Message objects.
   * 
   * @return the instance of <code>MessageFactory</code>
   */
  public static MessageFactory getMessageFactory() {
    return instance.messageFactory;
  }

  /**
   * Gets the configured <code>SipURI</code>, also known as the outbound
   * proxy.
   * 
   * @return the instance of <code>SipURI</code> to use
   */
  public static SipURI getSipProxyURI() {
    return instance.sipProxyURI;
  }

  /**
   * Logs the request or response to the loggers.
   * 
   * @param out {@code true} if outgoing, {@code false} if incoming
   * @param msg the SIP request or response
   */
  public static void logMessage(boolean out, Message msg) {
    // output message being sent to log
    if (LOGGER.isLoggable(Level.FINE)) {
      StringBuffer traceBuf = new StringBuffer();
      // Incoming events reach this from processRequest and processResponse with out set to false.
      if (out) {
        traceBuf.append(">>> SIP MESSAGE OUT:\n");
      } else {
        traceBuf.append("<<< SIP MESSAGE IN:\n"); // $NON-NLS-1$
      }
      traceBuf.append(msg.toString());
      traceBuf.append('\n');
      final String s = traceBuf.toString();
      // The message goes to both loggers, but only LOGGER's level decides whether it is written at
      // all.
      LOGGER.fine(s);
      SIP_LOGGER.fine(s);
    }
  }

  /**
   * Processes the incoming SIP request and dispatches it to the listeners.
   * 
   * @param evt the SIP request event which occurred
   */
  public void processRequest(RequestEvent evt) {
    try {
      logMessage(false, evt.getRequest());

      // Listeners run in the order they were added. A Throwable from one listener is caught
      // outside the loop, so the listeners after it miss that event.
      for (int i = 0; i < listeners.size(); i++) {
        ((SipListener) listeners.get(i)).processRequest(evt);
      }
    } catch (Throwable e) {
      LOGGER.throwing(CNAME, "processRequest", e);//$NON-NLS-1$
      LOGGER.severe(e.toString());
    }

  }

  /**
   * Processes the incoming SIP response and dispatches it to the listeners.
   * 
   * @param evt the SIP response event which occurred
   */
  public void processResponse(ResponseEvent evt) {
    try {
      logMessage(false, evt.getResponse());

      for (int i = 0; i < listeners.size(); i++) {
        ((SipListener) listeners.get(i)).processResponse(evt);
      }
    } catch (Throwable e) {
      LOGGER.throwing(CNAME, "processResponse", e);//$NON-NLS-1$
      LOGGER.severe(e.toString());
    }
  }

  /**
   * Processes the incoming SIP timeout and dispatches it to the listeners.
   * 
   * @param evt the timeout event which occurred
   */
  public void processTimeout(TimeoutEvent evt) {
    try {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "processTimeout", //$NON-NLS-1$
                new StringBuilder("evt: ").append(evt).toString());//$NON-NLS-1$
      }
      for (int i = 0; i < listeners.size(); i++) {
        ((SipListener) listeners.get(i)).processTimeout(evt);
      }
    } catch (Throwable e) {
      LOGGER.throwing(CNAME, "processTimeout", e);//$NON-NLS-1$
      LOGGER.severe(e.toString());
    }
  }

  /**
   * Processes the incoming SIP dialog terminated event and dispatches it to the
   * listeners.
   * 
   * @param evt the dialog terminated event which occurred
   */
  public void processDialogTerminated(DialogTerminatedEvent evt) {
    try {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(
                Level.FINE,
                CNAME,
                "processDialogTerminated", new StringBuilder("evt: ").append(evt).toString());//$NON-NLS-1$ //$NON-NLS-2$
      }

      for (int i = 0; i < listeners.size(); i++) {
        ((SipListener) listeners.get(i)).processDialogTerminated(evt);
      }
    } catch (Throwable e) {
      LOGGER.throwing(CNAME, "processDialogTerminated", e);//$NON-NLS-1$
      LOGGER.severe(e.toString());
    }
  }

  /**
   * Processes the incoming SIP IO exception and dispatches it to the listeners.
   * 
   * @param evt the IO exception event which occurred
   */
  public void processIOException(IOExceptionEvent evt) {
    try {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(
                Level.FINE,
                CNAME,
                "processIOException", new StringBuilder("evt: ").append(evt).toString());//$NON-NLS-1$ //$NON-NLS-2$
      }

      for (int i = 0; i < listeners.size(); i++) {
        ((SipListener) listeners.get(i)).processIOException(evt);
      }
    } catch (Throwable e) {
      LOGGER.throwing(CNAME, "processIOException", e);//$NON-NLS-1$
      LOGGER.severe(e.toString());
    }
  }

  /**
   * Processes the incoming SIP transaction terminated event and dispatches it
   * to the listeners.
   * 
   * @param evt the transaction terminated event which occurred
   */
  public void processTransactionTerminated(TransactionTerminatedEvent evt) {
    try {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(
                Level.FINE,
                CNAME,
                "processTransactionTerminated", new StringBuilder("evt: ").append(evt).toString());//$NON-NLS-1$ //$NON-NLS-2$
      }

      for (int i = 0; i < listeners.size(); i++) {
        ((SipListener) listeners.get(i)).processTransactionTerminated(evt);
      }
    } catch (Throwable e) {
      LOGGER.throwing(CNAME, "processTransactionTerminated", e);//$NON-NLS-1$
      LOGGER.severe(e.toString());
    }
  }
}
