/*
 * Combines every storage capability and adds a validity check used before selection.
 */
package com.ibm.collaboration.realtime.exchange.storage;

public interface Storage extends CalendarStorage, MultipleMessageStoreSupport, MessageStorage, Disposable
{
    boolean isValid();
}
