/* Stand-in for the client platform's live name (a resolved, watched person name). */
package com.ibm.rcp.realtime.livenames;

public interface LiveName {
}
