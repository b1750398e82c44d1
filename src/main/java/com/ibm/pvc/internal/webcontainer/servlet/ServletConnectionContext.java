package com.ibm.pvc.internal.webcontainer.servlet;

import com.ibm.ws.webcontainer.srt.SRTConnectionContext;

/** The connection context the container keeps per thread. */
public class ServletConnectionContext extends SRTConnectionContext {
}
