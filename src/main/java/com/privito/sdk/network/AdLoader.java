/*
 * Runs Loadables one at a time on a single daemon thread named by the caller and reports each
 * outcome on the main thread. load registers the loadable as running and runs it on the worker
 * thread. It then posts one callback: canceled if the loadable is cancelled at that moment,
 * otherwise error with the IOException, otherwise completed. An InterruptedException during load
 * is turned into a cancel. cancel() marks every running loadable cancelled and shuts the executor
 * down, which interrupts the worker.
 */
package com.privito.sdk.network;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs loads one after another on its own thread and tells their listeners on the main thread.
 */
public class AdLoader {

    /**
     * Work done off the main thread.
     */
    public interface Loadable {
        @WorkerThread
        void load() throws IOException, InterruptedException;

        void cancel();

        boolean isCancelled();
    }

    public interface LoadListener {
        void onLoadCompleted(@NonNull Loadable loadable);

        void onLoadCanceled(@NonNull Loadable loadable);

        void onLoadError(@NonNull Loadable loadable, IOException exception);
    }

    @NonNull
    private final ExecutorService executor;
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    @NonNull
    private final Set<Loadable> running = ConcurrentHashMap.newKeySet();

    public AdLoader(@NonNull final String threadName) {
        // A daemon thread, so a pending load never keeps the process alive.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    @UiThread
    public void load(@NonNull final Loadable loadable, @NonNull final LoadListener listener) {
        // Added before the task is submitted, so cancel() reaches it even while it waits in the
        // queue.
        running.add(loadable);
        executor.execute(() -> {
            IOException error = null;
            try {
                loadable.load();
            } catch (IOException e) {
                error = e;
            } catch (InterruptedException e) {
                // An interruption, such as from shutdownNow in cancel(), ends the load as a cancel
                // rather than an error.
                loadable.cancel();
            }
            final IOException failure = error;
            handler.post(() -> {
                running.remove(loadable);
                // The flag is read after load has returned, on the main thread, so a cancel takes
                // precedence over both an error and a finished load.
                if (loadable.isCancelled()) {
                    listener.onLoadCanceled(loadable);
                } else if (failure != null) {
                    listener.onLoadError(loadable, failure);
                } else {
                    listener.onLoadCompleted(loadable);
                }
            });
        });
    }

    /**
     * Cancels every load under way; their listeners hear onLoadCanceled. The loader takes no more work.
     */
    @UiThread
    public void cancel() {
        for (Loadable loadable : running) {
            loadable.cancel();
        }
        // shutdownNow interrupts the worker thread, and a blocking load sees that as
        // InterruptedException.
        executor.shutdownNow();
    }
}
