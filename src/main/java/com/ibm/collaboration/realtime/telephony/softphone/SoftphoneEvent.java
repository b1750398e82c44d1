/*
 * Immutable event describing something that happened on a softphone call or registration: a type
 * code, the call id, local and remote parties, the originator and an opaque data object. The call
 * id also serves as the EventObject source.
 */
package com.ibm.collaboration.realtime.telephony.softphone;

import java.util.EventObject;

public class SoftphoneEvent extends EventObject
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Call types take codes 0 to 13 and registration types 14 and 15, so getType returns one of
   * these values.
   */
  public static final int CALL_ALERTING = 0;
  public static final int CALL_PROGRESSING = 1;
  public static final int CALL_CONNECTED = 2;
  public static final int CALL_FAILED = 3;
  public static final int CALL_DISCONNECTED = 4;
  public static final int CALL_ERROR = 5;
  public static final int CALL_MERGED = 6;
  public static final int CALL_CONFERENCE_JOINED = 7;
  public static final int CALL_TRANSFERED = 8;
  public static final int CALL_DECLINED = 9;
  public static final int CALL_INFO = 10;
  public static final int CALL_EVENT = 11;
  public static final int CALL_MESSAGE = 12;
  public static final int CALL_CANCELLED = 13;

  public static final int PHONE_REGISTERED = 14;
  public static final int PHONE_UNREGISTERED = 15;

  private final int type;
  private final String callId;
  private final String localParty;
  private final String remoteParty;
  private final String orginator;
  private final Object data;
  
  public SoftphoneEvent(int type, 
                        String callId, 
                        String localParty,
                        String remoteParty,
                        String orginator,
                        Object data)
  {
    // EventObject rejects a null source with IllegalArgumentException, so every event needs a
    // non-null call id.
    super(callId);
    this.type = type;
    this.callId = callId;
    this.localParty = localParty;
    this.remoteParty = remoteParty;
    this.orginator = orginator;
    this.data = data;
  }
  
  public int getType()
  {
    return type;
  }
  
  public String getCallId()
  {
    return callId;
  }
  
  public String getLocalParty()
  {
    return localParty;
  }
  
  public String getRemoteParty()
  {
    return remoteParty;
  }
  
  public String getOrginator()
  {
    return orginator;
  }
  
  public Object getData()
  {
    return data;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer(getClass().getName());
    // source holds the same object as callId because of the constructor.
    buffer.append("[source=").append(String.valueOf(source));
    buffer.append(" type=").append(type);
    buffer.append(" callId=").append(callId);
    buffer.append(" localParty=").append(localParty);
    buffer.append(" remoteParty=").append(remoteParty);
    buffer.append(" originator=").append(orginator);
    // Null data prints as null instead of throwing.
    buffer.append(" data=").append(data != null ? data.toString(): null);
    buffer.append(']');
    return buffer.toString();
  }
}
