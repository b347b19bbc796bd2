/*
 * Runs one unit of work off the main thread as an AsyncTask and reports to a PPCallbackAdapter.
 * The adapter gets onPrepare before the work, then onComplete and one of onSuccess or onFail.
 * Subclasses implement doWork, and a PPException it throws is stored and later delivered through
 * onFail. The task is also its own timeout Runnable, posted to the main thread while doWork runs,
 * which cancels the task if it fires first. Tasks run either on a class-wide bounded pool or on
 * AsyncTask's default pool.
 */
package com.brareno.core.internal.task;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.exception.PPTimeoutException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class PPTask<Params, Result> extends AsyncTask<Params, Void, Result> implements Runnable {

    private static final PPLogger logger = PPLoggerManager.getLogger(PPTask.class);

    private static final long DEFAULT_TASK_TIMEOUT = 10000; //milisecond
    /**
     * Holds the failure later passed to onFail; it is set by doInBackground or by the timeout, and
     * onCancelled keeps a value already set here.
     */
    private final AtomicReference<PPException> mException = new AtomicReference<PPException>();
    /**
     * Guarded by executeCallback's lock, so success or failure is delivered at most once.
     */
    private boolean mCallbackCalled = false;
    protected final long mTimeout;
    protected final PPCallbackAdapter<Result> mCallback;
    /**
     * Static and bound to the main looper, so the timeout check of every task runs on the main
     * thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors the core is 5 threads and the maximum 9; ThreadPoolExecutor only grows
     * past the core once the 128-slot queue is full, and rejects further tasks when both are full.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    private static final Executor PP_THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);


    /**
     * callback must be non-null because every lifecycle step calls into it; timeout is in
     * milliseconds.
     */
    public PPTask(long timeout, PPCallbackAdapter<Result> callback) {
        super();
        this.mTimeout = timeout;
        this.mCallback = callback;
    }

    public PPTask(PPCallbackAdapter<Result> callback) {
        this(DEFAULT_TASK_TIMEOUT, callback);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // this is ui interaction function
        mCallback.onPrepare();

    }

    protected abstract Result doWork(Params param) throws PPException;

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        // Only the first parameter reaches doWork; no parameters gives null.
        final Params input = params != null && params.length > 0 ? params[0] : null;
        try {
            // The timer starts just before doWork and is removed in finally, so run can only act
            // while doWork is still running; with the default 10000 ms, a doWork still busy at 10
            // s is marked timed out and cancelled.
            mHandler.postDelayed(this, mTimeout);
            return doWork(input);
        } catch (PPException e) {
            // Only PPException is caught; the task then finishes with a null result and the stored
            // failure.
            mException.set(e);
            return null;
        } finally {
            mHandler.removeCallbacks(this);
        }
    }

    private synchronized void executeCallback(Result result) {
        // onComplete runs on every call, before the once-only check; only success or failure is
        // limited to one delivery.
        onComplete();
        if (mCallbackCalled) return;
        mCallbackCalled = true;
        PPException e = mException.get();
        if (e != null) {
            logger.w("Task failed execution : ", e);
            onFail(e);
        } else {
            logger.d("Task success");
            onSuccess(result);
        }

    }

    protected void onComplete() {
        mCallback.onComplete();
    }

    protected void onSuccess(Result result) {
        mCallback.onSuccess(result);
    }

    protected void onFail(PPException e) {
        mCallback.onFail(e);
    }

    /**
     * Timeout handler: marks a still running task as timed out and cancels it.
     */
    @Override
    public void run() {
        // The status check ignores tasks that already finished; the timeout exception is set
        // before cancel, so onCancelled reports it rather than a plain cancellation.
        if (getStatus() == Status.RUNNING) {
            mException.set(new PPTimeoutException());
            cancel(true);
        }
    }

    protected void onPostExecute(Result result) {
        executeCallback(result);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancel, so the callback still gets
        // onComplete and onFail.
        PPException ex = mException.get();
        if (ex == null) {
            mException.set(new PPCancelException());
        }
        executeCallback(null);
    }

    /**
     * Uses the class-wide pool above, shared by every PPTask in the process.
     */
    public AsyncTask executePPTaskPool(Params... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Only works for API level 3.0 and up
            return executeOnExecutor(PP_THREAD_POOL_EXECUTOR, params);
        } else {
            // Run on the default thread pool otherwise.
            return execute(params);
        }
    }

    public AsyncTask executeDefaultTaskPool(Params... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Only works for API level 3.0 and up
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            // Run on the default thread pool otherwise.
            return execute(params);
        }
    }
}
