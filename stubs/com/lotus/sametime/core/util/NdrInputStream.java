package com.lotus.sametime.core.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the community toolkit's reader of wire data. A mark is a block written with its
 * length in front (see NdrOutputStream); inside a loaded mark, available() counts only what is
 * left of the block.
 */
public class NdrInputStream extends DataInputStream {
    private final ByteArrayInputStream _bytes;
    /** For each loaded mark, the bytes of the whole data that follow it. */
    private final Deque<Integer> _ends = new ArrayDeque<Integer>();

    public NdrInputStream(byte[] data) {
        this(new ByteArrayInputStream(data));
    }

    private NdrInputStream(ByteArrayInputStream bytes) {
        super(bytes);
        _bytes = bytes;
    }

    public void loadMark() throws IOException {
        int length = readInt();
        _ends.push(_bytes.available() - length);
    }

    /** Skips what is left of the loaded marks. */
    public void skipMarks() throws IOException {
        while (!_ends.isEmpty()) {
            skipBytes(available());
            _ends.pop();
        }
    }

    public int available() {
        return _ends.isEmpty() ? _bytes.available() : _bytes.available() - _ends.peek();
    }
}
