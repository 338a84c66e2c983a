package com.rallerex.imspersonal.newsan.util;

/**
 * Base of the stack's worker threads. run() loops while isRunnable(); stop() ends that and
 * interrupts a sleep or wait of the thread.
 */
public class ThreadCore implements Runnable
{
	private volatile Thread thread = null;

	public void run()
	{
	}

	public boolean isRunnable()
	{
		return Thread.currentThread() == thread;
	}

	public void start()
	{
		if (thread != null)
			return;
		thread = new Thread(this, getClass().getSimpleName());
		thread.start();
	}

	public void stop()
	{
		Thread t = thread;
		thread = null;
		if (t != null)
			t.interrupt();
	}
}
