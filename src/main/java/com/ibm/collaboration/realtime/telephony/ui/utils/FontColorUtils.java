/*
 * Builds the named fonts and colors used by the call UI and stores them in the shared FontCache
 * and ColorCache under string keys, which other code then reads by name. Fonts use the system
 * font's face name at fixed point sizes, which are then moved toward the system font height.
 * Colors are either a fixed RGB palette or, under high contrast, the platform's widget colors.
 * Three static flags make each pass run at most once per class load, and populateAllCaches runs
 * the font pass and then the color pass.
 */
package com.ibm.collaboration.realtime.telephony.ui.utils;

import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.FontCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class FontColorUtils implements FontColorConstants {

	/**
	 * Set only by populateAllCaches after both passes and only checked there. Each pass also
	 * checks its own flag below, so calling a pass directly first does not make it run twice.
	 */
	private static boolean _loaded = false;

	/**
	 * Each pass sets its flag only at its end, after every key is cached. A pass that throws
	 * leaves its flag false, so a later call runs the whole pass again.
	 */
	private static boolean _loaded_font = false;
	private static boolean _loaded_color = false;
	/**
	 * The logger is named after the package, not the class, so package-level logging settings
	 * control it.
	 */
	private static final Logger _logger = Logger.getLogger(FontColorUtils.class.getPackage().getName());

	public static void populateAllCaches() {

		if (!_loaded) {
			populateFontCache(); 
			populateColorCache();
			_loaded = true;
		}
	}

	public static void populateFontCache() {
		if (!_loaded_font) {
			// Only the face name comes from the default display's system font, taken from its
			// first FontData entry; every font below uses that face with its own height and style.
			String system_font_name = Display.getDefault().getSystemFont().getFontData()[0].getName();

		
			FontData TitleTopicFontData = new FontData(system_font_name, 10, SWT.NORMAL);
			FontData TitleCallerNameFontData = new FontData(system_font_name, 14, SWT.BOLD);
			// The style is the literal 65 rather than an SWT constant, and it is passed through to
			// the cache as given.
			FontData TitleFontData = new FontData(system_font_name, 8, 65);
			FontData BoldFontData = new FontData(system_font_name, 8, SWT.BOLD);

		
			FontData ParticipantNameFontData = new FontData(system_font_name, 12, SWT.BOLD);
			FontData ParticipantFontDataSingle = new FontData(system_font_name, 13, SWT.BOLD);
			FontData ParticipantStatusFontDataSingle = new FontData(system_font_name, 9, SWT.BOLD);
			
			FontData ParticipantNumbersFontDataSingle = new FontData(system_font_name, 9, SWT.NORMAL);
			
	   	    FontData ParticipantNameSingleFontDataVideo = new FontData(system_font_name, 11, SWT.BOLD);
	   	    FontData ParticipantStatusNameFontData = new FontData(system_font_name, 8, SWT.NORMAL);

			// The height is read through Display.getCurrent(), which returns null when not on the
			// UI thread, so this pass must run on the SWT UI thread. FontData heights are in
			// points.
			int fontSize = Display.getCurrent().getSystemFont().getFontData()[0].getHeight();
			// High contrast forces every font to the system height, shrinking as well as growing.
			// With a 9-point system font, the 14-point caller name and the 12-point participant
			// name both become 9.
			if(SwtUtils.usingHighContrast())
			{
				TitleTopicFontData.setHeight(fontSize);
				TitleCallerNameFontData.setHeight(fontSize);
				TitleFontData.setHeight(fontSize);
				BoldFontData.setHeight(fontSize);
				ParticipantNameFontData.setHeight(fontSize);
				ParticipantFontDataSingle.setHeight(fontSize);
				ParticipantStatusFontDataSingle.setHeight(fontSize);
				ParticipantNumbersFontDataSingle.setHeight(fontSize);
				ParticipantNameSingleFontDataVideo.setHeight(fontSize);
				ParticipantStatusNameFontData.setHeight(fontSize);
				
			}else {
			 // Otherwise sizes only grow. The bold, status-single and status-name fonts move
			 // together, keyed off the 8-point bold. With a 9-point system font, bold goes from 8
			 // to 9, status name from 8 to 9, and status single stays at 9. The caller-name,
			 // participant-name, numbers and video fonts keep their fixed sizes in this mode.
			 if(BoldFontData.getHeight() < fontSize){
				 BoldFontData.setHeight(fontSize);
				 ParticipantStatusFontDataSingle.setHeight(fontSize);
				 ParticipantStatusNameFontData.setHeight(fontSize);
			 }
			 // The topic (10) and title (8) fonts are raised separately. With a 9-point system
			 // font only the title grows, to 9.
			 if(fontSize > TitleTopicFontData.getHeight()){
				 TitleTopicFontData.setHeight(fontSize);
			 }
			 if(fontSize > TitleFontData.getHeight()){
				 TitleFontData.setHeight(fontSize);
			 }
		}
			
			// Several keys share one FontData: PARTICIPANT_FONT uses the title data,
			// CONF_INCOMING_NAME_FONT the status-single data, TABLE_VIEW_MODERATOR_NAME_FONT the
			// status-name data, and TABLE_VIEW_PARTICIPANTS_NUMBER_FONT the bold data. Changing
			// the size of one of these changes every key built from it.
			FontCache.cacheFont("TITLE_CALLER_NAME_FONT", new FontData[]{TitleCallerNameFontData});
			FontCache.cacheFont("TITLE_TOPIC_FONT", new FontData[]{TitleTopicFontData});
			FontCache.cacheFont("PARTICIPANT_FONT", new FontData[]{TitleFontData});
			FontCache.cacheFont("BOLD_FONT", new FontData[]{BoldFontData});

			FontCache.cacheFont("PARTICIPANT_NAME_FONT", new FontData[]{ParticipantNameFontData});
			FontCache.cacheFont("PARTICIPANT_NAME_FONT_SINGLE", new FontData[]{ParticipantFontDataSingle});
			FontCache.cacheFont("PARTICIPANT_NAME_FONT_SINGLE_VIDEO", new FontData[]{ParticipantNameSingleFontDataVideo});
			FontCache.cacheFont("PARTICIPANT_STATUS_FONT", new FontData[]{ParticipantStatusNameFontData});
			FontCache.cacheFont("PARTICIPANT_STATUS_FONT_SINGLE", new FontData[]{ParticipantStatusFontDataSingle});
			FontCache.cacheFont("CONF_INCOMING_NAME_FONT", new FontData[]{ParticipantStatusFontDataSingle});
			FontCache.cacheFont("CONF_INCOMING_NUMBER_PARTICIPANTS_FONT", new FontData[]{ParticipantNumbersFontDataSingle});
			FontCache.cacheFont("TABLE_VIEW_MODERATOR_NAME_FONT", new FontData[]{ParticipantStatusNameFontData});
			FontCache.cacheFont("TABLE_VIEW_PARTICIPANTS_NUMBER_FONT", new FontData[]{BoldFontData});

			
			_loaded_font = true;
		}
	}

	public static void populateColorCache() {
		if (!_loaded_color) {
			// Both branches cache the same 43 keys, so a reader finds every key whichever mode was
			// active. The mode is checked only on the first run, so a later switch into or out of
			// high contrast does not recache these colors.
			if (!SwtUtils.usingHighContrast()) {
				// These two gradient colors are reused for the participant and action-bar
				// gradients, each key getting the top or bottom value that its name gives.
				RGB TitleBgBottomRGB = new RGB(223, 228, 236);
				RGB TitleBgTopRGB = new RGB(230, 233, 240);
		
				// fontBlueColor has the same values as the literal cached under FONT_COLOR. Black
				// is used only for the video participant name.
				RGB fontBlueColor = new RGB(57, 87, 122);
				RGB fontBlackColor = new RGB(0, 0, 0);
				ColorCache.cacheColor("CALL_UI_BACKGROUND", new RGB(206, 219, 231));
				ColorCache.cacheColor("PARTICIPANT_VIEW_BACKGROUND", new RGB(255, 255, 255));
				ColorCache.cacheColor("PARTICIPANT_CANVAS_BACKGROUND", new RGB(255, 255, 255));
				ColorCache.cacheColor("TITLE_GRADIENT_TOP", TitleBgTopRGB);
				ColorCache.cacheColor("TITLE_GRADIENT_BOTTOM", TitleBgBottomRGB);
				ColorCache.cacheColor("PARTICIPANT_GRADIENT_BOTTOM", TitleBgBottomRGB);
				ColorCache.cacheColor("PARTICIPANT_GRADIENT_TOP", TitleBgTopRGB);

				ColorCache.cacheColor("BORDER", new RGB(172, 185, 205));
				ColorCache.cacheColor("HOVER__GRADIENT_TOP", new RGB(248, 224, 168));
				ColorCache.cacheColor("HOVER_GRADIENT_BOTTOM", new RGB(248, 192, 72));
				ColorCache.cacheColor("FONT_COLOR", new RGB(57, 87, 122));

				ColorCache.cacheColor("PARTICIPANT_INCALL_GRADIENT1_TOP", new RGB(72, 72, 72));
				ColorCache.cacheColor("PARTICIPANT_INCALL_GRADIENT_TOP", new RGB(117, 117, 117));
				ColorCache.cacheColor("PARTICIPANT_INCALL_GRADIENT_BOTTOM", new RGB(203, 203, 203));
				ColorCache.cacheColor("PARTICIPANT_INCALL_FONT_COLOR", fontBlueColor);

				ColorCache.cacheColor("ACTION_BAR_GRADIENT_TOP", TitleBgTopRGB);
				ColorCache.cacheColor("ACTION_BAR_GRADIENT_BOTTOM", TitleBgBottomRGB);
				ColorCache.cacheColor("ACTION_BAR_BACKGROUND", new RGB(230, 233, 240));

				ColorCache.cacheColor("PARTICIPANT_NAME_FONT_COLOR", fontBlueColor);
				ColorCache.cacheColor("PARTICIPANT_VIDEO_NAME_FONT_COLOR", fontBlackColor);
				ColorCache.cacheColor("PARTICIPANT_NAME_FONT_COLOR_ACCEPTED", fontBlueColor);
				ColorCache.cacheColor("PARTICIPANT_NAME_FONT_COLOR_INVITED", fontBlueColor);
				ColorCache.cacheColor("PARTICIPANT_STATUS_FONT_COLOR", fontBlueColor);

				ColorCache.cacheColor("IMAGEBORDERFOREGROUNDWHITE", new RGB(255, 255, 255));
				ColorCache.cacheColor("PARTICIPANT_ACTIVE_IMAGE_BORDER", new RGB(196, 196, 196));
				ColorCache.cacheColor("PARTICIPANT_INACTIVE_IMAGE_BORDER", new RGB(228, 228, 228));
				ColorCache.cacheColor("PARTICIPANT_ACTIVE_SPEAKING_IMAGE_BORDER", new RGB(255, 154, 0));

				ColorCache.cacheColor("TABLE_VIEW_MODERATOR_NAME_COLOR", fontBlueColor);
				ColorCache.cacheColor("TABLE_VIEW_PARTICIPANTS_NUMBER_COLOR", fontBlueColor);
				ColorCache.cacheColor("TABLE_VIEW_NAME_NUMBER_SEPERATOR_COLOR_TOP", new RGB(172, 185, 205));
				ColorCache.cacheColor("TABLE_VIEW_NAME_NUMBER_SEPERATOR_COLOR_BOTTOM", new RGB(233, 236, 242));

				ColorCache.cacheColor("BUTTON_BORDER", new RGB(189, 131, 25));
				ColorCache.cacheColor("BUTTON_HOVER_BORDER", new RGB(183, 125, 69));
				ColorCache.cacheColor("BUTTON_HOVER_GRADIANT_TOP", new RGB(241, 165, 46));
				ColorCache.cacheColor("BUTTON_HOVER_GRADIANT_BOTTOM", new RGB(252, 224, 121));
				ColorCache.cacheColor("BUTTON_FONT_COLOR", new RGB(103, 58, 25));
				ColorCache.cacheColor("BUTTON_FONT_HOVER_COLOR", new RGB(135, 92, 60));

				ColorCache.cacheColor("BUTTON_PHONE_BORDER", new RGB(119, 187, 66));
				ColorCache.cacheColor("BUTTON_PHONE_HOVER_BORDER", new RGB(183, 125, 69));
				ColorCache.cacheColor("BUTTON_PHONE_FILL", new RGB(222, 243, 206));
				ColorCache.cacheColor("BUTTON_PHONE_HOVER_FILL", new RGB(252, 225, 122));
				ColorCache.cacheColor("BUTTON_PHONE_FONT_COLOR", new RGB(80, 142, 19));
				ColorCache.cacheColor("BUTTON_PHONE_HOVER_FONT_COLOR", new RGB(135, 92, 60));

			} else {
				
				// High contrast takes the widget foreground, background and border colors through
				// Display.getCurrent(), so this branch also needs the UI thread.
				RGB _fontColor = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND).getRGB();
				RGB _bgColor = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB();
				RGB _borderColor = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BORDER).getRGB();
			        
					// The isLoggable check skips building the three message strings when FINE is
					// off.
					if(_logger.isLoggable(Level.FINE))
					{
						_logger.fine("foreground color - " + _fontColor.toString());
						_logger.fine("background color - " + _bgColor.toString());
						_logger.fine("border color - " + _borderColor.toString());
					}

				// Every background, gradient, hover and fill key gets the single background color,
				// so both ends of each gradient are the same. Text keys get the foreground color
				// and border keys the border color.
				ColorCache.cacheColor("CALL_UI_BACKGROUND", _bgColor);
				ColorCache.cacheColor("PARTICIPANT_VIEW_BACKGROUND", _bgColor);
				ColorCache.cacheColor("PARTICIPANT_CANVAS_BACKGROUND", _bgColor);
				ColorCache.cacheColor("TITLE_GRADIENT_TOP", _bgColor);
				ColorCache.cacheColor("TITLE_GRADIENT_BOTTOM", _bgColor);
				ColorCache.cacheColor("PARTICIPANT_GRADIENT_BOTTOM", _bgColor);
				ColorCache.cacheColor("PARTICIPANT_GRADIENT_TOP", _bgColor);

				ColorCache.cacheColor("BORDER", _borderColor);
				ColorCache.cacheColor("HOVER__GRADIENT_TOP", _bgColor);
				ColorCache.cacheColor("HOVER_GRADIENT_BOTTOM", _bgColor);
				ColorCache.cacheColor("FONT_COLOR", _fontColor);

				ColorCache.cacheColor("PARTICIPANT_INCALL_GRADIENT1_TOP", _bgColor);
				ColorCache.cacheColor("PARTICIPANT_INCALL_GRADIENT_TOP", _bgColor);
				ColorCache.cacheColor("PARTICIPANT_INCALL_GRADIENT_BOTTOM", _bgColor);
				ColorCache.cacheColor("PARTICIPANT_INCALL_FONT_COLOR", _fontColor);

				ColorCache.cacheColor("ACTION_BAR_GRADIENT_TOP", _bgColor);
				ColorCache.cacheColor("ACTION_BAR_GRADIENT_BOTTOM", _bgColor);
				ColorCache.cacheColor("ACTION_BAR_BACKGROUND", _bgColor);

				ColorCache.cacheColor("PARTICIPANT_NAME_FONT_COLOR", _fontColor);
				ColorCache.cacheColor("PARTICIPANT_NAME_FONT_COLOR_ACCEPTED", _fontColor);
				ColorCache.cacheColor("PARTICIPANT_NAME_FONT_COLOR_INVITED", _fontColor);
				ColorCache.cacheColor("PARTICIPANT_STATUS_FONT_COLOR", _fontColor);

				// The key for the white image border takes the foreground color in this mode
				// rather than white.
				ColorCache.cacheColor("IMAGEBORDERFOREGROUNDWHITE", _fontColor);
				ColorCache.cacheColor("PARTICIPANT_ACTIVE_IMAGE_BORDER", _borderColor);
				ColorCache.cacheColor("PARTICIPANT_INACTIVE_IMAGE_BORDER", _borderColor);
				// Active, inactive and speaking image borders all use the same border color in
				// this mode.
				ColorCache.cacheColor("PARTICIPANT_ACTIVE_SPEAKING_IMAGE_BORDER", _borderColor);

				ColorCache.cacheColor("TABLE_VIEW_MODERATOR_NAME_COLOR", _fontColor);
				ColorCache.cacheColor("TABLE_VIEW_PARTICIPANTS_NUMBER_COLOR", _fontColor);
				ColorCache.cacheColor("TABLE_VIEW_NAME_NUMBER_SEPERATOR_COLOR_TOP", _borderColor);
				ColorCache.cacheColor("TABLE_VIEW_NAME_NUMBER_SEPERATOR_COLOR_BOTTOM", _borderColor);

				ColorCache.cacheColor("BUTTON_BORDER", _borderColor);
				ColorCache.cacheColor("BUTTON_HOVER_BORDER", _borderColor);
				ColorCache.cacheColor("BUTTON_HOVER_GRADIANT_TOP", _bgColor);
				ColorCache.cacheColor("BUTTON_HOVER_GRADIANT_BOTTOM", _bgColor);
				ColorCache.cacheColor("BUTTON_FONT_COLOR", _fontColor);
				ColorCache.cacheColor("BUTTON_FONT_HOVER_COLOR", _fontColor);

				ColorCache.cacheColor("BUTTON_PHONE_BORDER", _borderColor);
				ColorCache.cacheColor("BUTTON_PHONE_HOVER_BORDER", _borderColor);
				ColorCache.cacheColor("BUTTON_PHONE_FILL", _bgColor);
				ColorCache.cacheColor("BUTTON_PHONE_HOVER_FILL", _bgColor);
				ColorCache.cacheColor("BUTTON_PHONE_FONT_COLOR", _fontColor);
				ColorCache.cacheColor("BUTTON_PHONE_HOVER_FONT_COLOR", _fontColor);
				// Cached last in this branch, but under the same key as in the normal palette, so
				// the key set still matches.
				ColorCache.cacheColor("PARTICIPANT_VIDEO_NAME_FONT_COLOR", _fontColor);
				
			}

			_loaded_color = true;
		}
	}
}
