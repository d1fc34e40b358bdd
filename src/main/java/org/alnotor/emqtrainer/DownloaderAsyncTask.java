/*
 * Downloads each URL in a list on a background thread into the app's private file storage,
 * optionally unzipping each archive and deleting it, and passes lifecycle events to a listener on
 * the UI thread. setDownloadParams must be called before execute(), because doInBackground
 * iterates urlList directly. A failure on one URL sets the failed flag, but the loop still goes on
 * to the remaining URLs. onPostExecute then calls exactly one of the listener's success or failure
 * callbacks.
 */
package org.alnotor.emqtrainer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloaderAsyncTask extends AsyncTask<String, String, String>
{
	private Context attachedContext;
	private DownloaderAsyncTaskListener attachedListener;
	private ArrayList<String> urlList;
	private boolean unzipAfterDownload;
	/**
	 * Set by any caught exception in doInBackground and never reset, so one bad URL turns the
	 * whole run into a failure.
	 */
	protected boolean failed;

	public static interface DownloaderAsyncTaskListener
	{
		public void onDownloaderPreExecute();
		public void onDownloaderPostExecute(String result);
		public void onDownloaderProgressUpdate(String... values);
		public void onDownloaderFail(String reason);
	}

	public DownloaderAsyncTask()
	{
		this.unzipAfterDownload = false;
		this.failed = false;
	}

	public DownloaderAsyncTask(Context myContext)
	{
		this.attachedContext = myContext;
		this.unzipAfterDownload = false;
		this.failed = false;
	}

	public DownloaderAsyncTask(Context myContext, DownloaderAsyncTaskListener myDownloaderAsyncTaskListener)
	{
		this.attachedContext = myContext;

		try
		{
			this.attachedListener = myDownloaderAsyncTaskListener;
		}
		catch (Exception e)
		{
			Log.e("EMQTrainer", e.getMessage(), e.getCause());
		}

		this.unzipAfterDownload = false;
	}

	public void setDownloadParams(ArrayList<String> myURLList, boolean myUnzipAfterDownload)
	{
		this.urlList = myURLList;
		this.unzipAfterDownload = myUnzipAfterDownload;
	}

	@Override
	protected String doInBackground(String... emptyString)
	{
		for (String myURL : this.urlList)
		{
			// The local file name is the text after the last '/'. For example, ".../data/Q12.zip"
			// gives "Q12.zip", and a URL with no '/' keeps the whole string.
			String myFileName = myURL.substring(myURL.lastIndexOf('/')+1, myURL.length());

			int count;
			InputStream input = null;
			OutputStream output = null;
			try
			{
				URL myUrl = new URL(myURL);
				URLConnection conn = myUrl.openConnection();
				conn.connect();

				input = new BufferedInputStream(myUrl.openStream());
				Log.d("EMQTrainer", "Downloading file: " + myFileName);

				output = this.attachedContext.openFileOutput(myFileName, Context.MODE_PRIVATE);
				byte data[] = new byte[1024];

				while ((count = input.read(data)) != -1)
				{
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				Log.d("EMQTrainer", "Successfully downloaded " + myURL);

				if (this.unzipAfterDownload)
				{
					MyUtilities.unzipArchive(myFileName, this.attachedContext);
					this.attachedContext.deleteFile(myFileName);
				}

				// Progress reports the file name minus its last four characters, so "Q12.zip" is
				// reported as "Q12". A name shorter than four characters makes substring throw,
				// and the catch below records that as a failure.
				this.publishProgress(new String[] {myFileName.substring(0, myFileName.length() -4)});
			}
			catch (Exception e)
			{
				// The loop is not stopped here, so later URLs are still attempted.
				this.failed = true;
			}
			finally
			{
				// This also closes whatever was opened when an exception interrupted the copy
				// before the explicit close calls.
				MyUtilities.closeStreams(output, input);
			}
		}

		// The result is always null, so onDownloaderPostExecute always receives null.
		return null;
	}

	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);

		// Runs on the UI thread after doInBackground returns.
		if (!this.failed)
		{
			Log.d("EMQTrainer", "DownloaderAsyncTask.java now returning result = " + result);
			this.attachedListener.onDownloaderPostExecute(result);
		}
		else
		{
			this.attachedListener.onDownloaderFail("Could not contact ALNOTOR.org");
		}
	}

	protected void onPreExecute()
	{
		super.onPreExecute();
		this.attachedListener.onDownloaderPreExecute();
	}

	protected void onProgressUpdate(String... values)
	{
		super.onProgressUpdate(values);
		Log.d("DownloaderAsyncTask", "onProgressUpdate fired. values[0] = '" + values[0] + "'");
		this.attachedListener.onDownloaderProgressUpdate(values);
	}
}
