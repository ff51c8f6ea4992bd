/*
 * Stand-in for the com.dalleza.util library, which no package registry serves.
 * Only the members that WebMonitor calls, written from their callers.
 */
package com.dalleza.util.thread;

/**
 * A piece of work that a PooledThread runs with an argument.
 */
public interface Task
{
	void executeTask(Object arg);
}
