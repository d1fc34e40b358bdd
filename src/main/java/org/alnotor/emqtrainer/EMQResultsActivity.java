/*
 * Shows the end-of-session results: an overall score and a table with one row per tag from the
 * session's tag map. Rows are sorted by tag name, and each row is tinted from a red colour toward
 * a green one by its share of correct answers. Opening the screen also marks the session as having
 * shown its results. The back button closes the screen.
 */
package org.alnotor.emqtrainer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class EMQResultsActivity extends Activity implements View.OnClickListener {

	ImageButton imbBack;
	TextView tvScore;
	MyApplication appState;
	ArrayList<String> handledTags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emq_results);
		handledTags = new ArrayList<String>();

		appState = ((MyApplication) this.getApplicationContext());
		appState.myEMQSession.setResultsActivityShown(true);

		imbBack = (ImageButton) findViewById(R.id.imagebutton_back);
		imbBack.setOnClickListener(this);

		tvScore = (TextView) findViewById(R.id.textview_score);

		generateResultsTable();

	}

	/**
	 * Generates the results table, filling in all of the scores from
	 * appState.EMQSession.sessionTags
	 */
	private void generateResultsTable() {

		HashMap<String, EMQSession.QuestionTag> hmQuestionTags = appState.myEMQSession.getSessionTags();

		//Calculate the overall score percentage
		int countCorrectResponses = appState.myEMQSession.getSessionScore();
		// The overall percentage divides by every question in the session, not only the attempted
		// ones; for example, 6 correct out of 8 questions gives 75.0.
		float percentCorrect = (float) countCorrectResponses / appState.myEMQSession.getSessionEMQIDs().size() * 100;

		tvScore.setText("Overall Score: " + String.valueOf(countCorrectResponses) + "/" + String.valueOf(appState.myEMQSession.getSessionEMQIDs().size()) + " = " + String.format("%.1f", percentCorrect) + "%");

		TableLayout resultsTable = (TableLayout) findViewById(R.id.table_results);
		// Copying the keys into a list and sorting them puts the rows in alphabetical order,
		// because HashMap key order is not defined.
		handledTags.addAll(hmQuestionTags.keySet());
		Collections.sort(handledTags);

		//Generate rows to populate table
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (String key : handledTags)
		{
			EMQSession.QuestionTag questionTag = hmQuestionTags.get(key);
			TableRow tr = (TableRow) li.inflate(R.layout.row_results_item, null);
			TextView tvCategoryName = (TextView) tr.findViewById(R.id.textview_results_categoryname);
			TextView tvCorrect = (TextView) tr.findViewById(R.id.textview_results_numbercorrect);
			TextView tvTotal = (TextView) tr.findViewById(R.id.textview_results_numbertotal);

			tvCategoryName.setText(key);
			tvCorrect.setText(String.valueOf(questionTag.intCorrect));
			tvTotal.setText(String.valueOf(questionTag.intTotal));
			// The fraction correct sets the tint; for example, 1 correct of 4 gives 0.25, a
			// quarter of the way from the red colour to the green one.
			tr.setBackgroundColor(interpolateColor(getResources().getColor(R.color.color_results_red), getResources().getColor(R.color.color_results_green), (float) questionTag.intCorrect / questionTag.intTotal));
			resultsTable.addView(tr);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//No menu
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imagebutton_back)
		{
			this.finish();
		}
	}

	/**
	 * Sets up a hue interpolation colour gradient between colourA (0.0) and
	 * colourB (1.0).
	 *
	 * @param colorA int colour at 0.0
	 * @param colorB int colour at 1.0
	 * @param proportion Interpolation
	 * @return resultant int colour
	 */
	private int interpolateColor(int colorA, int colorB, float proportion) {
		// Both colours are turned into hue, saturation and value, and each part is blended on its
		// own. For example, hues 0 and 120 at proportion 0.5 give hue 60.
		float[] hsva = new float[3];
		float[] hsvb = new float[3];
		Color.colorToHSV(colorA, hsva);
		Color.colorToHSV(colorB, hsvb);
		for (int i = 0; i < 3; i++) {
			// hsvb is reused as the output; each slot is read before it is overwritten, so the
			// blend is correct. HSVToColor returns an opaque colour, so alpha is not kept.
			hsvb[i] = interpolate(hsva[i], hsvb[i], proportion);
		}
		return Color.HSVToColor(hsvb);
	}

	private float interpolate(float a, float b, float proportion) {
		// Linear blend: a proportion of 0 gives a and 1 gives b, and values outside 0 to 1
		// extrapolate.
		return a + (b - a) * proportion;
	}

}
