package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.readersdkv3.components.V3_Listeners;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one page file into getFilesDir()/pdfs/<publication>/<edition>/<localPid>, where the
 * caller passes md5(url) as localPid. Progress, completion and interruption reach the listener on
 * the main thread.
 */
public class PageDownloader extends AsyncTask<String, Integer, Boolean> {

	protected File target;
	protected V3_Listeners.ProgressListener listener;

	public PageDownloader(String publicationGuid, String editionGuid, String localPid, Context ctx, V3_Listeners.ProgressListener listener) {
		// localPid becomes the file name unchanged.
		this.target = new File(ctx.getFilesDir() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/" + localPid);
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// InfinityProgressiveDownloader calls download with no task, so only this path reports
		// progress.
		return download(params[0], target, this);
	}

	/**
	 * Fetches url into target through a temporary file, so that an interrupted download never
	 * leaves a partial page under the final name. Returns true when the file is complete.
	 */
	static boolean download(String url, File target, PageDownloader progressTask) {
		boolean success = false;
		// The nanoTime suffix keeps two downloads of the same target from sharing one temp file.
		File temp = new File(target.getPath() + "." + System.nanoTime() + ".part");
		HttpURLConnection connection = null;
		try {
			// The mkdirs result is not checked; a directory that can't be made shows up as a
			// failed FileOutputStream.
			target.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any status other than 200 returns false and writes nothing.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int length = connection.getContentLength();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int read, total = 0;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						total += read;
						// getContentLength is -1 when the server sends no length; no progress is
						// reported then.
						if (progressTask != null && length > 0) {
							progressTask.publishProgress(total * 100 / length);
						}
					}
				}
				finally {
					out.close();
					in.close();
				}
				// Reached only after the whole body was read; an exception mid-stream leaves
				// target as it was.
				success = temp.renameTo(target);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
			// After a successful rename there is no temp file left, so this only cleans up
			// failures.
			temp.delete();
		}
		return success;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null) {
			listener.updateProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			if (success) {
				listener.finished();
			}
			else {
				// Called for every false result, a non-200 response included.
				listener.interupted();
			}
		}
	}
}
