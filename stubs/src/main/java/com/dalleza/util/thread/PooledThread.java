/*
 * Stand-in for the com.dalleza.util library, which no package registry serves.
 * Only the members that WebMonitor calls, written from their callers.
 */
package com.dalleza.util.thread;

/**
 * A thread of a ThreadPool: it idles until the pool hands it a task, runs it, and idles again.
 */
public class PooledThread extends SmartThread
{
	private ThreadPool pool;
	private Task task;
	private Object arg;

	public PooledThread(ThreadPool pool, ThreadGroup group, String name)
	{
		super(group, name);
		this.pool = pool;
	}

	synchronized boolean isIdle()
	{
		return task == null;
	}

	void assign(Task task, Object arg)
	{
		synchronized (this)
		{
			this.task = task;
			this.arg = arg;
		}
		wake();
	}

	protected void execute()
	{
		for (;;)
		{
			while (isIdle())
				rest(0, true);
			Task t;
			Object a;
			synchronized (this)
			{
				t = task;
				a = arg;
			}
			taskStarted(t, a);
			try
			{
				t.executeTask(a);
			}
			finally
			{
				taskFinished(t, a);
				synchronized (this)
				{
					task = null;
					arg = null;
				}
				pool.threadFreed();
			}
		}
	}

	protected void taskStarted(Task task, Object arg)
	{
		pool.taskStarted(task);
	}

	protected void taskFinished(Task task, Object arg)
	{
	}
}
