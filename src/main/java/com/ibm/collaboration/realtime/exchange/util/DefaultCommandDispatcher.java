package com.ibm.collaboration.realtime.exchange.util;

import com.ibm.collaboration.realtime.exchange.ExchangePlugin;
import com.ibm.collaboration.realtime.exchange.util.strings.LogMessages;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * Basic processing of the Outlook commands on a separate thread.  The command processor thread is started explicitely
 * through <code>start</code>.  The thread processes the entries contained in the command list.  The processing loop is
 * ended by the <code>processCommands</code> flag which is cleared when the command thread is stopped.
 */
public class DefaultCommandDispatcher implements CommandDispatcher {

    private static final Logger logger = Logger.getLogger(ExchangePlugin.class.getPackage().getName());

    /**
     * While false, postCommand drops commands and the worker loop ends at its next check.
     */
    private boolean processCommands = false;
    private Thread commandThread = null;

    private static final String name = "OutlookCommandDispatcher";

    private final List commandList = new LinkedList();

    /**
     * Start the command processing thread.
     */
    public synchronized void start()
    {
        // A second start while a thread exists does nothing; after stop clears commandThread,
        // start creates a fresh thread.
        if (commandThread == null) // no command processing thread active
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE, NLS.bind(LogMessages.startup, name));
            }
            processCommands = true;
            commandThread = new Thread(new ThreadHandler(), name);
            commandThread.start();
        }
    }

    /**
     * Stop the command processing thread and clear the command queue.
     */
    public synchronized void stop()
    {
        if (logger.isLoggable(Level.FINE))
        {
            logger.log(Level.FINE, NLS.bind(LogMessages.shutdown, name));
        }
        // Pending commands are discarded, not run; a command already running finishes. notifyAll
        // wakes the worker blocked in wait so it sees the cleared flag and leaves its loop.
        processCommands = false;
        commandThread = null;
        commandList.clear();
        notifyAll();
    }

    /**
     * Post a new command to the list of commands to be executed.
     *
     * @param command The command
     */
    public synchronized void postCommand(Runnable command)
    {
        // Commands posted while stopped are only logged at INFO and dropped; the caller is not
        // told.
        if (processCommands)
        {
            if (logger.isLoggable(Level.FINEST))
            {
                logger.finest(NLS.bind(LogMessages.post, new Object[] {new Integer(commandList.size()), command.toString()}));
            }
            commandList.add(command);
            // Wakes the worker if it is waiting on an empty list.
            notifyAll();
        }
        else
        {
            if (logger.isLoggable(Level.INFO))
            {
                logger.log(Level.INFO, NLS.bind(LogMessages.info_commandDispatcherNotRunning, name));
            }
        }
    }

    /**
     * Process a single command by calling its <code>run()</code> method.
     *
     * @param command The command
     */
    protected void processCommand(Runnable command)
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest(NLS.bind(LogMessages.process, command));
        }

        command.run();

        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest(NLS.bind(LogMessages.processDone, command));
        }
    }

    /**
     * Process commands contained in the command list.
     */
    protected void processCommands()
    {
        try
        {
            Runnable command = null;
            // Each pass either waits once or takes one command, then rechecks the flag, so any
            // wake-up is followed by a fresh look at the flag and the list.
            for ( ; ; )
            {
                // check if loop end criteria is met
                if (processCommands == false)
                    break;

                // ensure synchronized access to the list
                synchronized(this)
                {
                    // a worker replaced by a later start leaves its loop
                    if (commandThread != Thread.currentThread())
                        break;
                    if (commandList.size() == 0)
                    {
                        // wait until signaled
                        wait();
                    }
                    else
                    {
                        // get first command
                        command = (Runnable)commandList.remove(0);
                    }
                }

                // execute the command
                if (command != null)
                {
                    // Runs outside the lock, so posting is not blocked while a command runs;
                    // commands run one at a time in posting order.
                    try
                    {
                        processCommand(command);
                    }
                    catch (Throwable t)
                    {
                        // report expections, but continue the processing
                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.log(Level.FINE, NLS.bind(LogMessages.processCommandException, command), t);
                        }
                    }
                    finally
                    {
                        // Cleared so a pass that only waited does not run the previous command
                        // again.
                        command = null;
                    }
                }
            }
        }
        catch (InterruptedException ignored)
        {
            // An interrupt while waiting ends the loop and with it the worker thread.
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE, LogMessages.processCommandsInterrupted, ignored);
            }
        }
        finally
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE, NLS.bind(LogMessages.processCommandsFinished, Thread.currentThread().getName()));
            }
        }
    }

    /**
     * Body of the dispatcher thread; the thread ends when processCommands returns.
     */
    class ThreadHandler implements Runnable {
        public void run()
        {
            processCommands();
        }
    }
}
