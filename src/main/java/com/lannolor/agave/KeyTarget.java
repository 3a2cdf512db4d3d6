/*
 * Receiver of mapped keys; its final handleKey has an empty body.
 */
package com.lannolor.agave;

public abstract class KeyTarget {
	public final void handleKey(int keyCode) {
	}
}
