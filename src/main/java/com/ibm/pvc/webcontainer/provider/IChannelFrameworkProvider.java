/*
 * Contract for a channel framework that is set up from Properties, reports an acceptor's secure
 * ports and stops that acceptor's chains by its id.
 */
package com.ibm.pvc.webcontainer.provider;

import java.util.Properties;

/** A channel framework, contributed through com.ibm.rcp.channelframework.internal.provider. */
public interface IChannelFrameworkProvider {

	void initChannelFramework(Properties config);

	Integer[] getSecurePorts(String acceptorId);

	void stopChainsByAcceptorID(String acceptorId);
}
