/*
 * Shows one EMQ at a time from the app-wide session in MyApplication, and lets the user answer it
 * with traffic lights, star it, correct it, move between questions, open its image and switch two
 * settings. Each action changes the session or star manager first and then calls loadEMQ, which
 * redraws every view from the session's active EMQ, so the session is the single source of what is
 * on screen. The shuffle and correct-as-I-go flags live in the "MyPrefsFile" preferences. Stars
 * are written to disk on every pause, while the session is written only when the user answers Yes
 * in the back-press dialog.
 */
package org.alnotor.emqtrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class EMQStemActivity extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener {

	// application class holds pointers to application-wide objects
	protected MyApplication appState;

	// top bar buttons
	private ImageButton imbBack;
	private ImageButton imbNext;
	private ImageButton imbNavigation;
	private ImageButton imbShowImage;

	// main bar IDs
	private TextView tvProgress;
	private TextView tvQuestionID;
	private TextView tvAuthor;
	protected ImageButton imbStarredState;
	private ImageButton imbCorrectEMQs;

	// EMQ stem display area
	private TextView tvStem;
	private TrafficLightsView tl;
	private Button showImage;

	// EMQ correction area
	private View answerStateBar;
	protected TextView tvAnswerState;
	private TextView tvExplanation;
	private View separator;

	protected EMQNavigatorView emqnv;

	private ScrollView scrollview;

	// settings
	private boolean shuffleEMQOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emq_stem);
		appState = ((MyApplication) getApplicationContext());

		// setup top bar buttons
		imbBack = (ImageButton) findViewById(R.id.imagebutton_back);
		imbBack.setOnClickListener(this);
		imbNavigation = (ImageButton) findViewById(R.id.imagebutton_navigation);
		imbNavigation.setOnClickListener(this);
		imbShowImage = (ImageButton) findViewById(R.id.imagebutton_showimage);
		imbShowImage.setOnClickListener(this);
		// Stays disabled until loadEMQ finds an EMQ whose containsImage flag is set.
		imbShowImage.setEnabled(false);
		imbNext = (ImageButton) findViewById(R.id.imagebutton_next);
		imbNext.setOnClickListener(this);

		// setup main bar
		imbStarredState = (ImageButton) findViewById(R.id.imagebutton_starredstate);
		imbStarredState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String activeEMQID = appState.myEMQSession.getActiveEMQID();
				// The state is read before it is toggled, so the icon shows the new state: an
				// unstarred EMQ gets the starred icon and a toast, and the toggle then makes it
				// starred; a starred one gets the unstarred icon and no toast.
				if (appState.myEMQStarManager.getStarredStateByID(activeEMQID) == false) {
					imbStarredState.setImageDrawable(getResources()
							.getDrawable(R.drawable.starredstate_starred));
					Toast.makeText(EMQStemActivity.this, "EMQ starred!",
							Toast.LENGTH_SHORT).show();
				} else {
					imbStarredState.setImageDrawable(getResources()
							.getDrawable(R.drawable.starredstate_unstarred));
				}
				appState.myEMQStarManager.toggleStarredStateByID(activeEMQID);
			}
		});
		imbCorrectEMQs = (ImageButton) findViewById(R.id.imagebutton_correct);
		imbCorrectEMQs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the session is incomplete, this corrects the session's EMQs and commits
				// the attempts, then reloads so the correction area appears; once the session is
				// complete, it opens the results screen instead.
				if (appState.myEMQSession.isSessionComplete() == false) // if
																		// session
																		// not
																		// complete
				{
					appState.myEMQSession.correctEMQs(); // correct them, save
															// attempt, and
															// update EMQ
															// itself
					appState.myEMQSession
							.commitEMQAttempts(appState); // save
					loadEMQ(); // update display
				} else // session is complete
				{
					Intent i = new Intent(getApplicationContext(),
							EMQResultsActivity.class); // launch results activity
					startActivity(i);
				}
			}
		});
		tvProgress = (TextView) findViewById(R.id.textview_progress);
		tvQuestionID = (TextView) findViewById(R.id.textview_questionID);
		tvAuthor = (TextView) findViewById(R.id.textview_author);

		// setup EMQ stem area
		tvStem = (TextView) findViewById(R.id.textview_stem);
		tvAnswerState = (TextView) findViewById(R.id.textview_answer_state);
		tvExplanation = (TextView) findViewById(R.id.textview_explanation);
		tl = (TrafficLightsView) findViewById(R.id.tl);
		tl.setTrafficLightStateChangedListener(new TrafficLightsView.TrafficLightStateChangeListener() {

			@Override
			public void onTrafficLightStateChanged(
					EMQSession.TrafficLightState trafficLightState) {
				// The user's choice is stored against the active EMQ ID, so that loadEMQ can
				// rebuild the same lights later from getTrafficLightStateByID.
				appState.myEMQSession.setTrafficLightStateByID(
						appState.myEMQSession.getActiveEMQID(),
						trafficLightState);
			}
		});

		answerStateBar = findViewById(R.id.view_answer_state);
		scrollview = (ScrollView) findViewById(R.id.scrollview);

		showImage = (Button) findViewById(R.id.show_image);
		showImage.setVisibility(View.GONE);
		showImage.setOnClickListener(this);

		separator = findViewById(R.id.separator);

		// restore any settings from disk
		SharedPreferences settings = getSharedPreferences("MyPrefsFile",
				Context.MODE_PRIVATE);
		// Both flags default to false when no preference has been saved; correct-as-I-go is pushed
		// into the session here and again whenever the menu item changes it.
		shuffleEMQOptions = settings.getBoolean("shuffleEMQOptions", false);
		appState.myEMQSession.setCorrecAsIGoState(settings.getBoolean(
				"correctAsIGo", false));

		// setup EMQ navigator system
		emqnv = (EMQNavigatorView) findViewById(R.id.emqnv);
		emqnv.setEMQSession(appState.myEMQSession);
		emqnv.displayEMQs(false);
		emqnv.setMyListener(new EMQNavigatorView.EMQNavigatorViewListener() {
			@Override
			public void onEMQNavigatorViewClick(String id) {
				// Tapping an entry only makes it the active EMQ; loadEMQ then redraws every view
				// for it.
				appState.myEMQSession.setActiveEMQByID(id);
				loadEMQ();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// restore state of shuffling
		SharedPreferences settings = getSharedPreferences("MyPrefsFile",
				Context.MODE_PRIVATE);
		// The flag is reread before loadEMQ, so the lights are laid out with the stored setting
		// each time the activity returns to the front, including after the navigator, image or
		// results screens close.
		shuffleEMQOptions = settings.getBoolean("shuffleEMQOptions", false);
		loadEMQ();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile",
				Context.MODE_PRIVATE);
		// The checkboxes are set on every menu opening, shuffle from the field and correct-as-I-go
		// from the stored value.
		boolean correct_as_i_go = settings.getBoolean("correctAsIGo", false);
		menu.findItem(R.id.menu_shuffle_options)
				.setChecked(shuffleEMQOptions);
		menu.findItem(R.id.menu_correct_as_i_go).setChecked(correct_as_i_go);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_emq_stem, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_shuffle_options) // shuffle options
															// checkbox
		{
			// Checkable menu items do not change their own checked state, so the handler flips it
			// and then reads back the new value.
			item.setChecked((item.isChecked()) ? false : true); // toggle option

			// save newValue to preferences
			shuffleEMQOptions = item.isChecked();
			SharedPreferences settings = getSharedPreferences("MyPrefsFile",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("shuffleEMQOptions", shuffleEMQOptions);
			editor.commit();

		} else if (item.getItemId() == R.id.menu_correct_as_i_go) // correct as
																	// i go
																	// checkbox
		{
			item.setChecked((item.isChecked()) ? false : true); // toggle option

			// save newValue to preferences
			SharedPreferences settings = getSharedPreferences("MyPrefsFile",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("correctAsIGo", item.isChecked());
			editor.commit();

			// apply state to session
			appState.myEMQSession.setCorrecAsIGoState(item.isChecked());
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imagebutton_next) {
			if (appState.myEMQSession.isSessionComplete() == false) // if
																	// session
																	// not
																	// complete
			{
				appState.myEMQSession.next(appState);
				loadEMQ(); // update display
			} else // session is complete
			{
				// With a complete session, the first Next opens the results screen; once the
				// session reports that screen as shown, Next is handed to the session's own
				// rollover behaviour.
				if (appState.myEMQSession.getResultsActivityShown() == false) // if
																				// results
																				// screen
																				// not
																				// shown
																				// yet
				{
					Intent i = new Intent(getApplicationContext(),
							EMQResultsActivity.class); // launch results
														// activity
					startActivity(i);
				} else // results screen has already been shown
				{
					appState.myEMQSession.next(appState); // ask session to do
															// rollover behaviour
					loadEMQ(); // update display
				}
			}
		} else if (v.getId() == R.id.imagebutton_back) // back button in top bar
		{
			appState.myEMQSession.previous();
			loadEMQ(); // update display
		} else if (v.getId() == R.id.imagebutton_navigation) // navigation
																// button in top
																// bar
		{
			Intent i = new Intent(getApplicationContext(),
					EMQNavigatorActivity.class); // launch navigator activity
			// No result handler is defined here; the redraw on return comes from onResume calling
			// loadEMQ.
			startActivityForResult(i, 1);
		} else if (v.getId() == R.id.imagebutton_showimage) {
			Intent i = new Intent(getApplicationContext(),
					ImageDisplayActivity.class);
			// The top-bar image button and the in-stem show_image button both open the same
			// viewer, passing the active EMQ ID under the "questionID" key that
			// ImageDisplayActivity reads.
			i.putExtra("questionID", appState.myEMQSession.getActiveEMQID()); // pass
																				// active
																				// EMQ
																				// ID
			startActivityForResult(i, 2);
		} else if (v.getId() == R.id.show_image) {
			Intent i = new Intent(getApplicationContext(),
					ImageDisplayActivity.class);
			i.putExtra("questionID", appState.myEMQSession.getActiveEMQID());
			startActivityForResult(i, 2);
		}
	}

	@Override
	public void onBackPressed() {
		// ask whether to save the session before leaving
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getResources().getString(R.string.string_dialog_save_progress)) //
				.setTitle("Save Session") //
				.setPositiveButton("Yes", this) //
				.setNegativeButton("No", this) //
				.setIcon(getResources().getDrawable(R.drawable.save)).show();
	}

	@Override
	public void onPause() {
		// Stars are saved on every pause, whatever the user chooses in the save dialog.
		appState.myEMQStarManager.saveToDisk(getApplicationContext());
		super.onPause();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) // on button clicked
															// in dialog
	{
		// Yes saves the session and then finishes, No finishes without saving, and any other
		// button leaves the screen open.
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			finish(); // discard progress and go back to home screen without
						// saving
			break;
		case DialogInterface.BUTTON_POSITIVE:
			// save progress and then quit
			appState.myEMQSession.saveSessionToDisk(getApplicationContext());
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Redraws everything from the active EMQ in a fixed order: text fields, star icon, lights,
	 * image controls, navigator, and finally the correction area, which depends on whether the EMQ
	 * is already corrected.
	 */
	public void loadEMQ() { // loads the current EMQ into the layout
		String activeEMQID = appState.myEMQSession.getActiveEMQID();

		setupTextViewStem(appState.myEMQSession.getEMQByID(activeEMQID).stem);
		tvProgress.setText(appState.myEMQSession.getProgressString());
		tvAuthor.setText("Author: "
				+ appState.myEMQSession.getEMQByID(activeEMQID).author);
		tvQuestionID.setText("id: #" + activeEMQID);

		if (appState.myEMQStarManager.getStarredStateByID(appState.myEMQSession
				.getActiveEMQID()) == false) // if EMQ is not starred
		{
			imbStarredState.setImageDrawable(getResources().getDrawable(
					R.drawable.starredstate_unstarred));
		} else {
			imbStarredState.setImageDrawable(getResources().getDrawable(
					R.drawable.starredstate_starred));
		}

		// Clears the old lights first, so that lights from the previous EMQ do not stay alongside
		// the new ones.
		tl.clearTrafficLights();
		tl.createTrafficLightsFromTrafficLightState(
				appState.myEMQSession.getTrafficLightStateByID(activeEMQID),
				shuffleEMQOptions);

		// Both image controls are switched together, so they always agree on whether an image
		// exists.
		if (appState.myEMQSession.getEMQByID(activeEMQID).containsImage) {
			imbShowImage.setEnabled(true);
			showImage.setVisibility(View.VISIBLE);
		} else {
			showImage.setVisibility(View.GONE);
			imbShowImage.setEnabled(false);
		}

		emqnv.refresh();

		if (appState.myEMQSession.getIsCorrectedByID(activeEMQID)) // selected
																	// EMQ is
																	// currently
																	// corrected
		{
			showExplanationArea();
			// A corrected EMQ keeps its lights but disables them, so the answer cannot change
			// after correction.
			tl.disable();
			// The scroll is posted so it runs after the layout pass that follows the visibility
			// changes; until then tvAnswerState.getTop() would not reflect the newly shown area.
			scrollview.post(new Runnable() {

				@Override
				public void run() {
					scrollview.smoothScrollTo(0, tvAnswerState.getTop());
				}
			});
		} else // selected EMQ is not currently corrected
		{
			hideExplanationArea();
			tl.enable();
			scrollview.post(new Runnable() {

				@Override
				public void run() {
					// An uncorrected EMQ always opens scrolled to the top of its stem.
					scrollview.fullScroll(ScrollView.FOCUS_UP);
				}
			});
		}

	}

	/**
	 * Fills the correction area for the active EMQ: green "CORRECT!" with just an explanation
	 * heading, or red "INCORRECT!" with the correct answer and the chosen light text added before
	 * the heading. The stored explanation HTML follows, and Html.fromHtml parses the whole string.
	 */
	public void showExplanationArea() {
		String activeEMQID = appState.myEMQSession.getActiveEMQID();
		EMQ emq = appState.myEMQSession.getEMQByID(activeEMQID);

		separator.setVisibility(View.VISIBLE);
		answerStateBar.setVisibility(View.VISIBLE);
		tvAnswerState.setVisibility(View.VISIBLE);
		tvExplanation.setVisibility(View.VISIBLE);
		String htmlPrefix;

		if (appState.myEMQSession.getSessionEMQIsCorrectByID(activeEMQID) == true) // current
																					// EMQ
																					// is
																					// correct
		{
			answerStateBar.setBackgroundColor(getResources().getColor(
					R.color.color_topbar_green));
			tvAnswerState.setText("CORRECT!");
			tvAnswerState.setTextColor(getResources().getColor(
					R.color.color_topbar_green));
			htmlPrefix = "<p><u><b>Explanation:</b></u></p>";
		} else {
			answerStateBar.setBackgroundColor(getResources().getColor(
					R.color.color_topbar_red));
			tvAnswerState.setText("INCORRECT!");
			tvAnswerState.setTextColor(getResources().getColor(
					R.color.color_topbar_red));
			htmlPrefix = "<p>The correct answer was: "
					+ emq.correctAns
					+ "</p>"
					+ "<p>You chose: "
					+ appState.myEMQSession.getTrafficLightStateByID(
							activeEMQID).getSelectedTrafficLightString()
					+ "</p>" + "<p><u><b>Explanation:</b></u></p>";
		}
		tvExplanation.setText(Html.fromHtml("<html><body>" + htmlPrefix
				+ emq.explanation + "</body></html>"));
	}

	/**
	 * Uses GONE rather than INVISIBLE, so the hidden correction area takes up no space in the
	 * scroll view.
	 */
	public void hideExplanationArea() {
		answerStateBar.setVisibility(View.GONE);
		separator.setVisibility(View.GONE);
		tvAnswerState.setVisibility(View.GONE);
		tvExplanation.setVisibility(View.GONE);
	}

	/**
	 * The stem is stored as HTML markup and is shown as styled text rather than raw tags.
	 */
	@SuppressWarnings("deprecation")
	public void setupTextViewStem(String html) {
		tvStem.setText(Html.fromHtml(html));
	}

}
