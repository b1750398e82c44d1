package com.lotus.sametime.core.comparch;

/** Stand-in for the community toolkit's component interface: what STSession.getCompApi returns. */
public interface STCompApi {
}
