/*
 * Declaration order fixes ordinal() and compareTo, from Not_Initialized through Closed.
 */
package com.ibm.ice.pairs;

/**
 * States of a media session's check list (RFC 5245 section 5.7.4, plus the engine's own).
 */
public enum CheckListState {
	Not_Initialized, Frozen, Running, Completed, Failed, Closed
}
