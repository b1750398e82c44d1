package com.lotus.sametime.awareness;

/** Stand-in for the community toolkit's attribute listener. */
public interface AttributeListener {
    void attrChanged(AttributeEvent event);

    void attrRemoved(AttributeEvent event);

    void attrContentQueried(AttributeEvent event);

    void queryAttrContentFailed(AttributeEvent event);
}
