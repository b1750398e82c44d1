/*
 * Releases a storage's resources when the factory discards it.
 */
package com.ibm.collaboration.realtime.exchange.storage;

public interface Disposable
{
    void dispose();
}
