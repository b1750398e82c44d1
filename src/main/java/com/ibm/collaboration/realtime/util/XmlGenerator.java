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
