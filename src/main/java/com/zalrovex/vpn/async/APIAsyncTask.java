/*
 * Base task for one API call: doInBackground reports the start, subclasses return the server
 * answer, and onPostExecute reports the finish before passing that answer to result. A cancelled
 * task reports the finish too but passes ASYNC_TASK_CANCELED instead.
 */
package com.zalrovex.vpn.async;

import android.content.Context;
import android.os.AsyncTask;

import com.zalrovex.vpn.api.ServerAnswer;

public class APIAsyncTask extends AsyncTask<Void, Void, ServerAnswer> {
    protected Context context;
    protected APIAsyncTask.IAPICallback callback;

    public APIAsyncTask(Context context, APIAsyncTask.IAPICallback iAPICallback) {
        this.context = context;
        this.callback = iAPICallback;
    }

    public APIAsyncTask() {}

    @Override
    protected ServerAnswer doInBackground(Void... voids) {
        // By AsyncTask rules this runs on the background thread, so startAsyncTask is not called
        // on the main thread.
        callback.startAsyncTask();
        return null; // реализуется в классе наследнике
    }

    @Override
    protected void onPostExecute(ServerAnswer serverAnswer) {
        callback.finishAsyncTask();
        // The finish notice goes out before any success or error handler runs.
        callback.result(serverAnswer);
    }

    /**
     * On cancel, finishAsyncTask is called too, and result gets ASYNC_TASK_CANCELED instead of an
     * answer.
     */
    @Override
    protected void onCancelled(ServerAnswer serverAnswer) {
        callback.finishAsyncTask();
        callback.result(ServerAnswer.ASYNC_TASK_CANCELED);
    }

    public interface IAPICallback<T> {
        void result(ServerAnswer<T> serverAnswer);
        void startAsyncTask();
        void finishAsyncTask();
    }
}
