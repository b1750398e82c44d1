package com.lotus.sametime.core.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the community toolkit's writer of wire data. startMark opens a block; dumpMarks
 * closes the open blocks, writing each with its length in front, as NdrInputStream.loadMark reads it.
 */
public class NdrOutputStream extends DataOutputStream {
    private final Deque<OutputStream> _outer = new ArrayDeque<OutputStream>();

    public NdrOutputStream() {
        super(new ByteArrayOutputStream());
    }

    public void startMark() {
        _outer.push(out);
        out = new ByteArrayOutputStream();
    }

    public void dumpMarks() throws IOException {
        while (!_outer.isEmpty()) {
            byte[] block = ((ByteArrayOutputStream) out).toByteArray();
            out = _outer.pop();
            writeInt(block.length);
            write(block);
        }
    }

    public byte[] toByteArray() {
        return ((ByteArrayOutputStream) out).toByteArray();
    }
}
