package com.vellaria.AK47Sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the outcome to its callback
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteTaskCallback callback;

	public FileDeleteTask(DeleteTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
