/*
 * Runs the deletions in doInBackground and folds them into one result. onPostExecute forwards that
 * result to the callback when one was given.
 */
package net.mivorio.dev413647.app938445;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a worker thread, then tells the callback on the main thread whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onComplete (boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleteTask (final DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground (final String... paths) {
    // One failure makes the result false, but the remaining paths are still tried. With no paths
    // the result is true.
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A file that is already gone counts as deleted.
      if (!file.delete() && file.exists()) success = false;
    }
    return success;
  }

  @Override
  protected void onPostExecute (final Boolean success) {
    if (callback != null) callback.onComplete(success);
  }
}
