/*
 * Runs BaseAsyncTask instances on a shared bounded thread pool where the platform supports
 * choosing an executor, and falls back to plain execute on older versions.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskExecutor {

    private static final int CORE_POOL_SIZE = 5;
    private static final int KEEP_ALIVE     = 1;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;

    private static final BlockingQueue<Runnable> concurrentPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);
    private static final ThreadFactory concurrentThreadFactory = new AsyncTaskThreadFactory();

    /**
     * Five threads start first, the next ten tasks wait in the queue, and only then do extra
     * threads grow toward 128; the sixteenth concurrent task, for example, starts a sixth thread,
     * and once 128 threads are busy with a full queue further submissions are rejected. Threads
     * above five exit after one idle second.
     */
    private static final ThreadPoolExecutor concurrentExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TIME_UNIT, concurrentPoolWorkQueue, concurrentThreadFactory);

    private AsyncTaskExecutor() {
    }

    public static BaseAsyncTask executeConcurrently(BaseAsyncTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTaskExecutor.concurrentExecutor);
        } else {
            task.execute();
        }
        return task;
    }

    static class AsyncTaskThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger(1);

        public AsyncTaskThreadFactory() {
        }

        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "AsyncTask #" + this.count.getAndIncrement());
        }
    }
}
