/*
 * Map of directory attribute names to values; hasKey and hasAttributes wrap containsKey and
 * isEmpty.
 */
package com.ibm.collaboration.realtime.contacts.search;

import java.util.HashMap;

/**
 * A person's directory attributes by name, such as "Telephone" and "Extension".
 */
public class DirectoryInfo extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public boolean hasKey(String key) {
        return containsKey(key);
    }
    public boolean hasAttributes() {
        return !isEmpty();
    }
}
