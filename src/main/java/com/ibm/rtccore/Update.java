/*
 * Read by space name and then per container name; the lists are untyped, so callers cast each
 * element.
 */
package com.ibm.rtccore;

import java.util.List;

/**
 * The changes of one space's containers (lists and maps) that arrived together.
 */
public interface Update {

	public String getSpaceName();

	/** The OperationMementos of the container, in order; an empty list when it has none. */
	public List getOperationsForContainer(String containerName);
}
