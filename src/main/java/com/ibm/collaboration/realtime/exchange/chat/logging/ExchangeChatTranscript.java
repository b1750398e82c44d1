/*
 * Builds the text of a chat in memory and saves it as a plain-text mail message in the current
 * storage. A transcript either starts new, optionally picking up the earlier message of the same
 * chat through loadTranscript, or is built from a stored message by fromStore. save writes a
 * temporary .eml file, deletes the message stored before when one is known, stores the new file
 * and remembers it, so repeated saves keep one message per chat.
 */
package com.ibm.collaboration.realtime.exchange.chat.logging;

import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.exchange.chat.logging.strings.LogMessages;
import com.ibm.collaboration.realtime.exchange.chat.logging.strings.Messages;
import com.ibm.collaboration.realtime.exchange.storage.MessageMemento;
import com.ibm.collaboration.realtime.exchange.storage.PersonMemento;
import com.ibm.collaboration.realtime.exchange.storage.Storage;
import com.ibm.collaboration.realtime.exchange.storage.StorageFactory;
import com.ibm.collaboration.realtime.exchange.util.ISODateFormatter;
import com.ibm.collaboration.realtime.people.Person;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * A chat transcript kept as a mail message in the mail store: one message per chat, whose
 * recipient is the chat partner (or the n-way chat) and whose body is the chat's text. Saving
 * replaces the message saved before for the same chat.
 */
class ExchangeChatTranscript implements IChatTranscript
{
    private static final Logger logger = Logger.getLogger( ExchangeChatTranscript.class.getPackage().getName());

    private final String m_ownerId;
    private final String m_ownerEmail;
    private final Person m_person;
    private final String m_name;
    private final String m_associatedId;
    /**
     * Grows with addMessage and is replaced whole whenever a stored message is read.
     */
    private final StringBuilder m_text = new StringBuilder();
    /** The message of this chat already in the store, replaced on save. */
    private MessageMemento m_stored;

    ExchangeChatTranscript( String ownerId, String ownerEmail, Person person, String name, String associatedId)
    {
        m_ownerId = ownerId;
        m_ownerEmail = ownerEmail;
        m_person = person;
        m_name = name;
        m_associatedId = associatedId;
    }

    /** A transcript as the store holds it. */
    static ExchangeChatTranscript fromStore( Storage storage, MessageMemento memento)
    {
        // Owner, person and associated id stay null, so getName falls back to the stored subject,
        // or to the fallback subject when that is empty.
        ExchangeChatTranscript transcript = new ExchangeChatTranscript( null, null, null, memento.getSubject(), null);
        transcript.read( storage, memento);
        return transcript;
    }

    public String getName()
    {
        // A one-to-one chat is named from the partner's display name through the chatSubject
        // pattern. Without a person, the given name is used, or the fallback subject when that is
        // null or empty.
        if (m_person != null)
            return NLS.bind( Messages.chatSubject, m_person.getDisplayName());
        return m_name == null || m_name.length() == 0 ? Messages.fallbackSubject : m_name;
    }

    public String getText()
    {
        return m_text.toString();
    }

    public void addMessage( String sender, String text)
    {
        m_text.append( sender).append( ": ").append( text).append( '\n');
    }

    /** The chat partner, or the n-way chat itself, as the store's recipient. */
    private PersonMemento getPartner()
    {
        PersonMemento partner = new PersonMemento();
        if (m_person != null)
        {
            partner.setName( m_person.getDisplayName());
            partner.setContactId( m_person.getContactId());
            partner.setCommunityId( m_person.getCommunityId());
        } else
        {
            partner.setName( getName());
            // Without a person, the associated id identifies the chat, or else its name does. The
            // email field always copies whichever contact id was chosen.
            partner.setContactId( m_associatedId != null ? m_associatedId : getName());
        }
        partner.setEmail( partner.getContactId());
        return partner;
    }

    /** Reads the message saved before for this chat, if the store has one. */
    void loadTranscript()
    {
        Storage storage = StorageFactory.getInstance().getStorage();
        if (storage == null)
        {
            logger.fine( LogMessages.webDavLoadFailed);
            return;
        }
        String contactId = getPartner().getContactId();
        PersonMemento[] persons = storage.getPersonHistory();
        for (int i = 0; persons != null && i < persons.length; i++)
        {
            if (contactId.equals( persons[i].getContactId()))
            {
                MessageMemento[] messages = storage.getMessageHistory( persons[i]);
                for (int j = 0; messages != null && j < messages.length; j++)
                {
                    // A stored message counts only when both the partner's contact id and the
                    // subject match. If several match, each is read in turn and the last one wins,
                    // since read replaces both the text and the remembered memento.
                    if (getName().equals( messages[j].getSubject()))
                        read( storage, messages[j]);
                }
            }
        }
    }

    private void read( Storage storage, MessageMemento memento)
    {
        String text = storage.loadHtmlMessage( memento);
        if (text != null)
        {
            // Only a body that loads replaces the text and becomes the message the next save
            // deletes; a null body leaves both as they were.
            m_text.setLength( 0);
            m_text.append( text);
            m_stored = memento;
        }
    }

    public boolean save()
    {
        Storage storage = StorageFactory.getInstance().getStorage();
        if (storage == null)
        {
            logger.warning( LogMessages.webDavSaveFailed);
            // Without a storage nothing is written and the caller gets false.
            return false;
        }
        PersonMemento partner = getPartner();
        MessageMemento memento = new MessageMemento();
        memento.setSubject( getName());
        memento.setFrom( partner);
        try
        {
            File file = File.createTempFile( "chat", ".eml");
            // Builds a minimal RFC 822 message: CRLF line ends, the Date header taken from the new
            // memento's creation date, a blank line after the headers, and the body encoded in
            // UTF-8 as the Content-Type declares.
            String message = "From: " + Messages.senderPrefix + " " + m_ownerId + " <" + m_ownerEmail + ">\r\n"
                + "To: " + partner.getName() + " <" + partner.getContactId() + ">\r\n"
                + "Subject: " + getName() + "\r\n"
                + "Date: " + new SimpleDateFormat( ISODateFormatter.PATTERN).format( memento.getCreationDate()) + "\r\n"
                + "X-Mailer: " + Messages.emailAgent + "\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + getText();
            Files.write( file.toPath(), message.getBytes( StandardCharsets.UTF_8));
            // The earlier message is deleted before the new one is stored, so the store keeps one
            // message for this chat.
            if (m_stored != null)
                storage.deleteMessage( m_stored);
            storage.saveRfc822Message( memento, file.getPath(), null);
            file.delete();
            // The new memento becomes the message the next save will delete.
            m_stored = memento;
            return true;
        } catch (IOException e)
        {
            // An IOException is logged at INFO with the exception attached, and the save reports
            // false.
            if (logger.isLoggable( Level.INFO))
                logger.log( Level.INFO, NLS.bind( LogMessages.info_chatTranscriptIoException, e.getMessage()), e);
            return false;
        }
    }
}
