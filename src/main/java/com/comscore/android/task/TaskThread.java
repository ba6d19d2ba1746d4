package com.comscore.android.task;

/**
  *  TaskThread.java
  *  This class represent the thead where the tasks are running  
  *  
  * 
 */
class TaskThread extends Thread {
	private volatile boolean _shouldExit; 	
	private Object _lock;
	private TaskExecutor _taskExecutor;
	private TaskExceptionHandler _taskExceptionHandler;
	
	/**
	 *  Constructor
	 * 
	 * @param taskExecutor this parent task executor
	 */
	TaskThread(TaskExecutor taskExecutor, TaskExceptionHandler taskExceptionHandler) {
		_taskExceptionHandler = taskExceptionHandler;
		_shouldExit = false;
		_taskExecutor = taskExecutor;
		_lock = new Object();
	}
	
	/**
	 * Check to see if the thread needs to exit
	 * 
	 * @return _shouldExit
	 */
	boolean threadShouldExit() {
		return _shouldExit;
	}
	
	/**
	 * Set the 'ShouldExit' flag to break the thread loop
	 */
	void signalThreadShouldExit() {
		_shouldExit = true;
	}
	
	/**
	 * Thread loop
	 */
	@Override
	public void run() {
		// The exit flag is checked only between tasks or waits, so a signal takes effect after the
		// current task or timeout.
		while(!threadShouldExit()) {
			Task task = _taskExecutor.getFirstExecutableTask();
			if(task != null) { 
				task.run();
				
				// The handler runs after the task finishes and before it leaves the executor's
				// queue.
				if(task.getException() != null && _taskExceptionHandler != null){
					_taskExceptionHandler.exception(task.getException(), _taskExecutor, task.getRunnable());
				}
				// The finished task is removed before a periodic one is posted again as a new
				// Task. Its delay equals the period, so the period counts from the end of the run:
				// period 1000 ending at 5000 is next due at 6000.
				_taskExecutor.removeEnqueuedTask(task);
				if(task.isPeriodic()) {
					_taskExecutor.execute(task.getRunnable(), task.getRepeatingTime(), task.getRepeatingTime());
				}
			} else {					
				waitUntilNextTaskReady();
			}

		} // while
	}
	
	/** 
	 * Notifies the thread to start processing.
	 */
	void processTask() {
		synchronized (_lock) {
			// Wakes a thread blocked in waitUntilReady so a newly added task is picked up before
			// the timeout ends.
			_lock.notify();
		}	
	}

	/** 
	 * Put the thread to do nothing for a while.
	 * 
	 * @param millis The timeout in milliseconds.
	 */
	private void waitUntilReady(long millis) {
		synchronized (_lock) {
			try {
				_lock.wait(millis);
			} catch (InterruptedException e) {
				// An interrupt is printed and swallowed; the loop then continues.
				e.printStackTrace();
			}
		}		
	}	
	
	/** 
	 * When the ready queue is empty the thread needs to wait 
	 * for the next task .
	 * 
	 */
	void waitUntilNextTaskReady() {
		long waitingTimeNextTask = _taskExecutor.getWaitingTimeNextTask();
		// With zero or less to wait, it returns at once and the loop asks for a task again.
		if(waitingTimeNextTask > 0) {			
			waitUntilReady(waitingTimeNextTask);		
		} 
	}
}
