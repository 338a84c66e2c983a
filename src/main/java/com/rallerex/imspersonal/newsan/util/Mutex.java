package com.rallerex.imspersonal.newsan.util;

/**
 * A non-reentrant lock that any thread may release.
 */
public class Mutex
{
	private boolean locked = false;

	public synchronized void lock()
	{
		while (locked) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		locked = true;
	}

	public synchronized void unlock()
	{
		locked = false;
		notifyAll();
	}
}
