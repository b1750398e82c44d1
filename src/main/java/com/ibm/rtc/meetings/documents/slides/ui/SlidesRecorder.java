/*
 * Turns the slide canvas's images into recording keyframes. It listens on the session's
 * notification center for three things: a recording start, a resume from pause, and any
 * notification of RECORDER_IMAGE_NOTIFICATION. Each of these leads to recordCurrentImage. While
 * recording is on, that method takes the canvas's composite image, clones it and stamps it with
 * the current time in a FrameEvent. It then posts the event as a RecordingKeyframeEvent. The
 * constructor registers the listeners and dispose removes the same instances, so dispose must run
 * to stop notifications reaching this object.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.appkit.image.ImageCanvas;
import com.ibm.rtc.meetings.core.recording.FrameEvent;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.ImageData;

public class SlidesRecorder implements NotificationListener {
	
	/**
	 * Notification type that asks for a frame; any notification of this type reaches notification
	 * below, which records without reading its data.
	 */
	public static final String RECORDER_IMAGE_NOTIFICATION = "slidesRecorderImageNotification";	
    private static Logger logger = Logger.getLogger(SlidesRecorder.class.getName());

	private Session session = null;
	private ImageCanvas imageCanvas = null;
	
	/**
	 * Gates recordCurrentImage; only the RecordingStarted branch of RecordHandler assigns it.
	 */
	private boolean isRecording = false;
	
	/**
	 * Kept in a field so dispose can remove the very listener instance it registered.
	 */
	private RecordHandler rHandler = null;
	
	public SlidesRecorder(Session session, ImageCanvas imageCanvas) {
		this.session = session;
		this.imageCanvas = imageCanvas;
		rHandler = new RecordHandler();

        // add the listeners now
        NotificationCenter notificationCenter = session.getNotificationCenter();
        notificationCenter.addNotificationListener("RecordingStarted",rHandler);
        notificationCenter.addNotificationListener("RecordingPaused",rHandler);
        notificationCenter.addNotificationListener(RECORDER_IMAGE_NOTIFICATION, this);	
	}
	
	public void dispose() {
		NotificationCenter notificationCenter = session.getNotificationCenter();
        notificationCenter.removeNotificationListener("RecordingStarted",rHandler);
        notificationCenter.removeNotificationListener("RecordingPaused",rHandler);
        notificationCenter.removeNotificationListener(RECORDER_IMAGE_NOTIFICATION, this);
        rHandler = null;
		
	}

    private void recordCurrentImage() {
        if (logger.isLoggable(Level.FINER))
            logger.entering(SlidesRecorder.class.getName(),"recordCurrentImage");
    	
        if (isRecording) {
        	if (logger.isLoggable(Level.FINER))
        		logger.finer("Recording is on, sending a frameEvent");
        	
        	ImageData imageData = imageCanvas.getCompositeImageData();
        	
        	if (imageData == null)
        		return;
        		
        	// this image should be recorded
        	if (imageData != null) {
        		// The frame gets a clone rather than the ImageData instance the canvas returned.
        		ImageData data = (ImageData) imageData.clone();
        		
        		FrameEvent frameEvent = new FrameEvent(data,System.currentTimeMillis());
        		frameEvent.setImageData(data);
        		
        		Notification notification = new Notification(this, "RecordingKeyframeEvent", frameEvent);
        		session.getNotificationCenter().notify(notification);
        	} 
        	
        }
        if (logger.isLoggable(Level.FINER))
            logger.exiting(SlidesRecorder.class.getName(),"recordCurrentImage");

    }	

	private class RecordHandler extends NotificationAdapter {

		public void notification(Notification notification) {
			if (notification.getType().equals("RecordingStarted")) {
				// The data must be a non-null Boolean, since null fails when unboxed; the flag
				// takes this value as it is.
				boolean startPaused = (Boolean) notification.getData();
				isRecording = startPaused;

				// record a keyframe right away when recording begins
				if (isRecording)
					recordCurrentImage();
				
			} else if (notification.getType().equals("RecordingPaused")) {
				boolean paused = (Boolean) notification.getData();
				// resuming from pause records a keyframe
				if (!paused) {
					// Sends a frame only if isRecording is already true, because this branch never
					// changes the flag.
					recordCurrentImage();
				}
			}
		}
	}

	
	public void notification(Notification notification) {
		if(logger.isLoggable(Level.FINEST))
			logger.finest("Notification Type (" + notification.getType() + ")");
		
		recordCurrentImage();
	}
}
