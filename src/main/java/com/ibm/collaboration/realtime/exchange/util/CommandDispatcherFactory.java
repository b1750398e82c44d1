/*
 * Supplies one shared command dispatcher through a singleton factory, creating and starting it on
 * the first request.
 */
package com.ibm.collaboration.realtime.exchange.util;

/**
 * Factory class for CommandDispatcher.
 */
public class CommandDispatcherFactory {

    private static CommandDispatcherFactory s_factory = new CommandDispatcherFactory();
    private CommandDispatcher m_commandDispather = null;

    public static CommandDispatcherFactory getInstance()
    {
        return s_factory;
    }

    public CommandDispatcher getCommandDispatcher()
    {
        if (m_commandDispather == null)
        {
            synchronized(this)
            {
                // Rechecked inside the lock so that threads arriving together create only one
                // dispatcher.
                if (m_commandDispather == null)
                {
                    m_commandDispather = new DefaultCommandDispatcher();
                    // Without start, posted commands would be logged and dropped.
                    m_commandDispather.start();
                }
            }
        }
        return m_commandDispather;
    }
}
