/*
 * Runs the EMQ archive downloads as a started service. onStartCommand reads the URL list and the
 * unzip flag from the intent and holds a Wi-Fi lock. execute() then downloads the files one after
 * another on a new thread. After each file it increments numberDownloaded, sends a local
 * FILE_DOWNLOADED broadcast and refreshes a foreground progress notification. The first failure
 * ends the loop through downloadFailed, which deletes stored .xml and .jpg files, clears the EMQ
 * index and broadcasts DOWNLOAD_ERROR. Finishing every file calls downloadSucceeded, which posts a
 * completion notification and broadcasts DOWNLOAD_COMPLETED. Both endings release the lock and
 * stop the service.
 */
package org.alnotor.emqtrainer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class DownloaderService extends Service
{
	/**
	 * Assigned in onStartCommand; downloadFailed uses it to clear the EMQ index.
	 */
	protected MyApplication appState;
	/**
	 * The failure notification reuses this ID, so an error replaces the progress notification
	 * instead of adding a second one.
	 */
	public static final int NOTIFICATION_DOWNLOAD_ONGOING_ID = 1;
	public static final int NOTIFICATION_DOWNLOAD_COMPLETE_ID = 2;
	/**
	 * Written by the worker thread and read back when building each broadcast and notification.
	 */
	protected int numberDownloaded;
	protected int numberTotal;
	protected boolean unzipAfterDownload;
	protected ArrayList<String> urlList;
	protected WifiManager.WifiLock wl;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service cannot be bound and is only ever started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		this.appState = (MyApplication)this.getApplicationContext();

		// The lock is held before execute() or downloadFailed() runs, so either one can release it. A
		// second start keeps the lock that the first made.
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (this.wl == null)
		{
			this.wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
		}

		if (!wl.isHeld())
		{
			wl.acquire();
		}

		// The default return value from super.onStartCommand lets the system restart the service
		// with a null intent. That intent carries no URL list, so the case is handled as a failed
		// download.
		if (intent != null)
		{
			this.urlList = intent.getStringArrayListExtra("URLs");
			this.unzipAfterDownload = intent.getBooleanExtra("unzipAfterDownload", false);
			// Returns at once; the downloading happens on the thread that execute() starts.
			execute();
		}
		else
		{
			downloadFailed();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	protected void execute()
	{
		// The total is fixed here from the list size and stays the denominator for every progress
		// report.
		this.numberTotal = this.urlList.size();
		this.numberDownloaded = 0;

		(new Thread(new Runnable()
		{
			public void run()
			{
				for (String myURL : DownloaderService.this.urlList)
				{
					String myFileName = myURL.substring(myURL.lastIndexOf('/')+1, myURL.length());
					InputStream input = null;
					OutputStream output = null;

					try
					{
						URL myUrl = new URL(myURL);
						URLConnection conn = myUrl.openConnection();
						conn.connect();

						input = new BufferedInputStream(myUrl.openStream());
						Log.d("EMQTrainer", "DownloaderService downloading file: " + myFileName);

						// MODE_PRIVATE replaces any existing private file with the same name.
						output = DownloaderService.this.getApplicationContext().openFileOutput(myFileName, Context.MODE_PRIVATE);
						byte data[] = new byte[1024];

						int count;

						while ((count = input.read(data)) != -1)
						{
							output.write(data, 0, count);
						}

						output.flush();
						output.close();
						input.close();

						Log.d("EMQTrainer", "DownloaderService successfully downloaded " + myURL);

						if (DownloaderService.this.unzipAfterDownload)
						{
							MyUtilities.unzipArchive(myFileName, DownloaderService.this.getApplicationContext());
							// The archive is removed once it has been extracted, so only its
							// extracted contents stay in storage.
							DownloaderService.this.getApplicationContext().deleteFile(myFileName);

							Log.d("EMQTrainer", "DownloaderService successfully unzipped " + myFileName);
						}

						// The counter is increased before the broadcast and the notification, so
						// after the third of ten files both show 3/10.
						DownloaderService.this.numberDownloaded += 1;
						broadcastFileDownloaded(myFileName);

						notifyProgress(DownloaderService.this.numberDownloaded + "/" + DownloaderService.this.numberTotal + " EMQs downloaded.",
								"Downloading EMQs", DownloaderService.this.numberDownloaded, DownloaderService.this.numberTotal);
					}
					catch (Exception e)
					{
						// This runs on the worker thread. The return skips downloadSucceeded and
						// every remaining URL, but the finally block below still runs first.
						downloadFailed();
						return;
					}
					finally
					{
						MyUtilities.closeStreams(output, input);
					}
				}

				downloadSucceeded();
			}
		})).start();
	}

	/**
	 * The "questionID" extra actually carries the downloaded file name, extension included.
	 */
	private void broadcastFileDownloaded(String questionID)
	{
		Log.d("sender", "Broadcasting message");
		Intent intent = new Intent("org.alnotor.emqtrainer.FILE_DOWNLOADED");
		intent.putExtra("questionID", questionID);
		intent.putExtra("numberDownloaded", this.numberDownloaded);
		intent.putExtra("numberTotal", this.numberTotal);

		// A local broadcast reaches only receivers in this app's process, such as those
		// EMQDownloaderActivity registers.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void notifyProgress(String contentText, String contentTitle, int progress, int progressMax)
	{
        Intent intent = new Intent(this.getApplicationContext(), EMQDownloaderActivity.class);
		TaskStackBuilder tsb = TaskStackBuilder.create(DownloaderService.this.getApplicationContext());
		tsb.addParentStack(EMQDownloaderActivity.class);
		tsb.addNextIntent(intent);
		// With request code 0 and FLAG_UPDATE_CURRENT, each update reuses the same PendingIntent
		// and refreshes its intent.
		PendingIntent resultPendingIntent = tsb.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder myNotifyBuilder = new NotificationCompat.Builder(this)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setSmallIcon(R.drawable.sync)
			.setProgress(progressMax, progress, false)
			.setContentIntent(resultPendingIntent);

		manager.notify(NOTIFICATION_DOWNLOAD_ONGOING_ID, myNotifyBuilder.build());
		// Using the same ID as the notify call means one notification is both updated and used to
		// keep the service in the foreground.
		this.startForeground(NOTIFICATION_DOWNLOAD_ONGOING_ID, myNotifyBuilder.build());
	}

	protected void downloadSucceeded()
	{
		//Create an intent that will run after the notification is clicked by the user
		//In this case, we launch the EMQ selector activity
		Intent notificationIntent = new Intent(this.getApplicationContext(), EMQSelectorActivity.class);

		TaskStackBuilder tsb = TaskStackBuilder.create(DownloaderService.this.getApplicationContext());
		tsb.addParentStack(EMQSelectorActivity.class);
		tsb.addNextIntent(notificationIntent);

		PendingIntent resultPendingIntent = tsb.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		//Create notification
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder myNotifyBuilder = new NotificationCompat.Builder(this)
			.setContentTitle("Download Complete!")
			.setContentText("Click here to open MRSA.")
			.setContentIntent(resultPendingIntent)
			.setTicker("Download Complete!")
			.setSmallIcon(R.drawable.correct);

		Notification notification = myNotifyBuilder.build();
		manager.notify(NOTIFICATION_DOWNLOAD_COMPLETE_ID, notification);
		// Passing false keeps the last progress notification (ID 1) on screen next to the
		// completion notification (ID 2).
		this.stopForeground(false);

		Intent intent = new Intent("org.alnotor.emqtrainer.DOWNLOAD_COMPLETED");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		if (this.wl.isHeld())
		{
			this.wl.release();
		}

		this.stopSelf();
	}

	protected void downloadFailed()
	{
		//Show failure notification 

		//Create notification
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder myNotifyBuilder = new NotificationCompat.Builder(this)
			.setContentTitle("Error!")
			.setContentText("An error has occurred and your EMQs could not be downloaded.")
			.setSmallIcon(R.drawable.alert);

		Notification notification = myNotifyBuilder.build();
		manager.notify(NOTIFICATION_DOWNLOAD_ONGOING_ID, notification);

		//Delete .xml and .jpg files from private space

		ArrayList<String> myFileList = new ArrayList<String>();
		// Takes a snapshot of the private file names so that files can be deleted while the list
		// is walked.
		Collections.addAll(myFileList, this.getApplicationContext().fileList());

		for (String myFile : myFileList)
		{
			// Every .xml and .jpg file in private storage is removed, not only files from this
			// run, so an index downloaded earlier is removed too.
			if (myFile.endsWith(".xml") || myFile.endsWith(".jpg"))
			{
				this.deleteFile(myFile);
			}
		}

		//Clear EMQ index
		this.appState.myEMQIndex.clearEMQIndex();

		//Notify listeners that the download has failed
		Intent intent = new Intent("org.alnotor.emqtrainer.DOWNLOAD_ERROR");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		if (this.wl != null && this.wl.isHeld())
		{
			this.wl.release();
		}

		this.stopSelf();
	}
}
