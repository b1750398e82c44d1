/*
 * Keeps one MQTT connection to a broker for an EventBrokerPlugin. It reports connecting, connect,
 * subscribe, unsubscribe and publish results to the plugin as MessageEvents, and passes incoming
 * messages to the plugin's handleMessage. Each constructor parses the address and starts MQThread,
 * which calls makeConnection until it returns true. On success, makeConnection subscribes every
 * pending topic in _topicSubHashtable and drains _stuffToPublish through publish. In that table a
 * value equal to its topic key means subscribed on the broker and null means pending;
 * connectionLost turns every entry back to pending and runs the retry loop again.
 */
package com.ibm.collaboration.realtime.pubsub.eventbroker;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.mqttclient.MqttCallback;
import com.ibm.mqttclient.MqttClient;
import com.ibm.mqttclient.factory.MqttClientFactory;
import com.ibm.mqttclient.factory.MqttProperties;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.rtc.web.utils.HTTPUtils;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MQTT client calls publishArrived and connectionLost on this object once makeConnection
 * registers it as the callback.
 */
public class EventBrokerConnectionInstance implements MqttCallback {

    /**
     * Lock for every check-then-act on _topicSubHashtable in subscribe, unsubscribe, the
     * resubscribe loop in makeConnection and the reset loop in handleException; the lock is
     * reentrant, so subscribe can run inside the resubscribe loop.
     */
    private final Object _hashLockObj = new int[0];

    protected String _serverName;
    protected String _portName = null;
    protected boolean _autoLogin = false;

    protected String _clientID;
    protected String _userID;
    protected String _userPassword;
    private String _token = null;
    private static String TOKEN_PRE = "TOKEN=";

    /**
     * Milliseconds MQThread sleeps between failed attempts when _publish is false (60 000 ms); it
     * is public and not final, so other code can change it.
     */
    public static long TIMEOUT = 60 * 1000;
    /**
     * Milliseconds between attempts while _publish is true (1 000 ms), which only the publishing
     * constructor sets before the first connection.
     */
    protected final static long PUBTIMEOUT = 1000;

    private MqttClient _mqttClient = null;
    private boolean _publish = false;

    protected Map _topicSubHashtable;     // topic hashtable for subscriptions.
    protected Hashtable _stuffToPublish = null;      // topic hashtable with indeterminate values before connection has been made.  once connected and things get published we remove topic  vs sub
    protected boolean _connected = false;
    private boolean _stopConnect = false;
    protected EventBrokerPlugin _mqdisthubPlugIn = null;
    protected boolean _running = false;
    protected MQThread _thread = null;
    protected Vector _toSubscribeTo = null;
    private boolean _fSSLEnabled = false;
    private boolean _useHTTPTransport = false;

    final static Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.pubsub.eventbroker.EventBrokerConnectionInstance");
    private final static String className = EventBrokerConnectionInstance.class.getName();

    //Constructor for a connection with no publishers.
    public EventBrokerConnectionInstance(EventBrokerPlugin _mqdisthubPlugIn, String serverAddress, String userid, String password, String token,
            Map topicSubHashtable) {
        String methodName = "EventBrokerConnectionInstance1";
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(className, methodName);
        }

        // The caller's map becomes the subscription table itself, not a copy, so both sides see
        // later changes. Only its keys mapped to null are subscribed after connecting, because
        // subscribe skips topics whose value is non-null.
        this._topicSubHashtable = topicSubHashtable;
        this._stuffToPublish = new Hashtable();

        init(_mqdisthubPlugIn, serverAddress, userid, password, token);

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(className, methodName);
        }
    }

    //required for publishers
    public EventBrokerConnectionInstance(EventBrokerPlugin _mqdisthubPlugIn, String serverAddress, String userid, String password, String token,
            Hashtable topicHashtable) {
        String methodName = "EventBrokerConnectionInstance";
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(className, methodName);
        }

        // A synchronized HashMap allows the null values used for pending topics. The caller's
        // table becomes the queue that makeConnection drains, and _publish makes the first retries
        // wait 1 s instead of 60 s.
        this._topicSubHashtable = Collections.synchronizedMap(new HashMap());
        this._stuffToPublish = topicHashtable; //we have stuff to publish
        this._publish = true;

        init(_mqdisthubPlugIn, serverAddress, userid, password, token);
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(className, methodName);
        }
    }

    private void init(EventBrokerPlugin _mqdisthubPlugIn, String serverAddress, String userid, String password, String token) {
        String methodName = "init";
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(className, methodName);
        }
        this._mqdisthubPlugIn = _mqdisthubPlugIn;

        if (serverAddress.toLowerCase().startsWith("disthub://"))
            serverAddress = serverAddress.substring("disthub://".length());

        if (serverAddress.toLowerCase().startsWith("disthubs://")) {
            serverAddress = serverAddress.substring("disthubs://".length());
            _fSSLEnabled = true;
        }

        if (serverAddress.toLowerCase().startsWith("disthubh://")) {
            serverAddress = serverAddress.substring("disthubh://".length());
            _useHTTPTransport = true;
        }

        // A colon at index 0 is not treated as a separator, so the whole string stays the server
        // name.
        if (serverAddress.indexOf(":") > 0) {
            this._serverName = serverAddress.substring(0, serverAddress.indexOf(":"));
            this._portName = serverAddress.substring(serverAddress.indexOf(":") + 1);
        } else
            this._serverName = serverAddress;

        // userid is lowercased, so a null userid throws here, before the thread starts.
        this._userID = userid.toLowerCase();
        this._userPassword = password;
        this._token = token;

        _toSubscribeTo = new Vector();

        // The thread starts last, after every field it reads through makeConnection is set, so the
        // first connection attempt begins inside the constructor.
        _thread = new MQThread();
        _thread.start();
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(className, methodName);
        }
    }

    /**
     * Returns "server:port", or just the server name when the address had no port. It is the key
     * used in every posted event and in the broker URI.
     */
    public String getConnectionID() {
        if (_portName != null)
            return _serverName + ":" + _portName;
        else
            return _serverName;
    }

    // make sure we stop trying to connect
    public boolean makeConnection() {
        if (_stopConnect)
            return true;

        // Posted on every call, even when already connected, before the _connected check.
        MessageEvent publishEvent = new MessageEvent(MessageEventConstants.PubSubConnectionConnecting);
        publishEvent.setProperty("connectionID", getConnectionID());
        _mqdisthubPlugIn.postMessageToMP(publishEvent);
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, " trying " + getConnectionID() + "(" + this + ")...");

        // When already connected, nothing is done and true is returned, which ends MQThread's
        // loop.
        if (!_connected) {
            try {
                MqttClientFactory factory = MqttClientFactory.INSTANCE;

                MqttProperties props = new MqttProperties();
                // A clean start with keep-alive 600; the client ID is generated only once and
                // kept, so every reconnect presents the same ID.
                props.setCleanStart(true);
                props.setKeepAliveInterval(10 * 60);

                if (this._clientID == null)
                    this._clientID = generateUniqueClientId();

                if (_fSSLEnabled) {
                    String truststore = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);

                    _mqttClient = factory.createMqttClient(this._clientID, "ssl://" + getConnectionID(), props);
                } else
                    _mqttClient = factory.createMqttClient(this._clientID, "tcp://" + getConnectionID(), props);

                _mqttClient.registerCallback(this);

                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Making event broker connection for user: " + this._userID);
                }
                _mqttClient.connect();

                //send ltpa token to login to rtc mqtt broker
                String ltpaToken = HTTPUtils.getUserLtpaToken();
                // With a null or empty token no login is published, _connected stays false and the
                // method still returns true, so MQThread stops retrying.
                if ((ltpaToken != null) && (ltpaToken.length() != 0)) {
                    // Keeps the text after "LtpaToken=" (10 characters) up to the first ';'; for
                    // example "LtpaToken=abc;Path=/" yields "abc". A string with no ';' makes
                    // substring throw, which the catch below reports as a failed connection.
                    ltpaToken = ltpaToken.substring(ltpaToken.indexOf("LtpaToken=") + 10, ltpaToken.indexOf(";"));
                    MqttPayload mqttloginPayload = new MqttPayload(ltpaToken.getBytes(), 0);

                    //publish as ltpa token
                    _mqttClient.publish(this._clientID, mqttloginPayload, (byte) 0, false);
                    _connected = true;
                    _publish = false;
                    _stopConnect = false;
                    // Clearing threwError lets the next publish attempted while disconnected post
                    // a "-99" result again.
                    threwError = false;

                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Connected to Broker: " + getConnectionID() + ((this._fSSLEnabled) ? ",SSL Enabled" : ""));
                    }

                    MessageEvent connectedEvent = new MessageEvent(MessageEventConstants.PubSubConnectionConnected);
                    connectedEvent.setProperty("connectionID", getConnectionID());
                    _mqdisthubPlugIn.postMessageToMP(connectedEvent);

                } else if (logger.isLoggable(Level.INFO))
                    logger.log(Level.INFO, "LTPA token is empty, user will not be able to login to MQTT");

            } catch (Exception e) {
                // Any failure posts PubSubConnectionFailed and returns false, so MQThread sleeps
                // and calls this method again.
                e.printStackTrace(System.out);
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, e.getMessage(), e);
                    logger.log(Level.INFO, "Cannot connect to " + getConnectionID() + ", will try again in " + EventBrokerConnectionInstance.TIMEOUT + "ms");
                }
                MessageEvent connectedEvent = new MessageEvent(MessageEventConstants.PubSubConnectionFailed);
                connectedEvent.setProperty("connectionID", getConnectionID());
                _mqdisthubPlugIn.postMessageToMP(connectedEvent);

                _connected = false;
                return false;
            }

            // Resubscribe runs before the queued publishes. subscribe skips keys whose value is
            // non-null, so only pending topics go to the broker, and the success events it posts
            // have a null destination.
            if (_connected) {
                synchronized (_hashLockObj) {
                    if (!_topicSubHashtable.isEmpty()) {
                        for (String topic : (Set<String>) _topicSubHashtable.keySet()) {
                            subscribe(null, topic);
                        }
                    }
                }

                if (_stuffToPublish != null) {
                    Enumeration enumKey = _stuffToPublish.keys();

                    while (enumKey.hasMoreElements()) {
                        // Each entry is removed before it is published, so it is sent at most once
                        // even though publish swallows its own errors. Keys and values must be
                        // Strings or the casts throw.
                        String key = (String) enumKey.nextElement();
                        String pValue = (String) _stuffToPublish.get(key);
                        _stuffToPublish.remove(key);
                        publish(key, pValue);
                    }
                    return true;
                }
                return true;
            }
        }
        return true;
    }

    private String generateUniqueClientId() {
        // "MQTTID" followed by the current time in milliseconds since the epoch.
        return "MQTTID" + new Date().getTime();
    }

    /**
     * Set by the first publish attempted while disconnected and cleared by a successful
     * connection.
     */
    private boolean threwError = false;

    public void publish(String id, String message) {
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, "publish entry: " + id + ", " + message);

        // Only the first publish in a disconnected period posts a "-99" result and returns. Later
        // calls while still disconnected reach the client call below, and anything it throws is
        // only logged.
        if (!_connected && !threwError) {
            threwError = true;

            MessageEvent publishEvent = new MessageEvent(MessageEventConstants.PubSubMessageSendResult);
            publishEvent.setProperty("connectionID", getConnectionID());
            publishEvent.setProperty("user", this._userID);
            publishEvent.setProperty("topic", id);
            publishEvent.setProperty("result", "-99");
            publishEvent.setProperty("message", message);

            _mqdisthubPlugIn.postMessageToMP(publishEvent);
            if (logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, "unable to publish: " + this._connected + ", " + threwError);

            return;
        }

        try {

            String destId;

            if (id.startsWith("shotgun/pollcast/backchannel")) {

                // 19 is the length of <PollCast session=" so index points at the first character
                // of the session value; a message without that marker makes substring throw, which
                // is caught below.
                int index = message.indexOf("<PollCast session=\"") + 19;
                String sessionId = message.substring(index, message.indexOf("\"", index));
                // Backchannel topics take their destination from the session map instead of the
                // topic's last path segment.
                destId = (String) _mqdisthubPlugIn.pollcastSessions.get(sessionId);
            } else {
                destId = id.substring(id.lastIndexOf('/') + 1);
            }

            // Backchannel topics also start with "shotgun/pollcast", so they write their looked-up
            // value back. For example, topic "shotgun/pollcast/abc" with session "s1" stores s1 ->
            // "abc".
            if (id.startsWith("shotgun/pollcast")) {
                int index = message.indexOf("<PollCast session=\"") + 19;
                String sessionId = message.substring(index, message.indexOf("\"", index));
                _mqdisthubPlugIn.pollcastSessions.put(sessionId, destId);
            }

            // The message is sent as UTF-8 bytes at QoS 0, not retained.
            MqttPayload mqttpayload = new MqttPayload(message.getBytes("UTF-8"), 0);
            _mqttClient.publish(id, mqttpayload, (byte) 0, false);

            if (logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, getConnectionID() + " publish [" + id + "]");
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO))
                logger.log(Level.INFO, e.getMessage(), e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, "publish exit");
    }

    public void subscribe(String actorId, String intId) {
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, "subscribe entry: " + intId);

        synchronized (_hashLockObj) {
            // A null result covers both unknown and pending topics, so either one is subscribed
            // when connected. A topic already mapped to itself is only logged.
            if (_topicSubHashtable.get(intId) == null) {
                if (_connected) {
                    try {
                        String[] topic = { intId };

                        // A zeroed one-element array requests QoS 0 for the single topic.
                        byte[] qos = new byte[1];

                        int settopic = _mqttClient.subscribe(topic, qos);

                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "subscribe return code: " + settopic);
                        }

                        // The topic is marked as subscribed only after the client call returns. If
                        // the call throws, the entry keeps its earlier state and is retried on the
                        // next connection.
                        _topicSubHashtable.put(intId, intId);

                        if (logger.isLoggable(Level.INFO))
                            logger.log(Level.INFO, getConnectionID() + " subscribe [" + intId + "]");

                        MessageEvent subscribeEvent = new MessageEvent(MessageEventConstants.PubSubSubscribeSuccess);
                        subscribeEvent.setDestinationID(actorId);
                        subscribeEvent.setProperty("connectionID", getConnectionID());
                        subscribeEvent.setProperty("user", this._userID);
                        subscribeEvent.setProperty("topic", intId);
                        _mqdisthubPlugIn.postMessageToMP(subscribeEvent);

                    } catch (Exception e) {
                        if (logger.isLoggable(Level.INFO))
                            logger.log(Level.INFO, e.getMessage(), e);
                    }

                } else {
                    if (logger.isLoggable(Level.FINE))
                        logger.log(Level.FINE, "subscribe, but not connected");
                    // Recording the topic as pending lets makeConnection subscribe it after the
                    // next successful connect.
                    _topicSubHashtable.put(intId, null);
                }
            } else {
                if (logger.isLoggable(Level.INFO))
                    logger.log(Level.INFO, "Topic already in hashtable");
            }
        }

        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, "subscribe exit");
    }

    public void unsubscribe(String actorId, String intId) {
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, "unsubscribe entry: " + intId);

        synchronized (_hashLockObj) {
            // Only topics actually subscribed on the broker are unsubscribed; pending entries with
            // a null value are left in the table.
            if (_topicSubHashtable.get(intId) != null) {
                try {

                    String[] topic = { intId };

                    _mqttClient.unsubscribe(topic);
                    // The entry is removed only after the client call succeeds, and only then is
                    // the success event posted to actorId.
                    _topicSubHashtable.remove(intId);

                    if (logger.isLoggable(Level.FINE))
                        logger.log(Level.FINE, getConnectionID() + " unsubscribe [" + intId + "]");

                    MessageEvent subscribeEvent = new MessageEvent(MessageEventConstants.PubSubUnsubscribeSuccess);
                    subscribeEvent.setDestinationID(actorId);
                    subscribeEvent.setProperty("connectionID", getConnectionID());
                    subscribeEvent.setProperty("user", this._userID);
                    subscribeEvent.setProperty("topic", intId);
                    _mqdisthubPlugIn.postMessageToMP(subscribeEvent);
                } catch (Exception e) {
                    if (logger.isLoggable(Level.WARNING))
                        logger.log(Level.WARNING, e.getMessage(), e);
                }
            }
        }
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, "unsubscribe exit");

    }

    /**
     * Called from connectionLost. It reports every topic as unsubscribed, with no destination, and
     * marks each one pending, while holding the table lock. It then runs the retry loop on the
     * calling thread.
     */
    private void handleException() //need to wait till reconnect and then restablish all my subscriptions.
    {
        if (logger.isLoggable(Level.INFO))
            logger.log(Level.INFO, "handleException entry");

        _connected = false;
        synchronized (_hashLockObj) {
        for (String id : (Set<String>) _topicSubHashtable.keySet()) {
            MessageEvent subscribeEvent = new MessageEvent(MessageEventConstants.PubSubUnsubscribeSuccess);
            subscribeEvent.setProperty("connectionID", getConnectionID());
            subscribeEvent.setProperty("user", this._userID);
            subscribeEvent.setProperty("topic", id);
            _mqdisthubPlugIn.postMessageToMP(subscribeEvent);

            // Replacing each value with null makes makeConnection's resubscribe loop send every
            // topic to the broker again.
            _topicSubHashtable.put(id, null);
        }
        }

        //this should call a reconnect
        _thread.run();

        if (logger.isLoggable(Level.INFO))
            logger.log(Level.INFO, "handleException exit");
    }

    //private class that keeps retrying the connection until it succeeds.
    private class MQThread extends Thread {
        /**
         * Shadows the outer _running field and guards run() against a second concurrent loop,
         * whether it is entered by start() or by a direct call.
         */
        private boolean _running = false;

        @Override
        public void run() {
            if (_running)
                return;
            _running = true;

            try {
                // Loops until makeConnection reports that no retry is needed. An interrupt during
                // sleep ends the loop without connecting.
                while (!makeConnection()) {
                    if (_publish)
                        sleep(PUBTIMEOUT);
                    else
                        sleep(TIMEOUT);
                }

            } catch (InterruptedException ie) {
                if (logger.isLoggable(Level.INFO))
                    logger.log(Level.INFO, ie.getMessage(), ie);
            } catch (Exception e) {
                if (logger.isLoggable(Level.INFO))
                    logger.log(Level.INFO, e.getMessage(), e);
            }

            _running = false;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.mqttclient.MqttCallback#publishArrived(java.lang.String, com.ibm.mqttclient.utils.MqttPayload, byte, boolean, int)
     */
    public boolean publishArrived(String topic, MqttPayload payload, byte QoS, boolean retained, int messageId) {
        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "publishArrived entry: " + topic);

        // The trimmed buffer is decoded as UTF-8 and handed to the plugin with its topic.
        byte[] bits = payload.getTrimmedBuffer();

        try {

            String msg = new String(bits, "UTF-8");
            this._mqdisthubPlugIn.handleMessage(topic, msg);

            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "publishArrived: " + topic + ", " + msg);
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO))
                logger.log(Level.INFO, e.getMessage(), e);
        }

        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "publishArrived exit");

        // Returns true even when decoding or handling threw, since those errors are only logged.
        return true;
    }

    /* (non-Javadoc)
     * @see com.ibm.mqttclient.MqttCallback#connectionLost(java.lang.Throwable)
     */
    public void connectionLost(Throwable arg0) {
        // The Throwable is not inspected; every loss is handled the same way. It sets _connected
        // to false, then waits here in handleException until reconnected.
        try {
            _connected = false;
            if (logger.isLoggable(Level.INFO))
                logger.log(Level.INFO, "MQTT connection lost");
            handleException();
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO))
                logger.log(Level.INFO, e.getMessage(), e);
        }
    }
}
