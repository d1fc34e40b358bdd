/*
 * Shows the shared session's questions as rows in an EMQNavigatorView, lets the user search them
 * with the keyboard's search action, and shows how many questions have been attempted and the
 * running score. The session comes from the application object, so this screen reads and changes
 * the same session as the rest of the app. Tapping a row makes that question active in the session
 * and closes this screen.
 */
package org.alnotor.emqtrainer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class EMQNavigatorActivity extends Activity implements EMQNavigatorView.EMQNavigatorViewListener {

	protected EMQNavigatorView emqnv;
	protected EditText txtSearch;
	protected ImageButton ibClear;
	protected TextView tvAttempted;
	protected TextView tvScore;
	private MyApplication appState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emq_navigator);

		appState = ((MyApplication) this.getApplicationContext());

		emqnv = (EMQNavigatorView) findViewById(R.id.emqnv);
		// The session must be set before displayEMQs, which builds one row per session ID; passing
		// true picks the big rows with tags and a stem preview.
		emqnv.setEMQSession(appState.myEMQSession);
		emqnv.setMyListener(this);
		emqnv.displayEMQs(true);

		tvAttempted = (TextView) findViewById(R.id.textview_attempted);
		tvScore = (TextView) findViewById(R.id.textview_score);

		//Set up the search box
		txtSearch = (EditText) findViewById(R.id.edittext_search);
		txtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The event is null for soft-keyboard actions; accepting only ACTION_DOWN
				// otherwise keeps a hardware Enter from acting on both key down and key up.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						// Searching with an empty box turns search mode off, so every row is shown
						// again.
						if (! v.getText().toString().isEmpty())
						{
							emqnv.setSearchModeOn(v.getText().toString());
						}
						else
						{
							emqnv.setSearchModeOff();
						}
					}
				}
				// Returning false leaves the action unconsumed, so the framework's default
				// handling still runs.
				return false;
			}
		});

		//Set up the clear button (to switch back to navigation mode)
		ibClear = (ImageButton) findViewById(R.id.imagebutton_search_clear);
		ibClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("EMQNavigatorActivity", "ibClear Clicked!");
				txtSearch.setText("");
				emqnv.setSearchModeOff();
			}
		});

		//Initialise the stats displays.
		int countTotal = appState.myEMQSession.getSessionEMQIDs().size();
		int countCorrected = appState.myEMQSession.getSessionCorrectedCount();
		int countCorrect = appState.myEMQSession.getSessionScore();
		tvAttempted.setText("Attempted: " + String.valueOf(countCorrected) + "/" + String.valueOf(countTotal));
		// With nothing attempted the division would give NaN, so a dash is shown instead.
		if (countCorrected != 0)
		{
			// The float cast avoids integer division; for example, 3 correct of 4 attempted gives
			// 3 / 4 * 100 = 75.0, shown as "75.0%".
			float percentCorrect = (float) countCorrect / countCorrected * 100;
			tvScore.setText("Score: " + String.valueOf(countCorrect) + "/" + String.valueOf(countCorrected) + " = " + String.format("%.1f", percentCorrect) + "%");
		}
		else
			tvScore.setText("Score: -");
	}

	@Override
	public void onEMQNavigatorViewClick(String id) {
		appState.myEMQSession.setActiveEMQByID(id);
		this.finish();
	}
}
