/*
 * Serves as the Storage the rest of the plugin uses and forwards each call to a proxy that is
 * built lazily. getProxy wraps a new OutlookJNI with ThreadSwitcher and the command dispatcher, or
 * uses a MissingDllStorage proxy if the native side is not valid. A valid proxy registers this
 * object on both plugins' preference stores and reads whether the logging service is Outlook. If
 * it is, the proxy is given the message store and transcript folder, and an inactivity job starts
 * that disposes the proxy after 15 minutes without calls; the next call builds a new one.
 * Preference changes are forwarded to the proxy. A logging.service change flips m_loadOutlook and
 * fires a LoadOutlook event to java.beans listeners. Most public methods and the job lock this
 * instance.
 */
package com.ibm.collaboration.realtime.exchange.storage.outlook;

import com.ibm.collaboration.realtime.chat.logging.ChatLoggingApiPlugin;
import com.ibm.collaboration.realtime.exchange.ExchangePlugin;
import com.ibm.collaboration.realtime.exchange.storage.Appointment;
import com.ibm.collaboration.realtime.exchange.storage.Attachment;
import com.ibm.collaboration.realtime.exchange.storage.CalendarStorage;
import com.ibm.collaboration.realtime.exchange.storage.Disposable;
import com.ibm.collaboration.realtime.exchange.storage.MessageMemento;
import com.ibm.collaboration.realtime.exchange.storage.MessageStorage;
import com.ibm.collaboration.realtime.exchange.storage.MultipleMessageStoreSupport;
import com.ibm.collaboration.realtime.exchange.storage.PersonMemento;
import com.ibm.collaboration.realtime.exchange.storage.Storage;
import com.ibm.collaboration.realtime.exchange.util.CommandDispatcherFactory;
import com.ibm.collaboration.realtime.exchange.util.ThreadSwitcher;
import com.ibm.collaboration.realtime.exchange.util.strings.LogMessages;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Outlook storage.
 * 
 */

public class OutlookStorage implements Storage, Preferences.IPropertyChangeListener {
    private static final Logger logger = Logger.getLogger(ExchangePlugin.class.getPackage().getName());
    /**
     * 15 * 60 * 1000 = 900000 milliseconds.
     */
    private static final long INACTIVITY_INTERVAL = 15 * 60 * 1000; 
    /**
     * Both proxies implement exactly these interfaces. The casts in the get*Proxy helpers and in
     * getProxy rely on this list.
     */
    private static final Class[] s_Interfaces = {Disposable.class, CalendarStorage.class, MessageStorage.class, MultipleMessageStoreSupport.class, Validation.class, Storage.class};
    /**
     * Null until the first call and again after dispose; the next getProxy call rebuilds it.
     */
    private Object m_Proxy = null;
    /**
     * Stamped by getProxy on every forwarded call and compared against INACTIVITY_INTERVAL by
     * InactivityHandler.
     */
    private long m_lastActivity;
    

    public boolean isValid()
    {
        // Goes through getProxy, so asking for validity builds the proxy. It also arms the
        // inactivity job if Outlook logging is on.
        return ((Storage)getProxy()).isValid();
    }
    
    
    /**
     * After this, m_Proxy is null and the next forwarded call creates a new OutlookJNI, registers
     * the listeners again, and restarts the timer.
     */
    public synchronized void dispose() {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("OutlookStorage dispose");//$NON-NLS-1$
        }
        if (m_Proxy != null)
        {
            if (ExchangePlugin.getDefault() != null) { 
                Preferences p = ExchangePlugin.getDefault().getPluginPreferences();
                p.removePropertyChangeListener(this);
            }
            if (logger.isLoggable(Level.FINE))
            {
                logger.fine("OutlookStorage disposing storage");//$NON-NLS-1$
            }
            // m_Proxy is non-null here, so getProxy returns the current proxy rather than building
            // a new one just to dispose it.
            getDisposableProxy().dispose();
            m_Proxy = null;
        }
    }

    public synchronized void setTranscriptFolder(String transcriptFolder) {
        getMessageStorageProxy().setTranscriptFolder(transcriptFolder);
        m_lastActivity = System.currentTimeMillis();
    }

    /**
     * 
     * @see com.ibm.collaboration.realtime.exchange.storage.CalendarStorage#getAppointments(java.util.Date, int, boolean)
     */
    public synchronized Appointment[] getAppointments(Date startDate, int days, boolean showSpecialDates) 
    {
        CalendarStorage calendarStorage = getCalendarStorageProxy();
        if (logger.isLoggable(Level.FINE))
        {
            if (calendarStorage != null)
            {
                logger.fine("Got calendar storage");//$NON-NLS-1$
            } else
            {
                logger.fine("CalendarStorage is null");//$NON-NLS-1$
            }
        }
        return calendarStorage.getAppointments(startDate,days, showSpecialDates);
    }      

    /**
    * @see com.ibm.collaboration.realtime.exchange.storage.CalendarStorage#getFreeTime(String, Object, Date, Date, boolean)
    */
	public Vector getFreeTime(String exchangeServer, Object attendees, Date startDate, Date endDate, boolean showSpecialDates) {
		CalendarStorage calendarStorage = getCalendarStorageProxy();
		if (logger.isLoggable(Level.FINE))
		{
			if (calendarStorage != null)
			{
				logger.fine("Got calendar storage");//$NON-NLS-1$
			} else
			{
				logger.fine("CalendarStorage is null");//$NON-NLS-1$
			}
		}
		return calendarStorage.getFreeTime(exchangeServer,attendees,startDate, endDate, showSpecialDates);
	}

    /* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.exchange.storage.MessageStorage#deleteMessage(com.ibm.collaboration.realtime.exchange.storage.MessageMemento)
	 */
	public synchronized boolean deleteMessage(MessageMemento messageMemento) {
		return getMessageStorageProxy().deleteMessage(messageMemento);
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.exchange.storage.MessageStorage#exportAttachmentToFile(com.ibm.collaboration.realtime.exchange.storage.MessageMemento, java.lang.String, java.lang.String)
	 */
	public synchronized boolean exportAttachmentToFile(MessageMemento messageMemento,
			String attachmentID, String full_fileName) {
		return getMessageStorageProxy().exportAttachmentToFile(messageMemento, attachmentID, full_fileName);
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.exchange.storage.MessageStorage#loadHtmlMessage(com.ibm.collaboration.realtime.exchange.storage.MessageMemento)
	 */
	public synchronized String loadHtmlMessage(MessageMemento messageMemento) {
		return getMessageStorageProxy().loadHtmlMessage(messageMemento);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.exchange.storage.MessageStorage#saveRfc822Message(com.ibm.collaboration.realtime.exchange.storage.MessageMemento, java.lang.String, com.ibm.collaboration.realtime.exchange.storage.Attachment[])
	 */
	public synchronized void saveRfc822Message(MessageMemento messageMemento,
			String fullFileName, Attachment[] attachments) {
		getMessageStorageProxy().saveRfc822Message(messageMemento, fullFileName, attachments);
	}
	
	/**
	 * The proxy is fetched before m_loadOutlook is read because building it is what sets that flag
	 * from logging.service. With logging off, the single "" element is what
	 * OutlookPreferenceListExtension treats as no stores.
	 */
	public synchronized String[] getMessageStores()
	{
        MultipleMessageStoreSupport proxy = getMultipleMessageStoreSupportProxy();
        if (m_loadOutlook) {
		    return proxy.getMessageStores();
	    } else {
		    return new String[] {""}; //$NON-NLS-1$
	    }
	}
    
	public synchronized void setMessageStore(String messageStore) {
        getMultipleMessageStoreSupportProxy().setMessageStore(messageStore);
	}

	public synchronized PersonMemento[] getPersonHistory()
	{
		return getMessageStorageProxy().getPersonHistory();
	}
    
	public synchronized MessageMemento[] getMessageHistory(PersonMemento memento)
	{
		return getMessageStorageProxy().getMessageHistory(memento);
	}
    
	private MultipleMessageStoreSupport getMultipleMessageStoreSupportProxy() {
		return (MultipleMessageStoreSupport)this.getProxy();
	}
    
    private CalendarStorage getCalendarStorageProxy() {
        return (CalendarStorage)this.getProxy();
    }
    private MessageStorage getMessageStorageProxy() {
    	return (MessageStorage)this.getProxy();
    }
    
    private Disposable getDisposableProxy() {
    	return (Disposable) this.getProxy();
    }

    /**
     * Every public call passes through here, which makes this the single place that resets the
     * inactivity clock.
     */
    private synchronized Object getProxy() {
        
        m_lastActivity = System.currentTimeMillis();
        
        if (m_Proxy == null)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.fine("OutlookStorage creating OutlookJNI"); //$NON-NLS-1$
            }
            
            final OutlookJNI jni = new OutlookJNI();
            
            if (logger.isLoggable(Level.FINE))
            {
                logger.fine("OutlookStorage creating proxy");//$NON-NLS-1$
            }
            
            // ThreadSwitcher builds the proxy over the JNI object for s_Interfaces, using the
            // dispatcher from CommandDispatcherFactory. Every later call goes through that proxy.
            m_Proxy = new ThreadSwitcher(jni, s_Interfaces, CommandDispatcherFactory.getInstance().getCommandDispatcher()).getProxy();

            // Listeners are registered and the stores are set up only for a valid native side. A
            // MissingDllStorage proxy gets no listeners and no inactivity job, so it stays until
            // dispose is called.
            if (((Storage)m_Proxy).isValid()) {
                Preferences plug = ExchangePlugin.getDefault().getPluginPreferences();
                plug.addPropertyChangeListener(this);
                Preferences plug2 = ChatLoggingApiPlugin.getDefault().getPluginPreferences(); 
                plug2.addPropertyChangeListener(this);
                // The flag is true only when the chat logging plugin's logging.service is exactly
                // "service.outlook".
                m_loadOutlook = "service.outlook".equals(plug2.getString("logging.service")); //$NON-NLS-1$ //$NON-NLS-2$
                if (m_loadOutlook) {
                    initMessageStores(plug);
                }
            }
            else {
                m_Proxy = createMissingDllProxy();
            }
            
         }

        return m_Proxy;
    }
    
    /**
     * A saved store name wins. Only when the preference is still at its default and empty is the
     * native list asked; for example, stores ["A","B"] give "A". The folder is pushed next, then
     * the inactivity timer starts.
     */
    private void initMessageStores(Preferences pref) {
        String store = pref.getString("ExchangeMessageStore"); //$NON-NLS-1$
        if (pref.isDefault("ExchangeMessageStore") && store.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
            MultipleMessageStoreSupport proxy = (MultipleMessageStoreSupport) m_Proxy;
            String[] messageStores = proxy.getMessageStores();
            if (messageStores != null && messageStores.length > 0) {
                store = messageStores[0];
            }
        }
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("OutlookStorage message store is " + store); //$NON-NLS-1$
            logger.fine("OutlookStorage transcript foldler is " + pref.getString("ExchangeTranscriptFolder")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        ((MultipleMessageStoreSupport) m_Proxy).setMessageStore(store);
        ((MessageStorage) m_Proxy).setTranscriptFolder(pref.getString("ExchangeTranscriptFolder")); //$NON-NLS-1$
        scheduleInactivityJob();
    }
    
    private Object createMissingDllProxy()
    {
        MissingDllStorage mdStorage = new MissingDllStorage();
        // The dynamic proxy exposes the same interfaces as the JNI proxy. MissingDllHandler sends
        // each call reflectively to the MissingDllStorage object.
        return Proxy.newProxyInstance(mdStorage.getClass().getClassLoader(), s_Interfaces, new MissingDllHandler(mdStorage));
    }
    
    class MissingDllHandler implements InvocationHandler
    {
        private final MissingDllStorage m_target;

        public MissingDllHandler(MissingDllStorage target)
        {
            m_target = target;
        }
   
        /**
         * Any exception from the reflective call is dropped and null is returned in its place.
         */
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            Object result = null;
            if (logger.isLoggable(Level.FINE))
            {
                logger.fine(NLS.bind(LogMessages.invoke,method.getName()));
            }
            try
            {
                result = method.invoke(m_target, args);
            } 
            catch (Exception e)
            {
                // ignore
            }
            return result;
        }
        
    }

    private void scheduleInactivityJob() {
        // Job.schedule with a delay runs the job once. The job schedules itself again each time it
        // finds recent activity.
        new InactivityHandler().schedule(INACTIVITY_INTERVAL);
    }
    private class InactivityHandler extends Job {
        protected InactivityHandler() {
            super("OutlookInactivityHandler"); //$NON-NLS-1$
        }        
        
        protected IStatus run(IProgressMonitor monitor) {
            synchronized(OutlookStorage.this) {
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("OutlookStorage inactivity timer check"); //$NON-NLS-1$
                // For example, if the last call was 10 minutes ago, 600000 is not above 900000, so
                // the check runs again in 15 minutes; after 16 minutes the proxy is disposed.
                // Cancellation also disposes. The lock keeps dispose from running in the middle of
                // a synchronized call.
                if ((monitor.isCanceled()) || ((System.currentTimeMillis() - getLastActivityTime()) > INACTIVITY_INTERVAL)) {
                    dispose();
                } else {
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest("OutlookStorage inactivity timer reset"); //$NON-NLS-1$
                    scheduleInactivityJob();
                }
            }
            
            return Status.OK_STATUS;
        }
    }
    
    private long getLastActivityTime() {
        return m_lastActivity;
    }

    /**
     * "ExchangeStorageId" set to another class name releases the proxy. A changed store or
     * transcript folder is passed to the proxy, which builds it if none exists. A logging.service
     * change updates m_loadOutlook and tells the java.beans listeners.
     */
    public void propertyChange(Preferences.PropertyChangeEvent event) {
        if (event.getProperty().equals("ExchangeStorageId")) { //$NON-NLS-1$
            // the preference holds a storage class name
            if (! this.getClass().getName().equals(event.getNewValue())) {
                dispose();
            }
        } else if (event.getProperty().equals("ExchangeMessageStore")) { //$NON-NLS-1$
            getMultipleMessageStoreSupportProxy().setMessageStore((String)event.getNewValue());
        } else if (event.getProperty().equals("ExchangeTranscriptFolder")) { //$NON-NLS-1$
            getMessageStorageProxy().setTranscriptFolder((String)event.getNewValue());
        } else if (event.getProperty().equals("logging.service")) { //$NON-NLS-1$
            if ("service.outlook".equals(event.getNewValue())) { //$NON-NLS-1$
                m_loadOutlook = true;
                if (m_Proxy != null) {
                    initMessageStores(ExchangePlugin.getDefault().getPluginPreferences());
                } else {
                    // Creating the proxy reads the preference and initializes the stores itself.
                    getProxy();
                }
                // The old and new values describe the flag's change from off to on.
                // OutlookPreferenceListExtension reacts to this by refilling its store table.
                this.sendPropChange(LOAD_OUTLOOK_PROPERTY,Boolean.FALSE,Boolean.TRUE);
            } else {
                m_loadOutlook=false;
                this.sendPropChange(LOAD_OUTLOOK_PROPERTY,Boolean.TRUE,Boolean.FALSE);
            }
        }
        
    }
    
    /**
     * java.beans listeners, kept apart from the Eclipse preference listeners above.
     * addPropertyChangeListener ignores duplicates.
     */
    ArrayList m_listeners = new ArrayList();
    private boolean m_loadOutlook = false;
    public static final String LOAD_OUTLOOK_PROPERTY = "LoadOutlook";  //$NON-NLS-1$


    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }

    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        m_listeners.remove(listener);
    }
    
    private void sendPropChange(String property, Object oldValue, Object newValue) {
        PropertyChangeEvent pce = new PropertyChangeEvent(this,property,oldValue,newValue);
        // Iterating over a copy lets a listener remove itself during the callback without a
        // ConcurrentModificationException.
        ArrayList list = (ArrayList) m_listeners.clone();
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            PropertyChangeListener listener = (PropertyChangeListener) iter.next();
            listener.propertyChange(pce);
        }
    }
}
