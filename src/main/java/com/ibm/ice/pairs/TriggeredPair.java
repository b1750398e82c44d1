/*
 * Narrow view of a pair, exposing its priority, component, state changes and check sending.
 */
package com.ibm.ice.pairs;

/**
 * A pair as the check scheduler sees it.
 */
public interface TriggeredPair {

	long getPriority();

	int getComponentId();

	void setState(Pair.PairState state);

	void sendConnectivityCheck();
}
