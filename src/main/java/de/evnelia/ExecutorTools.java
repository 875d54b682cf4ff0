package de.evnelia;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tools for executors and threads to start tasks.
 */
public final class ExecutorTools {

    /** Executor for scheduled work items. */
    public static volatile ScheduledExecutorService scheduler = null;

    /**
     * Trigger execution of a runnable using an executor.
     * @param timePeriod    time period offset from now, in milliseconds
     * @param name          name of the task, used for logging
     * @param task          the task to run
     */
    public static void scheduleNamed(long timePeriod, String name, Runnable task) {
        assert timePeriod >= 0;
        assert !FileUtils.isBlank(name);
        assert task != null;

        // intercept exceptions and add logging
        final Runnable myTask = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable ex) {
                    // ignore throwables and return
                    Logger.error("FXexecutorTools", "Task %s: %s!",
                            name, FileUtils.describeThrowable(ex));
                }
            }
        };
        // Runs once after the delay; nothing repeats it.
        getScheduler().schedule(myTask, timePeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * Create a new single thread executor.
     *
     * @param name      name of the worker
     * @return pool executor
     */
    public static ThreadPoolExecutor newSingleThreadExecutor(String name) {
        // The core thread may time out, so an idle executor holds no thread.
        return createThreadPoolExecutor(name, true);
    }

    /**
     * Create a new single thread executor with a queue of one task; further tasks are discarded.
     *
     * @param name              name of the worker
     * @param allowCoreThreadTimeOut     flag to let the core thread time out when the executor is idle
     * @return pool executor
     */
    public static ThreadPoolExecutor createThreadPoolExecutor(String name, boolean allowCoreThreadTimeOut) {
        // One thread and a queue holding one waiting task. While one task runs and another waits,
        // further submissions are silently dropped by DiscardPolicy.
        final ThreadPoolExecutor p = new ThreadPoolExecutor(1, 1,
                60000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1),
                NamedThreadFactory.create(name),
                new ThreadPoolExecutor.DiscardPolicy());
        // The 60-second keep-alive applies to the single core thread only when this is true.
        p.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
        return p;
    }

    /**
     * Create a new cached pool executor with given name.
     *
     * @param name      name of the worker
     * @return  reference to the new executor
     */
    public static ExecutorService newCachedPool(String name) {
        // Threads are created on demand and named by the factory, for example "name-1".
        return Executors.newCachedThreadPool(NamedThreadFactory.create(name));
    }

    /**
     * Create a fixed size thread pool using the given worker name.
     *
     * @param name  name of the worker
     * @param numberOfThreads   number of threads
     * @return reference to the new executor
     */
    public static ExecutorService newFixedPool(String name, final int numberOfThreads) {
        // core equals max and the queue is unbounded, so there are never more than numberOfThreads
        // threads. A value below 1 makes ThreadPoolExecutor throw IllegalArgumentException.
        final ThreadPoolExecutor p = new ThreadPoolExecutor(numberOfThreads, numberOfThreads,
                60000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                NamedThreadFactory.create(name));
        // All threads, core ones too, end after 60 seconds idle.
        p.allowCoreThreadTimeOut(true);
        return p;
    }

    public static ScheduledExecutorService getScheduler() {
        ScheduledExecutorService sched;

        // The volatile field is read once into a local without locking. Creation goes through the
        // synchronized method, which checks again.
        return (sched = scheduler) == null ? createScheduler() : sched;
    }

    public static synchronized ScheduledExecutorService createScheduler() {
        if (scheduler == null) {
            // Five core threads, all sharing the name "FXexecutorTools".
            scheduler = Executors.newScheduledThreadPool(5, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "FXexecutorTools");
                }
            });
        }
        return scheduler;
    }

    /** Called when a thread dies from an uncaught exception. */
    public static final class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

        public final String threadName;
        public final int threadId;

        /**
         * Create a new handler for the given thread.
         *
         * @param threadName    name of the thread
         * @param threadId      id of the thread
         */
        public ThreadExceptionHandler(String threadName, int threadId) {
            this.threadName = threadName;
            this.threadId = threadId;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
          Logger.error(this.threadName, "Thread [%d]: %s",
                  this.threadId, FileUtils.stackTraceToString(e));
        }
    }

    public static final class NamedThreadFactory implements ThreadFactory {
        public final ThreadGroup group;
        public final AtomicInteger threadNumber;
        public final String namePrefix;

        public NamedThreadFactory(String namePrefix) {
            final SecurityManager s = System.getSecurityManager();
            group = (s == null) ? Thread.currentThread().getThreadGroup()
                                : s.getThreadGroup();
            this.namePrefix = namePrefix;
            // Numbering starts at 1, so the threads are "name-1", "name-2" and so on.
            threadNumber = new AtomicInteger(1);
        }

        public static ThreadFactory create(String name) {
            assert !FileUtils.isNullOrEmpty(name);
            return new NamedThreadFactory(name);
        }

        @Override
        public Thread newThread(Runnable r) {
            final int threadId = threadNumber.getAndIncrement();
            // A stack size of 0 tells Thread to ignore the hint.
            final Thread t = new Thread(group, r,
                                  namePrefix + '-' + threadId,
                                  0);
            // New threads inherit daemon status and priority from the creating thread; both are
            // reset to non-daemon and normal.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            // Uncaught exceptions are logged under the prefix, together with this thread's number.
            t.setUncaughtExceptionHandler(new ThreadExceptionHandler(this.namePrefix, threadId));
            return t;
        }
    }
}
