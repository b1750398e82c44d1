/*
 * An empty subclass that gives DirectoryInfo a concrete type the client can create, with a fixed
 * serialVersionUID for its serialized form.
 */
package com.ibm.collaboration.realtime.internal.contacts.search;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;

/**
 * The directory attributes the client fills itself, for persons no directory knows (such as a
 * dialled telephone number).
 */
public class DirectoryInfoImpl extends DirectoryInfo {
	private static final long serialVersionUID = 1L;
}
