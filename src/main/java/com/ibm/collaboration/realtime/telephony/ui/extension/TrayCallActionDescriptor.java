/*
 * Reads one tray action's path and class from its configuration element; getAction makes a new
 * action on every call and gives it the element's id.
 */
package com.ibm.collaboration.realtime.telephony.ui.extension;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * One action element of the trayCallActions extension point: id, class (a SystemTrayCallAction)
 * and path (general, call or extras).
 */
public class TrayCallActionDescriptor {
    private static final Logger LOGGER = Logger.getLogger(TrayCallActionDescriptor.class.getName());
    private final IConfigurationElement _element;

    public TrayCallActionDescriptor(IConfigurationElement element) {
        _element = element;
    }
    public String getPath() {
        // Unlike CallActionDescriptor.getToolbarPath, a missing path gives null here, so callers
        // must handle it.
        return _element.getAttribute("path"); //$NON-NLS-1$
    }
    public SystemTrayCallAction getAction() {
        try {
            // createExecutableExtension builds the configured class, and the cast requires it to
            // be a SystemTrayCallAction.
            SystemTrayCallAction action = (SystemTrayCallAction) _element.createExecutableExtension("class"); //$NON-NLS-1$
            action.setId(_element.getAttribute("id")); //$NON-NLS-1$
            return action;
        } catch (CoreException e) {
            // A creation failure is logged as a warning with the id and returns null rather than
            // throwing.
            LOGGER.log(Level.WARNING, "tray call action " + _element.getAttribute("id"), e); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
    }
}
