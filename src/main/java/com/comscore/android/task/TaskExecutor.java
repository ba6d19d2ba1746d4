/*
 * Runs Runnables on one background thread, after a delay and either once or repeatedly. execute
 * adds a Task to a synchronized list and wakes the TaskThread. That thread is given this executor
 * and the exception handler. The package-private methods below are its view of the list: the first
 * due task, the time until the next one, and removal.
 */
package com.comscore.android.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  TaskExecutor.java
 *  Holds the queue of tasks and the thread that runs them.
 *  A task's exception is handed to the TaskExceptionHandler given to the constructor.
 *
 */
public class TaskExecutor {
	// Longest wait of the thread when no queued task is due sooner; execute wakes it earlier.
	private static final long MAX_WAITING_TIME = 50000;

	/**
	 * Shared with the task thread. Each add or remove is atomic on its own, but iterating must
	 * hold the list's lock, as the loops below do.
	 */
	private List<Task> _tasks;
	private TaskThread _taskThread;

	/**
	 *  Constructor, starts the thread
	 *
	 * @param taskExceptionHandler receives the exceptions of the tasks
	 */
	public TaskExecutor(TaskExceptionHandler taskExceptionHandler) {
		_tasks = Collections.synchronizedList(new ArrayList<Task>());
		_taskThread = new TaskThread(this, taskExceptionHandler);
		_taskThread.start();
	}

	/**
	 * Queues the runnable and wakes the thread.
	 *
	 * @param runnable the work to run
	 * @param delay milliseconds before the first run
	 * @param repeatingTime milliseconds between runs, 0 or less runs it once
	 * @return true when the task was queued
	 */
	public boolean execute(Runnable runnable, long delay, long repeatingTime) {
		// The list is ArrayList-backed, and ArrayList.add always returns true, so execute does
		// too.
		boolean added = _tasks.add(new Task(runnable, delay, repeatingTime));
		_taskThread.processTask();
		return added;
	}

	/**
	 * @return the first queued task that is due and not running, or null
	 */
	Task getFirstExecutableTask() {
		synchronized (_tasks) {
			for (Task task : _tasks) {
				if (task.getMillisToBeReady() == 0 && !task.isRunning()) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * @return the milliseconds until the next queued task is due, MAX_WAITING_TIME when none is sooner
	 */
	long getWaitingTimeNextTask() {
		long waitingTime = MAX_WAITING_TIME;
		synchronized (_tasks) {
			for (Task task : _tasks) {
				// Example: tasks due in 300 and 1200 ms give 300, and an empty list keeps 50000.
				waitingTime = Math.min(waitingTime, task.getMillisToBeReady());
			}
		}
		return waitingTime;
	}

	/**
	 * Takes the task out of the queue.
	 */
	void removeEnqueuedTask(Task task) {
		_tasks.remove(task);
	}
}
