/*
 * Writes XML through a PrintWriter while a stack of open element names tracks nesting. Each tag
 * starts a line indented by indent spaces per open element; opened elements are pushed and
 * endElement pops them. Two flags decide whether a newline is pending and whether a closing tag
 * follows inline text. Stream output may stay buffered until close flushes it.
 */
package com.ibm.collaboration.realtime.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Writes nested XML elements to a stream or a buffer, indented by the given number of spaces per
 * level.
 */
public class XmlGenerator {
    private final PrintWriter _out;
    private final int _indent;
    /**
     * Innermost name on top; its size is the current indent level.
     */
    private final Deque<String> _open = new ArrayDeque<String>();
    /** An opened element's line is not ended yet (text may follow on it); text was written in it. */
    private boolean _lineOpen, _textOpen;

    public XmlGenerator(OutputStream out, int indent) throws UnsupportedEncodingException {
        // UTF-8 matches the declaration that this constructor always writes.
        this(new OutputStreamWriter(out, "UTF-8"), indent, true);
    }

    /** Writes into the buffer, with the XML declaration first when declaration is true. */
    public XmlGenerator(final StringBuffer buffer, int indent, boolean declaration) {
        this(new Writer() {
            public void write(char[] cbuf, int off, int len) {
                buffer.append(cbuf, off, len);
            }
            public void flush() {
            }
            public void close() {
            }
        }, indent, declaration);
    }

    private XmlGenerator(Writer out, int indent, boolean declaration) {
        _out = new PrintWriter(out);
        _indent = indent;
        if (declaration) {
            _out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        }
    }

    /** Opens an element; close it with endElement. */
    public void addElement(String name) {
        addElement(name, null, false);
    }
    /** Opens an element, or writes it empty (closed at once) when {@code empty}. */
    public void addElement(String name, boolean empty) {
        addElement(name, null, empty);
    }

    /** Writes an element holding the text. */
    public void addElement(String name, String value) {
        endLine();
        // At depth 2 with indent 4 the line starts with 8 spaces.
        _out.print(" ".repeat(_indent * _open.size()) + "<" + name + ">" + escape(value) + "</" + name + ">\n");
    }

    /**
     * Writes an element with its attributes (null values left out); a self-closed one takes no
     * endElement.
     */
    public void addElement(String name, Map<String, String> attribs, boolean selfClose) {
        endLine();
        StringBuilder sb = new StringBuilder(" ".repeat(_indent * _open.size())).append('<').append(name);
        if (attribs != null) {
            for (Map.Entry<String, String> a : attribs.entrySet()) {
                if (a.getValue() != null) {
                    sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
                }
            }
        }
        _out.print(sb.append(selfClose ? "/>\n" : ">"));
        // An opened tag's line stays unended so that addText can continue it; the next tag or
        // closing tag ends that line first.
        _lineOpen = !selfClose;
        if (!selfClose) {
            _open.push(name);
        }
    }

    /** Writes text inside the open element, on the line of its tags. */
    public void addText(String text) {
        // No newline is pending now, so the closing tag goes right after the text.
        _lineOpen = false;
        _textOpen = true;
        _out.print(escape(text));
    }

    private void endLine() {
        if (_lineOpen) {
            _out.print("\n");
            _lineOpen = false;
        }
    }

    public void endElement() {
        String name = _open.pop();
        // With text, "<a>hi" ends as "<a>hi</a>" on one line.
        if (_textOpen) {
            _textOpen = false;
            _out.print("</" + name + ">\n");
            return;
        }
        endLine();
        // Without text, the closing tag gets its own line, indented like its opening tag because
        // pop has already lowered the depth.
        _out.print(" ".repeat(_indent * _open.size()) + "</" + name + ">\n");
    }

    /** Closes the innermost open element, which must be the one named. */
    public void endElement(String name) {
        if (!name.equals(_open.peek())) {
            // Refuses a mismatch before anything is written; with an empty stack the message
            // reports null as the open element.
            throw new IllegalStateException("open element is " + _open.peek() + ", not " + name);
        }
        endElement();
    }

    /** Closes the open elements and flushes; the stream stays open. */
    public void close() {
        while (!_open.isEmpty()) {
            // Innermost first, so every open element gets its closing tag.
            endElement();
        }
        _out.flush();
    }

    private static String escape(String s) {
        // '&' goes first so that the ampersands of the entities added after it are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace(">", "&gt;");
    }
}
