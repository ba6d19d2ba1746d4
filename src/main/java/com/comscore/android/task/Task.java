/*
 * Wraps a Runnable together with its scheduling data: a due time fixed at construction, the
 * creation time, a repeat period and a cancelable flag. It also records whether the work is
 * running or finished and keeps any exception it threw. A caller can use getMillisToBeReady to
 * decide when to call run, and isPeriodic with getRepeatingTime to decide whether to queue the
 * same Runnable again.
 */
package com.comscore.android.task;

import java.util.concurrent.atomic.AtomicBoolean;

/*
	Task.java
	This Tasks for the scheduler
	Runnable is tasks is encapsulated and need to be executed by any object that uses this class.
*/

class Task implements Runnable { 
	private Runnable _runnable;
	private long _expectedTimestamp;
	private long _creationTime; 
	private boolean _isDelayed;
	
	private long _repeatingTime;
	private Exception _exception;	
	private AtomicBoolean _isRunning;
	private AtomicBoolean _isFinished;
	private boolean _isCancelable;
	
	Task(Runnable runnable) {
		this(runnable, 0);
	}
	
	Task(Runnable runnable, long delay) {
		this(runnable,delay, 0);
	}
	
	Task(Runnable runnable, long delay, long repeatingTime) {
		this(runnable, delay, repeatingTime, true);
	}
	
	Task(Runnable runnable, long delay, long repeatingTime, boolean isCancelable) {
		_runnable = runnable;	
		// The due time is now plus the delay, and a zero or negative delay makes the task due at
		// once; for example, a delay of -5 gives a due time of now.
		_expectedTimestamp = System.currentTimeMillis() + (delay > 0 ? delay : 0);
		_isDelayed = delay > 0;
		_creationTime = System.currentTimeMillis();
		_repeatingTime = repeatingTime;
		_isRunning = new AtomicBoolean();
		_isFinished = new AtomicBoolean();
		_isFinished.set(false);
		_isRunning.set(false);
		_exception = null;
		_isCancelable = isCancelable;		
	}
	
	long getMillisToBeReady() {
		// The remaining wait is clamped at zero, so an overdue task reports 0 rather than a
		// negative number; for example, a task due at 1000 and checked at 1200 returns 0.
		long millis = _expectedTimestamp - System.currentTimeMillis();
		return millis > 0 ? millis : 0;
	}
	
	long getCreationTime() {
		return _creationTime;
	}
	
	boolean isRunning() {
		return _isRunning.get(); 
	}
	
	boolean isDelayed() {
		return _isDelayed;
	}
	
	boolean isFinished() {
		return _isFinished.get();
	}

	long getExpectedTimestamp() {
		return _expectedTimestamp;
	}

	boolean isPeriodic() {
		// Any positive period counts as periodic, while zero or a negative value means the task
		// runs once.
		return _repeatingTime > 0;
	}
	
	long getRepeatingTime() {
		return _repeatingTime;
	}
	
	Runnable getRunnable() {
		return _runnable;
	}

	Exception getException() {
		return _exception;
	}

	boolean isCancelable() {
		return _isCancelable;
	}
	
	@Override
	public void run() {
		_isRunning.set(true);
		// Only Exception subclasses are caught and stored, so after a failed Runnable the flags
		// below still move to not running and finished.
		try {
			_runnable.run();
		} catch (Exception e) { 
			_exception = e;
		}
		_isRunning.set(false);
		_isFinished.set(true);
	}
}
