/*
 * Lets the user choose topic and year tags plus filters (skip previously attempted EMQs, starred
 * only, and an OR/AND operator), shows how many EMQs match, and starts a question session from
 * that match. All state lives on the shared application object: the EMQ index holds the selected
 * tags, the attempt and star managers supply the exclusion and starred ID lists, and the session
 * receives the final EMQ list. Every filter change ends in refreshSelectedEMQCount, which reruns
 * the same filter query that the Next button later uses. Confirmation dialogs report back through
 * onDialogResult, keyed by request code: 1 for sync, 2 for mobile data, 3 for clearing history.
 */
package org.alnotor.emqtrainer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class EMQSelectorActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, MyDialogBuilder.SimpleDialogListener{

	protected LinearLayout llTopics;
	protected LinearLayout llYearLevels;
	protected ImageButton imageButtonNext;
	protected ImageButton imageButtonSync;
	protected TextView tvEMQsSelected;
	protected LinearLayout llOfflineMode;
	protected CheckBox chkExcludePrevious;
	protected CheckBox chkStarredOnly;
	protected Spinner spnOperator;
	protected MyApplication appState;
	
	
	/**
	 * Attempt and star data must be loaded before the first count is computed. The spinner's
	 * adapter must be filled before refreshSelectedEMQCount runs at the end, because the count
	 * reads the spinner's selected item as text.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_emq_selector);
		super.onCreate(savedInstanceState);
		
		appState = (MyApplication)getApplicationContext();
		
		// The loaded flag means returning to this screen in the same process does not reload the
		// attempt and star files.
		if(!appState.myEMQAttemptManager.dataLoadedFromDisk){
        	appState.myEMQAttemptManager.loadFromDisk(getApplicationContext());
        }
		if(!appState.myEMQStarManager.dataLoadedFromDisk){
        	appState.myEMQStarManager.loadFromDisk(getApplicationContext());
        }
        
		
       	llTopics = (LinearLayout)findViewById(R.id.ll_TopicSelector);
       	llYearLevels = (LinearLayout)findViewById(R.id.ll_YearSelector);
       	
       	//setup next button
        imageButtonNext = (ImageButton)findViewById(R.id.imagebutton_next);
        imageButtonNext.setOnClickListener(this);
        // Next starts disabled, and only refreshSelectedEMQCount enables it, when at least one EMQ
        // matches.
        imageButtonNext.setEnabled(false);
        
       	//setup sync button
        imageButtonSync = (ImageButton)findViewById(R.id.imagebutton_sync);
        imageButtonSync.setOnClickListener(this);
        
        tvEMQsSelected = (TextView)findViewById(R.id.textview_selected_emqs);

        chkExcludePrevious = (CheckBox)findViewById(R.id.checkbox_selector_exclude_previous);
        // Each toggle saves its state to preferences at once and recounts. The saved values are
        // read back in onResume.
        chkExcludePrevious.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    	        SharedPreferences.Editor editor = settings.edit();
    	        
    	       	editor.putBoolean("excludePrevious", chkExcludePrevious.isChecked());
    	       	editor.commit();
    	       	
                refreshSelectedEMQCount();
            }
        });

        chkStarredOnly = (CheckBox)findViewById(R.id.checkbox_selector_starred_only);
        chkStarredOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    	        SharedPreferences.Editor editor = settings.edit();
    	        
    	       	editor.putBoolean("starredOnly", chkStarredOnly.isChecked());
    	       	editor.commit();
                refreshSelectedEMQCount();
            }
        });
        
        spnOperator = (Spinner)findViewById(R.id.spinner_operator);
        spnOperator.setOnItemSelectedListener(this);
        
        // Drop-down rows get the panel background and a fixed height of 48dp, converted to pixels
        // for the device's screen density.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.row_spinner_operator, R.id.spinner_text){
		@Override
		    public View getDropDownView(int position, View convertView, ViewGroup parent){
		         View v = super.getDropDownView(position, convertView, parent);
		         v.setBackgroundResource(R.drawable.shape_bg_panel);
		         AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) MyUtilities.convertDpToPixel(48, getContext()));
		         v.setLayoutParams(lp);
		         return v;
		     }
		 };
        
        // The first entry, "OR", is selected by default. The selected text is passed unchanged as
        // the operator to getFilteredEMQIDs.
        aa.add("OR");
        aa.add("AND");
        
        spnOperator.setAdapter(aa);
        
	       //cancel notifications
	       NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	       // Opening the selector dismisses the download-complete notification posted under this
	       // ID.
	       notificationManager.cancel(DownloaderService.NOTIFICATION_DOWNLOAD_COMPLETE_ID);
        
        // The tag rows are built before the first count, so the count reflects the tags already
        // held as selected in the shared index.
        pullCheckboxStates();
        
        refreshSelectedEMQCount();
       
	}
	
	/**
	 * Restores both filter checkboxes from preferences, defaulting to unchecked. A restored value
	 * that differs from the current state fires that checkbox's listener, which saves the value
	 * again and recounts.
	 */
	@Override
	public void onResume(){
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

		chkExcludePrevious.setChecked(settings.getBoolean("excludePrevious", false));
		chkStarredOnly.setChecked(settings.getBoolean("starredOnly", false));
		
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_emq_selector, menu);
		return true;
	}
	
	/**
	 * Runs each time the menu is about to be shown, so the check marks always mirror the stored
	 * preferences. Resume is enabled only while a saved session file is present.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//preset shuffle state based on preferences
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

		//apply current shuffle state to menu
		boolean shuffleEMQs = settings.getBoolean("shuffleEMQs", false);
		boolean shuffleEMQOptions = settings.getBoolean("shuffleEMQOptions", false);
		boolean correctAsIGo = settings.getBoolean("correctAsIGo", false);

		//setting item checked states
		menu.findItem(R.id.menu_shuffle_emqs).setChecked(shuffleEMQs);
		menu.findItem(R.id.menu_shuffle_options).setChecked(shuffleEMQOptions);
		menu.findItem(R.id.menu_correct_as_i_go).setChecked(correctAsIGo);	
		
		//enable or disable the resume menu item based on the existence of saved session
		menu.findItem(R.id.menu_resume_session).setEnabled(previousSessionExists());
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The saved session is loaded into the shared session object before the stem screen opens,
		// and that screen works from the loaded data.
		if(item.getItemId() == R.id.menu_resume_session){   
			appState.myEMQSession.loadSessionFromDisk(getApplicationContext());
		
			Intent i = new Intent(getBaseContext(), EMQStemActivity.class);
			startActivity(i);
			
		} else if (item.getItemId() == R.id.menu_clear_history){
			MyDialogBuilder db = new MyDialogBuilder(EMQSelectorActivity.this, this);
			// Request code 3 sends a Yes answer to the history-clearing branch of onDialogResult.
			db.showAlertDialog(Html.fromHtml("<html><body>This will remove your collection of starred and previously-attempted EMQs.<br><br>Do you wish to proceed?"), "Confirm Clear History", "Yes", "No", getResources().getDrawable(R.drawable.alert), 3);
		
		} else if (item.getItemId() == R.id.menu_shuffle_emqs){
			// The menu does not toggle checkable items by itself, so the check mark is flipped
			// here and then persisted.
			item.setChecked(item.isChecked() ? false : true);

			//update prefs
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        
	       	editor.putBoolean("shuffleEMQs", item.isChecked());
	       	editor.commit();
			
		} else if (item.getItemId() == R.id.menu_shuffle_options){
			item.setChecked(item.isChecked() ? false : true);

			//update prefs
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        
	       	editor.putBoolean("shuffleEMQOptions", item.isChecked());
	       	editor.commit();
			
		} else if (item.getItemId() == R.id.menu_correct_as_i_go){
			item.setChecked(item.isChecked() ? false : true);

			//update prefs
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        
	       	editor.putBoolean("correctAsIGo", item.isChecked());
	       	editor.commit();
	       	
	       	// Besides saving the preference, the new value is pushed into the current session so
	       	// it takes effect without starting a new one.
	       	appState.myEMQSession.setCorrecAsIGoState(item.isChecked());
			
		} else if (item.getItemId() == R.id.menu_exit){
			finish();
			
		}
		// Every branch, handled or not, returns the superclass result.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Switching between OR and AND changes which EMQs match, so the count is recomputed.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {	
		
		refreshSelectedEMQCount();

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//do nothing
		
	}

	@Override
	public void onClick(View v) {
		// The clicked view is matched by comparing it with the view looked up by ID.
		if (v.equals(findViewById(R.id.imagebutton_sync))){		
			MyDialogBuilder db = new MyDialogBuilder(EMQSelectorActivity.this, this);
			db.showAlertDialog(Html.fromHtml("<html><body>You are about to update your EMQ database.<br><br>This takes a few minutes and requires a stable Internet connection. Do you wish to proceed?"), "Confirm Update", "Yes", "No", getResources().getDrawable(R.drawable.info), 1);
				
		} else if (v.equals(findViewById(R.id.imagebutton_next))){
			// These are the same arguments refreshSelectedEMQCount uses, so the session receives
			// exactly the EMQs that were counted.
			ArrayList<String> questionIDs = appState.myEMQIndex.getFilteredEMQIDs(spnOperator.getSelectedItem().toString(), appState.myEMQIndex.getSelectedTags(), chkExcludePrevious.isChecked(), appState.myEMQAttemptManager.getPreviouslyAttemptedEMQIDs(), chkStarredOnly.isChecked(), appState.myEMQStarManager.getStarredEMQIDs());
			
			boolean shuffleEMQs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getBoolean("shuffleEMQs", false);
			
			//reset session and populate with specified EMQs
			appState.myEMQSession.newSession();
			appState.myEMQSession.setFinalSelectedTags(appState.myEMQIndex.getSelectedTags());
			appState.myEMQSession.loadEMQsByID(questionIDs, getApplicationContext(), shuffleEMQs);
			
			Intent i = new Intent(getApplicationContext(), EMQStemActivity.class);
			startActivity(i);
		}
			
	}
	
	/**
	 * Builds one checkable row per topic tag and one per year tag, each showing the tag's question
	 * count and pre-checked if the index already holds that tag as selected. Rows are appended
	 * without clearing the layouts, so this is called once, from onCreate.
	 */
	public void pullCheckboxStates() {
		for (String myTag: appState.myEMQIndex.getTagListTopics()){
			SelectorTagView stv = new SelectorTagView(getApplicationContext(),
						new CompoundButton.OnCheckedChangeListener() { 
			        	 public void onCheckedChanged(CompoundButton buttonView,
			        			 boolean isChecked) {
			        		 // The tag string stored on the toggled button says which tag to add
			        		 // to or remove from the shared selection. The count is then
			        		 // recomputed.
			        		 if(isChecked){
			        			 //add the tag to the list of selected
			        			 appState.myEMQIndex.addSelectedTag(buttonView.getTag().toString());
			        		 } else {
			        			 //remove the tag from the list of selected
			        			 appState.myEMQIndex.removeSelectedTag(buttonView.getTag().toString());
			        		 }

			        		 refreshSelectedEMQCount();
			         }
			     });
			stv.setTagText(myTag);
			stv.setTagEMQNumber(String.valueOf(appState.myEMQIndex.getNumberOfQuestionsForTag(myTag)));
			stv.setChecked(appState.myEMQIndex.getSelectedTags().contains(myTag));
			llTopics.addView(stv.buildEMQTagView());
		}
			
		// The year rows repeat the topic logic but go into the year layout.
		for (String myTag: appState.myEMQIndex.getTagListYears()){
			SelectorTagView stv = new SelectorTagView(getApplicationContext(),
						new CompoundButton.OnCheckedChangeListener() { 
			        	 public void onCheckedChanged(CompoundButton buttonView,
			        			 boolean isChecked) {
			        		 if(isChecked){
			        			 //add the tag to the list of selected
			        			 appState.myEMQIndex.addSelectedTag(buttonView.getTag().toString());
			        		 } else {
			        			 //remove the tag from the list of selected
			        			 appState.myEMQIndex.removeSelectedTag(buttonView.getTag().toString());
			        		 }

			        		 refreshSelectedEMQCount();
			         }
			     });
			stv.setTagText(myTag);
			stv.setTagEMQNumber(String.valueOf(appState.myEMQIndex.getNumberOfQuestionsForTag(myTag)));
			stv.setChecked(appState.myEMQIndex.getSelectedTags().contains(myTag));
			llYearLevels.addView(stv.buildEMQTagView());
		}
	}
	
	/**
	 * Runs the full filter query and shows its size. For example, 12 matches display "(12 EMQs
	 * Selected)" and enable Next, while 0 matches disable it.
	 */
	public void refreshSelectedEMQCount() {
		ArrayList<String> selectedEMQs = appState.myEMQIndex.getFilteredEMQIDs(spnOperator.getSelectedItem().toString(), appState.myEMQIndex.getSelectedTags(), chkExcludePrevious.isChecked(), appState.myEMQAttemptManager.getPreviouslyAttemptedEMQIDs(), chkStarredOnly.isChecked(), appState.myEMQStarManager.getStarredEMQIDs());
		tvEMQsSelected.setText("(" + String.valueOf(selectedEMQs.size()) + " EMQs Selected)");
		
		if (selectedEMQs.size() > 0){
			imageButtonNext.setEnabled(true);
		} else {
			imageButtonNext.setEnabled(false);
		}
		
	}
	
	/**
	 * For code 1, a Yes answer checks the network first. With no connection, an error is shown
	 * under code 0, which no branch handles, so it only closes. On mobile data, a second
	 * confirmation is shown under code 2. On Wi-Fi, the update starts straight away. Any other
	 * network state does nothing.
	 */
	@Override
	public void onDialogResult(int resultCode, int requestCode) {
		if (requestCode == 1){
			if (resultCode == MyDialogBuilder.RESULT_POSITIVE){
				if (MyUtilities.getNetworkState(getApplicationContext()) == MyUtilities.NET_DISCONNECTED){
					MyDialogBuilder db = new MyDialogBuilder(EMQSelectorActivity.this, this);
					db.showNeutralDialog("An Internet connection is required to proceed.", "Error!", "OK", getApplicationContext().getResources().getDrawable(R.drawable.alert), 0);
				} else if (MyUtilities.getNetworkState(getApplicationContext()) == MyUtilities.NET_CONNECTED_MOBILE){
					MyDialogBuilder db = new MyDialogBuilder(EMQSelectorActivity.this, this);
					db.showAlertDialog(Html.fromHtml("<html><body>You are about to download data over a mobile network - carrier charges may apply.<br><br>Proceed anyway?"), "Caution!", "Proceed", "Cancel", getApplicationContext().getResources().getDrawable(R.drawable.alert), 2);
				} else if (MyUtilities.getNetworkState(getApplicationContext()) == MyUtilities.NET_CONNECTED_WIFI){
					launchUpdate();
				}
			}
		} else if (requestCode == 2){
			if (resultCode == MyDialogBuilder.RESULT_POSITIVE){
				launchUpdate();
			}
		} else if (requestCode == 3){
			if (resultCode == MyDialogBuilder.RESULT_POSITIVE){ 		
				// Each file is deleted only if it exists. The in-memory lists are then cleared
				// too, so the count reflects the emptied history at once.
				if (MyUtilities.isFile("previousattempts.mrsax", getApplicationContext())){
					deleteFile("previousattempts.mrsax");
				}
				
				if (MyUtilities.isFile("starred.mrsax", getApplicationContext())){
					deleteFile("starred.mrsax");
				}
				
				if (previousSessionExists()){
					deleteFile("previoussession.mrsax");
				}
				
				appState.myEMQAttemptManager.clearPreviousAttempts();
				appState.myEMQStarManager.clearPreviouslyStarred();
				
				refreshSelectedEMQCount();
			}
		}
	}
	
	/**
	 * Wipes all downloaded EMQ data: every .xml and .jpg file in app storage, the in-memory index,
	 * the saved session, and the attempt and starred files and lists. It then opens the downloader
	 * with reason "update". This screen is finished so that Back cannot return to a selector built
	 * from the deleted index.
	 */
	public void launchUpdate(){
		ArrayList<String> myFileList = new ArrayList<String>();
		// The storage file names are copied into a list before the loop deletes files.
		Collections.addAll(myFileList, getApplicationContext().fileList());
		
		//delete XML and jpg files
		for (String myFile: myFileList){
			if (myFile.endsWith(".xml") || myFile.endsWith(".jpg")){
				deleteFile(myFile);
			}
		}
		
		//clear EMQ index
		appState.myEMQIndex.clearEMQIndex();
		
		if (previousSessionExists()){
			deleteFile("previoussession.mrsax");
		}
		
		if (MyUtilities.isFile("previousattempts.mrsax", getApplicationContext())){
			deleteFile("previousattempts.mrsax");
		}
		
		if (MyUtilities.isFile("starred.mrsax", getApplicationContext())){
			deleteFile("starred.mrsax");
		}
		
		appState.myEMQAttemptManager.clearPreviousAttempts();
		appState.myEMQStarManager.clearPreviouslyStarred();
		
		//show download/progressbar activity
		Intent i = new Intent(getApplicationContext(), EMQDownloaderActivity.class);
		
		i.putExtra("reason", "update");
		
		startActivity(i);
		finish();
	}
	
    /**
     * Scans the app's private file list for an exact name match. It returns false when the file is
     * absent or storage holds no files.
     */
    private boolean previousSessionExists(){
    	ArrayList<String> myFileList = new ArrayList<String>();
		Collections.addAll(myFileList, getApplicationContext().fileList());
		
		boolean result = false;
		
		for (String s: myFileList){
			if (s.equals("previoussession.mrsax")){
				result = true;
			}
		}
		
		return result;
    }

}
