/*
 * Screen that runs the two-stage EMQ download. First a DownloaderAsyncTask fetches the EMQ index,
 * which is one URL with no unzipping. Then onDownloaderPostExecute rebuilds the index and starts
 * DownloaderService with one .zip URL for each question ID. Progress, completion and errors come
 * back as local broadcasts, which are registered in onCreate and unregistered in onDestroy;
 * completion opens the selector screen. The saved indexDownloaded flag and a check of running
 * services stop a recreated screen from fetching the index again.
 */
package org.alnotor.emqtrainer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class EMQDownloaderActivity extends Activity implements DownloaderAsyncTask.DownloaderAsyncTaskListener, View.OnClickListener
{
	//Variables used to denote the reason this activity is being launched - either for a new install or to download an update
	public static final String REASON_NEW_INSTALL = "install";
	/**
	 * Compared against the intent's "reason" extra. A non-null reason that matches neither
	 * constant leaves the layout's own title text.
	 */
	public static final String REASON_UPDATE = "update";

	TextView tvTitle;
	TextView tvCurrentAction;
	TextView tvProgress;
	ProgressBar pg;
	Button btnRunInBackground;
	MyApplication appState;
	/**
	 * Becomes true once the index task succeeds, and is kept across recreation through the saved
	 * state.
	 */
	boolean indexDownloaded;
	/**
	 * The index task; it stays null when onCreate skips the index download.
	 */
	DownloaderAsyncTask fd;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emq_downloader);
		
		this.tvTitle = (TextView)findViewById(R.id.textview_title);
		this.tvCurrentAction = (TextView)findViewById(R.id.textview_current_action);
		this.tvProgress = (TextView)findViewById(R.id.textview_progress);
		this.pg = (ProgressBar)findViewById(R.id.progressbar);
		this.btnRunInBackground = (Button)findViewById(R.id.button_run_in_background);
		this.btnRunInBackground.setOnClickListener(this);

		this.appState = (MyApplication)this.getApplicationContext();

		//Register broadcast receivers to receive messages; onDestroy unregisters them
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverSuccessfulDownload, new IntentFilter("org.alnotor.emqtrainer.FILE_DOWNLOADED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverDownloadCompleted, new IntentFilter("org.alnotor.emqtrainer.DOWNLOAD_COMPLETED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverDownloadError, new IntentFilter("org.alnotor.emqtrainer.DOWNLOAD_ERROR"));

		//Set default state
		if (savedInstanceState != null)
		{
			// Restoring this flag stops a screen rotation from starting the index download again once
			// it has succeeded.
			this.indexDownloaded = savedInstanceState.getBoolean("indexDownloaded");
		}
		else
		{
			this.indexDownloaded = false;
		}

		//Set title based on reason for download
		String reason = this.getIntent().getStringExtra("reason");

		if (reason != null)
		{
			if (reason.equals(EMQDownloaderActivity.REASON_NEW_INSTALL))
			{
				this.tvTitle.setText("Downloading EMQs");
			}
			else if (reason.equals(EMQDownloaderActivity.REASON_UPDATE))
			{
				this.tvTitle.setText("Updating EMQ Database");
			}
		}
		else
		{
			this.tvTitle.setText("Downloading EMQs");
		}

		//Download EMQ index from URL
		//If the EMQ index is not already downloaded,
		//and the downloader service is not already running, start the download
		if (!this.indexDownloaded && !this.isDownloaderServiceRunning())
		{
			ArrayList<String> myURLList = new ArrayList<String>();
			myURLList.add(this.getResources().getString(R.string.url_emq_db));
			// The task gets the application context for writing files, while this activity
			// receives its callbacks.
			this.fd = new DownloaderAsyncTask(this.getApplicationContext(), this);
			this.fd.setDownloadParams(myURLList, false);
			// The "" argument is ignored by doInBackground.
			this.fd.execute("");
		}

		//If the downloader service is already running, make the "Run in background" button visible
		//This works if the user rotates the screen during a download
		if (this.isDownloaderServiceRunning())
		{
			this.btnRunInBackground.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
        // Saves the flag that onCreate restores, so a recreated screen skips the index stage once
        // that stage has succeeded.
        outState.putBoolean("indexDownloaded", this.indexDownloaded);

        super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

    @Override
    protected void onDestroy()
    {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverSuccessfulDownload);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverDownloadCompleted);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverDownloadError);
    	// The index task's callbacks would reach this destroyed screen; the next one starts it again.
    	if (this.fd != null)
    	{
    		// Passing false lets a running download finish. AsyncTask then calls onCancelled
    		// instead of onPostExecute, so no listener callback runs.
    		this.fd.cancel(false);
    	}
        super.onDestroy();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.emqdownloader, menu);
		return true;
	}

	@Override
	public void onDownloaderPreExecute()
	{
		this.tvCurrentAction.setText("Downloading EMQ Index...");
		this.tvProgress.setText("");
		this.pg.setIndeterminate(true);
	}

	@Override
	public void onDownloaderPostExecute(String result)
	{
		// This is set before the service starts, so a rotation from here on does not fetch the
		// index again.
		this.indexDownloaded = true;

		//Refresh EMQIndex
		this.appState.populateEMQIndex();

		//Download EMQs
		this.tvCurrentAction.setText("Your EMQs are being downloaded. This may take a few minutes...");

		this.tvProgress.setText("Initialising...");
		this.pg.setIndeterminate(false);
		this.pg.setProgress(0);
		// The initial maximum is the question count; later FILE_DOWNLOADED broadcasts reset it
		// from the service's numberTotal, which is the same count.
		this.pg.setMax(this.appState.myEMQIndex.getEmqQuestionIDs().size());
		this.btnRunInBackground.setVisibility(View.VISIBLE);

		ArrayList<String> urlArray = new ArrayList<String>();

		for (String myQuestionID : this.appState.myEMQIndex.getEmqQuestionIDs())
		{
			// Each URL is the folder string, then the ID, then ".zip". For example, ID "Q12" gives
			// folder + "Q12.zip", which the service unzips and then deletes.
			urlArray.add(this.getResources().getString(R.string.url_emq_folder) + myQuestionID + ".zip");
		}

		//Create and start the DownloaderService to download the EMQ files
		Intent ss = new Intent(this, DownloaderService.class);
		ss.putExtra("URLs", urlArray);
		ss.putExtra("unzipAfterDownload", true);
    	startService(ss);
	}

	@Override
	public void onDownloaderProgressUpdate(String... values) {}

	@Override
	public void onDownloaderFail(String reason)
	{
		// Any result from the dialog closes this screen.
		MyDialogBuilder db = new MyDialogBuilder(new MyDialogBuilder.SimpleDialogListener()
		{
			@Override
			public void onDialogResult(int resultCode, int requestCode)
			{
				EMQDownloaderActivity.this.finish();
			}
		}, this);
		db.showNeutralDialog(Html.fromHtml("<html><body>The EMQ index could not be downloaded.<br><br>Please try again later."), "Error!", "OK", this.getApplicationContext().getResources().getDrawable(R.drawable.alert), 0);
	}

	private boolean isDownloaderServiceRunning()
	{
	    ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

	    // Integer.MAX_VALUE asks for every running service, which are matched only by class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        if (DownloaderService.class.getName().equals(service.service.getClassName()))
	        {
	            return true;
	        }
	    }
	    
	    return false;
	}
	
    //Receivers for callback from DownloaderService
	private BroadcastReceiver receiverSuccessfulDownload = new BroadcastReceiver()
	{ 
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// If an extra is missing, the defaults 100 and 0 are used.
			EMQDownloaderActivity.this.pg.setMax(intent.getIntExtra("numberTotal", 100));
			EMQDownloaderActivity.this.pg.setProgress(intent.getIntExtra("numberDownloaded", 0));
			// For example, 3 downloaded out of 10 shows "Downloaded: 3/10 (7 EMQs remaining)".
			EMQDownloaderActivity.this.tvProgress.setText("Downloaded: " + String.valueOf(EMQDownloaderActivity.this.pg.getProgress()) + "/" + String.valueOf(EMQDownloaderActivity.this.pg.getMax()) + " (" + String.valueOf(EMQDownloaderActivity.this.pg.getMax() - EMQDownloaderActivity.this.pg.getProgress()) + " EMQs remaining" + ")");
			// This is repeated on each broadcast so that a screen recreated during the download
			// also shows the button.
			EMQDownloaderActivity.this.btnRunInBackground.setVisibility(View.VISIBLE);
		}
	};

	private BroadcastReceiver receiverDownloadCompleted = new BroadcastReceiver()
	{ 
		@Override
		public void onReceive(Context context, Intent intent)
		{
			EMQDownloaderActivity.this.tvProgress.setText("Download complete!");
			// Rebuilds the index from the newly extracted files before the selector screen opens.
			EMQDownloaderActivity.this.appState.populateEMQIndex();
			Intent i = new Intent(EMQDownloaderActivity.this, EMQSelectorActivity.class);
			EMQDownloaderActivity.this.startActivity(i);
			EMQDownloaderActivity.this.finish();
		}
	};
	
	private BroadcastReceiver receiverDownloadError = new BroadcastReceiver()
	{ 
		@Override
		public void onReceive(Context context, Intent intent)
		{
			EMQDownloaderActivity.this.tvProgress.setText("Error!");
			MyDialogBuilder db = new MyDialogBuilder(new MyDialogBuilder.SimpleDialogListener()
			{
				@Override
				public void onDialogResult(int resultCode, int requestCode)
				{
					EMQDownloaderActivity.this.finish();
				}
			}, EMQDownloaderActivity.this);
			// This dialog uses request code 1 and no icon, unlike the dialog for an index failure.
			db.showNeutralDialog(Html.fromHtml("<html><body>The EMQ download process could not be completed.<br><br>Please try again later."), "Error!", "OK", 1);
		}
	};

	@Override
	public void onClick(View v)
	{
		// Any click on the "Run in background" button closes only this screen; the service keeps
		// downloading and updates its notification.
		if (v.equals(findViewById(R.id.button_run_in_background)))
		{
			this.finish();
		}
	}
}
