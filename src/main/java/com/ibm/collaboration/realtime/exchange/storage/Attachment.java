package com.ibm.collaboration.realtime.exchange.storage;

/**
 * A file attached to a message that is saved to the mail store.
 */
public class Attachment {
}
