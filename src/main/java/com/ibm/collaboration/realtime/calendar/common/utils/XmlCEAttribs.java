/*
 * Holds one element's attributes, and as a LinkedHashMap lets XmlCEGenerator write them in the
 * order they were put.
 */
package com.ibm.collaboration.realtime.calendar.common.utils;

import java.util.LinkedHashMap;

/**
 * Attributes of one element written by XmlCEGenerator, kept in the order they are put.
 */
public class XmlCEAttribs extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
