/*
 * The plug-in activator keeps a static reference to itself while it is active and resolves actions
 * contributed to its extension points. getAction scans the extension registry for an element with
 * the requested id, creates its class once and caches the object under "point/id" for every later
 * caller. The cache is static and is not cleared by stop.
 */
package com.ibm.collaboration.realtime.people.internal;

import com.ibm.collaboration.realtime.people.actions.GroupAction;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the people plug-in. Its extension points personActions and groupActions take
 * <action id="..." class="..."/> elements: the person and group actions other plug-ins run by id.
 */
public class PeoplePlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.people";

	private static final Logger LOGGER = Logger.getLogger(PeoplePlugin.class.getName());

	/**
	 * Set by the constructor and cleared by stop.
	 */
	private static PeoplePlugin plugin;

	/**
	 * Guarded by the synchronized static getAction; it holds only actions that were created
	 * successfully.
	 */
	private static final Map<String, Object> _actions = new HashMap<String, Object>();

	public PeoplePlugin() {
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static PeoplePlugin getDefault() {
		return plugin;
	}

	/** The group action contributed under the id, null when there is none. */
	public GroupAction getGroupAction(String id) {
		Object action = getAction("groupActions", id);
		return action instanceof GroupAction ? (GroupAction) action : null;
	}

	/**
	 * The action contributed under the id to the extension point of this plug-in, made once; null
	 * when none is contributed or it cannot be made.
	 */
	static synchronized Object getAction(String extensionPoint, String id) {
		// For example, ("personActions", "call") gives the key "personActions/call" and the
		// extension point PLUGIN_ID + ".personActions".
		String key = extensionPoint + "/" + id;
		// Only created actions are cached, so an unknown id scans the registry again on every
		// call.
		if (_actions.containsKey(key)) {
			return _actions.get(key);
		}
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// The registry can be null when no platform is running.
		if (registry == null) {
			return null;
		}
		for (IConfigurationElement element : registry.getConfigurationElementsFor(PLUGIN_ID + "." + extensionPoint)) {
			// Elements without an id attribute never match.
			if (id.equals(element.getAttribute("id"))) {
				try {
					Object action = element.createExecutableExtension("class");
					_actions.put(key, action);
					return action;
				} catch (Exception e) {
					// A failed creation is logged and the loop goes on to later elements with the
					// same id.
					LOGGER.log(Level.WARNING, "cannot make the action " + id, e);
				}
			}
		}
		return null;
	}
}
