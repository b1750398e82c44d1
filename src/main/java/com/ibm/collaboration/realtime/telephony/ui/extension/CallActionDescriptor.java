/*
 * Wraps one configuration element of the extension registry and reads the action's id, tool bar
 * path and class from it. getAction makes a new CallAction on every call, so each caller gets its
 * own instance.
 */
package com.ibm.collaboration.realtime.telephony.ui.extension;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * One action element of the callActions extension point: id, class (a CallAction) and
 * toolbarPath (the tool bar group it goes in).
 */
public class CallActionDescriptor {
    private static final Logger LOGGER = Logger.getLogger(CallActionDescriptor.class.getName());
    private final IConfigurationElement _element;

    public CallActionDescriptor(IConfigurationElement element) {
        _element = element;
    }
    public String getId() {
        return _element.getAttribute("id"); //$NON-NLS-1$
    }
    public String getToolbarPath() {
        String path = _element.getAttribute("toolbarPath"); //$NON-NLS-1$
        // A missing toolbarPath becomes the empty string, so callers never get null.
        return path == null ? "" : path; //$NON-NLS-1$
    }
    /** A new action of the element's class, with the element's id; null when it can't be made. */
    public CallAction getAction(String pluginId) {
        try {
            // Only CoreException is caught; a class that isn't a CallAction fails at this cast
            // instead.
            CallAction action = (CallAction) _element.createExecutableExtension("class"); //$NON-NLS-1$
            // The id comes from the element and replaces any id the action's constructor set.
            action.setId(getId());
            return action;
        } catch (CoreException e) {
            // A creation failure is logged together with the contributing plug-in's id and gives
            // null, so callers must skip the action.
            LOGGER.log(Level.WARNING, "call action " + getId() + " of " + pluginId, e); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
    }
}
