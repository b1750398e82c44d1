package com.lotus.sametime.im;

import java.util.EventObject;

/** Stand-in for the community toolkit's IM event: the IM, and the text, data or reason it carries. */
public class ImEvent extends EventObject {
    private final String _text;
    private final String _dataType;
    private final String _dataSubType;
    private final byte[] _data;
    private final int _reason;

    ImEvent(Im im, String text, String dataType, String dataSubType, byte[] data, int reason) {
        super(im);
        _text = text;
        _dataType = dataType;
        _dataSubType = dataSubType;
        _data = data;
        _reason = reason;
    }

    public Im getIm() {
        return (Im) getSource();
    }

    public String getText() {
        return _text;
    }

    public String getDataType() {
        return _dataType;
    }

    public String getDataSubType() {
        return _dataSubType;
    }

    public byte[] getData() {
        return _data;
    }

    public int getReason() {
        return _reason;
    }
}
