package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.VideoResolution;
import com.ibm.collaboration.realtime.telephony.ui.CallWindow;
import com.ibm.collaboration.realtime.telephony.ui.ICallWindow;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/*
 *  This class renders a call participant together with the remote and local video canvases
 *  of the call window inside a CallParticipantsViewerEx.
 *
 */



public class CallParticipantVideoRendererEx extends CallParticipantRendererEx
{
	
	static final String CNAME = CallParticipantVideoRendererEx.class.getName();
	
	static final Logger logger = Logger.getLogger(CNAME);
	
	private static final int SQCIF_WIDTH = 128;
    private static final int SQCIF_HEIGHT = 96;
    
    /*
     * min/max size of local video canvas
     */
    public static final int MIN_LOCAL_VIDEO_WIDTH = 128;
    public static final int MAX_LOCAL_VIDEO_WIDTH = 230;
	

	private CallParticipantsViewerEx		tableViewer = null;
	
	/* When true, the video canvases of the call window are kept when this renderer is disposed. */
	private boolean _preserveVideoCanvases = false;
	
	// call window for local and remote video components
	ICallWindow _callWindow = null;
	
	VideoResolution			res_data = null;
	
	    

	/**
	 * @param parent viewer that hosts this renderer
	 * @param participant participant being rendered
	 * @param incoming whether the call is incoming
	 * @param conference_layout whether the conference layout is used
	 */
	public CallParticipantVideoRendererEx(CallParticipantsViewerEx parent, ParticipantInternal participant, boolean incoming, boolean conference_layout)
	{
		super(parent, participant, incoming, conference_layout);
		_parent = parent;
		this._callWindow = ((CallParticipantsViewerEx)_parent).getCallWindow(); 
		
		// The inherited canvas stays hidden; the call window's video canvases are shown instead.
		_canvas.setVisible(false);
		
        // This resolution is read once and used by layout, while computeSize reads it again on
        // each call.
        res_data = TelephonyUtil.getVideoResolution(_callWindow.getCallID());
        
        if(logger.isLoggable(Level.FINER)){
			logger.logp(Level.FINER, CNAME, "constructor", 
			  " created with resolution(" + res_data.getWidth() + "," +res_data.getHeight()+ ")");
		}
        
        videoLayout(res_data);
        
	}
	
	@Override
	public void dispose()
	{
		if ( _canvas != null && !_canvas.isDisposed())
		{
			_canvas.dispose();
			_canvas = null;
		}
		if ((tableViewer!= null) && ! tableViewer.isDisposed())
        {
			tableViewer.dispose();
			tableViewer = null;
		}
		// The video canvases belong to the call window. Call preserveVideoCanvasesOnDispose(true)
		// before dispose to keep them; videoLayout then reparents the surviving canvases rather
		// than creating new ones.
		if(!_preserveVideoCanvases){
			logger.log(Level.FINE, "CallParticipantVideoRendererEx dispose - calling disposeVideoCanvases...");
			_callWindow.disposeVideoCanvases();
		}
		// Own canvases and viewer are released before the superclass dispose runs.
		super.dispose();
	}
	
	public void preserveVideoCanvasesOnDispose(boolean preserve){
		_preserveVideoCanvases = preserve;
	}
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		VideoResolution res = TelephonyUtil.getVideoResolution(_callWindow.getCallID());
		return computeCanvasAreaSize(res.getWidth(), res.getHeight());
	}

	
	/**
	 * Computes the area needed for a video canvas of the given size plus the name and
	 * status lines below it and the margins around it.
	 */
	public Point computeCanvasAreaSize(int wVideoCanvas, int hVideoCanvas)
	{
		// Height is the video height plus name and status heights plus 58 px of margins. Example:
		// 128x96 is 26+128+26 = 180 wide, plus 136 = 316.
		int height = 22 + hVideoCanvas + 8;
		// Participant name ...
		height += s_hName_conf + 8;
		// Status ...
		height += s_hStatus_conf + 8;
		height += 12;   // gap at the botton
		int width = 26 + wVideoCanvas + 26;
		// The extra 136 px leaves room for the local video beside a small remote video: layout
		// places it 8 px to the right, and at this width it is at least 128 px wide (8 + 128 =
		// 136).
		if(wVideoCanvas <= 200) width += 136;
		
		if(logger.isLoggable(Level.FINEST)){
			logger.logp(Level.FINEST, CNAME, "computeCanvasAreaSize", "width="+width + ",height="+height);
		}
		return new Point(width, height);
	}
	
	/**
	 * Lays out the remote and local video canvases. When the call window is maximized the
	 * remote video fills the client area and the name and status lines are not shown.
	 */
	@Override
	public void layout(Rectangle bounds, boolean changed)
	{
		
		 logger.entering(CNAME, "layout");
		 
		this._bounds = bounds;
		 
		Rectangle area = this._callWindow.getShell().getClientArea();
		
		boolean isMaximized = _callWindow.isShellMaximized();
		
		if(logger.isLoggable(Level.FINEST)){
			logger.logp(Level.FINEST, CNAME, "layout", "bounds x="+bounds.x+",y="+bounds.y+",width="+bounds.width + ",height="+bounds.height);
			logger.logp(Level.FINEST, CNAME, "layout", "isMaximized="+Boolean.toString(isMaximized));
		}
		// When maximized, the name and status rectangles are nulled, so paintName and paintStatus
		// draw nothing. The height reduced below is 90 px under high contrast, otherwise 70.
		if(isMaximized)
		{
			// Size the remote video component
			//
			// Set the size and location of the remote video component so its fills the available height,
			// keeping the aspect ratio and centering it horizontally.
			//
			
	 		if(SwtUtils.usingHighContrast())
	 			area.height -= 90;
	 		else
	 			area.height -= 70;
	 		
	        // calculate width so we maximize incoming video window
		    int resWidth = this.res_data.getWidth();
		    int resHeight = this.res_data.getHeight();
		    
		    // Multiplying before dividing keeps integer precision. Example: 320x240 video, client
		    // area 800x480 after the cut gives newWidth 640, marginH 160, x shifted 80, width 640.
		    // If the scaled width exceeds the client width, marginH is negative and the canvas
		    // reaches past both sides.
		    int newWidth = resWidth * area.height/resHeight;
		    int marginH = area.width - newWidth;
		    
		    // We now explicitly set the x and y value 
		    area.x += marginH/2;
		    area.y += 1;
		    
		    area.width -= marginH;
		    
		    _callWindow.getRemoteVideoCanvas().setBounds(area);
		    
		    
		    // Size the local video component
			//
			// Show the user their own video feed in the lower left corner of the video that they are receiving
			int newMaxHeight = 230 * area.height / area.width;
			_callWindow.getLocalVideoCanvas().setBounds(area.x+6, area.y+area.height-newMaxHeight-12, 230, newMaxHeight);
			
			_canvasRect = area;
			_nameRect = null;
			_statusRect = null;
			
		}else
		{
			if(_canvas == null || _canvas.isDisposed())
				_canvasRect = new Rectangle(0,0,0,0);
			
			int wCanvas = 106;
			int hCanvas = 106;
			int xOffset;
			int yOffset;
			Point size = computeSize(-1, -1, false);

			if(res_data != null) {
				
				int w = this.res_data.getWidth();
				int h = this.res_data.getHeight();
				int total_height = bounds.height;
				// size.y minus the video height is the fixed overhead of margins, name and status
				// lines, so the rest of bounds is left for the video.
				int remaining_height = total_height - (size.y - res_data.getHeight());
				// These margins must match computeCanvasAreaSize, or the computed size and the
				// layout disagree.
				int maxWidth = bounds.width - 26 - 26;
				if(res_data.getWidth() <= 200)
					maxWidth -= 136;
				
				if(logger.isLoggable(Level.FINEST))
			    	logger.logp(Level.FINEST, CNAME, "layout", "remote canvas max width="+maxWidth+",remote canvas max height="+remaining_height);
				
				Point compSize = computeCanvasAreaSize(SQCIF_WIDTH, SQCIF_HEIGHT);
				// Bounds no larger than the area needed for SQCIF video fall back to a 96 px high
				// canvas. Example: 320x240 gives 128x96.
				if ( (bounds.width <= compSize.x ) || (bounds.height <= compSize.y) )
				{
					hCanvas = SQCIF_HEIGHT;
					// Resolution width and height must be non-zero here and in the maximized
					// branch, or the division throws.
					wCanvas = w*hCanvas/h;

				}
				else
				{
					// calculate width so we maximize width for the incoming video first
				    int newWidth = maxWidth;
				    // Fill the width first, then clamp to the height. Example: 320x240 with
				    // maxWidth 600 gives 450 high; with remaining_height 300 it becomes 400x300.
				    int newHeight = h * newWidth/w;
				    
				    if ( newHeight > remaining_height)
				    {
				    	    newHeight = remaining_height;
				    	    newWidth = w*newHeight/h;
				    }
				    
				    wCanvas = newWidth;
				    hCanvas = newHeight;				    
				}
				
				_canvasRect = new Rectangle(bounds.x, bounds.y, wCanvas, hCanvas);
				// Centering uses the shell client area width, not bounds.width.
				int space = area.width - _canvasRect.width;
			    xOffset = space/2;
			    yOffset = 2;
				
			}else {
				_canvasRect = new Rectangle(bounds.x, bounds.y, wCanvas, hCanvas);
				xOffset = 26;
				yOffset = 22;
			}

			
			
	        _nameRect = new Rectangle(xOffset, _canvasRect.y + _canvasRect.height + 8,
					       			  _canvasRect.width, s_hName_conf);
	        _statusRect = new Rectangle(xOffset, _nameRect.y + _nameRect.height + 8,
	        							_canvasRect.width, s_hStatus_conf);
	        
	        _arrowRect_livename = null;
		    
	        if(logger.isLoggable(Level.FINEST)){
	        	logger.logp(Level.FINEST, CNAME, "layout", "_canvasRect x="+_canvasRect.x+",y="+_canvasRect.y+",width="+_canvasRect.width + ",height="+_canvasRect.height);
	        	logger.logp(Level.FINEST, CNAME, "layout", "_nameRect x="+_nameRect.x+",y="+_nameRect.y+",width="+_nameRect.width + ",height="+_nameRect.height);
	        	logger.logp(Level.FINEST, CNAME, "layout", "_statusRect x="+_statusRect.x+",y="+_statusRect.y+",width="+_statusRect.width + ",height="+_statusRect.height);
	        }
	        
	        _callWindow.getRemoteVideoCanvas().setBounds(xOffset, yOffset, wCanvas, hCanvas);
	        
	        // Now calculate the width and height of the local video canvas: 20% width and height.
	        int wLocalCanvas = wCanvas * 20/100;
	        int hLocalCanvas = hCanvas*20/100;
	        
	        if(wLocalCanvas < MIN_LOCAL_VIDEO_WIDTH) {
	        	wLocalCanvas = MIN_LOCAL_VIDEO_WIDTH;
	        	// wCanvas must be non-zero; a very narrow resolution can make it 0 in the SQCIF
	        	// branch.
	        	hLocalCanvas = wLocalCanvas*hCanvas/wCanvas;
	        }
	        else if(wLocalCanvas > MAX_LOCAL_VIDEO_WIDTH) {
				// Do this to preserve aspect ratio.
	        	wLocalCanvas = MAX_LOCAL_VIDEO_WIDTH;
				hLocalCanvas = wLocalCanvas*hCanvas/wCanvas;
			}
			
	        // Large remote video: local video inside its lower left corner; small: beside it.
	        if(wCanvas > 200){
		        _callWindow.getLocalVideoCanvas().setBounds(xOffset+4, yOffset+hCanvas-hLocalCanvas-4, wLocalCanvas, hLocalCanvas);
	        }else{
	        	_callWindow.getLocalVideoCanvas().setBounds(xOffset + wCanvas + 8, yOffset + hCanvas-hLocalCanvas, wLocalCanvas, hLocalCanvas);
	        }
		}
		
		if(logger.isLoggable(Level.FINEST)){
			Rectangle newRect = _callWindow.getRemoteVideoCanvas().getBounds();
			Rectangle newLocalRect = _callWindow.getLocalVideoCanvas().getBounds();
			logger.logp(Level.FINEST,  CNAME, "layout", "Remote canvas x="+newRect.x+",y="+newRect.y+ ",width="+newRect.width+",height="+ newRect.height);
			logger.logp(Level.FINEST,  CNAME, "layout", "Local canvas x="+newLocalRect.x+",y="+newLocalRect.y+ ",width="+newLocalRect.width+",height="+ newLocalRect.height);
		}
		
		logger.exiting(CNAME, "layout");
	}
	
	
	private void videoLayout(VideoResolution resolution){
		
         logger.entering(CNAME, "videoLayout");
        
		// An existing live canvas is reparented into this viewer, and a new one is created only
		// when none exists or it is disposed.
		if(_callWindow.getRemoteVideoCanvas() != null && 
					  ! _callWindow.getRemoteVideoCanvas().isDisposed())
		{
			_callWindow.getRemoteVideoCanvas().setParent(_parent);
		}
		else
		{
			_callWindow.setRemoteVideoCanvas(new CallParticipantVideoCanvas(_parent, 33554432,
																 (CallWindow)_callWindow));
		}
		
		
		
		// Show the user their own video feed on top of the video that they are receiving
		if(_callWindow.getLocalVideoCanvas() != null && 
					! _callWindow.getLocalVideoCanvas().isDisposed())
		{
			_callWindow.getLocalVideoCanvas().setParent(_parent);
		}
		else
		{
			_callWindow.setLocalVideoCanvas(new CallParticipantVideoCanvas(_parent, 33554432, (CallWindow)_callWindow));
		}
			
		// Local must stay above remote in z-order because both layouts can overlap it on the
		// remote video.
		_callWindow.getLocalVideoCanvas().moveAbove(_callWindow.getRemoteVideoCanvas());
		
		// The local video is shown only when a camera is available.
		if(_callWindow.getLocalVideoCanvas() != null)
			_callWindow.getLocalVideoCanvas().setVisible(_callWindow.isVideoCameraAvailable());
		

		logger.exiting(CNAME, "videoLayout");
	}
	
	@Override
	public boolean flushCache()
	{
		// Clears the cached canvas rectangle; the next layout call sets it again.
		_canvasRect = null;
		return true;
	}
	
	
	@Override
    public ParticipantInternal getParticipant()
    {
        return _participant;
    }

	@Override
	public void paint(GC gc)
	{
		logger.entering(CNAME, "paint");

        if ( _canvas != null )
    	{
        	if (! _canvas.isDisposed())
        	{
        		if(logger.isLoggable(Level.FINEST)){
 				   logger.logp(Level.FINEST, CNAME, "paint", "Notify canvas");
        		}
        		
        		// The inherited canvas is hidden for outgoing calls.
        		if ( ! _incoming )
        		{
        			_canvas.setVisible(false);
        		}
        	}
    	}
        
        if ( ! _conference_layout)
        {
        	paintName(gc);
        	paintStatus(gc);
        }
        
        logger.exiting(CNAME, "paint");
	}
	
	/*
     * Paint the caller's name.
     */
    @Override
    protected void paintName(GC gc)
    {
    	boolean isConnected = _callWindow.isConnected();
		 
		 // Skips drawing when maximized, or for an incoming single call that is not yet connected.
		 if (_nameRect == null || (_incoming && ! _conference_layout && ! isConnected) )
			 return;
		 
		// Starting position... 
		   int x = _nameRect.x;
		   int y = _nameRect.y;
		   
		   // Draw the key icon if this is the moderator call participant
	       if (_participant.isModerator() && _conference_layout)
	       {
	       	
	       	if(logger.isLoggable(Level.FINEST))
       		   logger.logp(Level.FINEST, CNAME, "paintName", "Draw moderator icon at x="+x+",y="+y);
	       	
	       	 gc.drawImage(s_moderatorIcon, x, y);
	       	 // Advance the drawing position for the participant name
	       	 x += s_wModeratorIcon + 4;
	       }
	       
		   Font prevFont =  gc.getFont();
		   Color prevColor = gc.getForeground();
		   
		   if ( _conference_layout )
		   {
			   gc.setFont(s_nameFontConf);
			   if(isConnected)
				   gc.setForeground(s_nameColorConf);
			   else
				   gc.setForeground(s_nameColorConfIn);
		   }
		   else
		   {
			   gc.setFont(s_nameFontSingleVideo);
			   gc.setForeground(s_nameVideoColor);
		   }
		   
		   // Reserves space for the arrow and its 4 px gap, and for the moderator icon, so the
		   // truncated name fits before them.
		   int nameW = _nameRect.width - (s_wArrowIcon + 4);
		   
		   if ( _participant.isModerator())
			   nameW -= s_moderatorIcon.getBounds().width + 4;
		   
		   if(logger.isLoggable(Level.FINEST))
      		   logger.logp(Level.FINEST, CNAME, "paintName", "Draw display name at x="+x+",y="+y);	       	
		   
		   String name = getDisplayName(gc, nameW);
		   gc.drawString(name, x, y, true);
		   
		   // Draw the livename arrow
		   x += gc.textExtent(name).x + 4;
		   y += (_nameRect.height - s_hArrowIcon)/2;
		   
		   if(logger.isLoggable(Level.FINEST))
      		   logger.logp(Level.FINEST, CNAME, "paintName", "Draw down arrow at x="+x+",y="+y);	       	
		   gc.drawImage(s_arrowIcon, x, y);
		   // The arrow hit and focus area extends 4 px on each side of the icon.
		   _arrowRect_livename = new Rectangle(x - 4, _nameRect.y, s_wArrowIcon + 8, _nameRect.height);
		   
		   //  Set focus if it has it...
		   if ( Display.getCurrent().getFocusControl() instanceof CallParticipantsViewerEx)
		   {
			   if(logger.isLoggable(Level.FINEST))
	      		   logger.logp(Level.FINEST, CNAME, "paintName", "Draw livename focus at x="+_arrowRect_livename.x+",y="+_arrowRect_livename.y+
	      				   					 ",width=" + _arrowRect_livename.width + ",height="+_arrowRect_livename.height);	       	
			   // Draw the focus icon...
		   	   gc.drawFocus(_arrowRect_livename.x,
					         	_arrowRect_livename.y,
					         	_arrowRect_livename.width,
					         	_arrowRect_livename.height);
		   }
		   
		   // Font and colour are restored so later painting with the same GC is unaffected.
		   gc.setFont(prevFont);
		   gc.setForeground(prevColor);
    }
    
    
    /*
     * Paint the caller's status.  This value is explicitly assumed to be below the
     * name rectangle.
     */
    @Override
    protected void paintStatus(GC gc)
    {
    	boolean isConnected = _callWindow.isConnected();
		// Not for an incoming call that is not connected yet
		if (isConnected == false && _callWindow.isIncomingCall())
			return;
		
		if ( _statusRect == null )
			return;
		
		
		 // Starting position...
		 int x = _statusRect.x; 
		 int y = _statusRect.y;
		 
		 Font prevFont =  gc.getFont();
		 Color prevColor = gc.getForeground();
		 
		 if ( _conference_layout )
		 {
			 gc.setForeground(s_statusColor);
			 gc.setFont(s_statusFontConf);
		 }
		 else
		 {
			 gc.setForeground(s_nameVideoColor);
			 gc.setFont(s_statusFontSingle);
		 }
			 
			 int effwidth = _statusRect.width;
			 
			 // Reserves room for the floor controls icon drawn after the status text.
			 if ( _participant.isModerator() && _started_as_conference)
				effwidth = _statusRect.width - s_wFloorControlsIcon;		 
			  
			 
			 
			 String status = getStatusText(gc, effwidth);
			 if(logger.isLoggable(Level.FINEST))
	      		   logger.logp(Level.FINEST, CNAME, "paintStatus", "Draw status text '"+status+"' at x="+x+",y="+y);	       			 
			 gc.drawString(status, x, y, true);
			 
			 if ( _localusermoderator && _started_as_conference && !this._participant.isLocalUser() )
			 {
				 _allowsVertMovement = true;
				 
				 // Advance over some space and draw the floor control icon
				 x += gc.textExtent(status).x + 4;
				 y += (_statusRect.height - s_hFloorControlsIcon)/2;
				 if(logger.isLoggable(Level.FINEST))
		      		   logger.logp(Level.FINEST, CNAME, "paintStatus", "Draw floor control icon a x="+x+",y="+y);	       			 
				 gc.drawImage(s_floorControlsIcon, x, y);
				 
				 // Save areas for the floor controls button
				 _arrowRect_floorcontrols = new Rectangle(x - 4, _statusRect.y, s_wFloorControlsIcon + 8, _statusRect.height);
				 
				 //  Set focus if it has it...
				 if ( Display.getCurrent().getFocusControl() instanceof CallParticipantsViewerEx )
				 {
					 if ( _focusedFloorControls )
					 {
						 if(logger.isLoggable(Level.FINEST))
				      		   logger.logp(Level.FINEST, CNAME, "paintStatus", "Draw floor control focus at x="+_arrowRect_floorcontrols.x+",y="+_arrowRect_floorcontrols.y+
				      				 										",width="+_arrowRect_floorcontrols.width+",height="+_arrowRect_floorcontrols.height);	       	
						  
						 gc.drawFocus(_arrowRect_floorcontrols.x,
								 	_arrowRect_floorcontrols.y,
								 	_arrowRect_floorcontrols.width,
								 	_arrowRect_floorcontrols.height);
					 }
				 }
				 
				 addFloorControlsSupport(); 
			 }
		     		
		 gc.setFont(prevFont);
		 gc.setForeground(prevColor);
    }
    
}
