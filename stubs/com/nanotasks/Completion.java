/*
 * Stand-in for NanoTasks (served by no registry): told on the main thread how a BackgroundWork ended.
 */
package com.nanotasks;

import android.content.Context;

public interface Completion<T> {
    void onSuccess(Context context, T result);

    void onError(Context context, Exception e);
}
