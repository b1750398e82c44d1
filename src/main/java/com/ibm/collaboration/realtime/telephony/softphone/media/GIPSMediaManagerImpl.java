/*
 * Connects the abstract media manager to the GIPS voice and video engines. Audio and video
 * channels are built from negotiated stream URIs and crypto policies and registered in a
 * MediaSession under the URI string. They are later found again by type to start, pause, mute,
 * record, rebind onto ICE sockets or destroy, and many of these steps lock on the session. Engine
 * callbacks are mapped back to a session through a socket address and forwarded as numbered media
 * events. initialize registers the callbacks; uninitialize removes them and shuts the engines down
 * in a background job.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.multimedia.ice.util.IceSessionAdapter;
import com.ibm.collaboration.realtime.multimedia.phonegrid.CallInvite;
import com.ibm.collaboration.realtime.multimedia.phonegrid.PhoneGridListener;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.client.Client;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.AudioMonitoringListener;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.AudioMonitoringManager;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSChannel;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSCodec;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSGeneral;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSOutputStream;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSTransport;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSVadCallback;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.TransportListener;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.TransportManager;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.mixer.VoiceActivityListener;
import com.ibm.collaboration.realtime.multimedia.phonegrid.telephony.TelephonyInvite;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoChannel;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoChannelManager;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoCodec;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoCodecChangeListener;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoFactory;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoTransport;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoUtil;
import com.ibm.collaboration.realtime.multimedia.video.gips.VideoProperties;
import com.ibm.collaboration.realtime.telephony.internal.device.DeviceFactoryInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.VideoResolution;
import com.ibm.collaboration.realtime.telephony.media.LocalMediaEventListener;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;

import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Canvas;

/**
 * Media manager for GIPS media engine.
 */
public class GIPSMediaManagerImpl
        extends AbstractMediaManager
        implements VoiceActivityListener, GIPSVideoCodecChangeListener, PhoneGridListener, TransportListener {
    /**
     * CNAME is passed as the source-class argument of every logp call. LOGGER is the Activator's
     * logger, so its level controls this class's trace and, through the constructor, the trace of
     * the two engine packages.
     */
    private static final String CNAME = GIPSMediaManagerImpl.class.getName();
    private static final Logger LOGGER = Activator.LOGGER;

    // following are for processing local audio samples read from the microphone and sent to the speaker
    private List<LocalMediaEventListener> localListeners = null;
    /**
     * The single bridge listener registered with the AudioMonitoringManager. It is created by the
     * first addListener and reset to null when removeListener runs with one entry left. The
     * localListeners list is the lock guarding both fields in those two methods.
     */
    private MediaMgrAudioMonitoringListener audioMonitoringListener = null;

    // constructor
    public GIPSMediaManagerImpl() {
        super();

        // force log level FINE on multimedia packages when trace is enabled
        if (LOGGER.isLoggable(Level.FINER)) {
            String[] packages = { "com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips",
                    "com.ibm.collaboration.realtime.multimedia.video.gips" };
            for (int i = 0; i < packages.length; i++) {
                Logger pack = Logger.getLogger(packages[i]);
                if (!pack.isLoggable(Level.FINE)) {
                    pack.setLevel(Level.FINE);
                }
            }
        }

        // Created once here and never reassigned, which is what lets addListener and
        // removeListener synchronize on the list object itself.
        localListeners = new ArrayList<LocalMediaEventListener>(1);
    }

    /**
     * Monitoring is switched on lazily. Only the transition from zero to one listener enables it
     * and registers a fresh MediaMgrAudioMonitoringListener, so no sample monitoring runs while
     * nobody listens. Adding the same listener twice stores it twice, and it is then notified
     * twice for each sample block.
     */
    @Override
    public void addListener(LocalMediaEventListener l) {
        synchronized (localListeners) {
            if (localListeners.isEmpty()) {
                // first listener: enable audio monitoring and receive its data
                AudioMonitoringManager.getAudioMonitoringManager().enableMonitoring();

                audioMonitoringListener = new MediaMgrAudioMonitoringListener();
                AudioMonitoringManager.getAudioMonitoringManager().addListener(audioMonitoringListener);
            }

            localListeners.add(l);
        }
    }

    /**
     * Mirrors addListener. When exactly one entry remains, monitoring is disabled and the bridge
     * listener is unregistered and dropped, and only then is the list entry removed. The check
     * looks at the size before removal.
     */
    @Override
    public void removeListener(LocalMediaEventListener l) {
        synchronized (localListeners) {
            if (localListeners.size() == 1) {
                // last listener: disable audio monitoring
                AudioMonitoringManager.getAudioMonitoringManager().disableMonitoring();
                AudioMonitoringManager.getAudioMonitoringManager().removeListener(audioMonitoringListener);
                audioMonitoringListener = null;
            }

            localListeners.remove(l);
        }
    }

    /**
     * Only probes whether a GIPS transport can be obtained for the address and the session's audio
     * traffic class. A null transport, or one that recorded an exception, yields false; otherwise
     * true. The transport is not stored here; createAudioStream and releaseSession reach it again
     * by calling getInstance with the session's audio RTP address and the same traffic-class key.
     */
    @Override
    public boolean createAudioSocket(MediaSession session, InetSocketAddress socketAddress) throws MediaException {
        boolean rc = true;
        GIPSTransport gipsTransport = null;

        gipsTransport = GIPSTransport.getInstance(socketAddress,
                session.getInteger("media.session.audio.traffic.class"), true);
        if (gipsTransport == null || gipsTransport.hasException()) {
            rc = false;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "createAudioSocket", "id=" + session.getId() + " rc="
                    + rc + " addr=" + socketAddress);
        }

        return rc;
    }

    /**
     * Builds one audio channel per send-stream URI and registers it in the session under the URI
     * string. A second call with the same URI returns the registered channel unchanged. The URI
     * supplies the remote host and port, the codecs, the CN payload and the RTCP value. Every
     * failure is logged at WARNING and rethrown wrapped in MediaException, including a
     * ClassCastException when a non-audio stream sits under that URI.
     */
    @Override
    public Object createAudioStream(MediaSession session, URI sendStreamURI, CryptoPolicy sendCrypto,
            CryptoPolicy receiveCrypto)
            throws MediaException {
        GIPSChannel gipsChannel = null;

        try {
            // The session lock makes lookup-then-create one atomic step, so two concurrent calls
            // for the same URI cannot both build a channel.
            synchronized (session) {
                gipsChannel = (GIPSChannel) getMediaStream(session, sendStreamURI);

                if (gipsChannel == null) {
                    // The same remote host and port serve as the receiving filter and the sending
                    // destination; -1 is passed as the third argument of both socket calls.
                    String ipaddr = sendStreamURI.getHost();
                    int port = sendStreamURI.getPort();

                    // Send and receive codecs get their payload types from different sources. The
                    // send codec uses getCodecPayload on the URI; the receive codec uses
                    // SessionDescription.getRTPPayload on the encoding name. The two can therefore
                    // carry different payload numbers for the same encoding.
                    GIPSCodec sendCodec = getSendGIPSCodec(session, sendStreamURI);

                    // create new channel with a specific transport
                    gipsChannel = GIPSChannel.createChannel(false,
                            sendCodec,
                            false,
                            GIPSTransport.getInstance(session.getAudioRTPSocketAddress(),
                                    session.getInteger("media.session.audio.traffic.class"),
                                    true));

                    gipsChannel.setReceivingSocket(new String[] { ipaddr }, port, -1);
                    gipsChannel.setSendingSocket(ipaddr, port, -1);

                    GIPSCodec recvCodec = getReceiveGIPSCodec(session, sendStreamURI);
                    gipsChannel.setRecPayloadType(recvCodec);

                    // configure comfort noise and VAD depending on whether a CN payload was negotiated
                    int cnPayloadType = getCNPayload(sendStreamURI);
                    // getCNPayload reports -1 when no CN payload exists. With a CN payload the
                    // channel also gets that payload type, and the two setVADStatus calls pass
                    // opposite flag pairs for the two cases.
                    if (cnPayloadType != -1) {
                        gipsChannel.setCNPayloadType(cnPayloadType);
                        gipsChannel.setVADStatus(true, false);
                    } else {
                        gipsChannel.setVADStatus(false, true);
                    }

                    // RTCP is on only when the session asks for QoS and the URI's RTCP value is
                    // non-zero; either condition alone leaves it off.
                    gipsChannel.setRTCPEnabled(session.getQoS() && getRTCP(sendStreamURI) != 0);

                    // Encryption is chosen by receiveCrypto's suite alone, compared
                    // case-insensitively, and a null receiveCrypto leaves the channel without any
                    // key or SRTP. "ST_FIPS" and "ST_RC2" install only receiveCrypto's key,
                    // differing in the third flag, and sendCrypto is not read. Any other suite
                    // enables SRTP separately per direction, so sendCrypto must then be non-null.
                    if (receiveCrypto != null) {
                        String suiteTag = receiveCrypto.getCryptoSuite();
                        if (suiteTag.equalsIgnoreCase("ST_FIPS")) {
                            gipsChannel.setEncryptionKey(receiveCrypto.getKey(), false, true);
                        } else if (suiteTag.equalsIgnoreCase("ST_RC2")) {
                            gipsChannel.setEncryptionKey(receiveCrypto.getKey(), false, false);
                        } else {
                            gipsChannel.enableSRTPSend(sendCrypto.getCipherType(),
                                    sendCrypto.getCipherKeyLength(),
                                    sendCrypto.getAuthType(),
                                    sendCrypto.getAuthKeyLength(),
                                    sendCrypto.getAuthTagLength(),
                                    sendCrypto.getSecurity(),
                                    sendCrypto.getKey());

                            gipsChannel.enableSRTPReceive(receiveCrypto.getCipherType(),
                                    receiveCrypto.getCipherKeyLength(),
                                    receiveCrypto.getAuthType(),
                                    receiveCrypto.getAuthKeyLength(),
                                    receiveCrypto.getAuthTagLength(),
                                    receiveCrypto.getSecurity(),
                                    receiveCrypto.getKey());
                            // Send uses sendCrypto's parameters and receive uses receiveCrypto's,
                            // so differing policies are accepted. Their toString forms are
                            // compared only to decide whether to trace both.
                            if (LOGGER.isLoggable(Level.FINE)) {
                                String sendCryptoStr = sendCrypto.toString();
                                String recvCryptoStr = receiveCrypto.toString();
                                if (!sendCryptoStr.equals(recvCryptoStr)) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("negotiated unique crypto policies");
                                    sb.append("\nsendCrypto   =").append(sendCryptoStr);
                                    sb.append("\nreceiveCrypto=").append(recvCryptoStr);
                                    LOGGER.logp(Level.FINE, CNAME, "createAudioStream", sb.toString());
                                }
                            }
                        }
                    }

                    // Registration is the last step. If any configuration step above throws, the
                    // entry is never added, and a later call with the same URI will try to build
                    // the channel again.
                    session.addMediaStream(sendStreamURI.toString(), gipsChannel);

                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.logp(Level.FINE, CNAME, "createAudioStream", "created audio stream session id=" + session.getId()
                                + " sendStreamURI=" + sendStreamURI
                                + " sendCodec=" + sendCodec
                                + " recvCodec=" + recvCodec
                                + " gipsChannel=" + gipsChannel);
                    }
                }
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.WARNING, CNAME, "createAudioStream", t.getMessage(), t);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "createAudioStream", new StringBuffer("exception creating audio stream").append(" id=").append(session.getId())
                        .append(" gipsChannel=").append(gipsChannel)
                        .append(" mediaSessions=").append(getMediaSessions()).toString());
            }
            // rethrow a MediaException
            throw new MediaException(t);
        }

        return gipsChannel;
    }

    /**
     * Video counterpart of createAudioSocket. It returns true only when GIPSVideoTransport yields
     * a transport without a recorded exception for the address and the session's video
     * traffic-class key.
     */
    @Override
    public boolean createVideoSocket(MediaSession session, InetSocketAddress socketAddress) throws MediaException {
        boolean rc = true;
        GIPSVideoTransport gipsTransport = null;

        gipsTransport = GIPSVideoTransport.getInstance(socketAddress,
                session.getInteger("media.session.video.traffic.class"));
        if (gipsTransport == null || gipsTransport.hasException()) {
            rc = false;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "createVideoSocket", "id=" + session.getId() + " rc="
                    + rc + " addr=" + socketAddress);
        }

        return rc;
    }

    /**
     * Creates one video channel per URI, tied to the session's first audio channel, and registers
     * it under the URI string; an existing entry is returned as is. After registration, a media
     * event with code 15 carries the session id, the place id and the front codec's description.
     * Errors are logged at WARNING and rethrown as MediaException, including an empty codec list
     * failing at get(0) and an unsupported H264 packetization mode.
     */
    @Override
    public Object createVideoStream(MediaSession session, URI sendStreamURI, CryptoPolicy sendCrypto,
            CryptoPolicy receiveCrypto)
            throws MediaException {
        GIPSVideoChannel gipsVideoChannel = null;

        try {
            synchronized (session) {
                gipsVideoChannel = (GIPSVideoChannel) getMediaStream(session, sendStreamURI);
                if (gipsVideoChannel == null) {

                    // create new channel with a specific transport
                    int audioChannelID = 0;
                    GIPSChannel[] gipsChannels = getGIPSChannels(session);
                    if (gipsChannels.length > 0 && gipsChannels[0] != null) {
                        GIPSChannel audioChannel = gipsChannels[0];
                        audioChannelID = audioChannel.getId();
                    } else if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.logp(Level.FINE, CNAME, "createVideoStream", "unable to find an audio channel for session=" + session);
                    }

                    GIPSVideoTransport gipsVideoTransport = GIPSVideoTransport.getInstance(session.getVideoRTPSocketAddress(),
                            session.getInteger("media.session.video.traffic.class"));

                    // getGIPSVideoCodecs returns an empty list for encodings other than H264 and
                    // H263, and for H264 when no codec's level fits the offer. The first entry is
                    // the front codec: its codec-specific parameter seeds the channel and its
                    // description goes into the creation event.
                    List gipsCodecs = getGIPSVideoCodecs(session, sendStreamURI);
                    GIPSVideoCodec frontCodec = (GIPSVideoCodec) gipsCodecs.get(0);
                    gipsVideoChannel = GIPSVideoChannelManager.createVideoChannel(audioChannelID,
                            gipsVideoTransport,
                            gipsCodecs,
                            frontCodec.getCodecSpecificParameter(),
                            false,
                            0);
                    gipsVideoChannel.setRTCPEnabled(session.getQoS() && getRTCP(sendStreamURI) != 0);

                    String ipAddress = sendStreamURI.getHost();
                    int port = sendStreamURI.getPort();
                    // The remote host and port are taken from the URI and bound through the
                    // channel manager by channel id, after the channel and its RTCP setting exist.
                    GIPSVideoChannelManager.assoicateVideoChannel(gipsVideoChannel.getChannelId(),
                            ipAddress,
                            port);

                    // encryption
                    if (receiveCrypto != null) {
                        // For video, "ST_FIPS" and "ST_RC2" both install the same single key from
                        // receiveCrypto, whereas audio distinguishes the two by a flag. Any other
                        // suite enables SRTP in both directions, which again requires a non-null
                        // sendCrypto.
                        String suiteTag = receiveCrypto.getCryptoSuite();
                        if (suiteTag.equalsIgnoreCase("ST_FIPS") || suiteTag.equalsIgnoreCase("ST_RC2")) {
                            gipsVideoChannel.setEncryptionKey(receiveCrypto.getKey());
                        } else {
                            gipsVideoChannel.enableSRTPSend(sendCrypto.getCipherType(),
                                    sendCrypto.getCipherKeyLength(),
                                    sendCrypto.getAuthType(),
                                    sendCrypto.getAuthKeyLength(),
                                    sendCrypto.getAuthTagLength(),
                                    sendCrypto.getSecurity(),
                                    sendCrypto.getKey());

                            gipsVideoChannel.enableSRTPReceive(receiveCrypto.getCipherType(),
                                    receiveCrypto.getCipherKeyLength(),
                                    receiveCrypto.getAuthType(),
                                    receiveCrypto.getAuthKeyLength(),
                                    receiveCrypto.getAuthTagLength(),
                                    receiveCrypto.getSecurity(),
                                    receiveCrypto.getKey());
                            if (LOGGER.isLoggable(Level.FINE)) {
                                String sendCryptoStr = sendCrypto.toString();
                                String recvCryptoStr = receiveCrypto.toString();
                                if (!sendCryptoStr.equals(recvCryptoStr)) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("negotiated unique crypto policies");
                                    sb.append("\nsendCrypto   =").append(sendCryptoStr);
                                    sb.append("\nreceiveCrypto=").append(recvCryptoStr);
                                    LOGGER.logp(Level.FINE, CNAME, "createVideoStream", sb.toString());
                                }
                            }
                        }
                    }

                    session.addMediaStream(sendStreamURI.toString(), gipsVideoChannel);

                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.logp(Level.FINE, CNAME, "createVideoStream", "created video stream session id=" + session.getId()
                                + " sendStreamURI=" + sendStreamURI
                                + " gipsVideoCodec=" + frontCodec
                                + " gipsVideoChannel=" + gipsVideoChannel);
                    }

                    // notify that the video session was created
                    sendMediaEvent(createMediaEvent(15,
                            session.getId(), session.getProperty("media.session.placeid"),
                            frontCodec.getDescription(), -1));
                }
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.WARNING, CNAME, "createVideoStream", t.getMessage(), t);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "createVideoStream", new StringBuffer("exception creating video stream").append(" id=").append(session.getId())
                        .append(" gipsVideoChannel=").append(gipsVideoChannel)
                        .append(" mediaSessions=").append(getMediaSessions()).toString());
            }
            // rethrow a MediaException
            throw new MediaException(t);
        }

        return gipsVideoChannel;
    }

    @Override
    public void destroyAudioStream(MediaSession session, URI streamURI)
            throws MediaException {
        destroyMediaStream(session, streamURI);
    }

    @Override
    public void destroyVideoStream(MediaSession session, URI streamURI)
            throws MediaException {
        destroyMediaStream(session, streamURI);
    }

    /**
     * Returns ten slots in the order annotated below, each left at -1 when not determined. Slot 0
     * depends only on the encoding name. Slots 1 to 9 are filled only when GIPSVideoCodec returns
     * at least one codec for the encoding, resolution and bit rate, and the first codec is used.
     * Example: "h264" matches case-insensitively, so slot 0 becomes 126, and with a codec list the
     * width, height, max bit rate, frame rate and level come from that codec.
     */
    @Override
    public int[] getVideoParameters(String mediaEncoding, String videoResolution, int maxVideoBitRate)
            throws MediaException {
        int[] videoParameters = new int[] { -1, // video encoding payload type
                -1, // image width
                -1, // image height
                -1, // video bit rate
                -1, // video frame rate
                -1, // H264 maxMBPS
                -1, // H264 profileIDC
                -1, // H264 profileIOP
                -1, // codec level
                -1 };// H264 packetizationMode

        if (mediaEncoding.equalsIgnoreCase("H263")) {
            videoParameters[0] = 34;
        } else if (mediaEncoding.equalsIgnoreCase("H264")) {
            videoParameters[0] = 126;
        }

        List gipsCodecs = GIPSVideoCodec.getGIPSVideoCodecs(mediaEncoding, videoResolution, maxVideoBitRate, -1, -1);
        if (gipsCodecs.size() > 0) {
            GIPSVideoCodec gipsCodec = (GIPSVideoCodec) gipsCodecs.get(0);
            videoParameters[1] = gipsCodec.getWidth();
            videoParameters[2] = gipsCodec.getHeight();
            videoParameters[3] = gipsCodec.getMaxBitRate();
            videoParameters[4] = gipsCodec.getFrameRate();
            // Slots 5, 6, 7 and 9 come from the global VideoProperties selection rather than from
            // the codec. They stay -1 when no VideoProperties instance exists, and are filled for
            // H263 too whenever one does.
            VideoProperties videoProperties = VideoProperties.getVideoProperties();
            videoParameters[5] = videoProperties != null ? videoProperties.getSelectedMaxMBPS() : -1;
            videoParameters[6] = videoProperties != null ? videoProperties.getSelectedProfileIDC() : -1;
            videoParameters[7] = videoProperties != null ? videoProperties.getSelectedProfileIOP() : -1;
            videoParameters[8] = gipsCodec.getLevel();
            videoParameters[9] = videoProperties != null ? videoProperties.getSelectedPacketizationMode() : -1;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "getVideoParameters", new StringBuffer()
                    .append("encoding=").append(mediaEncoding)
                    .append(" videoResolution=").append(videoResolution)
                    .append(" maxBitRate=").append(maxVideoBitRate)
                    .append(" videoParams=").append(Arrays.toString(videoParameters))
                    .toString());
        }

        return videoParameters;
    }

    /**
     * Finds the GIPS video codec that best matches the requested parameters.
     * 
     * @return the description of the matching codec, or null if none matches
     */
    @Override
    public String getVideoResolution(String mediaEncoding, int cameraImageWidth, int cameraImageHeight, int maxBitRate,
            int minFrameRate, int level)
            throws MediaException {
        // The choice takes up to three passes. The first pass queries codecs by camera size, bit
        // rate and frame rate, then keeps those whose level is at most the given level, whose
        // frame rate is at least minFrameRate and whose max bit rate is at most maxBitRate. Among
        // those it picks the highest max bit rate, and a tie keeps the earlier codec. Example:
        // survivors at 256 and 384 with maxBitRate 500 give 384.
        String encodingDescription = null;
        List gipsCodecs = GIPSVideoCodec.getGIPSVideoCodecs(mediaEncoding, cameraImageWidth, cameraImageHeight,
                maxBitRate, minFrameRate);
        GIPSVideoCodec currentCodec = null;
        int j = 0;
        for (j = 0; j < gipsCodecs.size(); j++) {
            GIPSVideoCodec newCodec = ((GIPSVideoCodec) gipsCodecs.get(j));
            if (level >= newCodec.getLevel() &&
                    minFrameRate <= newCodec.getFrameRate() &&
                    maxBitRate >= newCodec.getMaxBitRate()) {
                if (currentCodec == null)
                    currentCodec = newCodec;
                else if (currentCodec.getMaxBitRate() < newCodec.getMaxBitRate())
                    currentCodec = newCodec;
            }
        }
        // If nothing survives, the size is dropped and the first codec for encoding, bit rate,
        // frame rate and level is taken. Failing that, the same query is repeated with 0 as the
        // frame-rate argument. Only when all three passes find nothing does the method return
        // null.
        if (currentCodec == null) {
            gipsCodecs = GIPSVideoCodec.getGIPSVideoCodecs(mediaEncoding, null, maxBitRate, minFrameRate, level);
            if (gipsCodecs.size() > 0) {
                currentCodec = (GIPSVideoCodec) gipsCodecs.get(0);
            } else {
                gipsCodecs = GIPSVideoCodec.getGIPSVideoCodecs(mediaEncoding, null, maxBitRate, 0, level);
                if (gipsCodecs.size() > 0) {
                    currentCodec = (GIPSVideoCodec) gipsCodecs.get(0);
                }
            }
        }

        if (currentCodec != null) {
            encodingDescription = currentCodec.getDescription();
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "getVideoResolution", new StringBuffer()
                    .append("encoding=").append(mediaEncoding)
                    .append(" width=").append(cameraImageWidth)
                    .append(" height=").append(cameraImageHeight)
                    .append(" maxBitRate=").append(maxBitRate)
                    .append(" minFrameRate=").append(minFrameRate)
                    .append(" videoResolution=").append(encodingDescription).toString());
        }

        return encodingDescription;
    }

    /**
     * Has to run before sessions are used so that engine callbacks reach this manager. It
     * registers this object with the VAD callback, the call client and the transport manager,
     * which call back into the listener methods this class implements. Engine versions are queried
     * only when FINE is enabled, and a failure there is logged and ignored so registration still
     * happens.
     */
    @Override
    public void initialize() throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            try {
                StringBuffer sb = new StringBuffer();
                sb.append("\nvoice engine version=").append(GIPSGeneral.getVersion());
                sb.append("\nvideo engine version=").append(GIPSVideoFactory.getGipsVideo().getVersion());
                LOGGER.logp(Level.FINE, CNAME, "initialize", sb.toString());
            } catch (Throwable t) {
                LOGGER.logp(Level.FINE, CNAME, "initialize", t.getMessage(), t);
            }
        }

        // register interest in receiving VAD events
        GIPSVadCallback.getInstance().addListener(this);

        // register interest in receiving call events
        Client.getInstance().addCallObserver(this);

        // register interest in receiving Transport events
        TransportManager.addTransportListener(this);
    }

    /**
     * Tears a session down in a fixed order. Streams go first, so channels are paused and their
     * statistics saved; then the ICE session is closed if one was attached; then the audio
     * transport is destroyed, and the video transport too when a video RTP address was set.
     * Transport failures are logged at FINE and swallowed. getInstance is called with the same
     * arguments used at creation to reach those transports.
     */
    @Override
    public void releaseSession(MediaSession session) throws MediaException {
        // release audio and video streams
        releaseStreams(session);

        // close ice session if one exists
        IceSessionAdapter iceSessionAdapter = session.getMediaSessionAdapter();
        if (iceSessionAdapter != null) {
            // close session
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "releaseSession", "[ICE] closing session");
            }
            iceSessionAdapter.closeSession();
        }

        // remove audio transport
        try {
            GIPSTransport audioTransport = GIPSTransport.getInstance(session.getAudioRTPSocketAddress(),
                    session.getInteger("media.session.audio.traffic.class"),
                    true);
            audioTransport.destroy();
        } catch (Throwable t) {
            // ignore exception
            LOGGER.logp(Level.FINE, CNAME, "releaseSession", t.getMessage(), t);
        }

        // remove video transport
        if (session.getVideoRTPSocketAddress() != null) {
            try {
                GIPSVideoTransport videoTransport = GIPSVideoTransport.getInstance(session.getVideoRTPSocketAddress(),
                        session.getInteger("media.session.video.traffic.class"));
                videoTransport.destroy();
            } catch (Throwable t) {
                // ignore exception
                LOGGER.logp(Level.FINE, CNAME, "releaseSession", t.getMessage(), t);
            }
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "releaseSession", "id=" + session.getId()
                    + " session=" + session);
        }
    }

    /**
     * Destroys every registered stream, audio or video. Each URI is rebuilt from its key and
     * passed to destroyMediaStream, which also removes the key from the session. Failures while
     * destroying one stream are logged there and do not stop the loop.
     */
    @Override
    public void releaseStreams(MediaSession session) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "releaseStreams", "id=" + session.getId());
        }

        List<String> keys = session.getMediaStreamKeys();
        for (int i = 0; i < keys.size(); i++) {
            URI sendStreamURI = URI.create(keys.get(i));

            // destroy stream
            destroyMediaStream(session, sendStreamURI);
        }
    }

    /**
     * Sends the digit on the audio channel registered under the URI, then also plays it locally.
     * The "media.session.dtmf.inband" preference selects mode 0 when true and 1 otherwise. The
     * engine's return code is only traced. A missing entry, or a video channel under that URI,
     * fails with a runtime exception rather than MediaException.
     */
    @Override
    public void sendDTMF(MediaSession session, int code, URI sendStreamURI, int durationMillis)
            throws MediaException {
        GIPSChannel gipsChannel = (GIPSChannel) session.getMediaStream(sendStreamURI.toString());
        // 0 = in band, 1 = out of band
        int outofband = (Preferences.getPreferences().getBoolean("media.session.dtmf.inband") ? 0 : 1);

        int rc = gipsChannel.sendDTMF(code, outofband, durationMillis);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "sendDTMF",
                    new StringBuffer().append("session id=").append(session.getId())
                            .append(" rc=").append(rc)
                            .append(" digit=").append(code)
                            .toString());
        }

        gipsChannel.playDTMF(code);
    }

    /**
     * Starts video on an already created channel. If no channel is registered under the URI, or it
     * has terminated, nothing happens. The send codec is the first entry of getGIPSVideoCodecs for
     * the URI, and the receive codec is a clone of it, enlarged for H264 by
     * getReceiveGIPSVideoCodec. The receive codec's width and height are passed as the maximum
     * size. Failures are logged at WARNING and wrapped in MediaException.
     */
    @Override
    public void startVideo(MediaSession session, URI receiveStreamURI, Canvas locview, Canvas view,
            int surfaceId, boolean receiveOnly)
            throws MediaException {
        GIPSVideoChannel gipsVideoChannel = null;

        try {
            synchronized (session) {
                gipsVideoChannel = getGIPSVideoChannel(session, receiveStreamURI);
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "startVideo", "sendStreamURI=" + receiveStreamURI
                            + " gipsVideoChannel=" + gipsVideoChannel);
                }
                if (gipsVideoChannel != null && !gipsVideoChannel.isTerminated()) {

                    String ipAddress = receiveStreamURI.getHost();
                    int port = receiveStreamURI.getPort();
                    List gipsCodecs = getGIPSVideoCodecs(session, receiveStreamURI);
                    GIPSVideoCodec sendGIPSCodec = (GIPSVideoCodec) gipsCodecs.get(0);
                    GIPSVideoCodec recvGIPSCodec = getReceiveGIPSVideoCodec(session, receiveStreamURI, sendGIPSCodec);
                    int maxWidth = recvGIPSCodec.getWidth();
                    int maxHeight = recvGIPSCodec.getHeight();

                    // The capture options below are passed as -1 or null. This manager itself is
                    // passed as the video observer, and receiveOnly is handed through unchanged.
                    int extensionType = -1;
                    int driverModelType = -1;
                    int driverResourceType = -1;
                    byte[] creationInformation = null;
                    int sourceType = -1;
                    GIPSMediaManagerImpl videoObserver = this;

                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.logp(Level.FINE, CNAME, "startVideo", "session id=" + session.getId()
                                + " sendStreamURI=" + receiveStreamURI
                                + " sendCodec=" + sendGIPSCodec
                                + " receiveCodec=" + recvGIPSCodec
                                + " gipsVideoChannel=" + gipsVideoChannel);
                    }

                    boolean receiveOnlyDesired = receiveOnly;

                    GIPSVideoUtil.startVideo(
                            gipsVideoChannel,
                            ipAddress,
                            view,
                            locview,
                            sendGIPSCodec,
                            recvGIPSCodec,
                            port,
                            maxWidth,
                            maxHeight,
                            creationInformation,
                            extensionType,
                            sourceType,
                            driverModelType,
                            driverResourceType,
                            videoObserver,
                            receiveOnlyDesired);
                }
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.WARNING, CNAME, "startVideo", t.getMessage(), t);

            // rethrow a MediaException
            throw new MediaException(t);
        }
    }

    /**
     * Removes the entry from the session before stopping the channel. Later lookups, including
     * destroyVideoStream for the same URI, no longer find it, and so collectStats is never run for
     * it. A null channel is still handed to GIPSVideoUtil.stopVideo.
     */
    @Override
    public void stopVideo(MediaSession session, URI sendStreamURI)
            throws MediaException {
        GIPSVideoChannel gipsVideoChannel = null;

        try {
            synchronized (session) {
                gipsVideoChannel = getGIPSVideoChannel(session, sendStreamURI);
                session.removeMediaStream(sendStreamURI.toString());
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "stopVideo", "sendStreamURI=" + sendStreamURI
                            + " gipsVideoChannel=" + gipsVideoChannel);
                }

                GIPSVideoUtil.stopVideo(gipsVideoChannel);
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.WARNING, CNAME, "stopVideo", t.getMessage(), t);

            // rethrow a MediaException
            throw new MediaException(t);
        }
    }

    /**
     * Sends a key frame on all video channels of the session.
     */
    @Override
    public void sendVideoKeyFrame(MediaSession session) throws MediaException {
        // Holds the session lock while asking each video channel for a key frame. A failure on one
        // channel skips the remaining ones and is logged at SEVERE before being wrapped.
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "sendVideoKeyFrame", "session id=" + session.getId());
        try {
            synchronized (session) {
                GIPSVideoChannel[] gipsVideoChannels = getGIPSVideoChannels(session);
                for (int i = 0; i < gipsVideoChannels.length; i++) {
                    gipsVideoChannels[i].sendKeyFrame();
                }
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.SEVERE, CNAME, "sendVideoKeyFrame", t.getMessage(), t);

            // re-throw MediaException
            throw new MediaException(t);
        }
    }

    /**
     * With this engine the layout request has no effect; the source entries are not read.
     */
    @Override
    public void setVideoLayout(MediaSession session, Object[] sourceEntries) throws MediaException {
    }

    /**
     * Pauses or resumes sending video on all video channels of the session.
     */
    @Override
    public void sendVideo(MediaSession session, boolean pause) throws MediaException {
        // Applies the same pause flag to every video channel through the per-stream overload while
        // holding the session lock. The first failure ends the loop.
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "sendVideo", "session id=" + session.getId() + " pause=" + pause);
        try {
            synchronized (session) {
                GIPSVideoChannel[] gipsVideoChannels = getGIPSVideoChannels(session);
                for (int i = 0; i < gipsVideoChannels.length; i++) {
                    sendVideo(gipsVideoChannels[i], pause);
                }
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.SEVERE, CNAME, "sendVideo", t.getMessage(), t);

            // re-throw MediaException
            throw new MediaException(t);
        }
    }

    /**
     * The object must be a GIPSVideoChannel. Otherwise the cast fails, and that failure is logged
     * and wrapped in MediaException like any other.
     */
    public void sendVideo(Object mediaStream, boolean pause) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "sendVideo", "mediaStream=" + mediaStream + " pause=" + pause);
        }

        try {
            GIPSVideoUtil.sendVideo((GIPSVideoChannel) mediaStream, pause);
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.SEVERE, CNAME, "sendVideo", t.getMessage(), t);

            // re-throw MediaException
            throw new MediaException(t);
        }
    }

    /**
     * Only traces the request; receive pausing has no effect on video here.
     */
    @Override
    public void receiveVideo(Object mediaStream, boolean pause) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "receiveVideo", "mediaStream=" + mediaStream + " pause=" + pause);
        }
    }

    /**
     * Switches one audio channel between sending and stopped. Playout is always stopped first.
     * Pausing then stops listening and sending, while resuming starts sending before listening.
     * Because receiveAudio always stops sending, the two methods select exclusive modes rather
     * than toggling independent directions.
     */
    @Override
    public void sendAudio(Object mediaStream, boolean pause) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "sendAudio", "mediaStream=" + mediaStream + " pause=" + pause);
        }

        try {
            GIPSChannel gipsChannel = (GIPSChannel) mediaStream;

            // stop playout first
            gipsChannel.stopPlayout();
            if (pause) {
                // stop listening and sending
                gipsChannel.stopListening();
                gipsChannel.stopSend(false);
            } else {
                // start sending and listening
                gipsChannel.startSend();
                gipsChannel.startListening();
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.WARNING, CNAME, "sendAudio", t.getMessage(), t);

            // re-throw MediaException
            throw new MediaException(t);
        }
    }

    /**
     * Listening and sending are always stopped here, and only playout follows the pause flag.
     * Example: receiveAudio(stream, false) after sendAudio(stream, false) ends sending and leaves
     * only playout running.
     */
    @Override
    public void receiveAudio(Object mediaStream, boolean pause) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "receiveAudio", "mediaStream=" + mediaStream + " pause=" + pause);
        }

        try {
            GIPSChannel gipsChannel = (GIPSChannel) mediaStream;

            // stop listening and sending
            gipsChannel.stopListening();
            gipsChannel.stopSend(false);

            // pause or resume playout
            if (pause) {
                gipsChannel.stopPlayout();
            } else {
                gipsChannel.startPlayout();
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.WARNING, CNAME, "receiveAudio", t.getMessage(), t);

            // re-throw MediaException
            throw new MediaException(t);
        }
    }

    /**
     * Shuts down the GIPS engines in a background job and deregisters this manager's listeners.
     */
    @Override
    public void uninitialize() throws MediaException {
        // schedule returns at once, so the deregistration below and the caller go on while the
        // engine shutdown may still be running. The job destroys the voice engine before stopping
        // video capture with a null channel. Any failure is logged at FINE, and the job still
        // reports OK.
        new Job("uninitialize") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    GIPSGeneral.destroy();

                    // stop video capture
                    GIPSVideoUtil.stopVideo(null);
                } catch (Throwable t) {
                    // ignore
                    LOGGER.logp(Level.FINE, CNAME, "uninitialize", t.getMessage(), t);
                }

                return Status.OK_STATUS;
            }
        }.schedule();

        // deregister interest in receiving VAD events
        GIPSVadCallback.getInstance().removeListener(this);

        // deregister interest in receiving call events
        Client.getInstance().removeCallObserver(this);

        // deregister interest in receiving Transport events
        TransportManager.removeTransportListener(this);

        localListeners.clear();
    }

    /**
     * Holds or releases every audio channel of the session through pauseMediaStream, which uses
     * putOnHold, while holding the session lock. A null session is only traced.
     */
    public void pauseAudio(MediaSession session, boolean pause) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "pauseAudio", "session id=" + (session != null ? session.getId() : null)
                    + " pause=" + pause);
        }

        if (session != null) {
            synchronized (session) {
                GIPSChannel[] gipsChannels = getGIPSChannels(session);
                if (gipsChannels.length > 0) {
                    for (int i = 0; i < gipsChannels.length; i++) {
                        pauseMediaStream(gipsChannels[i], pause);
                    }
                }
            }
        }
    }

    /**
     * Each video channel is paused or resumed by GIPSVideoUtil.pauseVideo while holding the
     * session lock. pauseMediaStream would not reach these channels, since it acts only on
     * GIPSChannel.
     */
    public void pauseVideo(MediaSession session, boolean pause) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "pauseVideo", "session id=" + (session != null ? session.getId() : null)
                    + " pause=" + pause);
        }

        if (session != null) {
            synchronized (session) {
                GIPSVideoChannel[] gipsVideoChannels = getGIPSVideoChannels(session);
                if (gipsVideoChannels.length > 0) {
                    for (int i = 0; i < gipsVideoChannels.length; i++) {
                        GIPSVideoUtil.pauseVideo(gipsVideoChannels[i], pause);
                    }
                }
            }
        }
    }

    /**
     * Acts only on GIPSChannel instances, putting them on hold or taking them off. Any other
     * object, including a video channel or null, is skipped without error. destroyMediaStream
     * relies on this method for the pause step before teardown.
     */
    @Override
    public void pauseMediaStream(Object mediaStream, boolean pause) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "pauseMediaStream", "mediaStream=" + mediaStream + " pause=" + pause);
        }

        if (mediaStream instanceof GIPSChannel) {
            GIPSChannel gipsChannel = (GIPSChannel) mediaStream;
            try {
                gipsChannel.putOnHold(pause);
            } catch (Throwable t) {
                // log exception
                LOGGER.logp(Level.WARNING, CNAME, "pauseMediaStream", t.getMessage(), t);

                // re-throw MediaException
                throw new MediaException(t);
            }
        }
    }

    /**
     * Mutes or unmutes every audio channel of the session while holding its lock. A null session
     * does nothing beyond the trace.
     */
    @Override
    public void muteMicrophone(MediaSession session, boolean mute) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "muteMicrophone", "session id=" + (session != null ? session.getId() : null)
                    + " mute=" + mute);
        }

        if (session != null) {
            synchronized (session) {
                GIPSChannel[] gipsChannels = getGIPSChannels(session);
                for (int i = 0; i < gipsChannels.length; i++) {
                    gipsChannels[i].muteMicrophone(mute);
                }
            }
        }
    }

    /**
     * Because muting is the same operation as pausing, muteVideo(session, true) followed by
     * pauseVideo(session, false) resumes the video.
     */
    @Override
    public void muteVideo(MediaSession session, boolean mute) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "muteVideo", "session id=" + (session != null ? session.getId() : null)
                    + " mute=" + mute);
        }

        // muting video pauses it
        pauseVideo(session, mute);
    }

    /**
     * Audio buffers passed here are not processed; only the session id is traced.
     */
    @Override
    public void processAudio(String mediaSessionId, byte[] buffer, int offset, int length, int timestamp)
            throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "processAudio", "callId=" + mediaSessionId);
        }
    }

    /**
     * Starts listening on every audio channel of the session with this id. It holds the same
     * session lock that useMediaSessionAdapter takes while swapping sockets.
     */
    @Override
    public void startListening(String mediaSessionId) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "startListening", "callId=" + mediaSessionId);
        }

        MediaSession session = getSession(mediaSessionId);
        synchronized (session) {
            GIPSChannel[] gipsChannels = getGIPSChannels(session);
            for (int i = 0; i < gipsChannels.length; i++) {
                gipsChannels[i].startListening();
            }
        }
    }

    /**
     * Playback from a file is not performed by this engine; the request is only traced.
     */
    @Override
    public void startPlayback(String mediaSessionId, String inputFilename) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "startPlayback", "callId=" + mediaSessionId);
        }
    }

    /**
     * Receiving is not separately controlled here; the request is only traced.
     */
    @Override
    public void startReceiving(String mediaSessionId) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "startReceiving", "callId=" + mediaSessionId);
        }
    }

    /**
     * Recording targets only the first audio channel in stream-key order. A non-null memoryBuffer
     * takes precedence over outputFilename, and the data is written through a GIPSOutputStream
     * wrapping it. isMediaFile picks WAV_PCMU; otherwise WAV_RAW is used. With no audio channel
     * nothing is recorded, and only the channel count is traced.
     */
    @Override
    public void startRecording(String mediaSessionId, String outputFilename, OutputStream memoryBuffer, boolean isMediaFile)
            throws MediaException {
        try {
            MediaSession session = getSession(mediaSessionId);
            GIPSChannel[] gipsChannels = getGIPSChannels(session);

            // record on the first audio channel only
            if (gipsChannels.length > 0 && gipsChannels[0] != null) {
                GIPSChannel mediaStream = gipsChannels[0];
                GIPSCodec gipsCodec = isMediaFile ? GIPSCodec.WAV_PCMU : GIPSCodec.WAV_RAW;
                int rc = (memoryBuffer != null) ? mediaStream.startRecording(new GIPSOutputStream(memoryBuffer, mediaStream), gipsCodec)
                        : mediaStream.startRecording(outputFilename, gipsCodec);

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "startRecording", new StringBuffer()
                            .append("callId=").append(mediaSessionId)
                            .append(" rc=").append(rc).toString());
                }
            } else {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "startRecording", new StringBuffer()
                            .append("callId=").append(mediaSessionId)
                            .append(" gipsChannels.length=").append(gipsChannels.length).toString());
                }
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.WARNING, CNAME, "startRecording", t.getMessage(), t);

            // re-throw MediaException
            throw new MediaException(t);
        }
    }

    /**
     * Starts sending on every audio channel without taking the session lock. The first failure
     * ends the loop and is wrapped in MediaException.
     */
    @Override
    public void startSending(String mediaSessionId) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "startSending", "callId=" + mediaSessionId);
        }

        try {
            MediaSession session = getSession(mediaSessionId);
            GIPSChannel[] gipsChannels = getGIPSChannels(session);
            for (int i = 0; i < gipsChannels.length; i++) {
                gipsChannels[i].startSend();
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.WARNING, CNAME, "startSending", t.getMessage(), t);

            // re-throw MediaException
            throw new MediaException(t);
        }
    }

    /**
     * For each audio channel in turn, voice-activity monitoring is armed before playout starts. A
     * failure ends the loop and is logged at WARNING and wrapped.
     */
    @Override
    public void startTalking(String mediaSessionId) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "startTalking", "callId=" + mediaSessionId);
        }

        try {
            MediaSession session = getSession(mediaSessionId);
            GIPSChannel[] gipsChannels = getGIPSChannels(session);
            for (int i = 0; i < gipsChannels.length; i++) {
                gipsChannels[i].monitorVoiceActivity();
                gipsChannels[i].startPlayout();
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.WARNING, CNAME, "startTalking", t.getMessage(), t);

            // re-throw MediaException
            throw new MediaException(t);
        }
    }

    /**
     * Checks the session for null before locking, so an unknown id results in nothing but the
     * trace.
     */
    @Override
    public void stopListening(String mediaSessionId) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "stopListening", "callId=" + mediaSessionId);
        }

        MediaSession session = getSession(mediaSessionId);
        if (session != null) {
            synchronized (session) {
                GIPSChannel[] gipsChannels = getGIPSChannels(session);
                for (int i = 0; i < gipsChannels.length; i++) {
                    gipsChannels[i].stopListening();
                }
            }
        }
    }

    /**
     * Playback is not performed by this engine, so stopping it is only traced.
     */
    @Override
    public void stopPlayback(String mediaSessionId) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "stopPlayback", "callId=" + mediaSessionId);
        }
    }

    @Override
    public void stopReceiving(String mediaSessionId) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "stopReceiving", "callId=" + mediaSessionId);
        }
    }

    /**
     * Picks the first audio channel in key order, just as startRecording does. If the session's
     * streams changed in between, a different channel receives the stop. The engine's return code
     * is only traced.
     */
    @Override
    public void stopRecording(String mediaSessionId) throws MediaException {
        try {
            MediaSession session = getSession(mediaSessionId);
            GIPSChannel[] gipsChannels = getGIPSChannels(session);

            // recording runs on the first audio channel only
            if (gipsChannels.length > 0 && gipsChannels[0] != null) {
                int rc = gipsChannels[0].stopRecording();

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "stopRecording", new StringBuffer()
                            .append("callId=").append(mediaSessionId)
                            .append(" rc=").append(rc).toString());
                }
            } else {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "stopRecording", new StringBuffer()
                            .append("callId=").append(mediaSessionId)
                            .append(" gipsChannels.length=").append(gipsChannels.length).toString());
                }
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.WARNING, CNAME, "stopRecording", t.getMessage(), t);

            // re-throw MediaException
            throw new MediaException(t);
        }
    }

    /**
     * Stops sending on each audio channel with the same false flag used by sendAudio and
     * receiveAudio. This runs without the session lock, and errors are not wrapped in
     * MediaException.
     */
    @Override
    public void stopSending(String mediaSessionId) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "stopSending", "callId=" + mediaSessionId);
        }

        MediaSession session = getSession(mediaSessionId);
        GIPSChannel[] gipsChannels = getGIPSChannels(session);
        for (int i = 0; i < gipsChannels.length; i++) {
            gipsChannels[i].stopSend(false);
        }
    }

    /**
     * Only playout is stopped on each channel; nothing here changes the voice-activity monitoring
     * that startTalking arms.
     */
    @Override
    public void stopTalking(String mediaSessionId) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "stopTalking", "callId=" + mediaSessionId);
        }

        MediaSession session = getSession(mediaSessionId);
        GIPSChannel[] gipsChannels = getGIPSChannels(session);
        for (int i = 0; i < gipsChannels.length; i++) {
            gipsChannels[i].stopPlayout();
        }
    }

    /**
     * Called with a VAD decision for a channel; forwards it as a media event for the owning session.
     */
    public void vadDetection(int channel, boolean isMonitorVoice) {
        // look up the session via the channel's transport address
        GIPSChannel gipsChannel = GIPSChannel.getChannel(channel);
        // The chain from channel id to channel, transport, local socket address and session stops
        // at the first null, and the decision is then dropped. When a session is found, a true
        // decision sends event code 8 and a false one code 9, with the channel's SSRC as text.
        // audioReceived uses the same two codes.
        GIPSTransport transport = (gipsChannel != null) ? gipsChannel.getGIPSTransport() : null;
        InetSocketAddress addr = (transport != null) ? transport.getInetSocketAddress() : null;
        MediaSession session = (addr != null) ? getMediaSession(addr) : null;

        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.logp(Level.FINEST, CNAME, "vadDetection",
                    new StringBuffer().append("channel=").append(channel)
                            .append(" vadDecision=").append(isMonitorVoice)
                            .append(" gipsChannel=").append(gipsChannel)
                            .append(" session id=").append(session != null ? session.getId() : null)
                            .toString());
        }

        if (session != null) {
            sendMediaEvent(createMediaEvent(isMonitorVoice ? 8 : 9,
                    session.getId(), session.getProperty("media.session.placeid"), String.valueOf(gipsChannel.getSSRC()),
                    -1));
        }
    }

    /**
     * Joins the supported encodings into one space-separated string, asks GIPSVideoCodec for all
     * matching codecs, and keeps one entry per distinct frame rate. Example: codecs at 15, 30 and
     * 15 fps give two entries, 15 and 30. The list is filled from HashMap.values(), so its order
     * is unspecified.
     */
    @Override
    public List<Integer> getSupportedFrameRates()
            throws MediaException {

        List<Integer> frameRates = new ArrayList<Integer>(4);

        StringBuffer encodings = new StringBuffer();
        List encodingsList = getSupportedVideoCodecs();
        for (int i = 0; i < encodingsList.size(); i++) {
            encodings.append((String) encodingsList.get(i)).append(' ');
        }

        // create GIPSVideoCodecs for supported encodings
        List gipsVideoCodecs = GIPSVideoCodec.getGIPSVideoCodecs(encodings.toString().trim());
        // Keyed by the rate's string form; containsKey keeps the first occurrence, and the stored
        // value is the same number either way.
        Map<String, Integer> fpsMap = new HashMap<String, Integer>(4);
        for (int i = 0; i < gipsVideoCodecs.size(); i++) {
            int fps = ((GIPSVideoCodec) gipsVideoCodecs.get(i)).getFrameRate();
            String key = String.valueOf(fps);
            if (!fpsMap.containsKey(key))
                fpsMap.put(key, fps);
        }

        frameRates.addAll(fpsMap.values());

        return frameRates;
    }

    /**
     * Same scheme as getSupportedFrameRates, but over getBitRate rather than the getMaxBitRate
     * used by getVideoParameters and getVideoResolution. Duplicates are removed, and the order is
     * again unspecified.
     */
    @Override
    public List<Integer> getSupportedBitRates()
            throws MediaException {

        List<Integer> bitRates = new ArrayList<Integer>(4);

        StringBuffer encodings = new StringBuffer();
        List encodingsList = getSupportedVideoCodecs();
        for (int i = 0; i < encodingsList.size(); i++) {
            encodings.append((String) encodingsList.get(i)).append(' ');
        }

        // create GIPSVideoCodecs for supported encodings
        List gipsVideoCodecs = GIPSVideoCodec.getGIPSVideoCodecs(encodings.toString().trim());
        Map<String, Integer> bitRateMap = new HashMap<String, Integer>(4);
        for (int i = 0; i < gipsVideoCodecs.size(); i++) {
            int bitRate = ((GIPSVideoCodec) gipsVideoCodecs.get(i)).getBitRate();
            String key = String.valueOf(bitRate);
            if (!bitRateMap.containsKey(key))
                bitRateMap.put(key, bitRate);
        }

        bitRates.addAll(bitRateMap.values());

        return bitRates;
    }

    /**
     * Returns the available resolutions of the GIPS video codecs for the encodings we support.
     */
    @Override
    public List<VideoResolution> getSupportedResolutions()
            throws MediaException {
        // Unlike the frame-rate and bit-rate lists, resolutions are not deduplicated. Each codec
        // yields one VideoResolution from the device factory, in codec order, so two codecs of the
        // same size appear twice.
        List<VideoResolution> videoResolutions = new ArrayList<VideoResolution>();

        StringBuffer encodings = new StringBuffer();
        List encodingsList = getSupportedVideoCodecs();
        for (int i = 0; i < encodingsList.size(); i++) {
            encodings.append((String) encodingsList.get(i)).append(' ');
        }

        // create GIPSVideoCodecs for supported encodings
        List gipsVideoCodecs = GIPSVideoCodec.getGIPSVideoCodecs(encodings.toString().trim());

        for (int i = 0; i < gipsVideoCodecs.size(); i++) {
            GIPSVideoCodec codec = (GIPSVideoCodec) gipsVideoCodecs.get(i);
            VideoResolution videoResolution = DeviceFactoryInternal.getInstanceInternal().createVideoResolution();
            videoResolution.setDescription(codec.getDescription());
            videoResolution.setWidth(codec.getWidth());
            videoResolution.setHeight(codec.getHeight());
            videoResolutions.add(videoResolution);

        }
        return videoResolutions;
    }

    /**
     * Moves a session's existing channels onto the sockets of an ICE adapter, and isVideo selects
     * whether only audio or only video channels are rebound. All channels of the chosen kind
     * receive the same RTP and RTCP socket pair. Every failure is caught by the outer handler and
     * logged only at FINE, so callers never see an exception. That includes the MediaException
     * raised for a null RTP socket.
     */
    @Override
    public void useMediaSessionAdapter(MediaSession session, Object mediaSessionAdapter,
            boolean isVideo) throws MediaException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "useMediaSessionAdapter", "[ICE] Sync on session=" + session);
        }

        IceSessionAdapter iceSessionAdapter = (IceSessionAdapter) mediaSessionAdapter;
        try {
            synchronized (session) {

                DatagramSocket dgramSocket;
                DatagramSocket dgramSocketRtcp;

                // move the audio channels onto the ICE sockets
                GIPSChannel[] gipsChannels = getGIPSChannels(session);
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "useMediaSessionAdapter", "[ICE] isVideo=" + isVideo
                            + " #gipsChannels=" + gipsChannels.length);
                }
                // The !isVideo term in the loop condition makes this loop run zero times for
                // video; the video loop below uses isVideo the same way.
                for (int i = 0; !isVideo && i < gipsChannels.length; i++) {
                    dgramSocket = null;
                    dgramSocketRtcp = null;
                    try {
                        dgramSocket = iceSessionAdapter.getAudioSocket(1); // RTP audio socket
                        dgramSocketRtcp = iceSessionAdapter.getAudioSocket(2); // RTCP audio socket
                        if (dgramSocket == null) {
                            throw new SocketException("Null socket on audio channel");
                        }
                    } catch (SocketException e) {
                        LOGGER.logp(Level.WARNING, CNAME, "useMediaSessionAdapter", "[ICE] audio set socket error", e);
                        throw new MediaException(e);
                    }
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.logp(Level.FINE, CNAME, "useMediaSessionAdapter", "[ICE] set audio socket rtpSocket="
                                + dgramSocket + " rtcpSocket=" + dgramSocketRtcp);
                    }

                    // Listening is stopped before the sockets are swapped and restarted
                    // afterwards, so the channel does not listen during the swap. The RTCP socket
                    // is replaced only when the adapter supplies one.
                    gipsChannels[i].stopListening();
                    gipsChannels[i].setRtpSocket(dgramSocket);
                    if (dgramSocketRtcp != null) {
                        gipsChannels[i].setRtcpSocket(dgramSocketRtcp);
                    }
                    gipsChannels[i].startListening();
                }
                GIPSVideoChannel[] gipsVideoChannels = getGIPSVideoChannels(session);
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "useMediaSessionAdapter", "[ICE] isVideo=" + isVideo
                            + " #gipsVideoChannels=" + gipsVideoChannels.length);
                }
                for (int i = 0; isVideo && i < gipsVideoChannels.length; i++) {
                    boolean videoActive = false;
                    // Only when the session reports video state 0, traced as active, is sending
                    // resumed after rebinding. Video that was paused therefore stays paused on the
                    // new sockets.
                    if (session.getVideoState() == 0) {
                        LOGGER.logp(Level.FINE, CNAME, "useMediaSessionAdapter", "[Ice] Media Active");
                        videoActive = true;
                    }
                    dgramSocket = null;
                    dgramSocketRtcp = null;
                    try {
                        dgramSocket = iceSessionAdapter.getVideoSocket(1); // RTP video socket
                        dgramSocketRtcp = iceSessionAdapter.getVideoSocket(2); // RTCP video socket
                        if (dgramSocket == null) {
                            throw new SocketException("Null socket on video channel");
                        }
                    } catch (SocketException e) {
                        LOGGER.logp(Level.WARNING, CNAME, "useMediaSessionAdapter", "[ICE] video set socket error", e);
                        throw new MediaException(e);
                    }
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.logp(Level.FINE, CNAME, "useMediaSessionAdapter", "[ICE] set video socket rtpSocket="
                                + dgramSocket + " rtcpSocket=" + dgramSocketRtcp);
                    }

                    gipsVideoChannels[i].stopListening();
                    gipsVideoChannels[i].setRtpSocket(dgramSocket);
                    if (dgramSocketRtcp != null) {
                        gipsVideoChannels[i].setRtcpSocket(dgramSocketRtcp);
                    }
                    gipsVideoChannels[i].startListening();

                    // resume sending when video is already active
                    if (videoActive) {
                        GIPSVideoUtil.sendVideo(gipsVideoChannels[i], false);
                    }
                }
            }
        } catch (Throwable t2) {
            LOGGER.logp(Level.FINE, CNAME, "useMediaSessionAdapter", "[ICE] exception=" + t2.toString(), t2);
        }
    }

    /**
     * Codec changes reported by the video engine are only traced.
     */
    public void sendVideoCodecChanged(GIPSVideoCodec newVideoCodec) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "sendVideoCodecChanged", "newVideoCodec=" + newVideoCodec);
        }
    }

    /**
     * Incoming conference invites are ignored.
     */
    public void conferenceCallIncoming(CallInvite conferenceInvite)
    {
    }

    /**
     * Notified of call manager errors
     */
    public void error(int errorCode, String errorMsg, int level)
    {
        // Only level 0 errors become media event code 11. The error code goes in the session-id
        // position, the place id is null and the message travels as data; other levels are only
        // traced.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "error",
                    "errorCode=" + errorCode + " errorMsg=" + errorMsg + " level=" + level);
        }

        // report level 0 errors as call failure events
        if (level == 0) {
            sendMediaEvent(createMediaEvent(11, String.valueOf(errorCode),
                    null, errorMsg, -1));
        }
    }

    /**
     * Returns null for every invite, whatever the arguments.
     */
    public TelephonyInvite telephonyInviteIncoming(String transactionID, String sessionId,
            String inviteType, String endPointID, String callstate, int callAccount, String direction,
            int callType, String protocol, String from, String to, String niCallId)
    {
        return null;
    }

    /**
     * Called when audio is received
     */
    public void audioReceived(InetSocketAddress rcvAddress, long ssrc, byte[] buffer, int len)
    {
        // The session is found from the receiving socket address; data for an address without a
        // session is dropped. The choice between codes 8 and 9 depends only on len, and the buffer
        // and length are passed along unchanged.
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.logp(Level.FINEST, CNAME, "audioReceived",
                    "rcvAddress" + rcvAddress + " ssrc=" + ssrc
                            + " len=" + len);
        }

        MediaSession session = getMediaSession(rcvAddress);
        if (session != null) {
            // audio received event when data is present, otherwise audio timeout event
            sendMediaEvent(createMediaEvent(len > 0 ? 8 : 9,
                    session.getId(), session.getProperty("media.session.placeid"), buffer, len));
        }
    }

    /**
     * Called when audio receive stream changes
     */
    public void audioReceiveStreamChanged(InetSocketAddress rcvAddress, long previousSSRC, long newSSRC)
    {
        // A change of incoming audio SSRC on an address that has a session produces event code 6.
        // Its data is readable text listing the address and both SSRC values.
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.logp(Level.FINEST, CNAME, "audioReceiveStreamChanged",
                    "rcvAddress" + rcvAddress + " previousSSRC=" + previousSSRC
                            + " newSSRC=" + newSSRC);
        }

        MediaSession session = getMediaSession(rcvAddress);
        if (session != null) {
            // audio stream changed event
            sendMediaEvent(createMediaEvent(6, session.getId(),
                    session.getProperty("media.session.placeid"),
                    "rcvAddress" + rcvAddress + " previousSSRC=" + previousSSRC + " newSSRC=" + newSSRC, -1));
        }
    }

    /**
     * Called when video receive stream changes
     */
    public void videoReceiveStreamChanged(InetSocketAddress rcvAddress, long previousSSRC, long newSSRC)
    {
        // Same as audioReceiveStreamChanged but for video, using event code 7.
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.logp(Level.FINEST, CNAME, "videoReceiveStreamChanged",
                    "rcvAddress" + rcvAddress + " previousSSRC=" + previousSSRC
                            + " newSSRC=" + newSSRC);
        }

        MediaSession session = getMediaSession(rcvAddress);
        if (session != null) {
            // video stream changed event
            sendMediaEvent(createMediaEvent(7, session.getId(),
                    session.getProperty("media.session.placeid"),
                    "rcvAddress" + rcvAddress + " previousSSRC=" + previousSSRC + " newSSRC=" + newSSRC, -1));
        }
    }

    /**
     * The payload type comes from SessionDescription's lookup by encoding name, not from the URI's
     * codec payload that getSendGIPSCodec uses.
     */
    private GIPSCodec getReceiveGIPSCodec(MediaSession session, URI sendStreamURI) {
        Map userData = null;
        String mediaEncoding = getMediaEncoding(sendStreamURI);
        GIPSCodec gipsCodec = GIPSCodec.getCodec(mediaEncoding);
        gipsCodec.setPayloadType(SessionDescription.getRTPPayload(mediaEncoding));
        return gipsCodec;
    }

    /**
     * Works on a clone so the send codec keeps its own settings. For H264 the receive side is
     * widened to 1920 by 1080 with level 51; for other encodings the clone matches the send codec.
     * A clone failure surfaces as CloneNotSupportedException, which startVideo wraps in
     * MediaException.
     */
    private GIPSVideoCodec getReceiveGIPSVideoCodec(MediaSession session, URI sendStreamURI, GIPSVideoCodec sendGIPSCodec)
            throws CloneNotSupportedException {
        GIPSVideoCodec receiveGIPSCodec = (GIPSVideoCodec) GIPSVideoCodec.getClone(sendGIPSCodec);
        String encoding = getMediaEncoding(sendStreamURI);
        if (encoding.equalsIgnoreCase("H264")) {
            receiveGIPSCodec.setWidth(1920);
            receiveGIPSCodec.setHeight(1080);
            receiveGIPSCodec.setLevel(51);
        }
        return receiveGIPSCodec;
    }

    /**
     * The payload type is read from the URI with getCodecPayload and set on the codec GIPSCodec
     * returns for the URI's encoding.
     */
    private GIPSCodec getSendGIPSCodec(MediaSession session, URI sendStreamURI) {
        Map userData = null;
        String mediaEncoding = getMediaEncoding(sendStreamURI);
        int payloadType = getCodecPayload(sendStreamURI);
        GIPSCodec gipsCodec = GIPSCodec.getCodec(mediaEncoding);
        gipsCodec.setPayloadType(payloadType);
        return gipsCodec;
    }

    /**
     * Candidates are selected by the URI's encoding, the session's video resolution and a max bit
     * rate. The URI's bit rate is used unless it reports -1, in which case the session's is used.
     * H264 keeps only codecs whose payload MIME is H264 and whose level does not exceed the
     * offered profile-level-id value. H263 codecs pass unchanged, and any other encoding yields an
     * empty list.
     */
    private List<GIPSVideoCodec> getGIPSVideoCodecs(MediaSession session, URI sendStreamURI) {
        List<GIPSVideoCodec> ret = new ArrayList<GIPSVideoCodec>();

        String mediaEncoding = getMediaEncoding(sendStreamURI);
        int maxBitRate = getMaxBitRate(sendStreamURI);
        if (maxBitRate == -1)
            maxBitRate = session.getMaxVideoBitRate();
        List gipsVideoCodecs = GIPSVideoCodec.getGIPSVideoCodecs(mediaEncoding, session.getVideoResolution(), maxBitRate, -1, -1);
        if (mediaEncoding.equalsIgnoreCase("H264")) {
            // keep the H264 codecs within the offered level
            int payloadType = getCodecPayload(sendStreamURI);
            int profileLevelId = SessionDescription.getProfileLevelIdValue(sendStreamURI, 2);
            int packetizationMode = SessionDescription.getPacketizationMode(sendStreamURI);
            String parameterSets = SessionDescription.getSpropParameterSets(sendStreamURI);
            for (int i = 0; i < gipsVideoCodecs.size(); i++) {
                GIPSVideoCodec codec = (GIPSVideoCodec) gipsVideoCodecs.get(i);
                if (codec.getRtpPayloadMime().equalsIgnoreCase("H264") && codec.getLevel() <= profileLevelId) {
                    codec.setConfigurationParameters(parameterSets);
                    // Each kept H264 codec is modified in place with the offered parameter sets,
                    // packetization mode and payload type. Modes 0 and 1 are accepted; any other
                    // value throws IllegalArgumentException, which reaches callers as
                    // MediaException through their catch-all handlers.
                    if (packetizationMode == 0 || packetizationMode == 1)
                        codec.setPacketizationMode(packetizationMode);
                    else
                        throw new IllegalArgumentException("unsupported packetization_mode=" + packetizationMode);
                    codec.setRtpPayloadType(payloadType);
                    ret.add(codec);
                }
            }
        } else if (mediaEncoding.equalsIgnoreCase("H263")) {
            for (int i = 0; i < gipsVideoCodecs.size(); i++) {
                ret.add((GIPSVideoCodec) gipsVideoCodecs.get(i));
            }
        }
        return ret;
    }

    private GIPSChannel getGIPSChannel(MediaSession session, URI sendStreamURI)
            throws MediaException {
        return (GIPSChannel) getMediaStream(session, sendStreamURI);
    }

    /**
     * Collects the session's audio channels by type rather than by key, in key order. Video
     * channels and null entries are skipped, and a null session yields an empty array. Callers
     * loop over this array, so a channel added later is not visited.
     */
    private GIPSChannel[] getGIPSChannels(MediaSession session)
            throws MediaException {
        ArrayList<GIPSChannel> gipsChannels = new ArrayList<GIPSChannel>();

        if (session != null) {
            List<String> keys = session.getMediaStreamKeys();
            for (int i = 0; i < keys.size(); i++) {
                Object mediaStream = session.getMediaStream(keys.get(i));
                if (mediaStream instanceof GIPSChannel) {
                    gipsChannels.add((GIPSChannel) mediaStream);
                }
            }
        }

        // return a GIPSChannel array
        return gipsChannels.toArray(new GIPSChannel[gipsChannels.size()]);
    }

    private GIPSVideoChannel getGIPSVideoChannel(MediaSession session, URI sendStreamURI)
            throws MediaException {
        return (GIPSVideoChannel) getMediaStream(session, sendStreamURI);
    }

    /**
     * Same collection as getGIPSChannels, but for GIPSVideoChannel entries.
     */
    private GIPSVideoChannel[] getGIPSVideoChannels(MediaSession session)
            throws MediaException {
        ArrayList<GIPSVideoChannel> gipsVideoChannels = new ArrayList<GIPSVideoChannel>();

        if (session != null) {
            List<String> keys = session.getMediaStreamKeys();
            for (int i = 0; i < keys.size(); i++) {
                Object mediaStream = session.getMediaStream(keys.get(i));
                if (mediaStream instanceof GIPSVideoChannel) {
                    gipsVideoChannels.add((GIPSVideoChannel) mediaStream);
                }
            }
        }

        // return a GIPSVideoChannel array
        return gipsVideoChannels.toArray(new GIPSVideoChannel[gipsVideoChannels.size()]);
    }

    /**
     * Does nothing when no stream is registered under the URI, so a second destroy for the same
     * URI has no effect. Otherwise it delegates to the overload below and logs any failure that
     * escapes it at SEVERE.
     */
    private void destroyMediaStream(MediaSession session, URI sendStreamURI)
            throws MediaException {
        Object mediaStream = getMediaStream(session, sendStreamURI);
        if (mediaStream != null) {
            try {
                destroyMediaStream(session, sendStreamURI.toString(), mediaStream);
            } catch (Throwable t) {
                // log exception
                LOGGER.logp(Level.SEVERE, CNAME, "destroyMediaStream", t.getMessage(), t);
            }
        }
    }

    /**
     * Teardown happens in a fixed order. The stream is paused first, with failures ignored. Then,
     * under the session lock, statistics are saved and the entry removed. Finally, outside the
     * lock, any SRTP direction that has a policy is turned off and the engine object is released.
     * Statistics are taken before removal so they stay on the session after the channel is gone.
     * An error after the pause ends the teardown and is logged at FINE.
     */
    private void destroyMediaStream(MediaSession session, String sendStreamURI, Object mediaStream) {
        try {
            // first pause media
            pauseMediaStream(mediaStream, true);
        } catch (Throwable t) {
            // ignore exception
            LOGGER.logp(Level.FINE, CNAME, "destroyMediaStream", t.getMessage(), t);
        }

        try {
            synchronized (session) {
                collectStats(mediaStream, session);
                session.removeMediaStream(sendStreamURI);
            }

            // Audio channels are destroyed outright, while video channels are only stopped through
            // GIPSVideoUtil.stopVideo.
            if (mediaStream instanceof GIPSChannel) {
                GIPSChannel gipsChannel = (GIPSChannel) mediaStream;
                if (gipsChannel.getSRTPReceivePolicy() != null) {
                    gipsChannel.disableSRTPReceive();
                }
                if (gipsChannel.getSRTPSendPolicy() != null) {
                    gipsChannel.disableSRTPSend();
                }
                gipsChannel.destroy();
            } else if (mediaStream instanceof GIPSVideoChannel) {
                GIPSVideoChannel gipsVideoChannel = (GIPSVideoChannel) mediaStream;
                if (gipsVideoChannel.getSRTPReceivePolicy() != null) {
                    gipsVideoChannel.disableSRTPReceive();
                }
                if (gipsVideoChannel.getSRTPSendPolicy() != null) {
                    gipsVideoChannel.disableSRTPSend();
                }
                GIPSVideoUtil.stopVideo(gipsVideoChannel);
            }

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "destroyMediaStream", "destroyed sendStreamURI=" + sendStreamURI
                        + " mediaStream=" + mediaStream);
            }
        } catch (Throwable t) {
            // log exception
            LOGGER.logp(Level.FINE, CNAME, "destroyMediaStream", t.getMessage(), t);
        }
    }

    /**
     * Stores the engine's statistics on the session under the audio or video stats key. A session
     * with several streams of one kind keeps only the statistics of the last one destroyed.
     * Failures are ignored so the teardown continues.
     */
    private void collectStats(Object mediaStream, MediaSession session) {
        try {
            Object callStats = null;

            if (mediaStream instanceof GIPSChannel) {
                callStats = ((GIPSChannel) mediaStream).getCallStats();
                session.put("media.session.audio.stats", callStats);
            } else if (mediaStream instanceof GIPSVideoChannel) {
                callStats = ((GIPSVideoChannel) mediaStream).getVideoCallStatistics();
                session.put("media.session.video.stats", callStats);
            }

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "collectStats", "id=" + session.getId() + " stats=" + callStats);
            }
        } catch (Throwable t) {
            // ignore exception
            LOGGER.logp(Level.FINE, CNAME, "collectStats", t.getMessage(), t);
        }
    }

    /**
     * Called when video is received
     */
    public void videoReceived(InetSocketAddress rcvAddress, long ssrc, byte[] buffer, int len)
    {
        // Uses the same address lookup as audioReceived: event code 12 when data is present and 13
        // for zero length.
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.logp(Level.FINEST, CNAME, "videoReceived",
                    "rcvAddress" + rcvAddress + " ssrc=" + ssrc
                            + " len=" + len);
        }

        MediaSession session = getMediaSession(rcvAddress);
        if (session != null) {
            // video received event when data is present, otherwise video timeout event
            sendMediaEvent(createMediaEvent(len > 0 ? 12 : 13,
                    session.getId(), session.getProperty("media.session.placeid"), buffer, len));
        }
    }

    /**
     * Called when the packets cache overflowed from the packets' channel
     */
    public void videoPacketsOverflowed(InetSocketAddress rcvAddress, long ssrc, int lastVideoSenderPacketIndex)
    {
        // On an address that has a session, this sends event code 17 with the packet index in the
        // data position and 0 as the length.
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.logp(Level.FINEST, CNAME, "videoPacketsOverflowed",
                    "rcvAddress=" + rcvAddress + " ssrc=" + ssrc
                            + " overflow index=" + lastVideoSenderPacketIndex);
        }

        MediaSession session = getMediaSession(rcvAddress);
        if (session != null) {
            // video packets overflowed event
            sendMediaEvent(createMediaEvent(17, session.getId(),
                    session.getProperty("media.session.placeid"), lastVideoSenderPacketIndex, 0));
        }
    }

    /**
     * Called when RTP datagram packet has been sent
     */
    public void sentRTPDatagramPacket(InetSocketAddress rcvAddress, long ssrc, byte[] buffer, int len)
    {
        // Each reported packet on an address that has a session produces event code 14 carrying
        // the buffer and length; the trace is logged only at FINEST.
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.logp(Level.FINEST, CNAME, "sentRTPDatagramPacket",
                    "rcvAddress" + rcvAddress + " ssrc=" + ssrc
                            + " len=" + len);
        }

        MediaSession session = getMediaSession(rcvAddress);
        if (session != null) {
            // packet sent event
            sendMediaEvent(createMediaEvent(14, session.getId(),
                    session.getProperty("media.session.placeid"), buffer, len));
        }
    }

    /* Audio local listener stuff */
    private void notifyLocalAudioListeners(boolean isPlayback, short[] rawData, short[] resampledData, int offset, int length, boolean stereo) {

        // Iterates by index without taking the localListeners lock. An exception from one listener
        // is logged at FINE, and the remaining listeners still receive the samples. isPlayback
        // routes to speakerDataReceived and otherwise to microphoneDataSent, with the same arrays
        // passed to every listener.
        for (int i = 0; i < localListeners.size(); i++) {
            LocalMediaEventListener l = localListeners.get(i);
            try
            {
                if (isPlayback) {
                    l.speakerDataReceived(rawData, resampledData, offset, length, stereo);
                } else {
                    l.microphoneDataSent(rawData, resampledData, offset, length, stereo);
                }
            } catch (Exception e) {
                LOGGER.logp(Level.FINE, CNAME, "notifyLocalAudioListeners", e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * A non-static inner class, so each instance reaches this manager's localListeners. Playback
     * callbacks become speaker notifications and recording callbacks become microphone
     * notifications, with the arguments unchanged.
     */
    public class MediaMgrAudioMonitoringListener implements AudioMonitoringListener {
        public void processPlayback(short[] rawData, short[] resampledData, int offset, int length, boolean stereo) {
            notifyLocalAudioListeners(true, rawData, resampledData, offset, length, stereo);
        }

        public void processRecording(short[] rawData, short[] resampledData, int offset, int length, boolean stereo) {
            notifyLocalAudioListeners(false, rawData, resampledData, offset, length, stereo);
        }
    }
}
