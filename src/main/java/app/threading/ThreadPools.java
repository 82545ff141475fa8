/*
 * Threading helpers: a single-thread pool whose threads carry a name and an Android priority, an
 * Executor that posts to a Handler, a fire-and-callback runner that delivers results on the
 * caller's looper, and a blocking submit with a timeout. The factory and the task wrappers live as
 * nested classes.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;
import androidx.core.util.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class ThreadPools {
    // a single worker thread that ends after keepAliveMillis of idleness
    static ThreadPoolExecutor newNamedThreadPool(String threadName, int threadPriority,
                                                 int keepAliveMillis) {
        ThreadFactory factory = new NamedThreadFactory(threadName, threadPriority);
        // With a core size of 0, a maximum of 1 and an unbounded queue, at most one thread runs,
        // and extra tasks wait in order. allowCoreThreadTimeOut(true) throws
        // IllegalArgumentException unless keepAliveMillis is positive.
        var executor = new ThreadPoolExecutor(0, 1, keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), factory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    static Executor newHandlerExecutor(Handler handler) {
        return new HandlerExecutor(handler);
    }

    static void executeWithCallback(Executor executor, Callable task,
                                    Consumer callback) {
        // Results return to the calling thread's looper, or to the main looper when the caller has
        // none, such as a plain pool thread.
        var handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        executor.execute(new CallbackTask(handler, task, callback));
    }

    static Object submitWithTimeout(
            ExecutorService service,
            Callable task,
            int timeoutMillis
    ) throws InterruptedException {
        final Future future;
        try {
            future = service.submit(task);
        } catch (Throwable e) {
            throw e;
        }
        Object result;
        try {
            // Blocks for up to timeoutMillis. An exception from the task arrives wrapped in
            // ExecutionException and is rethrown as a RuntimeException. On timeout the future is
            // not cancelled, so the task may keep running.
            result = future.get((long)timeoutMillis, TimeUnit.MILLISECONDS);
            return result;
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            // a timeout is reported to the caller as an interruption
            throw new InterruptedException("timeout");
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private String threadName;
        private int threadPriority;

        NamedThreadFactory(String threadName, int threadPriority) {
            this.threadName = threadName;
            this.threadPriority = threadPriority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new PriorityThread(runnable, this.threadName, this.threadPriority);
        }

        private static class PriorityThread extends Thread {
            private final int priority;

            PriorityThread(Runnable runnable, String tag, int priority) {
                super(runnable, tag);
                this.priority = priority;
            }

            @Override
            public void run() {
                // setThreadPriority acts on the calling thread, so it must run here on the new
                // thread before the task starts.
                android.os.Process.setThreadPriority(this.priority);
                super.run();
            }
        }
    }

    private static class HandlerExecutor implements Executor {
        private final Handler handler;

        HandlerExecutor(Handler handler) {
            // Rejects a null handler at construction rather than at the first execute.
            this.handler = (Handler) Preconditions.checkNotNull(handler);
        }

        @Override
        public void execute(Runnable command) {
            // noinspection ConstantConditions
            if (!handler.post((Runnable) Preconditions.checkNotNull(command)))
                throw new RejectedExecutionException(handler + " is shutting down");
        }
    }

    private static class CallbackTask implements Runnable {
        private Callable callable;
        private Consumer callback;
        private Handler handler;

        CallbackTask(Handler handler, Callable callable, Consumer callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            Object result = null;
            try {
                // Any exception is swallowed, and the callback then receives null, the same value
                // a task returning null would give.
                result = ((Callable)this.callable).call();
            } catch (Exception e) { }
            final Consumer cb = this.callback;
            final Object value = result;
            // The callback runs on the handler's thread, not on the executor thread that computed
            // the value.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    cb.accept(value);
                }
            });
        }
    }
}
