package org.alnotor.emqtrainer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 * Launch activity /splash screen.
 * 
 * Can launch the EMQSelectorActivity or the EMQDownloaderActivity (first run launcher) 
 * 
 * EMQ Downloader Activity if there's no database, or if any portion of the database fails integrity checks
 * EMQ Selector Activity if database exists and passes integrity checks 
 *
 */


public class SplashScreenActivity extends Activity implements View.OnClickListener, MyDialogBuilder.SimpleDialogListener {
	private MyApplication appState;
	protected Button btnEnter;
	protected ImageView ivAppLogo, ivALNOTORLogo, ivSponsorLogo;
	protected LinearLayout llCredits;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		btnEnter = (Button) findViewById(R.id.button_enter);
		btnEnter.setOnClickListener(this);
		
		ivAppLogo = (ImageView) findViewById(R.id.imageview_app_logo);
		ivAppLogo.setOnClickListener(this);
		
		ivALNOTORLogo = (ImageView) findViewById(R.id.imageview_alnotor_logo);
		ivALNOTORLogo.setOnClickListener(this);
		
		ivSponsorLogo = (ImageView) findViewById(R.id.imageview_sponsor_logo);
		ivSponsorLogo.setOnClickListener(this);
		
		llCredits = (LinearLayout) findViewById(R.id.ll_credits);
		
		// Initialise our application state object 
		appState = ((MyApplication)this.getApplicationContext());
		
		// Runs before anything reads the stored files. Every .xml file is deleted, including
		// db_emq.xml, so the next tap on Enter takes the first-download path.
		if (isFirstRunPostUpdate()){			
			// If there has been an update to the application, perform a cleanup of the internal storage directory - 
			// retire EMQ Index, stem files, image files and session files.
			ArrayList<String> myFileList = new ArrayList<String>();
			Collections.addAll(myFileList, getApplicationContext().fileList());
			for (String myFile : myFileList){
				if (myFile.endsWith(".xml") || myFile.endsWith(".jpg") || myFile.endsWith(".ses") || myFile.endsWith(".mrsax")){
					deleteFile(myFile);
				}
			}
			// Update versionCode in SharedPreferences
			int versionCodeCurrent = 0;
			SharedPreferences settings;
			try {
			    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			    versionCodeCurrent = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.getStackTraceString(e);
			}
			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putInt("versionCodeSaved", versionCodeCurrent);
		    // If the process stops between the deletions and this commit, the next launch repeats
		    // the cleanup, which only deletes again.
		    editor.commit();
		    return;
	}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imageview_app_logo){
			// Send an intent to open a browser window to the app's information page
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://society.example/index.php?option=com_content&view=article&id=571&Itemid=435"));
			startActivity(browserIntent);
		} else if (v.getId() == R.id.imageview_alnotor_logo) {

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://society.example"));
			startActivity(browserIntent);
		} else if (v.getId() == R.id.imageview_sponsor_logo) {
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sponsor.example/"));
			startActivity(browserIntent);
		} else if (v.getId() == R.id.button_enter){
			if (MyUtilities.isFile("db_emq.xml", getApplicationContext())){
				// While DownloaderService runs, files may still be arriving, so the integrity
				// check is skipped and the downloader is reopened.
				if (isDownloaderServiceRunning() == true){
					openDownloaderActivity();
				} else {
					// If there is no downloader service running, check db integrity
					if (isDatabaseIntact() == false){
						databaseCorruptedProtocol();	
					} else {
						// If db is intact
						openSelectorActivity();
					}
				}
			} else {
				// Each branch queries the network state again. A value outside 0 to 2 matches no
				// branch and nothing happens.
				if (MyUtilities.getNetworkState(getApplicationContext()) == MyUtilities.NET_DISCONNECTED){
					MyDialogBuilder db = new MyDialogBuilder(this, this);
					// Request code 0 is not handled in onDialogResult, so dismissing this dialog
					// has no follow-up.
					db.showNeutralDialog("An Internet connection is required to proceed.", "Error!", "OK", getApplicationContext().getResources().getDrawable(R.drawable.alert), 0);
				}
				else if (MyUtilities.getNetworkState(getApplicationContext()) == MyUtilities.NET_CONNECTED_MOBILE){
					MyDialogBuilder db = new MyDialogBuilder(this, this);
					db.showAlertDialog(Html.fromHtml("<html><body>You are about to download data over a mobile network - carrier charges may apply.<br><br>Proceed anyway?"), "Caution!", "Proceed", "Cancel", getApplicationContext().getResources().getDrawable(R.drawable.alert), 1);
				}
				else if (MyUtilities.getNetworkState(getApplicationContext()) == MyUtilities.NET_CONNECTED_WIFI){
					// There is Wifi connectivity
					openDownloaderActivity();
				}
			}
		}
	}
	
	private void openDownloaderActivity(){
		Intent i = new Intent(getApplicationContext(), EMQDownloaderActivity.class);
		// The same reason, "install", is sent for both a first download and a re-download.
		i.putExtra("reason", "install");
		startActivity(i);
		// Finishing removes the splash screen from the back stack.
		finish();
	}
	
	private void openSelectorActivity(){
		Intent i = new Intent(getApplicationContext(), EMQSelectorActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onDialogResult(int resultCode, int requestCode) {
		// Request 1 is the mobile-data confirmation and request 2 is the corrupted-database
		// prompt. A result of 1 is the positive button.
		if (requestCode == 1){
			if (resultCode == MyDialogBuilder.RESULT_POSITIVE){
				openDownloaderActivity();
			}
			
		} else if (requestCode == 2){
			if (resultCode == MyDialogBuilder.RESULT_POSITIVE){ // Yes - Force redownload
				
				MyDialogBuilder db = new MyDialogBuilder(this, this);
				if (MyUtilities.getNetworkState(getApplicationContext()) == MyUtilities.NET_DISCONNECTED){
					// No internet.
					db.showNeutralDialog("An Internet connection is required to proceed.", "Error!", "OK", getApplicationContext().getResources().getDrawable(R.drawable.alert), 0);
				} else if (MyUtilities.getNetworkState(getApplicationContext()) == MyUtilities.NET_CONNECTED_MOBILE){ // Mobile
					
					// Warn the user that mobile data fees are about to be incurred 
					db.showAlertDialog(Html.fromHtml("<html><body>You are about to download data over a mobile network - carrier charges may apply.<br><br>Proceed anyway?"), "Caution!", "Proceed", "Cancel", getApplicationContext().getResources().getDrawable(R.drawable.alert), 1);
				} else if (MyUtilities.getNetworkState(getApplicationContext()) == MyUtilities.NET_CONNECTED_WIFI){ // Wifi
					// Clear the index and start the download process
					appState.myEMQIndex.clearEMQIndex();
					// Only this branch clears the index here. Confirming the mobile-data prompt
					// (request 1) opens the downloader without clearing it.
					openDownloaderActivity();
				}
			}
		}
		
	}

	
	private boolean isDownloaderServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lists every running service. The match is made by class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (DownloaderService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isDatabaseIntact(){
		// Confirm that all the question ID's, e.g. 105098.xml are all present in the device's internal storage
		
		appState.populateEMQIndex();
		
		// populateEMQIndex runs first so the IDs come from db_emq.xml. An empty ID list counts as
		// intact.
		for (String id : appState.myEMQIndex.getEmqQuestionIDs()){
			if (MyUtilities.isFile(id + ".xml", getApplicationContext()) == false){
				return false;
			}
		}
		return true;	
	}
	
	private void databaseCorruptedProtocol(){
		// Display a message box to notify user that the database is corrupt and must be re-downloaded 
		// to proceed
		
		
		// Yes - clear index and query, return for download 
		MyDialogBuilder db = new MyDialogBuilder(this, this);
		db.showAlertDialog(Html.fromHtml("<html><body>The integrity of your EMQ database could not be verified.<br><br>Re-download the EMQ database?"), "Error!", "Yes", "No", getApplicationContext().getResources().getDrawable(R.drawable.alert), 2);
	 
	}
	
	/**
	 * Both defaults are 1. With nothing saved, versionCode 1 gives false and versionCode 3 gives
	 * true (3 > 1), which triggers the cleanup.
	 */
	private boolean isFirstRunPostUpdate(){
		// Compare the installed versionCode against the one saved on the last run

		int versionCodeCurrent = 1;
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    versionCodeCurrent = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.getStackTraceString(e);
		}
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		int versionCodeSaved = settings.getInt("versionCodeSaved", 1);
		
		// A downgrade or an unchanged version never triggers the cleanup.
		if (versionCodeCurrent > versionCodeSaved){
			Log.v("EMQTrainer", "First run post-update");
			return true;
		} else {
			return false;
		}
	}

	
}
