/*
 * Contract for update jobs to tell whether the following job may start.
 */
package com.ibm.collaboration.realtime.update.scheduler;

public interface UpdateJob {

    boolean canNextJobProceed();

}
