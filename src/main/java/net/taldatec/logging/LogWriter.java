/*
 * Callers on any thread use log to append a message-and-throwable pair to a shared queue under
 * this object's lock, then wake the writer thread. run, once the thread is started, takes entries
 * in FIFO order and writes each through SimpleLog outside the lock. shutdown sets a flag and wakes
 * the thread, which keeps draining until the queue is empty, then disposes the SimpleLog.
 */
package net.taldatec.logging;

import java.util.LinkedList;

/**
 * Queues log entries and writes them in order on its own thread; shutdown writes what is still
 * queued, then the thread ends.
 */
public class LogWriter extends Thread implements ILog {
	private SimpleLog simpleLog;

	private LinkedList<Object[]> queue = new LinkedList<Object[]>();

	private boolean shutdown = false;

	public LogWriter(String context) {
		super("LogWriter " + context);
		simpleLog = new SimpleLog(context);
	}

	@Override
	public void log(String message) {
		log(message, null);
	}

	@Override
	public void log(Throwable throwable) {
		// The message is the throwable's string form, so a null throwable is logged as the text
		// "null".
		log(throwable + "", throwable);
	}

	@Override
	public synchronized void log(String message, Throwable throwable) {
		queue.add(new Object[] { message, throwable });
		notify();
	}

	public synchronized void shutdown() {
		shutdown = true;
		notify();
	}

	@Override
	public void run() {
		while (true) {
			Object[] entry;
			synchronized (this) {
				// Loops so a wakeup with nothing queued waits again; an interrupt is printed and
				// the wait resumes.
				while (queue.isEmpty() && !shutdown) {
					try {
						wait();
					} catch (InterruptedException iex) {
						iex.printStackTrace();
					}
				}
				// Reached with an empty queue only after shutdown, so entries queued before
				// shutdown are still written.
				if (queue.isEmpty()) {
					break;
				}
				entry = queue.removeFirst();
			}
			// Written outside the lock so callers of log are not blocked by file I/O.
			simpleLog.log((String) entry[0], (Throwable) entry[1]);
		}
		simpleLog.dispose();
	}
}
