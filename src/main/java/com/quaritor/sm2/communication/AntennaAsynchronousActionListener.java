/*
 * Callback pair reporting whether an asynchronous antenna action finished or timed out.
 */
package com.quaritor.sm2.communication;

public interface AntennaAsynchronousActionListener {
	void onComplete();
	void onTimeout();
}
