/*
 * Callback with no arguments or result; implementations do all their work inside executeWork.
 */
package com.ibm.ice.impl;

/**
 * A unit of work the IceWorkScheduler runs on its tick.
 */
public interface IceWorkTask {

	void executeWork();
}
