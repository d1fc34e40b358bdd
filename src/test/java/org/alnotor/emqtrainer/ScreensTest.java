/*
 * Drives the selector, stem, navigator, results and image screens through their views and menus
 * under Robolectric. The helpers here build a menu the way the framework does (create, then
 * prepare), fire an item and drain the main looper, read the results table as rows of "name
 * correct/total", and run the navigator's background search to the end. State comes from the app
 * object's attempt, star and session managers and from the "MyPrefsFile" preferences. The restart
 * test replaces those managers so that only stored files carry state across.
 */
package org.alnotor.emqtrainer;

import static org.alnotor.emqtrainer.TestSupport.answerLatestDialog;
import static org.alnotor.emqtrainer.TestSupport.app;
import static org.alnotor.emqtrainer.TestSupport.chooseOption;
import static org.alnotor.emqtrainer.TestSupport.click;
import static org.alnotor.emqtrainer.TestSupport.enterSelector;
import static org.alnotor.emqtrainer.TestSupport.idleUntil;
import static org.alnotor.emqtrainer.TestSupport.latestDialog;
import static org.alnotor.emqtrainer.TestSupport.latestDialogMessage;
import static org.alnotor.emqtrainer.TestSupport.openSelector;
import static org.alnotor.emqtrainer.TestSupport.selectTags;
import static org.alnotor.emqtrainer.TestSupport.startSession;
import static org.alnotor.emqtrainer.TestSupport.startedActivity;
import static org.alnotor.emqtrainer.TestSupport.storeFile;
import static org.alnotor.emqtrainer.TestSupport.tagRow;
import static org.alnotor.emqtrainer.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The selector, stem, navigator, results and image screens, and what a restart keeps, on the sample bank stored as a download leaves it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The preferences file that the selector's check boxes and menu write to; tests read it to see
	 * a setting was kept.
	 */
	private static SharedPreferences prefs() {
		return app().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	}

	/**
	 * Prepare is needed because the enabled and checked states are set there; the menu has to be
	 * rebuilt after state changes, as in the second build further on.
	 */
	private static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void choose(Activity activity, Menu menu, int item) {
		activity.onOptionsItemSelected(menu.findItem(item));
		// Drains the main looper so posted work, such as a dialog the item opens, has run before
		// the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A row reads like "Cardiology 1/2".
	 */
	private static List<String> resultRows(Activity results) {
		TableLayout table = results.findViewById(R.id.table_results);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.textview_results_categoryname)).getText() + " "
					+ ((TextView) row.findViewById(R.id.textview_results_numbercorrect)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.textview_results_numbertotal)).getText());
		}
		return rows;
	}

	@Test
	public void selectorCountsTheFilteredQuestionsAndStartsASession() throws Exception {
		// 101002 is marked attempted and 101004 starred before the selector opens, so the filters
		// below see them.
		app().myEMQAttemptManager.addEMQAttempt("101002");
		app().myEMQStarManager.toggleStarredStateByID("101004");
		EMQSelectorActivity selector = openSelector();

		// The per-tag count ignores attempts and stars: Cardiology has 101001 and 101002.
		assertEquals("(2 EMQs)", ((TextView) tagRow(selector, "Cardiology").findViewById(R.id.selector_textview_number)).getText().toString());
		assertEquals("(0 EMQs Selected)", text(selector, R.id.textview_selected_emqs));
		assertFalse(selector.imageButtonNext.isEnabled());

		selectTags(selector, "Cardiology");
		assertEquals("(2 EMQs Selected)", text(selector, R.id.textview_selected_emqs));
		// Clicking the tag name also toggles selection; under OR, Cardiology plus Year 4 gives 4
		// questions.
		tagRow(selector, "Year 4").findViewById(R.id.selector_textview_tagname).performClick();
		assertEquals("(4 EMQs Selected)", text(selector, R.id.textview_selected_emqs));
		// Position 1 is AND, so only 101002, which is both Cardiology and Year 4, is left. A
		// spinner change arrives through the looper, unlike the check boxes.
		selector.spnOperator.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("(1 EMQs Selected)", text(selector, R.id.textview_selected_emqs));
		selector.spnOperator.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();

		selector.chkExcludePrevious.setChecked(true);
		// The attempted 101002 is dropped, so 4 becomes 3.
		assertEquals("(3 EMQs Selected)", text(selector, R.id.textview_selected_emqs));
		selector.chkStarredOnly.setChecked(true);
		// Of those three, only 101004 is starred.
		assertEquals("(1 EMQs Selected)", text(selector, R.id.textview_selected_emqs));
		assertTrue(prefs().getBoolean("excludePrevious", false) && prefs().getBoolean("starredOnly", false));

		assertTrue(selector.imageButtonNext.isEnabled());
		click(selector, R.id.imagebutton_next);
		EMQStemActivity stem = startedActivity(EMQStemActivity.class).get();
		// The session holds exactly the one filtered question.
		assertEquals(Arrays.asList("101004"), app().myEMQSession.getSessionEMQIDs());
		assertEquals("Question 1 of 1", text(stem, R.id.textview_progress));
	}

	@Test
	public void selectorMenuKeepsItsSettingsAndClearsHistory() throws Exception {
		EMQSelectorActivity selector = openSelector();
		Menu menu = menu(selector);
		// Disabled because no saved-session file exists yet.
		assertFalse(menu.findItem(R.id.menu_resume_session).isEnabled());

		choose(selector, menu, R.id.menu_shuffle_emqs);
		choose(selector, menu, R.id.menu_shuffle_options);
		choose(selector, menu, R.id.menu_correct_as_i_go);
		assertTrue(prefs().getBoolean("shuffleEMQs", false) && prefs().getBoolean("shuffleEMQOptions", false) && prefs().getBoolean("correctAsIGo", false));
		// The setting also reaches the live session, not just the preferences.
		assertTrue(app().myEMQSession.getCorrectAsIGoState());
		// Each choice toggles, so a second shuffle choice turns it off.
		choose(selector, menu, R.id.menu_shuffle_emqs);
		assertFalse(prefs().getBoolean("shuffleEMQs", true));

		for (String name : new String[] { "previoussession.mrsax", "previousattempts.mrsax", "starred.mrsax" }) {
			storeFile(name);
		}
		app().myEMQStarManager.toggleStarredStateByID("101001");
		// Rebuilt so that prepare sees the session file written above.
		menu = menu(selector);
		assertTrue(menu.findItem(R.id.menu_resume_session).isEnabled());
		assertTrue(menu.findItem(R.id.menu_correct_as_i_go).isChecked());

		choose(selector, menu, R.id.menu_clear_history);
		assertTrue(latestDialogMessage().contains("This will remove your collection of starred and previously-attempted EMQs."));
		answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
		for (String name : new String[] { "previoussession.mrsax", "previousattempts.mrsax", "starred.mrsax" }) {
			// All three files are deleted, and the stars held in memory are emptied too.
			assertFalse(name, MyUtilities.isFile(name, app()));
		}
		assertTrue(app().myEMQStarManager.getStarredEMQIDs().isEmpty());

		choose(selector, menu, R.id.menu_exit);
		assertTrue(selector.isFinishing());
	}

	@Test
	public void stemScreenAnswersCorrectsAndNavigatesTheSession() throws Exception {
		// The Cardiology session has two questions, 101001 and 101002.
		EMQStemActivity stem = startSession("Cardiology").get();

		assertEquals("Question 1 of 2", text(stem, R.id.textview_progress));
		assertEquals("Author: Dr A. Patel", text(stem, R.id.textview_author));
		assertEquals("id: #101001", text(stem, R.id.textview_questionID));
		assertTrue(text(stem, R.id.textview_stem).startsWith("A 58-year-old man has had crushing central chest pain"));
		ViewGroup lights = stem.findViewById(R.id.tl);
		assertEquals(5, lights.getChildCount());
		// Options are listed sorted, so Anterior comes first.
		assertEquals("Anterior myocardial infarction", lights.getChildAt(0).getTag());
		// One leading child plus one row per question; shownRows likewise starts at child 1.
		assertEquals(1 + 2, stem.emqnv.getChildCount());

		click(stem, R.id.imagebutton_starredstate);
		assertEquals("EMQ starred!", ShadowToast.getTextOfLatestToast());
		assertTrue(app().myEMQStarManager.getStarredStateByID("101001"));

		chooseOption(stem, "Inferior myocardial infarction");
		click(stem, R.id.imagebutton_correct);
		assertEquals("CORRECT!", text(stem, R.id.textview_answer_state));
		assertTrue(text(stem, R.id.textview_explanation).contains("inferior wall"));

		click(stem, R.id.imagebutton_next);
		assertEquals("id: #101002", text(stem, R.id.textview_questionID));
		// The new, uncorrected question hides the verdict left from the previous one.
		assertEquals(View.GONE, stem.tvAnswerState.getVisibility());
		// Next from the last question wraps to the first, and back from the first wraps to the
		// last.
		click(stem, R.id.imagebutton_next);
		assertEquals("Question 1 of 2", text(stem, R.id.textview_progress));
		click(stem, R.id.imagebutton_back);
		assertEquals("Question 2 of 2", text(stem, R.id.textview_progress));

		chooseOption(stem, "Aspirin");
		click(stem, R.id.imagebutton_correct);
		assertEquals("INCORRECT!", text(stem, R.id.textview_answer_state));
		// A wrong answer's explanation starts by naming the right option.
		assertTrue(text(stem, R.id.textview_explanation).startsWith("The correct answer was: Apixaban"));
		List<String> attempted = app().myEMQAttemptManager.getPreviouslyAttemptedEMQIDs();
		// Sorted because the order the manager returns is not being tested.
		Collections.sort(attempted);
		assertEquals(Arrays.asList("101001", "101002"), attempted);

		// With every question corrected, next opens the results.
		click(stem, R.id.imagebutton_next);
		startedActivity(EMQResultsActivity.class);

		stem.onBackPressed();
		assertEquals("Save Session", shadowOf(latestDialog()).getTitle().toString());
		// Agreeing writes the session file and closes the stem screen.
		answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(MyUtilities.isFile("previoussession.mrsax", app()));
		assertTrue(stem.isFinishing());
	}

	@Test
	public void correctAsIGoCorrectsAnAnsweredQuestionOnNext() throws Exception {
		EMQStemActivity stem = startSession("Cardiology").get();
		Menu menu = menu(stem);
		choose(stem, menu, R.id.menu_correct_as_i_go);
		assertTrue(app().myEMQSession.getCorrectAsIGoState());

		chooseOption(stem, "Pericarditis");
		// With the setting on, next on an answered question corrects it and stays there to show
		// the verdict; a second next moves on.
		click(stem, R.id.imagebutton_next);
		assertEquals("Question 1 of 2", text(stem, R.id.textview_progress));
		assertEquals("INCORRECT!", text(stem, R.id.textview_answer_state));
		// Correcting on next also records the attempt.
		assertEquals(1, app().myEMQAttemptManager.getPreviousAttemptsByID("101001"));
		click(stem, R.id.imagebutton_next);
		assertEquals("Question 2 of 2", text(stem, R.id.textview_progress));
		// An unanswered question is passed over, wrapping to the first.
		click(stem, R.id.imagebutton_next);
		assertEquals("Question 1 of 2", text(stem, R.id.textview_progress));
		// 101002 was skipped unanswered, so it stays uncorrected.
		assertFalse(app().myEMQSession.getIsCorrectedByID("101002"));
	}

	@Test
	public void navigatorListsSearchesAndPicksAQuestion() throws Exception {
		// Year 3 OR Year 4 covers all six questions.
		ActivityController<EMQStemActivity> controller = startSession("Year 3", "Year 4");
		EMQStemActivity stem = controller.get();
		chooseOption(stem, "Inferior myocardial infarction");
		click(stem, R.id.imagebutton_correct);
		click(stem, R.id.imagebutton_navigation);
		EMQNavigatorActivity navigator = startedActivity(EMQNavigatorActivity.class).get();

		assertEquals("Attempted: 1/6", text(navigator, R.id.textview_attempted));
		// The score counts corrected questions only, so one right answer gives 1/1 = 100.0%.
		assertEquals("Score: 1/1 = 100.0%", text(navigator, R.id.textview_score));
		// Child 0 is the leading view; child 1 is the first question's row.
		View first = navigator.emqnv.getChildAt(1);
		assertEquals("Year 3, Cardiology", ((TextView) first.findViewById(R.id.textview_tags)).getText().toString());
		assertEquals("id: #101001", ((TextView) first.findViewById(R.id.textview_questionID)).getText().toString());

		// Matching ignores case and looks at the question text as well as tags: "pharmacology"
		// finds the three Pharmacology questions.
		assertEquals(Arrays.asList("101002"), search(navigator, "apixaban"));
		assertEquals(Arrays.asList("101003"), search(navigator, "LIFTING WEIGHTS"));
		assertEquals(Arrays.asList("101002", "101005", "101006"), search(navigator, "pharmacology"));
		assertEquals(Arrays.asList(), search(navigator, "no such text"));
		// An empty result shows the no-results view, and clearing the search hides it again.
		assertEquals(View.VISIBLE, navigator.emqnv.noResults.getVisibility());

		click(navigator, R.id.imagebutton_search_clear);
		assertEquals("", navigator.txtSearch.getText().toString());
		assertEquals(View.GONE, navigator.emqnv.noResults.getVisibility());
		assertEquals(6, shownRows(navigator).size());

		// Child 4 is the fourth question, 101004. Opening it closes the navigator, and the stem
		// shows it when it resumes.
		navigator.emqnv.getChildAt(4).findViewById(R.id.imagebutton_open).performClick();
		assertTrue(navigator.isFinishing());
		controller.pause().resume();
		assertEquals("id: #101004", text(stem, R.id.textview_questionID));
	}

	/**
	 * Sends the keyboard's search action, waits for the view's search thread to end, then drains
	 * the main looper so the results posted back are applied before the rows are read.
	 */
	private static List<String> search(EMQNavigatorActivity navigator, String words) throws InterruptedException {
		EditText box = navigator.txtSearch;
		box.setText(words);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> !((Thread) navigator.emqnv.activeSearchThread).isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		return shownRows(navigator);
	}

	private static List<String> shownRows(EMQNavigatorActivity navigator) {
		List<String> ids = new ArrayList<String>();
		// Search results are shown by visibility, and each row's tag holds its question id.
		for (int i = 1; i < navigator.emqnv.getChildCount(); i++) {
			View row = navigator.emqnv.getChildAt(i);
			if (row.getVisibility() == View.VISIBLE) {
				ids.add(row.getTag().toString());
			}
		}
		return ids;
	}

	@Test
	public void resultsShowTheOverallScoreAndARowPerTag() throws Exception {
		EMQStemActivity stem = startSession("Cardiology").get();
		chooseOption(stem, "Inferior myocardial infarction");
		// Next with correct-as-i-go off moves on without correcting 101001.
		click(stem, R.id.imagebutton_next);
		chooseOption(stem, "Digoxin");
		click(stem, R.id.imagebutton_correct);
		// A second press on the corrected 101002 opens the results, and 101001 is scored there
		// even though it was only answered.
		click(stem, R.id.imagebutton_correct);
		EMQResultsActivity results = startedActivity(EMQResultsActivity.class).get();

		assertEquals("Overall Score: 1/2 = 50.0%", text(results, R.id.textview_score));
		// 101001 is Year 3 and Cardiology; 101002 is Year 4, Cardiology and Pharmacology. Rows are
		// sorted by name.
		assertEquals(Arrays.asList("Cardiology 1/2", "Pharmacology 0/1", "Year 3 1/1", "Year 4 0/1"), resultRows(results));
		TableLayout table = results.findViewById(R.id.table_results);
		// Row 1 is Pharmacology at 0/1 and is red; row 2 is Year 3 at 1/1 and is green.
		assertEquals(results.getResources().getColor(R.color.color_results_red), ((ColorDrawable) table.getChildAt(1).getBackground()).getColor());
		assertEquals(results.getResources().getColor(R.color.color_results_green), ((ColorDrawable) table.getChildAt(2).getBackground()).getColor());
		click(results, R.id.imagebutton_back);
		assertTrue(results.isFinishing());
	}

	@Test
	public void imageButtonsOpenTheQuestionsImageFullScreen() throws Exception {
		EMQStemActivity stem = startSession("Cardiology").get();
		// 101001 has an image, so the inline view shows and the button is enabled.
		assertEquals(View.VISIBLE, stem.findViewById(R.id.show_image).getVisibility());
		assertTrue(stem.findViewById(R.id.imagebutton_showimage).isEnabled());

		for (int button : new int[] { R.id.imagebutton_showimage, R.id.show_image }) {
			click(stem, button);
			ImageDisplayActivity display = startedActivity(ImageDisplayActivity.class).get();
			ImageView image = display.findViewById(R.id.touchimageview);
			assertTrue(image instanceof TouchImageView);
			// 240 is the intrinsic width of the sample question's image, so this is that image and
			// not a placeholder.
			assertEquals(240, image.getDrawable().getIntrinsicWidth());
			click(display, R.id.imagebutton_finish);
			assertTrue(display.isFinishing());
		}

		click(stem, R.id.imagebutton_next);
		// 101002 has no image, so the inline view is hidden and the button disabled.
		assertEquals(View.GONE, stem.findViewById(R.id.show_image).getVisibility());
		assertFalse(stem.findViewById(R.id.imagebutton_showimage).isEnabled());
	}

	@Test
	public void attemptsStarsAndASavedSessionOutliveARestart() throws Exception {
		ActivityController<EMQStemActivity> controller = startSession("Cardiology");
		EMQStemActivity stem = controller.get();
		click(stem, R.id.imagebutton_starredstate);
		chooseOption(stem, "Inferior myocardial infarction");
		click(stem, R.id.imagebutton_correct);
		click(stem, R.id.imagebutton_next);
		chooseOption(stem, "Apixaban");
		// The answer is chosen but not corrected before saving, so the saved session must keep the
		// selection.
		stem.onBackPressed();
		answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
		controller.pause().stop().destroy();

		// A restart: new objects read the same files.
		app().myEMQAttemptManager = new EMQAttemptManager();
		app().myEMQStarManager = new EMQStarManager();
		app().myEMQSession = new EMQSession();
		// Reaching the selector again through the splash screen makes the new managers read the
		// stored files.
		EMQSelectorActivity selector = enterSelector(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
		selectTags(selector, "Cardiology");
		selector.chkExcludePrevious.setChecked(true);
		// 101001 was attempted, so excluding previous ones leaves 101002.
		assertEquals("(1 EMQs Selected)", text(selector, R.id.textview_selected_emqs));
		selector.chkExcludePrevious.setChecked(false);
		selector.chkStarredOnly.setChecked(true);
		// Only 101001 was starred.
		assertEquals("(1 EMQs Selected)", text(selector, R.id.textview_selected_emqs));
		assertEquals(Arrays.asList("101001"), app().myEMQStarManager.getStarredEMQIDs());
		assertEquals(Arrays.asList("101001"), app().myEMQAttemptManager.getPreviouslyAttemptedEMQIDs());

		Menu menu = menu(selector);
		assertTrue(menu.findItem(R.id.menu_resume_session).isEnabled());
		choose(selector, menu, R.id.menu_resume_session);
		EMQStemActivity resumed = startedActivity(EMQStemActivity.class).get();
		// Resuming returns to the question where the session was saved, with its selection intact.
		assertEquals("Question 2 of 2", text(resumed, R.id.textview_progress));
		assertEquals("Apixaban", app().myEMQSession.getTrafficLightStateByID("101002").getSelectedTrafficLightString());

		// The first press corrects 101002 (Apixaban is right), and the second opens the results at
		// 2/2.
		click(resumed, R.id.imagebutton_correct);
		click(resumed, R.id.imagebutton_correct);
		EMQResultsActivity results = startedActivity(EMQResultsActivity.class).get();
		assertEquals("Overall Score: 2/2 = 100.0%", text(results, R.id.textview_score));
		assertEquals(Arrays.asList("Cardiology 2/2", "Pharmacology 1/1", "Year 3 1/1", "Year 4 1/1"), resultRows(results));
	}
}
