/*
 * Declares one setup step, init, whose exception reports that setup failed.
 */
package com.ibm.collaboration.realtime.servicehub;

/**
 * A service that must be initialized before use; a failing init keeps the service from starting.
 */
public interface IInitializable {

	void init() throws Exception;
}
