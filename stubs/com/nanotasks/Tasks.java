/*
 * Stand-in for NanoTasks (served by no registry): runs a BackgroundWork on a background thread,
 * then calls its Completion with the result, or with the exception, on the main thread.
 */
package com.nanotasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Tasks {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private Tasks() {
    }

    public static <T> void executeInBackground(final Context context, final BackgroundWork<T> work,
                                               final Completion<T> completion) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            public void run() {
                try {
                    final T result = work.doInBackground();
                    mainHandler.post(new Runnable() {
                        public void run() {
                            completion.onSuccess(context, result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            completion.onError(context, e);
                        }
                    });
                }
            }
        });
    }
}
