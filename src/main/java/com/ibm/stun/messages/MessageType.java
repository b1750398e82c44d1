/*
 * Packs method and class into the 14-bit type field and back. One instance is cached per pair,
 * keyed by the method ordinal times four plus the class ordinal.
 */
package com.ibm.stun.messages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Method and class of a STUN message. One instance per combination, so types compare by
 * reference.
 */
public final class MessageType {
	/**
	 * Declared before DATA_INDICATION, whose initializer calls get() and needs the map to exist.
	 */
	private static final Map<Integer, MessageType> s_types = new ConcurrentHashMap<Integer, MessageType>();

	public static final MessageType DATA_INDICATION = get(MessageMethod.DATA, MessageClass.INDICATION);

	private final MessageMethod _method;
	private final MessageClass _class;

	private MessageType(MessageMethod method, MessageClass messageClass) {
		_method = method;
		_class = messageClass;
	}

	public static MessageType get(MessageMethod method, MessageClass messageClass) {
		return s_types.computeIfAbsent(method.ordinal() * 4 + messageClass.ordinal(),
				k -> new MessageType(method, messageClass));
	}

	/** The 14-bit type field; null when the method is unknown. */
	static MessageType fromCode(int code) {
		// The class bits sit at positions 4 and 8, and the method fills the rest: 0x0113 gives
		// method 3 and class 3, an ALLOCATE error response.
		int m = (code & 0x000F) | ((code & 0x00E0) >> 1) | ((code & 0x3E00) >> 2);
		int c = ((code & 0x0010) >> 4) | ((code & 0x0100) >> 7);
		MessageMethod method = MessageMethod.fromCode(m);
		return method == null ? null : get(method, MessageClass.values()[c]);
	}

	int getCode() {
		int m = _method.getCode();
		int c = _class.ordinal();
		// The inverse of fromCode(): a DATA indication, method 7 and class 1, gives 0x0017.
		return (m & 0x000F) | ((m & 0x0070) << 1) | ((m & 0x0F80) << 2) | ((c & 1) << 4) | ((c & 2) << 7);
	}

	public MessageMethod getMethod() {
		return _method;
	}

	public MessageClass getMessageClass() {
		return _class;
	}

	@Override
	public String toString() {
		return _method + " " + _class;
	}
}
