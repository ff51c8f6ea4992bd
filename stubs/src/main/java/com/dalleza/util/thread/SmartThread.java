/*
 * Stand-in for the com.dalleza.util library, which no package registry serves.
 * Only the members that WebMonitor calls, written from their callers.
 */
package com.dalleza.util.thread;

import java.io.PrintStream;

/**
 * A thread whose work, execute(), can be asked to exit or to dump its stack trace. Requests are
 * served at the checkpoints canExit() and canDo(int), and at once while the thread rests or idles.
 * isRunning() is false while it rests or idles, so a resting thread is never taken for hung.
 */
public class SmartThread extends Thread
{
	/**
	 * Thrown at a checkpoint once an exit is requested; it unwinds execute() back to run().
	 */
	private static class ExitRequest extends Error
	{
	}

	private final Object lock = new Object();
	private volatile boolean exitRequested;
	private volatile boolean running;
	private boolean woken;
	private long restTime;
	private Object dumpHandler;
	private PrintStream dumpOut;

	public SmartThread(ThreadGroup group, String name)
	{
		super(group, name);
	}

	public void run()
	{
		running = true;
		try
		{
			execute();
		}
		catch (ExitRequest e)
		{
			// asked to exit
		}
		finally
		{
			running = false;
			exiting();
		}
	}

	/**
	 * The thread's work.
	 */
	protected void execute()
	{
	}

	/**
	 * Runs once when the thread ends.
	 */
	protected void exiting()
	{
	}

	public boolean isRunning()
	{
		return running;
	}

	public long getRestTime()
	{
		return restTime;
	}

	public void setRestTime(long restTime)
	{
		this.restTime = restTime;
	}

	public void requestExit()
	{
		synchronized (lock)
		{
			exitRequested = true;
			lock.notifyAll();
		}
	}

	/**
	 * The thread writes its own stack trace to out, then notifies the handler.
	 */
	public void requestDump(Object handler, PrintStream out)
	{
		synchronized (lock)
		{
			dumpHandler = handler;
			dumpOut = out;
			lock.notifyAll();
		}
	}

	/**
	 * Rests for the rest time, or less when an exit is requested.
	 */
	public void requestRest()
	{
		rest(restTime, false);
	}

	/**
	 * Checkpoint: serves a pending dump, and ends the thread if an exit is pending.
	 */
	protected void canExit()
	{
		serveDump();
		if (exitRequested)
			throw new ExitRequest();
	}

	/**
	 * Checkpoint, as canExit.
	 */
	protected void canDo(int level)
	{
		canExit();
	}

	/**
	 * Ends a rest started with untilWoken.
	 */
	void wake()
	{
		synchronized (lock)
		{
			woken = true;
			lock.notifyAll();
		}
	}

	/**
	 * Not running while it waits: for millis, or until wake() when untilWoken. Dumps are served
	 * as they come and an exit request ends the wait.
	 */
	void rest(long millis, boolean untilWoken)
	{
		running = false;
		long end = System.currentTimeMillis() + millis;
		try
		{
			for (;;)
			{
				serveDump();
				synchronized (lock)
				{
					if (exitRequested || woken)
					{
						woken = false;
						break;
					}
					if (dumpOut != null)
						continue;
					long left = untilWoken ? 0 : end - System.currentTimeMillis();
					if (!untilWoken && left <= 0)
						break;
					lock.wait(left);
				}
			}
		}
		catch (InterruptedException e)
		{
			// an interrupt ends the rest early
		}
		finally
		{
			running = true;
		}
		canExit();
	}

	private void serveDump()
	{
		Object handler;
		PrintStream out;
		synchronized (lock)
		{
			if (dumpOut == null)
				return;
			handler = dumpHandler;
			out = dumpOut;
			dumpHandler = null;
			dumpOut = null;
		}
		StackTraceElement[] trace = getStackTrace();
		out.println("Stack trace of " + getName() + ":");
		for (int i = 0; i < trace.length; i++)
			out.println("\tat " + trace[i]);
		synchronized (handler)
		{
			handler.notifyAll();
		}
	}
}
