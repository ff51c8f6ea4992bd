/*
 * Stand-in for the com.dalleza.util library, which no package registry serves.
 * Only the members that WebMonitor calls, written from their callers.
 */
package com.dalleza.util.thread;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Runs tasks on at most size PooledThreads, made on demand with makePooledThread().
 */
public abstract class ThreadPool
{
	private int size;
	private Vector threads = new Vector();

	public ThreadPool(int size)
	{
		this.size = size;
	}

	/**
	 * Hands the task to an idle thread, or to a new one while fewer than size exist; else waits
	 * for a thread to come free.
	 */
	public synchronized void executeTask(Task task, Object arg)
	{
		for (;;)
		{
			for (Enumeration e = threads.elements(); e.hasMoreElements();)
			{
				PooledThread t = (PooledThread) e.nextElement();
				if (t.isAlive() && t.isIdle())
				{
					t.assign(task, arg);
					return;
				}
			}
			if (threads.size() < size)
			{
				PooledThread t = makePooledThread();
				threads.addElement(t);
				t.assign(task, arg);
				t.start();
				return;
			}
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * The threads that are running a task.
	 */
	public synchronized Enumeration getBusyThreads()
	{
		Vector busy = new Vector();
		for (Enumeration e = threads.elements(); e.hasMoreElements();)
		{
			PooledThread t = (PooledThread) e.nextElement();
			if (!t.isIdle())
				busy.addElement(t);
		}
		return busy.elements();
	}

	/**
	 * Drops, and asks to exit, every thread for which needCleanUp answers true.
	 */
	public void cleanupThreads()
	{
		Vector all;
		synchronized (this)
		{
			all = (Vector) threads.clone();
		}
		for (Enumeration e = all.elements(); e.hasMoreElements();)
		{
			PooledThread t = (PooledThread) e.nextElement();
			if (needCleanUp(t))
			{
				synchronized (this)
				{
					threads.removeElement(t);
					notifyAll();
				}
				t.requestExit();
			}
		}
	}

	protected abstract PooledThread makePooledThread();

	protected boolean needCleanUp(PooledThread thread)
	{
		return !thread.isAlive();
	}

	/**
	 * Runs on the pooled thread when it starts a task.
	 */
	protected void taskStarted(Task task)
	{
	}

	synchronized void threadFreed()
	{
		notifyAll();
	}
}
