/*
 * Reads the property and value attributes once. isMet is false when the property name is missing
 * or the system property is unset, and true for any set property when no value is given.
 */
package com.ibm.collaboration.realtime.ext;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A &lt;condition property="..." value="..."/&gt; child of an extension: met when the system
 * property matches the value, a regular expression (for example os.name and "Windows.*").
 */
public class Condition {

	private final String _property;
	private final String _value;

	public Condition(IConfigurationElement element) {
		_property = element.getAttribute("property"); //$NON-NLS-1$
		_value = element.getAttribute("value"); //$NON-NLS-1$
	}

	public boolean isMet() {
		String actual = _property == null ? null : System.getProperty(_property);
		return actual != null && (_value == null || actual.matches(_value));
	}
}
