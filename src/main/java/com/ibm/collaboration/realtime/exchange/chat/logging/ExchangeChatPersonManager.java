/*
 * Turns the person list of the current storage into chat histories: one PersonHistory per stored
 * person, all sharing the storage found at the time of the call. Each history reads its messages
 * only when getTranscripts is called. It wraps each message as an ExchangeChatTranscript through
 * fromStore, which loads the message text.
 */
package com.ibm.collaboration.realtime.exchange.chat.logging;

import com.ibm.collaboration.realtime.chat.logging.IChatPersonHistory;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.exchange.storage.MessageMemento;
import com.ibm.collaboration.realtime.exchange.storage.PersonMemento;
import com.ibm.collaboration.realtime.exchange.storage.Storage;
import com.ibm.collaboration.realtime.exchange.storage.StorageFactory;

/**
 * The people whose chats the mail store holds transcripts of, read from the current storage.
 */
class ExchangeChatPersonManager
{
    /**
     * One shared instance that keeps no state of its own, so every call reads the storage anew.
     */
    private static final ExchangeChatPersonManager s_Instance = new ExchangeChatPersonManager();

    static ExchangeChatPersonManager getInstance()
    {
        return s_Instance;
    }

    /** Empty without a storage. */
    IChatPersonHistory[] getChatPersonHistory()
    {
        Storage storage = StorageFactory.getInstance().getStorage();
        // A missing storage and a storage with no person list both give an empty array rather than
        // null.
        PersonMemento[] persons = storage == null ? null : storage.getPersonHistory();
        if (persons == null)
            return new IChatPersonHistory[0];
        IChatPersonHistory[] history = new IChatPersonHistory[persons.length];
        for (int i = 0; i < persons.length; i++)
            history[i] = new PersonHistory( storage, persons[i]);
        return history;
    }

    private static class PersonHistory implements IChatPersonHistory
    {
        private final Storage m_storage;
        private final PersonMemento m_person;

        PersonHistory( Storage storage, PersonMemento person)
        {
            m_storage = storage;
            m_person = person;
        }

        public String getName()
        {
            return m_person.getName();
        }

        public IChatTranscript[] getTranscripts()
        {
            MessageMemento[] messages = m_storage.getMessageHistory( m_person);
            // A null message list gives zero transcripts.
            IChatTranscript[] transcripts = new IChatTranscript[messages == null ? 0 : messages.length];
            for (int i = 0; i < transcripts.length; i++)
                transcripts[i] = ExchangeChatTranscript.fromStore( m_storage, messages[i]);
            return transcripts;
        }
    }
}
