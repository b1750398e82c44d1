/*
 * Replays a space's operations into local lists and maps. applyOperation changes the copy, and
 * addListOperations and addMapOperations put what is held back into an update as operations. All
 * of these lock the manager.
 */
package com.ibm.rtccore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client's copy of one space's lists and maps, kept by applying the operations of its updates.
 */
public class ContainerManager {

	private final String spaceName;
	/**
	 * Both keep containers in first-seen order and their entries in insertion order, so rebuilt
	 * updates follow that order.
	 */
	private final Map lists = new LinkedHashMap(); // container -> List of OperationMemento
	private final Map maps = new LinkedHashMap(); // container -> Map key -> OperationMemento
	/**
	 * This flag is only read and set through its accessors; applying operations never changes it.
	 */
	private boolean refreshNeeded = false;

	public ContainerManager(String spaceName) {
		this.spaceName = spaceName;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public synchronized boolean isRefreshNeeded() {
		return refreshNeeded;
	}

	public synchronized void setRefreshNeeded(boolean refreshNeeded) {
		this.refreshNeeded = refreshNeeded;
	}

	public synchronized void applyOperation(OperationMemento op) {
		boolean remove = "remove".equals(op.getOperationName());
		// Any type other than "map" is treated as a list.
		if ("map".equals(op.getContainerType())) {
			Map map = (Map) maps.computeIfAbsent(op.getContainerName(), c -> new LinkedHashMap());
			if (remove) {
				map.remove(op.getKey());
			} else {
				// A map add replaces the operation held under that key, so the latest one wins. A
				// remove of an absent key does nothing.
				map.put(op.getKey(), op);
			}
		} else {
			List list = (List) lists.computeIfAbsent(op.getContainerName(), c -> new ArrayList());
			if (remove) {
				for (Iterator it = list.iterator(); it.hasNext();) {
					// A list remove drops only the first held operation with an equal value, e.g.
					// a,b,a with "remove a" leaves b,a. A null held value is compared as the text
					// "null".
					if (String.valueOf(((OperationMemento) it.next()).getValue()).equals(op.getValue())) {
						it.remove();
						break;
					}
				}
			} else {
				// List adds keep duplicates.
				list.add(op);
			}
		}
	}

	/** Adds an "add" operation for every list value held. */
	public synchronized void addListOperations(DefaultUpdate update) {
		for (Iterator it = lists.values().iterator(); it.hasNext();) {
			for (Iterator ops = ((List) it.next()).iterator(); ops.hasNext();) {
				update.addOperation((OperationMemento) ops.next());
			}
		}
	}

	/** Adds an "add" operation for every map entry held. */
	public synchronized void addMapOperations(DefaultUpdate update) {
		for (Iterator it = maps.values().iterator(); it.hasNext();) {
			for (Iterator ops = ((Map) it.next()).values().iterator(); ops.hasNext();) {
				update.addOperation((OperationMemento) ops.next());
			}
		}
	}
}
