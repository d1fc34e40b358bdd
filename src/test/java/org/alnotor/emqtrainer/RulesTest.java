/*
 * Checks the model rules directly: EMQIndex parsing and filtering on db_emq.xml, EMQ parsing of
 * single question files, and EMQSession scoring on a bank that storeBank writes into app storage.
 * It also drives TrafficLightsView by clicking its child views and checks which network state
 * MyUtilities reports. Files are read from BANK as UTF-8 strings because the parsers take XML
 * text.
 */
package org.alnotor.emqtrainer;

import static org.alnotor.emqtrainer.TestSupport.BANK;
import static org.alnotor.emqtrainer.TestSupport.app;
import static org.alnotor.emqtrainer.TestSupport.network;
import static org.alnotor.emqtrainer.TestSupport.storeBank;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the screens rest on: parsing, tag filters, session scoring, traffic lights. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Reads the whole file at once; the generate and create methods below parse a String, not a
	 * stream.
	 */
	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(BANK, name).toPath()), "UTF-8");
	}

	private static EMQIndex sampleIndex() throws Exception {
		EMQIndex index = new EMQIndex();
		index.generateIndexFromXml(read("db_emq.xml"));
		return index;
	}

	@Test
	public void indexKeepsYearOrderSortsTopicsAndCountsTags() throws Exception {
		EMQIndex index = sampleIndex();

		// Years keep their index-file order, while topics come back sorted alphabetically.
		assertEquals(Arrays.asList("Year 3", "Year 4"), index.getTagListYears());
		assertEquals(Arrays.asList("Cardiology", "Neurology", "Pharmacology", "Respiratory"), index.getTagListTopics());
		assertEquals(3, index.getNumberOfQuestionsForTag("Pharmacology"));
		assertEquals(Arrays.asList("101001", "101002", "101003", "101004", "101005", "101006"), index.getEmqQuestionIDs());
		// Entry 1 is 101002; its tags keep file order, with the year first.
		assertEquals(Arrays.asList("Year 4", "Cardiology", "Pharmacology"), index.getEmqIndexEntries().get(1).tags);

		// Parsing again after a clear counts afresh.
		index.clearEMQIndex();
		index.generateIndexFromXml(read("db_emq.xml"));
		// Three, not six, so the counts from the first parse were dropped by the clear.
		assertEquals(3, index.getNumberOfQuestionsForTag("Pharmacology"));
		assertEquals(6, index.getEmqQuestionIDs().size());
	}

	@Test
	public void filtersTakeEachQuestionOnceAndApplyAttemptsAndStars() throws Exception {
		EMQIndex index = sampleIndex();
		ArrayList<String> none = new ArrayList<String>();
		// With no tags selected the result is empty, not the whole bank.
		assertTrue(index.getFilteredEMQIDs("OR", index.getSelectedTags(), false, none, false, none).isEmpty());

		index.addSelectedTag("Pharmacology");
		index.addSelectedTag("Neurology");
		// Neurology is added twice, yet the removal below leaves no Neurology match, so the
		// duplicate does not survive.
		index.addSelectedTag("Neurology");
		// OR is the union, Pharmacology {101002, 101005, 101006} plus Neurology {101003, 101006},
		// with 101006 listed once, in bank order.
		assertEquals(Arrays.asList("101002", "101003", "101005", "101006"), index.getFilteredEMQIDs("OR", index.getSelectedTags(), false, none, false, none));
		// AND keeps only 101006, the one question carrying both tags.
		assertEquals(Arrays.asList("101006"), index.getFilteredEMQIDs("AND", index.getSelectedTags(), false, none, false, none));

		ArrayList<String> attempted = new ArrayList<String>(Arrays.asList("101003", "101005"));
		ArrayList<String> starred = new ArrayList<String>(Arrays.asList("101005", "101006", "101001"));
		// With both flags on, dropping attempted {101003, 101005} from the four leaves {101002,
		// 101006}, and keeping starred ones leaves 101006.
		assertEquals(Arrays.asList("101006"), index.getFilteredEMQIDs("OR", index.getSelectedTags(), true, attempted, true, starred));

		index.removeSelectedTag("Neurology");
		// Only Pharmacology's three questions remain.
		assertEquals(Arrays.asList("101002", "101005", "101006"), index.getFilteredEMQIDs("OR", index.getSelectedTags(), false, none, false, none));
		// The tags passed in are filtered on, not the stored selection.
		assertEquals(Arrays.asList("101003", "101006"), index.getFilteredEMQIDs("OR", new ArrayList<String>(Arrays.asList("Neurology")), false, none, false, none));
	}

	@Test
	public void questionParsingStripsMarkupWrappersAndReadsTheImageFlag() throws Exception {
		EMQ emq = new EMQ();
		emq.createEMQFromXML(read("101001.xml"));

		assertEquals("101001", emq.questionID);
		assertEquals("Dr A. Patel", emq.author);
		assertEquals(Arrays.asList("Year 3", "Cardiology"), emq.tags);
		assertEquals(5, emq.options.size());
		assertEquals("Inferior myocardial infarction", emq.correctAns);
		assertTrue(emq.stem.startsWith("A 58-year-old man") && emq.stem.endsWith("diagnosis?"));
		assertFalse(emq.stem.contains("CDATA") || emq.stem.contains("\n") || emq.explanation.contains("]]>"));
		assertTrue(emq.containsImage);

		// The same EMQ is parsed again, so the flag is overwritten; a capitalised True reads as
		// false.
		emq.createEMQFromXML(read("101002.xml").replace("<containsImage>false", "<containsImage>True"));
		assertFalse(emq.containsImage);
	}

	/**
	 * Every option of the question starts unselected except the named one, which is selected; a
	 * name that is not an option leaves all of them unselected.
	 */
	private static EMQSession.TrafficLightState choice(EMQSession session, String id, String option) {
		EMQSession.TrafficLightState state = new EMQSession.TrafficLightState();
		for (String each : session.getEMQByID(id).options) {
			state.TrafficLightOptions.put(each, each.equals(option) ? TrafficLightsView.TL_CHECKED_STATE_SELECTED : TrafficLightsView.TL_CHECKED_STATE_UNSELECTED);
		}
		return state;
	}

	@Test
	public void sessionScoresOnlyAttemptedQuestionsAndEachOnce() throws Exception {
		storeBank();
		EMQSession session = new EMQSession();
		// With false as the last argument, the session lists ids in ascending order, not the order
		// given.
		session.loadEMQsByID(new ArrayList<String>(Arrays.asList("101003", "101001", "101002")), app(), false);
		assertEquals(Arrays.asList("101001", "101002", "101003"), session.getSessionEMQIDs());

		session.setTrafficLightStateByID("101001", choice(session, "101001", "Inferior myocardial infarction"));
		session.setTrafficLightStateByID("101002", choice(session, "101002", "Aspirin"));
		// Correcting twice, with a commit in between, must not count 101001 or 101002 twice;
		// 101003 has no selection and stays uncorrected.
		session.correctEMQs();
		session.commitEMQAttempts(app());
		session.correctEMQs();

		assertEquals(2, session.getSessionCorrectedCount());
		assertEquals(1, session.getSessionScore());
		assertFalse(session.getIsCorrectedByID("101003"));
		assertFalse(session.isSessionComplete());
		EMQSession.QuestionTag cardiology = session.getSessionTags().get("Cardiology");
		// 101001 is right and 101002 is wrong (Aspirin rather than Apixaban), and both are
		// Cardiology, so the count is 1 of 2.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(cardiology.intCorrect, cardiology.intTotal));
		// One attempt is recorded despite the two correct passes.
		assertEquals(1, app().myEMQAttemptManager.getPreviousAttemptsByID("101002"));
	}

	@Test
	public void trafficLightsSelectOneOptionAndCycleTheHelperButton() {
		TrafficLightsView lights = new TrafficLightsView(app());
		List<EMQSession.TrafficLightState> heard = new ArrayList<EMQSession.TrafficLightState>();
		// Every state change the view reports is kept, so the last entry is the current state.
		lights.setTrafficLightStateChangedListener(heard::add);
		EMQSession.TrafficLightState start = new EMQSession.TrafficLightState();
		// Options are added as B, A, C, but the rows come out sorted, A first.
		for (String option : new String[] { "B", "A", "C" }) {
			start.TrafficLightOptions.put(option, TrafficLightsView.TL_CHECKED_STATE_UNSELECTED);
		}
		lights.createTrafficLightsFromTrafficLightState(start, false);
		ViewGroup rowA = (ViewGroup) lights.getChildAt(0);
		ViewGroup rowB = (ViewGroup) lights.getChildAt(1);
		assertEquals("A", rowA.getTag());

		((ViewGroup) rowA.getChildAt(1)).getChildAt(0).performClick();
		assertEquals("A", lights.getSelectedTrafficLight());
		rowB.getChildAt(0).performClick();
		assertEquals("B", lights.getSelectedTrafficLight());
		// Selecting B sets A back to unselected, so at most one option is selected.
		assertEquals(Integer.valueOf(TrafficLightsView.TL_CHECKED_STATE_UNSELECTED), heard.get(heard.size() - 1).TrafficLightOptions.get("A"));

		List<Integer> cycle = new ArrayList<Integer>();
		for (int i = 0; i < 4; i++) {
			// Row child 2 moves B from selected to eliminated, then to unsure, then to unselected,
			// then back to eliminated.
			rowB.getChildAt(2).performClick();
			cycle.add(heard.get(heard.size() - 1).TrafficLightOptions.get("B"));
		}
		assertEquals(Arrays.asList(TrafficLightsView.TL_CHECKED_STATE_ELIMINATED, TrafficLightsView.TL_CHECKED_STATE_UNSURE,
				TrafficLightsView.TL_CHECKED_STATE_UNSELECTED, TrafficLightsView.TL_CHECKED_STATE_ELIMINATED), cycle);
		// B ended eliminated, so no option is selected.
		assertNull(lights.getSelectedTrafficLight());

		lights.disable();
		int before = heard.size();
		// Once disabled, a click changes nothing and reaches no listener.
		rowA.getChildAt(0).performClick();
		assertNull(lights.getSelectedTrafficLight());
		assertEquals(before, heard.size());
	}

	@Test
	public void wifiWinsWhenBothNetworksAreConnected() {
		network(true, true);
		// With both networks connected, Wi-Fi is the state reported.
		assertEquals(MyUtilities.NET_CONNECTED_WIFI, MyUtilities.getNetworkState(app()));
	}
}
