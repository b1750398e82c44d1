/*
 * Message-side storage operations for chat transcripts: folder choice, loading, deleting and
 * exporting messages, saving as RFC 822, and person and message history.
 */
package com.ibm.collaboration.realtime.exchange.storage;

public interface MessageStorage
{
    void setTranscriptFolder( String path);
    boolean deleteMessage( MessageMemento memento);
    String loadHtmlMessage( MessageMemento memento);
    boolean exportAttachmentToFile( MessageMemento memento,
                                    String attachmentId,
                                    String fileName);
    void saveRfc822Message( MessageMemento memento, String path, Attachment[] attachments);
    PersonMemento[] getPersonHistory();
    MessageMemento[] getMessageHistory( PersonMemento memento);
}
