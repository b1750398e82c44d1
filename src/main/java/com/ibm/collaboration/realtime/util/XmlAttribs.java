package com.ibm.collaboration.realtime.util;

import java.util.LinkedHashMap;

/**
 * Attributes of one element that {@link XmlGenerator} writes, in the order they are put.
 */
public class XmlAttribs extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
