/*
 * Lets a storage list message stores and choose which one to use.
 */
package com.ibm.collaboration.realtime.exchange.storage;

public interface MultipleMessageStoreSupport
{
    String[] getMessageStores();
    void setMessageStore( String store);
}
