/*
 * Base for background requests against a DataManager. start stores the manager and runs the task
 * on the shared thread pool. runRequest does the work off the main thread, and handleResult
 * receives its result on the main thread.
 */
package app.data;

import android.os.AsyncTask;

public abstract class RequestTask extends AsyncTask {

    DataManager manager;

    protected Object runTask(DataManager... managers) {
        return runRequest(managers[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult(manager, result);
    }

    protected abstract Object runRequest(DataManager manager);

    protected abstract void handleResult(DataManager manager, Object result);

    public void start(DataManager manager) {
        this.manager = manager;

        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DataManager[]{manager});
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runTask((DataManager[]) params);
    }

}
