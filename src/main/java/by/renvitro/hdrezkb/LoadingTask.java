/*
 * Base class for one-shot background loads. compute runs off the main thread; when it finishes, a
 * non-null result goes to onResult and a null one goes to onEmpty. An optional progress dialog
 * that cannot be cancelled is shown before the load and dismissed after it.
 */
package by.renvitro.hdrezkb;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class LoadingTask<T> extends AsyncTask<Void, Void, T> {
    private Context context;
    private ProgressDialog progressDialog;

    public LoadingTask(Context context) {
        this(context, true);
    }

    public LoadingTask(Context context, boolean showDialog) {
        this.context = context;
        if (showDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Загрузка");
        }
    }

    public abstract T compute();

    public abstract void onResult(T result);

    public abstract void onEmpty();

    @Override
    protected T doInBackground(Void... voids) {
        return compute();
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected void onPostExecute(T t) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (t != null) {
            onResult(t);
        } else {
            onEmpty();
        }
        // Dropping the context after delivery releases the task's hold on it, so getContext
        // returns null from then on.
        context = null;
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }
}
