/*
 * One poll's text can decode to several updates, hence the list result; decode declares
 * IOException.
 */
package com.ibm.rtccore;

import java.io.IOException;
import java.util.List;

/**
 * Turns the text of an update poll into DefaultUpdates.
 */
public interface UpdateEncoder {

	public List decode(String updateText) throws IOException;
}
