/*
 * Declares an empty class with no fields or methods.
 */
package com.ibm.collaboration.realtime.appshare.connection;

class UpdateProcessingQueue$1
{
}
