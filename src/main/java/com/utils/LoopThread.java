/*
 * Runs loop() over and over on its own thread, sleeping interval ms between rounds, from start()
 * until stop(). The running flag is checked once per round.
 */
package com.utils;

import com.evdario.Logger;

public abstract class LoopThread implements Runnable{

	private boolean running;
	private Thread thread;
	private long interval;
	private boolean started;

	/**
	 * Calls loop() each round, sleeping interval millis in between. Starts
	 * after calling start()
	 * 
	 * @param interval
	 *            millis
	 */
	protected LoopThread(int interval) {
		thread = new Thread(this);
		this.interval = interval;
	}
	public void start() {
		running = true;
		
		// A Java Thread can be started only once, so each start after the first makes a new
		// Thread.
		if (started)
		thread = new Thread(this);
		
		thread.start();
		started = true;
	}

	/**
	 * Blocks until the current round finishes, which can take up to one loop() call plus one
	 * interval.
	 */
	public void stop() {
		running = false;
		try {
			thread.join();
		} catch (InterruptedException e) {

		}
	}
	public void run() {
		while (running) {
			loop();
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {

			}
		}
		Logger.debug(this.getClass().getSimpleName(), "@@@@@@@ loop stopped");
	}
	
	public abstract void loop();
}
