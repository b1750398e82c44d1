/*
 * Tracks the local mouse over a meeting tools canvas while the laser pointer toggle action is
 * checked, and publishes the pointer's normalized position to a shared tools map entry keyed by
 * the user name plus ".lp". init must be called first: it looks up both controllers, stores the
 * canvas and registers the notification handlers. Mouse moves only record the latest position, and
 * a timer thread samples it every 250 ms, sending an update only when it changed. Action, content,
 * page, full-screen and no-content notifications can turn the pointer off on the display thread,
 * and hiding removes the map entry; disposing the canvas also releases both cursors.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.core.appkit.image.MeetingToolsCanvas;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.documents.DocumentActivator;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.rtc.meetings.documents.tools.MeetingToolsController;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class LaserPointer{
	
	private ActionController actionController = null;		
	private MeetingToolsController meetingToolsController = null;		
	private MeetingToolsCanvas canvas = null; 
	private Cursor presenterCursor = null;
	private Cursor nonPresenterCursor = null;
	private Timer laserPointerTimer = null;	
	private MouseMoveHandler mouseMoveHandler = null;
	private String laserPointerId = null;								
	/**
	 * Last position actually sent; -1 until the first send, so an unmoved mouse (also -1) produces
	 * no update on the first tick.
	 */
	private int laserPointerX = -1;
	private int laserPointerY = -1;
	private int currentMouseX = -1;
	private int currentMouseY = -1;
	private boolean isPresenter = false;
	private static final int LASER_POINTER_UPDATE_INTERVAL = 250;		// milliseconds
	
	 /**
	  * Row presenterIndex holds the presenter's RGB triple and row nonpresenterIndex the
	  * non-presenter's; each row must have exactly three entries because the constructor copies
	  * three columns.
	  */
	 private static final int[][] rgbColors = new int[][]
					            {{255, 255, 255},
					             {0, 255, 0}};
	
	 private final static int presenterIndex = 0;
	 private final static int nonpresenterIndex = 1;

	 private JSONArray[] pointerColors = null;
	 /**
	  * Stays null until a ContentActive notification carries active content, so an earlier send
	  * puts a null "color" into the payload.
	  */
	 private JSONArray pointerColor = null;
	
	 // Active content, compared against on content updated events
	 private Content currentContent = null;
	 /**
	  * Active page of the current SlidesContent, kept so that ContentUpdated can tell a page
	  * change from any other update; -1 means no content.
	  */
	 private int currentPage = -1;
	
	 private Logger logger = Logger.getLogger(LaserPointer.class.getName());
	
		
	/**
	 * Builds one JSONArray of Integers per RGB row once, so every send reuses the same color
	 * object instead of rebuilding it.
	 */
	public LaserPointer()
	{
		// construct laser pointer color
	   pointerColors = new JSONArray[rgbColors.length];
	   for (int index = 0; index < rgbColors.length; index++) {
		   pointerColors[index] = new JSONArray(3);
		   for(int colIndex = 0; colIndex < 3; colIndex++) {
			   pointerColors[index].add(new Integer(rgbColors[index][colIndex]));
		   }
	   }
	}
	
	public void init(final Session session, MeetingToolsCanvas canvas)
	{
		actionController = (ActionController) session.getController("ActionController");
		meetingToolsController = (MeetingToolsController) session.getController("com.ibm.rtc.spaces.extensions.meetingtools");
		this.canvas = canvas;
		// String.valueOf makes a null user name yield "null.lp"; a user name "user" gives
		// "user.lp", the map key used for every update and for the removal.
		laserPointerId = new StringBuilder(String.valueOf(session.getUserName())).append('.').append("lp").toString();
		
		// The dispose listener is registered through asyncExec so that it is added on the display
		// thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run()
			{
			    LaserPointer.this.canvas.addDisposeListener(new DisposeHandler());
			}
		});
		
        // Add notification listeners
        session.getNotificationCenter().addNotificationListener("ActionFired", new ActionsHandler());
		session.getNotificationCenter().addNotificationListener("ContentActive", new ContentActiveHandler());
		session.getNotificationCenter().addNotificationListener("ContentUpdated", new ContentUpdatedHandler());
		session.getNotificationCenter().addNotificationListener("NoContentPresented", new NoContentPresentedHandler());
		// Hide the laser pointer when the shell changes
		session.getNotificationCenter().addNotificationListener("startFullScreen", new ShellChangedHandler());
		session.getNotificationCenter().addNotificationListener("stopFullScreen", new ShellChangedHandler());

	}
	
	/**
	 * Handler for action selection
	 */
	private class ActionsHandler extends NotificationAdapter{
		public void notification(Notification n)
		{
			handleActionFired(n);
		}
    }	

	/**
	 * Selection of laser pointer 
	 */
	private void handleActionFired(Notification notification)
	{
		// Every ActionFired notification lands here; any sender other than the toggle action
		// leaves isSelected false, so firing any other action also hides the pointer.
		String id = (String) notification.getSender();
		boolean isSelected = false;
		if(id.equals("com.ibm.rtc.meetings.slides.actions.toggleLaserPointer")) { 
			Action action = (Action) actionController.getActionById(id);
			isSelected = action.isChecked();
		}
		
		if(isSelected) {
			showLaserPointer();		
		} else {
			hideLaserPointer();
		}
	}
	
	private void showLaserPointer()
	{
		// The cursor is chosen from isPresenter as it stands now, so a role change only shows up
		// on the next show.
		canvas.setCursor(getPointerToolCursor());
		// Guards keep repeated show calls from adding a second listener or a second timer.
		if(mouseMoveHandler == null) {
			mouseMoveHandler = new MouseMoveHandler();
			canvas.addMouseMoveListener(mouseMoveHandler);
		}
		if(laserPointerTimer == null) {
			// Create a timer task handling the laser pointer updates.
			
			laserPointerTimer = new Timer("LaserPointerTimer");
			// First run after 250 ms and then every 250 ms on the timer's own thread, so at most
			// four updates per second are sent.
			laserPointerTimer.schedule(new LaserPointerTimerTask(), LASER_POINTER_UPDATE_INTERVAL, LASER_POINTER_UPDATE_INTERVAL);
		}		
	}
	
	private void hideLaserPointer() 
	{	
		if(laserPointerTimer != null) {
			laserPointerTimer.cancel();
			laserPointerTimer = null;
		}
		if (mouseMoveHandler != null) {
			// Widget calls are skipped once the canvas is disposed, which lets the dispose handler
			// reuse this method.
			if(!canvas.isDisposed()) {
				canvas.removeMouseMoveListener(mouseMoveHandler);
			}
			mouseMoveHandler = null;
		}
		// Deselect the action button and restore previous cursor
		if (!canvas.isDisposed()) {
			Action action = (Action) actionController.getActionById("com.ibm.rtc.meetings.slides.actions.toggleLaserPointer");
			if (action != null) {
				action.setChecked(false);
			}
			canvas.setCursor(null);
		}
				
		// Remove laser pointer entry from map
		meetingToolsController.removeMapEntry("meetings.map.tools", laserPointerId, meetingToolsController.getToolsRequestHandler());
			
	}
	
	private class MouseMoveHandler implements MouseMoveListener
	{
		public void mouseMove(MouseEvent e)
		{
			com.ibm.rtc.meetings.core.util.Point p = new com.ibm.rtc.meetings.core.util.Point(e.x, e.y);
			// Normalize the point
			com.ibm.rtc.meetings.core.util.Point np = canvas.normalizePoint(p);
			currentMouseX = np.getX();
			currentMouseY = np.getY();			
		}
	}
	
	private class LaserPointerTimerTask extends TimerTask {
		public LaserPointerTimerTask() {} //provide non-synthetic access

		public void run() {
			// For example, after (10,20) was sent, a tick with the mouse still at (10,20) sends
			// nothing; a move to (11,20) sends once.
			if(currentMouseX != laserPointerX || currentMouseY != laserPointerY) {
				laserPointerX = currentMouseX;
				laserPointerY = currentMouseY;
				sendLaserPointEvent(laserPointerX, laserPointerY);
			}
		}
	}
	
	private Cursor getPointerToolCursor()
	{		
		Cursor cursor = null;
		// Each cursor is created lazily on first use and cached until the canvas is disposed.
		if(isPresenter) {
			if(presenterCursor == null) {				
				presenterCursor = createCursor("Pointer_24x24.gif"); 
			}
			cursor = presenterCursor;							
		} else {
			if(nonPresenterCursor == null) {
				nonPresenterCursor = createCursor("Pointer_Non-presenter_24x24.gif");
			}
			cursor = nonPresenterCursor;
		}
		
		return cursor;		
	}
	
	private Cursor createCursor(String bundleEntry)
	{
		Cursor cursor = null;
		try {
			ImageData imageData = DocumentActivator.getDefault().getImage(bundleEntry).getImageData();
			cursor = new Cursor(Display.getDefault(), imageData, 0, 0);
		} catch (Throwable t) {
			// failed to find default cursor
			if(logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Unable to get default pointer image", t);
			}
			// Any failure, including a missing image, falls back to a cursor built from a system
			// style so the caller always gets a non-null cursor.
			cursor = new Cursor(Display.getDefault(), 0);			
		}
		return cursor;
	}
	
	/**
	 * Sends a laser pointer event
	 */
	private void sendLaserPointEvent(int canvasPointX, int canvasPointY)
	{
		   // Payload carries the color triple, the normalized x and y, and type "pointer".
		   JSONObject mapData =  new JSONObject();
		   mapData.put("color", this.pointerColor);
		   mapData.put("x", new Integer(canvasPointX));
		   mapData.put("y", new Integer(canvasPointY));
		   mapData.put("type", "pointer");
		   
		try {
			meetingToolsController.updateMapEntry("meetings.map.tools", laserPointerId, mapData.serialize(), meetingToolsController.getToolsRequestHandler()); 
		} catch (IOException e) {
			e.printStackTrace();
		}   
	 }
	
	private class ShellChangedHandler extends NotificationAdapter{
		public void notification(Notification n)
		{
			processShellChanged();
		}

	}
	
	private void processShellChanged() 
	{
		// Only hides when a timer exists, that is, while the pointer is shown.
		if(laserPointerTimer != null) {
            Display.getDefault().asyncExec(new Runnable(){
            	public void run()
            	{
            		hideLaserPointer();
            	}
            }
            );
		}
	}
	
	private class ContentActiveHandler extends NotificationAdapter{
		public void notification(final Notification n)
		{
			handleContentActiveEvent(n);
		}
	}
	
	private void handleContentActiveEvent(final Notification notification)
	{		
		if(logger.isLoggable(Level.FINEST)) {
			logger.entering(LaserPointer.class.getName(), "handleContentActiveEvent");
		}

		Content content = (Content) notification.getData();
		// currentContent is replaced even when the content is null or inactive, while isPresenter
		// and pointerColor keep their previous values in that case.
		currentContent = content;
		if(content != null && content.isActive()) {
			if(content.isPresenter()) {
				isPresenter = true;
				pointerColor = pointerColors[presenterIndex];
			} else {
				isPresenter = false;
				pointerColor = pointerColors[nonpresenterIndex];
			}
		}
		// Recording the page here gives handleContentUpdatedEvent a baseline to compare against.
		if(currentContent instanceof SlidesContent) {
			currentPage = ((SlidesContent) currentContent).getActivePageNumber();
		}

		// Any content activation turns the pointer off, whatever the new content is.
		Display.getDefault().asyncExec(new Runnable(){
			public void run()
			{
				hideLaserPointer();
			}
		});
		
		if(logger.isLoggable(Level.FINEST)) {
			logger.exiting(LaserPointer.class.getName(), "handleContentActiveEvent");
		}

	}
	
	private class ContentUpdatedHandler extends NotificationAdapter{
		public void notification(final Notification n)
		{
			handleContentUpdatedEvent(n);
		}
	}

	private void handleContentUpdatedEvent(final Notification notification)
	{
		if(logger.isLoggable(Level.FINEST)) {
			logger.entering(LaserPointer.class.getName(), "handleContentUpdatedEvent");
		}
		
		boolean hideLP = false;
		Content content = (Content) notification.getData();		
		// Identity comparison, so updates for content other than the active one are ignored; e.g.
		// currentPage 3 and active page 4 records 4 and hides the pointer.
		if(content != null && content == currentContent) {
			if(currentContent instanceof SlidesContent) {
				SlidesContent slidesContent = (SlidesContent) currentContent;
				int pageNumber = slidesContent.getActivePageNumber();
				if(pageNumber != currentPage) {
					currentPage = pageNumber;
					hideLP = true;
					if(logger.isLoggable(Level.FINER)) {
						logger.finer("Page changed, turning off pointer");
					}
				}
			}
		}
		if(hideLP) {
			Display.getDefault().asyncExec(new Runnable(){
				public void run()
				{
					hideLaserPointer();
				}
			});			
		}
		if(logger.isLoggable(Level.FINEST)) {
			logger.exiting(LaserPointer.class.getName(), "handleContentUpdatedEvent");
		}
	}
	
	private class NoContentPresentedHandler extends NotificationAdapter{
		public void notification(Notification n)
		{
			handleNoContentPresentedEvent();
		}
	}

	private void handleNoContentPresentedEvent()
	{
		// Clearing both means later ContentUpdated notifications can no longer match the old
		// content.
		currentContent = null;
		currentPage = -1;
       
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				hideLaserPointer();
			}
		});

	}
	
	private class DisposeHandler implements DisposeListener
	{

		public void widgetDisposed(DisposeEvent e)
		{
			// hideLaserPointer still runs here because its isDisposed checks skip widget calls;
			// the cursors are then disposed since they hold system resources.
			currentContent = null;				    				
		    hideLaserPointer();	
			isPresenter = false;
			if(presenterCursor != null) {
				presenterCursor.dispose();
				presenterCursor = null;
			}
			if(nonPresenterCursor != null) {
				nonPresenterCursor.dispose();
				nonPresenterCursor = null;
			}
		}	
	}
	
}
