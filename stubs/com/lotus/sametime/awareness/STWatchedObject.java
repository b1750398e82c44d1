package com.lotus.sametime.awareness;

import com.lotus.sametime.core.types.STId;

/** Stand-in for the community toolkit's watched object: anything a watch list reports on. */
public interface STWatchedObject {
    STId getId();
}
