package com.ibm.collaboration.realtime.telephony.ui.menu.extension;

import com.ibm.collaboration.realtime.ui.util.ImageCache;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.graphics.Image;

/**
 * Call menu action contributed through an extension element.
 */
public class CallMenuAction {
	private Image image;
	private final String id;
	private final String label;
	private boolean enabled;
	
	@SuppressWarnings("unused")
	private final IConfigurationElement element;
	private CallMenuActionRunnable delegate;
	
	private static final Logger logger = Logger.getLogger(CallMenuAction.class.getName());

	
	/**
	 * Initialize the action from the configuration element and the declaring plugin ID
	 * @param pluginId
	 * @param element
	 */
	public CallMenuAction(String pluginId, IConfigurationElement element){
		this.element = element;
		this.id = element.getAttribute("id"); //$NON-NLS-1$
		this.label = element.getAttribute("displayName"); //$NON-NLS-1$
		
		// The image cache is consulted only when the image attribute is present; otherwise image
		// stays null.
		if (element.getAttribute("image") != null){ //$NON-NLS-1$
			setImage(ImageCache.getImage(pluginId, element.getAttribute("image"))); //$NON-NLS-1$
		}
		
		//process enablement preferences
		String enablement = element.getAttribute("enabled"); //$NON-NLS-1$
		// Enabled only when the attribute is exactly "true"; a missing or other value disables the
		// action.
		if ((enablement != null) && ("true".equals(enablement))){ //$NON-NLS-1$
			this.enabled = true;
		} else {
			this.enabled = false;
		}
		
		//delegate class
		try {
			// If the extension cannot be created, the warning is logged and the delegate stays
			// null. Construction still succeeds.
			delegate = (CallMenuActionRunnable) element.createExecutableExtension("class"); //$NON-NLS-1$
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, e.getMessage(), e);
		}
	}
	
	/**
	 * Get the delegate runnable the label is read from.
	 * @return CallMenuActionRunnable
	 */
	public CallMenuActionRunnable getRunnable() {
		return delegate;
	}
	
	public String getId() {
		return id;
	}

	public String getLabel() {
		// A label from the delegate takes precedence. The displayName attribute is used when there
		// is no delegate or it returns null.
		CallMenuActionRunnable runnable = delegate;
		String label = null;
		if (runnable != null){
			label = runnable.getLabel(); 
		}
		if (label == null) {
			label = this.label;
		}
		return label;
	}

	public Image getImage() {
		return this.image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
