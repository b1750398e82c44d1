/*
 * Renders the incoming-conference entry of a participants viewer as a fixed-size block: a
 * 106-pixel square canvas, the caller's name below it, and a line saying the caller is inviting
 * you or has invited you. That line is chosen by whether the call window reports a missed call.
 * Fonts, color and the two text row heights are taken once in a static block and shared by every
 * instance. Layout must run before paint, since both paint methods return early while their
 * rectangles are null.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.CallWindow;
import com.ibm.collaboration.realtime.telephony.ui.utils.FontColorUtils;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.FontCache;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Support for setup incoming conference calls. 
 */
public class ConfCallIncomingRendererEx extends CallParticipantRendererEx{
	protected CallParticipantsViewerEx _viewer;
	/**
	 * Protected so a subclass can substitute other wording for the live and missed cases.
	 */
	protected String is_inviting_you_to_conf = Messages.incoming_conf_call_and_no_number_participants;
	protected String invited_you_to_conf= Messages.incoming_conf_call_missed;

	protected Rectangle _participantsRect;
	
	protected static final Font s_textFont_conf_in_name;
	protected static final Font s_textFont_conf_in_num_parts;
	protected static final Color s_textColor_conf_in;
	protected static int hNameFontsize = 0, hpartsFontsize = 0;
	
	static {
		FontColorUtils.populateAllCaches();

		s_textFont_conf_in_name = FontCache.getCachedFont("CONF_INCOMING_NAME_FONT");
		s_textFont_conf_in_num_parts = FontCache.getCachedFont("CONF_INCOMING_NUMBER_PARTICIPANTS_FONT");
		s_textColor_conf_in = ColorCache.getCachedColor("FONT_COLOR");
		
		//calculate font height at start once
		GC tempGC = new GC(Display.getDefault());
		// Measuring both a mixed-case word and a digit-and-dash string and keeping the taller
		// extent gives a row height that fits letters as well as number-like text.
		String testString = "AbcdeTF"; //$NON-NLS-1$
		String testString2 = "1-2-3-4"; //$NON-NLS-1$
		int nameFontsize, partsFontsize;
		tempGC.setFont(s_textFont_conf_in_name);
		nameFontsize = tempGC.textExtent(testString ).y;
		nameFontsize = Math.max(tempGC.textExtent(testString2 ).y, nameFontsize);
		hNameFontsize = nameFontsize;
		
		tempGC.setFont(s_textFont_conf_in_num_parts);
		partsFontsize = tempGC.textExtent(testString ).y;
		partsFontsize = Math.max(tempGC.textExtent(testString2 ).y, partsFontsize);
		hpartsFontsize = partsFontsize;
		// The temporary GC holds a native resource on the default display, so it is disposed once
		// both heights are known.
		tempGC.dispose();
		tempGC = null;
	}

	public ConfCallIncomingRendererEx(CallParticipantsViewerEx viewer, ParticipantInternal participant) {
		super(viewer, participant, true, true);
		_viewer = viewer;
		_debug = false;
	}

	public void paint(GC gc) {
		drawRedRect(gc, _bounds);
		if (_canvas != null && !_canvas.isDisposed())
			drawRedRect(gc, _canvas.getBounds());
		drawRedRect(gc, _nameRect);

		paintName(gc);
		
		drawRedRect(gc, _participantsRect);
		paintNumberParticipants(gc);
	}
	
	protected void addLiveNameSupport() {
		//disable any live name support placed by super class
	}

	
	protected void paintName(GC gc) {
		if (_nameRect == null) {
			return;
		}
		int x = _nameRect.x;
		int y = _nameRect.y;

		Font saveFnt = gc.getFont();
		Color saveFg = gc.getForeground();
		gc.setFont(s_textFont_conf_in_name);
		gc.setForeground(s_textColor_conf_in);
		// This class's getDisplayName ignores the width argument, so the full display name is
		// drawn without truncation.
		gc.drawString(getDisplayName(gc, 0), x, y, true);
		gc.setFont(saveFnt);
		gc.setForeground(saveFg);
	}

	protected String getDisplayName(GC gc, int width) {
		return _participant.getPerson().getDisplayName();
	}

	/**
	 * Ignores both hints; the viewer always gets 393 by 168 pixels for this entry.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return new Point(393, 168);
	}
	
	protected void paintNumberParticipants(GC gc) {
		if (_participantsRect == null) {
			return;
		}
		int x = _participantsRect.x;
		int y = _participantsRect.y;

		Font saveFnt = gc.getFont();
		Color saveFg = gc.getForeground();
		gc.setFont(s_textFont_conf_in_num_parts);
		gc.setForeground(s_textColor_conf_in);

		String text = null;
		// Casts the parent to CallParticipantsViewerEx; the text switches to the missed wording
		// once its call window is marked as a missed call.
		if (((CallParticipantsViewerEx) _parent).getCallWindow().isMissedCall())
			text = this.invited_you_to_conf;
		else 
			text = this.is_inviting_you_to_conf;
			
		gc.drawString(text, x, y, true);
		gc.setFont(saveFnt);
		gc.setForeground(saveFg);

	}

	public void layout(Rectangle bounds, boolean force) {
		_bounds = bounds;
		if (_canvas != null && !_canvas.isDisposed()) {
			// The canvas rectangle is rebuilt only on a forced layout or the first time, but the
			// canvas bounds are reapplied on every call.
			if (force || _canvasRect == null) {
				_canvasRect = new Rectangle(bounds.x, bounds.y, 106, 106);
			}
			_canvas.setBounds(_canvasRect);
		} else {
			// With no live canvas, the zero-size rectangle makes the name row start 8 pixels below
			// bounds.y.
			_canvasRect = new Rectangle(0, 0, 0, 0);
		}

		if (force || _nameRect == null) {
			// Example: bounds.y 10, canvas height 106 and name height 16 give name y 124 and
			// participants y 143 (124 + 16 + 3).
			_nameRect = new Rectangle(bounds.x, bounds.y + _canvasRect.height + 8, 106, hNameFontsize);
			_participantsRect = new Rectangle(bounds.x, _nameRect.y + _nameRect.height + 3, 106, hpartsFontsize);
		}
	}

}
