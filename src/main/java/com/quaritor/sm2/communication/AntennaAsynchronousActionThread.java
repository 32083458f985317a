/*
 * Runs an action on its own thread, then blocks until onActionEnded signals completion, interrupt
 * cancels or the TimeoutDuration runs out, and tells the listener the outcome unless cancelled.
 */
package com.quaritor.sm2.communication;

import android.util.Log;

public class AntennaAsynchronousActionThread extends Thread {
	
	private String tag;
	private Runnable asyncAction;
	private TimeoutDuration timeout;
	private AntennaAsynchronousActionListener listener;
	private boolean interrupted;
	
	public AntennaAsynchronousActionThread(String prefix, Runnable asyncAction, TimeoutDuration timeout, AntennaAsynchronousActionListener listener) {
		this.tag = "SmartAntenna_AsynchronousActionThread"+prefix;
		this.asyncAction = asyncAction;
		this.timeout = timeout;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		long startWaitingTime = System.currentTimeMillis();
		// The action runs while this monitor is held, so an onActionEnded call made during it
		// waits until wait() releases the lock and cannot be missed.
		synchronized (this) {
			try {
				Log.i(tag, "Before run action");
				asyncAction.run();
				Log.i(tag, "After run action - wait");
				if (timeout==TimeoutDuration.None)
					wait();
				else
					wait(timeout.getDurationMillis());
				Log.i(tag, "After run action - wait ended");
			} catch (InterruptedException e) {
			}
		}
		if (!interrupted) {
			// Elapsed time counts from before the action ran; with Short, 100000 ms or more counts
			// as a timeout even if a notify arrived.
			if (timeout!=TimeoutDuration.None && System.currentTimeMillis()-startWaitingTime>=timeout.getDurationMillis())
				listener.onTimeout();
			else
				listener.onComplete();
		}
	}
	
	@Override
	public synchronized void interrupt() {
		// Cancels without any listener callback.
		interrupted = true;
		notifyAll();
	}
	
	public synchronized void onActionEnded() {
		notifyAll();
	}

}
