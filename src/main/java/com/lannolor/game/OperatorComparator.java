package com.lannolor.game;

import unnamed.Comparator;

/**
 * Orders SMSC prefixes for GameCanvas.matchOperatorBySmsc. insertionSort sorts in descending
 * order of compare, so plain string order puts a longer prefix before any shorter prefix of it
 * ("4917" before "491"), and the best match is tried first.
 */
final class OperatorComparator implements Comparator {
	OperatorComparator(GameCanvas engine) {
	}

	public final int compare(Object first, Object second) {
		return ((String) first).compareTo((String) second);
	}
}
