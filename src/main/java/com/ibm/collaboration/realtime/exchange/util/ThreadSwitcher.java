package com.ibm.collaboration.realtime.exchange.util;

import com.ibm.collaboration.realtime.exchange.ExchangePlugin;
import com.ibm.collaboration.realtime.exchange.util.strings.LogMessages;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * A generic class for switching methoed-calls from multiple thread into a single thread. Gets Method-calls through a proxy, embeds it
 * into a Runnable object and executes it through the provided command disptaher in a single thread. Depending on the current return
 * type of the call one of the == supported invokacion semantics is choosen: 1. asynchronous - void return type -method class is called,
 * post to the dispatcher and the calling threads moves on 2. synchronous - all other return types the returnvalue is, wait for thread to
 * get and serve the returnvalue and return the value 
 */
public class ThreadSwitcher {

    static final Logger logger = Logger.getLogger(ExchangePlugin.class.getPackage().getName());

    private Object proxy = null;
    private Object target = null;
    private CommandDispatcher commandDispatcher = null;

    /**
     * Dynamic proxy that takes all the method calls and relays them as a command to the commands dispatcher.
     *
     * @param target The target object
     * @param interfaces The interfaces implemented by the proxy
     * @param commandDispatcher The command dispatcher
     */
	public ThreadSwitcher(Object target, Class[] interfaces, CommandDispatcher commandDispatcher) {
        this.target = target;
        this.commandDispatcher = commandDispatcher;
        // Uses the target's class loader, so every interface given must be visible from it. Calls
        // on the proxy, including equals, hashCode and toString, all go to InvokeHandler.
        proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces, new InvokeHandler());
    }

    /**
     * Return the dynamic proxy object.
     * 
     * @return The proxy object
     */
    public Object getProxy() {
        return proxy;
    }

    /**
     * A handler class that takes the method call and runs it on a separate thread
     */
    class InvokeHandler implements InvocationHandler {
        /**
         * Exceptions from the target never reach the caller, because invoke logs and swallows
         * them.
         */
        public Object invoke(Object proxy, Method method, Object[] parameters) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest(NLS.bind(LogMessages.invoke, method.getName()));
            }
            return processInvoke(method, parameters);
        }
    }

    /**
     * Process method invocations by either posting the method into the command dispatcher for asynchronous processing for void 
     * returntypes or by posting the command and waiting for the processing and returning its value otherwise
     * 
     * @param method The method to be invoked
     * @param parameters The invocation parameters
     * @return The return value of the method if not void
     */
    protected Object processInvoke(Method method, Object[] parameters) {
    	Object returnVale = null;
        // Non-void methods block the calling thread until the dispatcher thread has run the call
        // and every command posted before it. They must not be called from the dispatcher thread
        // itself, which would wait for its own queue. Void methods return at once and run later.
        if (method.getReturnType() != Void.TYPE) {
            InvokeCommandSynchronous command = new InvokeCommandSynchronous(target, method, parameters);
            commandDispatcher.postCommand(command);
            returnVale = command.getReturnValue();
        } else {
            commandDispatcher.postCommand(new InvokeCommand(target, method, parameters));
        }
        return returnVale;
    }

    /**
     * Call the method with its parameters providing proper exception handling.
     * 
     * @param target The target object
     * @param method The method to be invoked
     * @param parameters The invocation parameters
     * @return The return value of the method if not void
     */
    protected Object invoke(Object target, Method method, Object[] parameters) {
        Object returnValue = null;
        try
        {
            // Any exception, including an InvocationTargetException wrapping the target's own
            // exception, is logged at FINE and the call yields null.
            returnValue = method.invoke(target, parameters);
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE, e.getMessage(), e);
            }
        }
        return returnValue;
    }

    /**
     * A command which creates and calls a runnable.
     */
    class InvokeCommand extends AbstractCommand {

        protected Object target = null;
		protected Method method = null;
		protected Object[] parameters = null;
		/**
		 * Written on the dispatcher thread; the caller reads it after the synchronized hand-off in
		 * InvokeCommandSynchronous.
		 */
		protected Object returnValue = null;
		
        /**
         * @param target The target 
         * @param method The invoked method
         * @param parameters The invocation parameters
         */
        public InvokeCommand(Object target, Method method, Object[] parameters) {
            // The method name becomes the command name that the dispatcher's log lines show.
            super(method.getName());
            this.target = target;
            this.method = method;
            this.parameters = parameters;
        }

        /**
         * {@inheritDoc}
         */
        public void run() {
            returnValue = invoke(target, method, parameters);
        }
    }

    /**
     * A command which will be handled after all the prior commands in the dispatcher every call will be processed from the
     * dispatcher-queue before the command is processed and the return-value will be set - at the end of <code>run</code>. This command
     * can be synchronized aginst using the methods <code>isProcessed</code> and <code>getReturnValue</code>.
     */
    class InvokeCommandSynchronous extends InvokeCommand {
    	
        /**
         * Indicating whether the dispatcher has reached this command in the processing and has returned the <code>returnValue</code>
         * from the processing of the command.
         */
        private boolean isProcessed = false;


        /**
         * @param target The target 
         * @param method The invoked method
         * @param parameters The invocation parameters
         */
        public InvokeCommandSynchronous(Object target, Method method, Object[] parameters) {
            super(target, method, parameters);
        }

        /**
         * {@inheritDoc}
         * <p>
         * Calls all notifies all waiting threads after the processing of this command, so that 
         * stored return-value and isProcessed-state can be collected.
         */
        public void run() {
            super.run();
            // notify waiting Threads that this command has been processed and the 
            // returnValue / isProcessed can be collected
            synchronized (this) {
            	isProcessed = true;
                this.notifyAll();
            }
        }

        /**
         * @return the <code>true</code> if <code>run</code> has returned and all previous commands were processed in
         *         the dispatcher; <code>false</code> otherwise.
         */
        public boolean isProcessed() {
            return isProcessed;
        }

        /**
         * 
         * @return the return value of the command, waiting for it to be processed in the dispatcher if necessary.
         */
        public Object getReturnValue() {
        	// The first check skips locking once the call has run; the second, under the lock,
        	// decides whether waiting is still needed.
        	if (!isProcessed()) {
	            synchronized (this) {
	            	if (!isProcessed()) {
	            		try {
	            			this.wait();
	            		} catch (InterruptedException e) {
	            			// we were interrupted, returnValue may not be accurate
	                        if (logger.isLoggable(Level.INFO)) {
	                            logger.warning(LogMessages.info_waitForValueInterrupted);
	                        }
	                    }
	                }
	            }
            }
            return returnValue;
        }
    }
	
}
