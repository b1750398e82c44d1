/*
 * Starts, stops, pauses and resumes a video session on a video channel, and draws text messages on
 * video canvases. startVideo saves the session's canvases, codecs, key, reflector path ids and
 * listener in static fields under one lock and schedules a job. That job configures the channel on
 * its worker thread, then uses displaySyncExec to attach renderers, set codecs and start rendering
 * on the SWT display thread. It also starts sending and a short burst of keyframes when a camera
 * is connected. stopVideo cancels a pending start, tears down the channel and capture device on
 * the display thread and clears the saved canvases.
 */
package com.ibm.collaboration.realtime.multimedia.video.gips;

import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.client.VideoControlListener;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.utils.Tools;
import com.ibm.collaboration.realtime.telephony.internal.util.TeleLogger;
import com.ibm.collaboration.realtime.ui.DisplayLoop;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;

public class GIPSVideoUtil {

	private static final String CNAME = GIPSVideoUtil.class.getName();
	public final static Logger LOGGER = Logger.getLogger(GIPSVideoUtil.class.getPackage().getName());
	private static final TeleLogger TLOGGER = TeleLogger.getLogger(CNAME);

	/*
	 * The following two system properties set the interval between keyframes
	 * and the total time during which keyframes are sent, both in milliseconds.
	 */
	private static final int MILLIS_BETWEEN_KEYFRAMES = Integer.getInteger("seconds.between.keyframes", 500);
	/**
	 * Integer.getInteger falls back to the default when the property is absent or not a number;
	 * SendKeyFrameTask stops once the second value has elapsed since the task was built.
	 */
	private static final int MILLIS_TO_SEND_KEYFRAMES = Integer.getInteger("seconds.to.send.keyframes", 3000);


	/**
	 * Both canvases are set by startVideo and nulled by stopVideo, which first copies them so its
	 * display-thread runnable can still redraw them.
	 */
	private static Canvas _localCanvas = null;
	private static Canvas _remoteCanvas = null;

	private static GIPSVideoCodec _sendCodec = null;
	private static GIPSVideoCodec _remoteCodec = null;

	/**
	 * Written by startVideo, stopVideo and the StartVideoJob constructor; StartVideoJob.startVideo
	 * and the stopVideo runnable read it on the display thread without taking the lock.
	 */
	static GIPSVideoChannel _videoChannel = null;

	private static byte[] _encKey;

	private static int _sendReflectorRTPId;
	private static int _sendReflectorRTCPId;
	private static int _rcvReflectorRTPId;
	private static int _rcvReflectorRTCPId;

	private static GIPSVideoCodecChangeListener _codecChangeListener;

	/**
	 * Set true only at the end of StartVideoJob.startVideo and cleared by stopVideo; pauseVideo
	 * does nothing while it is false.
	 */
	static boolean _isVideoInitiated = false;

	/**
	 * Guards the static session state in the public entry points; displaySyncExec is called while
	 * it is held, so the caller waits for the display thread to finish the work.
	 */
	private static Object lock = new Object();

	/** The start of video that is scheduled; a stop before it runs cancels it. */
	private static Job _startVideoJob = null;

	/**
	 * A new timer is made for each start that begins sending; SendKeyFrameTask cancels the one
	 * held here when its time is up.
	 */
	public static Timer _keyFrameGenerator = null;

	private static final String SEND_KEYFRAME_TIMER = "SendKeyframeTimer";

	public static boolean isRemoteCanvasAvailable(){	
		boolean bRet;
		synchronized(lock){
			// A non-zero handle means the canvas still has its native widget.
			bRet = (_remoteCanvas!=null && _remoteCanvas.handle!=0);
		}
		return bRet;
	};

	public static void startVideoForSSRC(GIPSVideoChannel videoChannel, long SSRC, boolean sendVideo)
	{

	}
	public static void startVideo(final GIPSVideoChannel channel, 
			final String remoteIPAddress,
			Canvas remoteCanvas,
			Canvas localCanvas,
			GIPSVideoCodec sendCodec,
			GIPSVideoCodec remoteCodec,
			final int remoteVideoPort,
			int sendingRTPId,
			int sendingRTCPId,  	   
			byte[] encKey, // the encryption key 	   
			int localSendReflectorRTPPathId,
			int localSendReflectorRTCPPathId,	   					   
			int localReceiveReflectorRTPPathId,
			int localReceiveReflectorRTCPPathId,
			GIPSVideoCodecChangeListener codecChangeListener,
			final boolean sendVideo) throws GIPSVideoException 
	{
		synchronized(lock)
		{		
			//Saving the stuff in a global structure that the job can access

			_localCanvas=localCanvas;
			_remoteCanvas=remoteCanvas;

			_sendCodec=sendCodec;
			_remoteCodec=remoteCodec;

			_encKey=encKey;

			_sendReflectorRTPId=localSendReflectorRTPPathId;
			_sendReflectorRTCPId=localSendReflectorRTCPPathId;

			_rcvReflectorRTPId=localReceiveReflectorRTPPathId;
			_rcvReflectorRTCPId=localReceiveReflectorRTCPPathId;

			_codecChangeListener=codecChangeListener;
			
			_videoChannel = channel;

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE,"Send Destination = "+ remoteIPAddress + " port = " + remoteVideoPort
						+ " sendCodec=" + _sendCodec + " remoteCodec=" + _remoteCodec);
			}

			// The channel setup in the StartVideoJob constructor runs on the job thread, for the
			// channel given here. The render and send calls run on the SWT thread through
			// displaySyncExec. They read the other static fields saved above, so a later
			// startVideo or stopVideo can replace those before the job runs.
			Job job = new Job("StartVideoJob") {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
		
					// A Throwable from the StartVideoJob constructor skips the display-thread
					// start entirely; the job reports OK either way, so failures show only in the
					// log.
					try {
						final StartVideoJob startVideoJob = new StartVideoJob(channel, 
							remoteIPAddress, remoteVideoPort, sendVideo);
						GIPSVideoUtil.displaySyncExec(new Runnable() {
							public void run() {
								try {
									startVideoJob.startVideo();
								} catch (GIPSVideoException e) {
									LOGGER.log(Level.WARNING, e.getMessage(), e);
								}
							}
						});
						
					} catch (Throwable t) {
						LOGGER.log(Level.WARNING, t.getMessage(), t);
					}
					return Status.OK_STATUS;
				}
				
			};
			// Kept so stopVideo can cancel it; an Eclipse Job that is already running is not
			// stopped by cancel.
			_startVideoJob = job;
			job.schedule();
		}
	}

	public static void stopVideo(GIPSVideoChannel channel) { 
		synchronized(lock)
		{	
			// Sets the channel to tear down to the one passed in, replacing the one saved by
			// startVideo.
			if (_startVideoJob != null) _startVideoJob.cancel();
			_videoChannel = channel;		
			// Rendering is stopped and the remote renderer detached here on the caller's thread;
			// on Windows the local renderer is released now, while Linux and Mac release it later
			// on the display thread.
			if (_videoChannel != null && _videoChannel.isRendering()) {	
				try {
					_videoChannel.stopRender();
					// Remove it from the sending side.
					_videoChannel.addRemoteRenderer(null, 0, 0, 0, 1, 1);
					//To make sure to release localRenderer that got used in last session before 
					//the next session on localCanvas starts.
					if (Tools.isWindows()) {
						GIPSVideoFactory.getGipsVideo().releaseCurrentLocalRenderer();
					}
				} catch (Throwable t) {
					LOGGER.log(Level.WARNING, t.getMessage(), t);
				} 
			}
			
			final Canvas remoteCanvas = _remoteCanvas;
			final Canvas localCanvas = _localCanvas;
			
			_remoteCanvas = null;
			_localCanvas = null;
			
			// The runnable reads _videoChannel when it runs, so it uses the channel assigned just
			// above; if no display is available the whole teardown is skipped.
			GIPSVideoUtil.displaySyncExec(new Runnable() {
				@Override
				public void run() {
					try {

						if (_videoChannel != null) {
							_videoChannel.stopAllChannelOperations();

							/*
							 * Reset receiving sockets
							 */
							_videoChannel.getTransport().resetReceivingTransport();

							GIPSVideoChannelManager.removeVideoChannel(_videoChannel);
						}

						// Stopping the engine and releasing the capture device happen even when
						// the channel is null.
						GIPSVideoFactory.getGipsVideo().stop();
						if(Tools.isLinux() || Tools.isMac()){							
							GIPSVideoFactory.getGipsVideo().releaseCurrentLocalRenderer();
						}
						
						GIPSVideoFactory.getGipsVideo().releaseCurrentCaptureDevice();
						
						if ((remoteCanvas!=null) && !remoteCanvas.isDisposed()) remoteCanvas.redraw();
						if ((localCanvas!=null) && !localCanvas.isDisposed()) localCanvas.redraw();

					} catch (Throwable t) {
						LOGGER.log(Level.WARNING, t.getMessage(), t);
					}
				}	

			});

			// Cleared after the teardown returns, because displaySyncExec blocks until the
			// runnable is done.
			_isVideoInitiated = false;
		} 
	}

	/**
	 * The constructor configures the video channel (encryption key, path ids,
	 * destination and codec change listener); startVideo() attaches renderers,
	 * sets the codecs and starts rendering and sending on the display thread.
	 */
	static class StartVideoJob {

		boolean sendVideo;
		
		public StartVideoJob(GIPSVideoChannel videoChannel,
				String remoteIPAddress, 
				int remoteVideoPort,		
				boolean sendVideo) throws GIPSVideoException {	    	
			
			// Setup reads the static key, path ids and listener saved by the outer startVideo; a
			// later startVideo call could have replaced them before this runs.
			_videoChannel = videoChannel;
			this.sendVideo=sendVideo;
					
			// A null key leaves the channel's encryption key unchanged.
			if (_encKey != null){
				videoChannel.setEncryptionKey(_encKey);
			}			
		
			videoChannel.setSendingRTPPathId(_sendReflectorRTPId);
			videoChannel.setSendingRTCPPathId(_sendReflectorRTCPId);
			videoChannel.setReceivingRTPPathId(_rcvReflectorRTPId);
			videoChannel.setReceivingRTCPPathId(_rcvReflectorRTCPId);
			videoChannel.setSendingSocket(new InetSocketAddress(
						remoteIPAddress, remoteVideoPort));		
					
			_videoChannel.registerVideoCodecChangeListener(_codecChangeListener);
			
		}
			
	
		public void startVideo() throws GIPSVideoException {
		    
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE,"Remote Handle = " + (_remoteCanvas != null ? _remoteCanvas.handle : 0));
			}
			
			final CapturedCamera capturedCamera = captureCamera();					
			
			// A camera name can be non-null while isConnected is false, so the send codec may be
			// set even when sending never starts below.
			if (capturedCamera.camera != null) {
				// We only can set the send codec if a camera is available
				_videoChannel.setSendCodec(_sendCodec, true);
			}

			_videoChannel.setChannelCallback(GIPSChannelCallback.getInstance());
			
			// The local renderer is added only for a non-empty camera name; the control listeners
			// are still attached to the canvas and its shell either way.
			if (_localCanvas != null && !_localCanvas.isDisposed()) {				
				// Attach local renderer
				if (capturedCamera.camera != null && capturedCamera.camera.length()>0) {					
					/**
					 * To make sure to release LocalRenderer that got used in last session before 
					 * the next session on localCanvas starts.
					 */
					GIPSVideoFactory.getGipsVideo().releaseCurrentLocalRenderer();
					GIPSVideoFactory.getGipsVideo().addLocalRenderer(_localCanvas, 1, 0, 0, 1, 1);
				}			
				final VideoControlListener videoControlListener = new VideoControlListener(capturedCamera.isConnected);
				_localCanvas.addControlListener(videoControlListener);
				if (_localCanvas.getShell()!=null) _localCanvas.getShell().addControlListener(videoControlListener);
			}
			
			// Set receive codec
			_videoChannel.setReceiveCodec(_remoteCodec);					
			
			// Attach remote renderer
			_videoChannel.addRemoteRenderer(_remoteCanvas, 0, 0, 0, 1, 1);
			_videoChannel.startRender();

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE,"After adding remote renderer");
			}
			
			GIPSVideoFactory.getGipsVideo().run();										
			
			// Sending and keyframes need both a connected camera and sendVideo; otherwise only
			// receiving and rendering run.
			if (capturedCamera.isConnected && sendVideo) {
				_videoChannel.startSend();
				_keyFrameGenerator = new Timer(SEND_KEYFRAME_TIMER);
				// The initial delay of 0 sends the first keyframe straight away. The later ones
				// follow every MILLIS_BETWEEN_KEYFRAMES ms.
				_keyFrameGenerator.scheduleAtFixedRate(new SendKeyFrameTask(_videoChannel), 0, MILLIS_BETWEEN_KEYFRAMES);
			}
			//just to make sure that it is set
			if (_remoteCanvas != null && !_remoteCanvas.isDisposed()) {
				_remoteCanvas.addControlListener(new VideoControlListener(true));
			}
			_isVideoInitiated = true;
		}

	}	

	public static void pauseVideo(final GIPSVideoChannel gipsVideoChannel, final boolean pause) {
		synchronized (lock) {
			displaySyncExec(new Runnable() {
				public void run() {
					try {					
						// Pausing stops sending and frees the capture device; resuming selects a
						// camera again, starts sending and sends two keyframes, but only if that
						// camera is connected.
						if (pause && _isVideoInitiated && !gipsVideoChannel.isTerminated()) {
							gipsVideoChannel.stopSend();
							releaseLocalCamera();
						} else if (!pause && _isVideoInitiated && !gipsVideoChannel.isTerminated()) {
							final CapturedCamera capturedCamera = captureCamera();
							if (capturedCamera.isConnected) {
								gipsVideoChannel.startSend();
								gipsVideoChannel.sendKeyFrame();
								gipsVideoChannel.sendKeyFrame();
							}
						}
					} catch (Throwable t) {
						LOGGER.logp(Level.WARNING,CNAME,"pauseVideo", t.getMessage(), t);
					}
				}
	
			});
		}
	}

	/**
	 * Here pause true stops sending and false resumes with one keyframe; unlike pauseVideo it does
	 * not touch the camera or check _isVideoInitiated.
	 */
	public static void sendVideo(final GIPSVideoChannel gipsVideoChannel, final boolean pause) {
		synchronized (lock) {
			displaySyncExec(new Runnable() {
				public void run() {
					try {
						if (pause) {
							gipsVideoChannel.stopSend();
						} else {
							gipsVideoChannel.startSend();

							// Send a keyframe after resuming.
							gipsVideoChannel.sendKeyFrame();
						}
					} catch (Throwable t) {
						LOGGER.log(Level.WARNING, t.getMessage(), t);
					}

				}
			});
		}
	}
	
	/**
	 * Runs the runnable on the SWT display thread and blocks until it finishes; with no display or
	 * a disposed one the runnable is dropped, and this is logged only when LOGGER allows FINEST.
	 */
	static void displaySyncExec(Runnable runnable) {
		Display display = DisplayLoop.getDisplay();
		if (display != null && !display.isDisposed()) {
			/**
			 * The Gips Video work is run in the SWT thread
			 */
			display.syncExec(runnable);
		} else {
			if (LOGGER.isLoggable(Level.FINEST)) TLOGGER.throwing(CNAME, "displaySyncExec",
					new Throwable("unable to exec, display="+display));
		}
	}
	
	public static void displayVideoCanvasMessage (Canvas videoCanvas, String msg, final Display display, GC gc) {
		synchronized(lock){
			// Returns without drawing for a missing or disposed canvas or a null or empty message.
			if (videoCanvas==null || videoCanvas.isDisposed() || msg==null || msg.length()==0) return;		
			final Display myDisplay = (display==null ? videoCanvas.getDisplay() : display);
			// A GC made here is disposed at the end; a caller's GC is kept and only has its font
			// restored.
			final GC xgc = gc !=null ? gc : new GC(videoCanvas);			
			
			int maxWidth = videoCanvas.getBounds().width;
			int maxHeight = videoCanvas.getBounds().height; 
	
			final Font origFont = xgc.getFont();
			Font shrunkFont = null;
			Point textPos = xgc.textExtent(msg);
			int width = textPos.x;
			int minFontSize = 8;		
			
			// Shrink the font until the text fits or the minimum size is reached
			while (width > maxWidth)
			{				
				FontData[] fontData = xgc.getFont().getFontData();	
				if (fontData.length <= 0) {
					 if (LOGGER.isLoggable(Level.FINE)) {
						 LOGGER.fine("breaking");
					 }
					break;
				}
				if (fontData[0].getHeight() == minFontSize) break;				
				int fontSize = fontData[0].getHeight() - 1;
				if (fontSize < minFontSize) fontSize = minFontSize;

				fontData[0].setHeight(fontSize);
				
				Font f = new Font(myDisplay, fontData);
				xgc.setFont (f);
				// Each new font replaces and disposes the previous shrunk one, so at most one
				// shrunk font remains, disposed after drawing.
				if (shrunkFont != null) shrunkFont.dispose();
				shrunkFont = f;
	
				Point newTextPos = xgc.textExtent(msg);
				width = newTextPos.x;                

				if (fontSize == minFontSize) break;
			}
	
			int verticalPos = 0;
	
			// Text exactly as wide as the canvas is also wrapped, since the shrink loop stops only
			// when the width is at or below maxWidth.
			if (width >= (maxWidth)) {
				// Wrap the words onto several lines
				StringBuffer workingStr = new StringBuffer();
				StringBuffer bld = new StringBuffer();
				boolean first = true;
				int len = msg.length();
				int i = 0;
				for (i=0; i<len; i++)
				{
					char c = msg.charAt(i);
					// The last character ends the final word: it is added if it is not whitespace,
					// then the word is flushed.
					boolean needSpace = (i == (len -1));					
					if (needSpace && !Character.isWhitespace(c)) workingStr.append(c);
					if (!Character.isWhitespace(c) && !needSpace)
						workingStr.append(c);
					else if (workingStr.length()>0){                    			
						// Each word goes after a space, or after a newline when the text built so
						// far plus this word would reach the canvas width; the first word gets
						// neither.
						if (xgc.textExtent(bld.toString() + " " +  workingStr.toString()).x >= (maxWidth)){
							bld.append('\n');    						    						
						} else if (!first) {
							bld.append(' ');      					
						}						
						bld.append(workingStr.toString());               
						first = false;
						workingStr.setLength(0);
					}
				}
		
				verticalPos = xgc.textExtent(bld.toString()).y;
				// The text is drawn 3 pixels from the left edge and centred vertically; for
				// example, a canvas 120 high with text 30 high gives y = 60 - 15 = 45.
				xgc.drawText(bld.toString(), 3, ((maxHeight)/2)-(verticalPos/2));
			} else {			
				verticalPos = xgc.getFontMetrics().getHeight(); 			
				xgc.drawText(msg, 3, ((maxHeight)/2)-(verticalPos/2));
			}			
			if (gc == null) xgc.dispose(); else xgc.setFont(origFont);
			if (shrunkFont != null) shrunkFont.dispose();
		}		
	}
		
	static class SendKeyFrameTask extends TimerTask {
		GIPSVideoChannel channel = null;
		/**
		 * The elapsed time is measured from construction, which happens just before the timer is
		 * scheduled.
		 */
		long startTime = System.currentTimeMillis();
		
		public SendKeyFrameTask(GIPSVideoChannel channel){
			this.channel = channel;
		}
		
		public void run() {
			if ((System.currentTimeMillis() - startTime) > MILLIS_TO_SEND_KEYFRAMES) {
				// Cancelling from inside the task ends this run and every later run of the timer
				// held in _keyFrameGenerator.
				_keyFrameGenerator.cancel();
			} else {
				try {
					channel.sendKeyFrame();
				} catch (GIPSVideoException e) {
					if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, "Error sending key frames.", e);
				}
			}
		}
		
	}
	
	private static class CapturedCamera {
		public final String camera;
		final boolean isConnected;
		public CapturedCamera(String camera, boolean isConnected) {
			this.camera = camera;
			this.isConnected = isConnected;
		}
	}
	
	/**
	 * Chooses the capture device. With no selection, the first available camera is stored and,
	 * being in the list, counts as connected. A selected camera missing from the list is replaced
	 * by the first one, connected only if that is the only device: for example, cameras [A, B]
	 * with C selected give A, not connected. With no cameras it returns null and not connected.
	 */
	private static CapturedCamera captureCamera() throws GIPSVideoException {
		final VideoProperties videoProperties = VideoProperties.getVideoProperties();		
		String accessedCam = videoProperties.getSelectedCamera();

		// Let's see if they have a camera connected or attached
		final List<String> availableCams = GIPSVideoFactory.getGipsVideo().getCaptureDevices();		
		
		boolean isConnected = false; 
		String camera = null;
		
		if (availableCams!=null && availableCams.size()>0){
			if (accessedCam == null) {
				accessedCam = availableCams.get(0);
				videoProperties.setSelectedCamera(accessedCam);
			} 
			for (int I=0; I<availableCams.size(); I++) {    	
				if (availableCams.get(I).compareTo(accessedCam)==0) {
					isConnected = true;
					break;
				}
			}
			if (!isConnected) {
				// The selected camera is not in the list, pick the first available device.
				accessedCam = availableCams.get(0);
				videoProperties.setSelectedCamera(accessedCam);
				isConnected = availableCams.size()==1;
			}
			camera = accessedCam;
		} else {
			camera = null;
			isConnected = false;
		}
		
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Capturing camera=" + camera + " isConnected=" + isConnected);
		}
		
		if (isConnected) {
			// The engine's capture device is set only for a connected camera; otherwise it is left
			// as it was.
			GIPSVideoFactory.getGipsVideo().setCaptureDevice(camera);
		}
		return new CapturedCamera(camera, isConnected);		
	}

	private static void releaseLocalCamera() throws GIPSVideoException {
		LOGGER.finer("Releasing camera");
		// Passing null clears the capture device so the camera is released while sending is
		// paused.
		GIPSVideoFactory.getGipsVideo().setCaptureDevice(null);
	}

}
