package com.dratetro.app.android.dratetro.core;

/**
 * Provides an implementation of {@link android.os.AsyncTask} from which the api specific implementations can derive to provide a typed callback return mechanism.<br>
 * Usage:<br>
 * Activity:<br>
 * <pre>
 * {@code
 * public class Activity implements AsyncTask.Callback<Void> {
 *     ...
 *     public void onAsyncTaskResult(final Void result) {
 *         // background task is finished
 *     }
 * }
 * }
 * </pre>
 *
 * Background Task:<br>
 * <pre>
 * {@code
 * public void startBackgroundTask(final Activity activity) {
 *     new BackgroundTask(activity).execute(someVoid);
 * }
 *
 * private static class BackgroundTask extends AsyncTask<Void, Void> {
 *     public BackgroundTask(final Activity activity) {
 *         super(activity);
 *     }
 *
 *     protected Void doInBackground(final Void... input) {
 *         return null;
 *     }
 * }
 * }
 * </pre>
 */

public abstract class AsyncTask<Input, Output> extends android.os.AsyncTask<Input, Void, Output> {
    /**
     * Receives the background result on the main thread, where android.os.AsyncTask runs
     * onPostExecute.
     */
    public interface Callback<Output> {
        void onAsyncTaskResult(Output result);
    }

    private final Callback<Output> callback;

    /**
     * A null callback is allowed; the result is then discarded.
     */
    protected AsyncTask(final Callback<Output> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final Output result) {
        super.onPostExecute(result);

        if (callback != null) {
            callback.onAsyncTaskResult(result);
        }
    }
}
