/*
 * Ordered batch of operations for one space, with lookups by container, by map key or by list
 * value. It takes no locks.
 */
package com.ibm.rtccore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The operations that arrived together for one space. A refresh update carries the space's whole
 * state rather than changes.
 */
public class DefaultUpdate implements Update {

	private final String spaceName;
	private final List operations = new ArrayList();
	private boolean refresh = false;

	public DefaultUpdate(String spaceName) {
		this.spaceName = spaceName;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public boolean isRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public List getOperations() {
		// Returns the live list, not a copy, so changes made by a caller show in this update.
		return operations;
	}

	public void addOperation(OperationMemento operation) {
		operations.add(operation);
	}

	public List getOperationsForContainer(String containerName) {
		// The result is a new list in arrival order. Matching is by name only, so a list and a map
		// of the same name both match.
		List result = new ArrayList();
		for (Iterator it = operations.iterator(); it.hasNext();) {
			OperationMemento op = (OperationMemento) it.next();
			if (op.getContainerName().equals(containerName)) {
				result.add(op);
			}
		}
		return result;
	}

	public boolean containsMapUpdate(String containerName, String key) {
		// True when any map operation, add or remove, targets that key.
		return find(containerName, "map", key, null) != null;
	}

	public boolean containsListUpdate(String containerName, String value) {
		return find(containerName, "list", null, value) != null;
	}

	/** Removes the list operations on the value from this update. */
	public void removeListOperation(String containerName, String value) {
		OperationMemento op;
		// The search repeats until no match is left, so every matching operation is removed, not
		// just the first.
		while ((op = find(containerName, "list", null, value)) != null) {
			operations.remove(op);
		}
	}

	/**
	 * Returns the first operation whose container name and type match, and whose key and value
	 * match when given. A null key or value matches anything.
	 */
	private OperationMemento find(String containerName, String type, String key, String value) {
		for (Iterator it = operations.iterator(); it.hasNext();) {
			OperationMemento op = (OperationMemento) it.next();
			if (op.getContainerName().equals(containerName) && op.getContainerType().equals(type)
					&& (key == null || key.equals(op.getKey())) && (value == null || value.equals(op.getValue()))) {
				return op;
			}
		}
		return null;
	}

	public String toString() {
		return "Update " + spaceName + (refresh ? " (refresh) " : " ") + operations;
	}
}
