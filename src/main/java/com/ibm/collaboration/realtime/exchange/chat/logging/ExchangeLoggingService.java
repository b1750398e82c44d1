/*
 * Provides chat transcript logging on top of the Exchange storage layer. init() checks that
 * StorageFactory supplies a storage that reports itself valid, and fails the service otherwise.
 * The transcript methods all funnel into one private factory that builds ExchangeChatTranscript
 * objects. For n-way chats the person argument is null. The most recently constructed instance is
 * kept in a static field for getInstance().
 */
package com.ibm.collaboration.realtime.exchange.chat.logging;

import com.ibm.collaboration.realtime.chat.logging.IChatPersonHistory;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chat.logging.internal.AbstractLoggingService;
import com.ibm.collaboration.realtime.exchange.storage.Storage;
import com.ibm.collaboration.realtime.exchange.storage.StorageFactory;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.IInitializable;
import com.ibm.collaboration.realtime.servicehub.ServiceException;

/**
 * Exchange logging service implementation.
 */

public class ExchangeLoggingService extends AbstractLoggingService implements IInitializable
{   private static ExchangeLoggingService s_Instance;
    /**
     * Returns null until a constructor has run; each later construction replaces the stored
     * instance.
     */
    public static ExchangeLoggingService getInstance() { return s_Instance; }

    public ExchangeLoggingService()
    {   s_Instance = this;
        if (isLogging())
            startLogging();
    }

    /**
     * Empty hook here, so the constructor's isLogging() check starts nothing in this class.
     */
    protected void startLogging()
    {
    }

    protected void stopLogging()
    {
    }

    public void init() throws Exception
    {   
        Storage storage = StorageFactory.getInstance().getStorage();
        // A missing storage and one whose isValid() is false are treated the same, and the service
        // fails to initialize.
        if (storage == null || ! storage.isValid())
            throw new ServiceException( "Unable to load preferred Exchange storage mechanism");
    }

    public IChatPersonHistory[] getChatPersons()
    {   
        return ExchangeChatPersonManager.getInstance().getChatPersonHistory();
    }

    private static ExchangeChatTranscript createTranscript( String ownerId, String ownerEmail, Person person, String name, String associatedId)
    {
        return new ExchangeChatTranscript( ownerId, ownerEmail, person, name, associatedId);
    }

    public IChatTranscript createNWayTranscript( String ownerId, String ownerEmail, String name, String associatedId)
    {   
        return createTranscript( ownerId, ownerEmail, null, name, associatedId);
    }

    /**
     * The transcript id fills the name slot, and the associated id is left null.
     */
    public IChatTranscript createTranscript( String ownerId, String ownerEmail, Person chatPerson, String transcriptId)
    {   
        return createTranscript( ownerId, ownerEmail, chatPerson, transcriptId, null);
    }

    /**
     * Returns null when the auto-save policy does not allow saving. Otherwise the transcript is
     * loaded before it is returned. ownerName is passed in the owner email position.
     */
    public IChatTranscript getNewTranscript( String ownerId, String ownerName, Person chatPerson, String sessionId)
    {   
        ExchangeChatTranscript transcript = null;
        if (checkAllowAutoSavePolicy())
        {
            transcript = createTranscript( ownerId, ownerName, chatPerson, sessionId, null);
            transcript.loadTranscript();
        }
        return transcript;
    }

    /**
     * The subject becomes the transcript name and the session id the associated id. This method
     * does not check the policy and does not load the transcript.
     */
    public IChatTranscript getNewNwayTranscript( String ownerId, String ownerName, String subject, String sessionId)
    {   
        return createTranscript( ownerId, ownerName, null, subject, sessionId);
    }
}
