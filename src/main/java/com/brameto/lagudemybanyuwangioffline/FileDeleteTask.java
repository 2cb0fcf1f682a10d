package com.brameto.lagudemybanyuwangioffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultCallback
	{
		void onResult(boolean deleted);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}
