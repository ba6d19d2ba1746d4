/*
 * Exercises TaskExecutor.execute with a runnable, a delay and a period, which the tests treat as
 * milliseconds. It covers an immediate one-off run, a delayed run, a repeating run and a task that
 * throws. Latches with timeouts let each test wait for the asynchronous work without hanging if
 * that work never comes.
 */
package com.comscore.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class TaskExecutorTest {

    /**
     * Built with a null handler. JUnit makes a new test instance, and so a new executor, for each
     * test.
     */
    private final TaskExecutor executor = new TaskExecutor(null);

    @Test
    public void runsATaskAtOnceAndOnlyOnce() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch ran = new CountDownLatch(1);
        executor.execute(() -> {
            runs.incrementAndGet();
            ran.countDown();
        }, 0, 0);
        assertTrue(ran.await(1, TimeUnit.SECONDS));
        // The extra 200 ms gives a wrong second run time to show up before the count is checked.
        Thread.sleep(200);
        assertEquals(1, runs.get());
    }

    @Test
    public void runsADelayedTaskNotBeforeItsDelay() throws Exception {
        AtomicLong ranAt = new AtomicLong();
        CountDownLatch ran = new CountDownLatch(1);
        long start = System.currentTimeMillis();
        executor.execute(() -> {
            ranAt.set(System.currentTimeMillis());
            ran.countDown();
        }, 300, 0);
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        assertTrue(ranAt.get() - start >= 300);
    }

    @Test
    public void runsAPeriodicTaskAgain() throws Exception {
        CountDownLatch runs = new CountDownLatch(3);
        // Three countdowns need the first run plus two repeats, about 200 ms at a 100 ms period,
        // well inside the 2 s wait.
        executor.execute(runs::countDown, 0, 100);
        assertTrue(runs.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void handsATasksExceptionToTheHandler() throws Exception {
        AtomicReference<Exception> caught = new AtomicReference<>();
        CountDownLatch handled = new CountDownLatch(1);
        IllegalStateException failure = new IllegalStateException("task failed");
        TaskExecutor withHandler = new TaskExecutor((exception, taskExecutor, runnable) -> {
            caught.set(exception);
            handled.countDown();
        });
        withHandler.execute(() -> {
            throw failure;
        }, 0, 0);
        assertTrue(handled.await(1, TimeUnit.SECONDS));
        // assertSame proves that the handler got the very exception that was thrown, not a wrapper
        // around it.
        assertSame(failure, caught.get());
    }
}
