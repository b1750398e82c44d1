package com.ibm.collaboration.realtime.exchange.util;

/**
 * Interface for CommandDispatcher classes.
 */

public interface CommandDispatcher {

    /**
     * Start the dispatcher.
     */
    public void start();

    /**
     * Stop the dispatcher.
     */
    public void stop();

    /**
     * Post a new command for handling by the dispatcher.
     *
     * @param command The command
     */
    public void postCommand(Runnable command);

}
