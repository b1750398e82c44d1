package com.ibm.collaboration.realtime.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes nested XML elements to a stream, indented by the given number of spaces per level.
 */
public class XmlGenerator {
    private final Writer _out;
    private final int _indent;
    private final Deque<String> _open = new ArrayDeque<String>();

    public XmlGenerator(OutputStream out, int indent) throws IOException {
        _out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        _indent = indent;
        _out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    }
    /** Opens an element; close it with endElement. */
    public void addElement(String name) throws IOException {
        _out.write(" ".repeat(_indent * _open.size()) + "<" + name + ">\n");
        _open.push(name);
    }
    /** Opens an element, or writes it empty (closed at once) when {@code empty}. */
    public void addElement(String name, boolean empty) throws IOException {
        addElement(name, null, empty);
    }
    /** Opens an element with attributes, or writes it empty when {@code empty}. */
    public void addElement(String name, XmlAttribs attribs, boolean empty) throws IOException {
        StringBuilder tag = new StringBuilder(" ".repeat(_indent * _open.size())).append('<').append(name);
        if (attribs != null) {
            for (java.util.Map.Entry<String, String> a : attribs.entrySet()) {
                tag.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
            }
        }
        _out.write(tag.append(empty ? "/>\n" : ">\n").toString());
        if (!empty) {
            _open.push(name);
        }
    }
    /** Writes an element holding the text. */
    public void addElement(String name, String value) throws IOException {
        _out.write(" ".repeat(_indent * _open.size()) + "<" + name + ">" + escape(value) + "</" + name + ">\n");
    }
    /** Closes the innermost open element, which must be the one named. */
    public void endElement(String name) throws IOException {
        if (!name.equals(_open.peek())) {
            throw new IOException("Open element is " + _open.peek() + ", not " + name);
        }
        endElement();
    }
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    public void endElement() throws IOException {
        String name = _open.pop();
        _out.write(" ".repeat(_indent * _open.size()) + "</" + name + ">\n");
    }
    /** Closes the open elements and flushes; the stream stays open. */
    public void close() throws IOException {
        while (!_open.isEmpty()) {
            endElement();
        }
        _out.flush();
    }
}
