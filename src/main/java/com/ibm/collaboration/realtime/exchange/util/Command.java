package com.ibm.collaboration.realtime.exchange.util;

/**
 * A command which is handled by a {@link CommandDispatcher}.
 */
public interface Command {

	/**
	 * Returns the name of the command.
	 * 
	 * @return The name of the command
	 */
	public String getName();

	/**
	 * Return the id of the command.
	 * 
	 * @return The id of the command
	 */
	public String getId();

	/**
	 * Process the command.
	 */
	public void process();
}
