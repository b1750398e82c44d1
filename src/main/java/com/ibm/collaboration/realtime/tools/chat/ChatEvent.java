/*
 * Describes one chat event for a meeting partner. It carries either a text string tagged with the
 * fixed type text/plain, or a raw byte payload with a type and subtype from the caller. It also
 * holds a reason code. Getters return the fields as set, and fields a constructor leaves unset
 * read as null or 0.
 */
package com.ibm.collaboration.realtime.tools.chat;

import com.ibm.collaboration.realtime.meeting.MeetingParticipant;

import java.util.EventObject;

public class ChatEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private static final String TEXT_MSG_TYPE = "text";
	private static final String TEXT_MSG_SUBTYPE = "plain";

	protected String _msgString = null;
	protected byte _msgBytes[];
	protected String _msgType = null;
	protected String _msgSubtype = null;
	protected MeetingParticipant _partner;
	protected int _reason = 0;

	/**
	 * Text form: type and subtype are forced to text/plain and the byte payload stays null.
	 */
	public ChatEvent(Object source, String msgString, MeetingParticipant partner,int reason) {
		super(source);
		_msgString = msgString;
		_msgType = TEXT_MSG_TYPE;
		_msgSubtype = TEXT_MSG_SUBTYPE;
		_partner = partner;
		_reason = reason;
	}

	/**
	 * Partner only: the message, bytes, type and subtype all stay null and the reason is 0.
	 */
	public ChatEvent(Object source, MeetingParticipant partner) {
		super(source);
		_partner = partner;
	}

	/**
	 * Byte form: the string message stays null and the reason stays 0; the array reference is
	 * stored without copying.
	 */
	public ChatEvent(Object source, String msgType, String msgSubType, byte msgBytes[], MeetingParticipant partner) {
		super(source);
		_msgBytes = msgBytes;
		_msgType = msgType;
		_msgSubtype = msgSubType;
		_partner = partner;
	}

	public String getMessageString() {
		return _msgString;
	}

	public byte[] getMessageBytes() {
		// Returns the stored array itself, so changes by the caller are seen by every holder of
		// this event.
		return _msgBytes;
	}

	public String getMessageType() {
		return _msgType;
	}

	public String getMessageSubtype() {
		return _msgSubtype;
	}

	public MeetingParticipant getPartner() {
		return _partner;
	}
	
	public int getReason(){
		return _reason;		
	}
}
