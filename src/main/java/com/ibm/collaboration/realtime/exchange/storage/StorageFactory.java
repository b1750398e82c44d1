/*
 * Picks and caches the Exchange storage to use. The class name stored in the "ExchangeStorageId"
 * preference is loaded by reflection. Instances are cached by class name, and the first valid one
 * becomes the current storage. The factory listens to plugin preferences, so a change of that id
 * disposes the current storage and the next getStorage() loads the new one. disposeService()
 * disposes every cached instance.
 */
package com.ibm.collaboration.realtime.exchange.storage;

import com.ibm.collaboration.realtime.exchange.ExchangePlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Preferences;

public class StorageFactory implements Preferences.IPropertyChangeListener
{
    private static final Logger logger = Logger.getLogger( ExchangePlugin.class.getPackage().getName());
    /**
     * Created when the class loads, so the plugin default and its preferences must already exist
     * at that point.
     */
    private static final StorageFactory s_Instance = new StorageFactory();
    public static StorageFactory getInstance()
    {   
        return s_Instance;
    }

    private Storage           m_storage    = null;
    /**
     * Maps class name to Storage instance. It holds only successful loads.
     */
    private final HashMap     m_storageMap = new HashMap( 2);

    public StorageFactory()
    {   
        ExchangePlugin.getDefault().getPluginPreferences().addPropertyChangeListener( this);
    }

    /**
     * The id is used as a class name and created through its no-arg constructor. Any failure is
     * swallowed and null is returned. A failed id is not cached, so it is retried on every call.
     */
    public synchronized Storage getStorageById( String storageId)
    {
        Storage storage = (Storage)m_storageMap.get( storageId);
        if (storage == null)
        {   
            // Try to load the class - assume storageId as class name.
            try
            {
                storage = (Storage)Class.forName( storageId).newInstance();
                m_storageMap.put( storageId, storage);
            } catch (Throwable e) { }
        }
        return storage;
    }

    public Storage getStorage()
    {   
        // Checks once without the lock and again inside it, so only one thread picks the storage.
        if (m_storage == null)
        {   
            synchronized (this)
            {   
                if (m_storage == null)
                {   
                    try
                    {   
                        String storageId = ExchangePlugin.getDefault().getPluginPreferences().getString( "ExchangeStorageId");
                        // An empty preference means no storage is configured, and null is
                        // returned.
                        if (! storageId.equals(""))
                        {   
                            Storage storage = getStorageById( storageId);

                            // If getStorageById returned null, the exception from this call is
                            // caught below and null is returned. An invalid storage stays cached
                            // but is not selected, so the next call checks it again.
                            if (storage.isValid())
                            {
                                m_storage = storage;
                            } else
                            {   
                                if (logger.isLoggable( Level.FINE))
                                    logger.fine( new StringBuilder( "Found Exchange storage ").append( storage.getClass()).append( " but it is not valid").toString());
                            }
                        }
                    }   
                    catch (Throwable e)
                    {   
                        if (logger.isLoggable( Level.FINE))
                            logger.throwing( StorageFactory.class.getName(), "getStorage", e);
                    }
                }
            }
        }
        return m_storage;
    }

    public synchronized void disposeService()
    {
        // Run through all the storages and dispose them.
        Iterator i = m_storageMap.keySet().iterator();
        while (i.hasNext())
        {
            Storage storage = (Storage)m_storageMap.get( i.next());
            // The entry is removed through the iterator, which lets the map change during the
            // loop.
            i.remove();
            storage.dispose();
        }

        if (m_storage != null)
            m_storage = null;
    }
    
    public void propertyChange( Preferences.PropertyChangeEvent event)
    {
        if (event.getProperty().equals( "ExchangeStorageId"))
        {
            synchronized (this)
            {
                // Keeps the current storage when the new id names its own class. Otherwise it is
                // removed from the cache, disposed and cleared, and getStorage() later loads the
                // new id.
                if (m_storage != null && ! event.getNewValue().equals( m_storage.getClass().getName()))
                {
                    // The current storage id is different than the one changed. Remove and dispose the current storage.
                    m_storageMap.remove( m_storage.getClass().getName());
                    m_storage.dispose();
                    m_storage = null;
                }
            }
        }
    }
}
