/*
 * Ordered, synchronized Vector of the pairs grouped under one foundation; getPairsList returns
 * that live list, so a caller's change alters the group itself.
 */
package com.ibm.ice.pairs;

import java.util.List;
import java.util.Vector;

/**
 * The pairs that share one pair foundation, in the order added.
 */
public class FoundationPairs {
	private final List<Pair> _pairs = new Vector<Pair>();

	public void addPair(Pair pair) {
		_pairs.add(pair);
	}

	public List<Pair> getPairsList() {
		return _pairs;
	}

	@Override
	public String toString() {
		return _pairs.toString();
	}
}
