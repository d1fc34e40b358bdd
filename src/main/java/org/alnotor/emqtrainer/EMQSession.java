package org.alnotor.emqtrainer;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * One question session: the question order plus per-question state maps keyed by ID. It is
 * Serializable so it can be written to and restored from "previoussession.mrsax".
 */
public class EMQSession implements Serializable {
	
	// The order of the questions in the session
	private ArrayList<String> sessionEMQIDs = new ArrayList<String>();

	public String getActiveEMQID() {
		// Throws IndexOutOfBoundsException if the session is empty or activeEMQIndex is -1.
		return sessionEMQIDs.get(activeEMQIndex);
	}

	public int getActiveEMQIndex() {
		return activeEMQIndex;
	}

	public boolean getCorrectAsIGoState() {
		return correctAsIGo;
	}

	public EMQ getEMQByID(String questionID) {
		return sessionEMQs.get(questionID);
	}

	public HashMap<String, TrafficLightState> getEmqTrafficLightState() {
		return emqTrafficLightState;
	}

	public ArrayList<String> getFinalSelectedTags() {
		return finalSelectedTags;
	}

	public boolean getIsCorrectedByID(String id) {
		// Unboxes the stored Boolean, so an ID that was never loaded throws NullPointerException
		// instead of returning false.
		return sessionEMQCorrectedStates.get(id);
	}

	public String getProgressString() {
		// The index is zero-based, so index 0 of 10 questions gives "Question 1 of 10".
		return "Question " + String.valueOf(activeEMQIndex + 1) + " of " + String.valueOf(sessionEMQIDs.size());
	}

	public boolean getResultsActivityShown() {
		return resultsActivityShown;
	}

	public HashMap<String, Boolean> getSessionEMQCorrectedStates() {
		return sessionEMQCorrectedStates;
	}

	public ArrayList<String> getSessionEMQIDs() {
		return sessionEMQIDs;
	}

	
	public boolean getSessionEMQIsCorrectByID(String id) {
		return sessionEMQIsCorrect.get(id);
	}
	
	public HashMap<String, Boolean> getSessionEMQIsCorrect() {
		return sessionEMQIsCorrect;
	}

	public HashMap<String, EMQ> getSessionEMQs() {
		return sessionEMQs;
	}	

	public HashMap<String, Boolean> getSessionEMQAttemptedStates() {
		return sessionEMQAttemptedStates;
	}

	public int getSessionScore() {
		return countScore;
	}

	public int getSessionCorrectedCount() {
		return countCorrected;
	}
	
	public boolean getShuffleEMQOptions() {
		return shuffleEMQOptions;
	}

	public HashMap<String, QuestionTag> getSessionTags() {
		return sessionTags;
	}
	
	public TrafficLightState getTrafficLightStateByID(String id) {
		return emqTrafficLightState.get(id);
	}

	public boolean isSessionComplete() {
		// An empty session counts as complete because 0 == 0.
		return countCorrected == getSessionEMQIDs().size();
	}
	
	public void setActiveEMQByID(String id) {
		// indexOf gives -1 for an ID not in the session, and getActiveEMQID then throws.
		activeEMQIndex = sessionEMQIDs.indexOf(id);		
	}
	
	public void setShuffleEMQOptions(boolean shuffleEMQOptions) {
		this.shuffleEMQOptions = shuffleEMQOptions;		
	}
	
	public void setCorrecAsIGoState(boolean correctAsIGo) {
		this.correctAsIGo = correctAsIGo;		
	}
	
	public void setFinalSelectedTags(ArrayList<String> tags) {
		// Copies into the existing list rather than keeping the caller's list. A null argument
		// just empties it.
		this.finalSelectedTags.clear();
		if (tags != null) {
			this.finalSelectedTags.addAll(tags);
		}
	}

	public void setResultsActivityShown(boolean resultsActivityShown) {
		this.resultsActivityShown = resultsActivityShown;
	}

	public void setTrafficLightStateByID(String id, TrafficLightState trafficLightState) {
		emqTrafficLightState.put(id, trafficLightState);
		// Hack: Changes the attempted state to true if one of the options in the traffic light state is set to green (1)
		if (trafficLightState.TrafficLightOptions.values().contains(TrafficLightsView.TL_CHECKED_STATE_SELECTED)) {
			sessionEMQAttemptedStates.put(id, true);
		} else {
			sessionEMQAttemptedStates.put(id, false);
		}
	}
	
	public void setSessionEMQAttemptedStates(String id, boolean attemptedState) {
		this.sessionEMQAttemptedStates.put(id, attemptedState);
	}
	
	// The current question attempt states (all false after being loaded)
	private HashMap<String, Boolean> sessionEMQAttemptedStates = new HashMap<String, Boolean>(); // Map of question attempted states
	private HashMap<String, Boolean> sessionEMQCorrectedStates = new HashMap<String, Boolean>(); // Map of question corrected states
	private HashMap<String, Boolean> sessionEMQIsCorrect = new HashMap<String, Boolean>(); // Map of whether each corrected question was answered correctly
	
	private HashMap<String, TrafficLightState> emqTrafficLightState = new HashMap<String, TrafficLightState>(); // Map of question traffic light states
	
	// The questions in the session
	private HashMap<String, EMQ> sessionEMQs = new HashMap<String, EMQ>(); // Map of EMQs in the session by ID
	// Per-tag counts of corrected and correctly answered questions
	private HashMap<String, QuestionTag> sessionTags = new HashMap<String, QuestionTag>();

	private ArrayList<String> finalSelectedTags = new ArrayList<String>();
	// Correct as I go state
	private boolean correctAsIGo;

	private boolean shuffleEMQOptions;

	// The zero-indexed position in the array of questions
	private int activeEMQIndex;

	// The current session score
	private int countScore = 0;
	// The number of questions currently corrected in the session
	private int countCorrected = 0;
	private boolean resultsActivityShown = false;

	// Loads the session of EMQs from their XML files
	public void loadEMQsByID(
			ArrayList<String> questionIDs, 
			Context context,
			boolean shuffleEMQOrder) {
		
		// The caller's list is kept, not copied, so the shuffle or sort below reorders it and
		// newSession later empties it.
		sessionEMQIDs = questionIDs;
		
		for (String id : questionIDs) {
			// Each question is read from "<id>.xml".
			EMQ myEMQ = new EMQ(id);		
			myEMQ.createEMQFromXML(
					MyUtilities.getStringFromFile(
							id + ".xml", 
							context
							)
					);
			sessionEMQs.put(id, myEMQ);
			// Add the current question's traffic light states to the map, all options unselected (0)
			TrafficLightState tlStates = new TrafficLightState();
			// One entry per option, all 0, so getSelectedTrafficLightString returns null until an
			// option is set to 1.
			for (String option : myEMQ.options) {
				tlStates.TrafficLightOptions.put(option, TrafficLightsView.TL_CHECKED_STATE_UNSELECTED);
			}
			emqTrafficLightState.put(id, tlStates);
			
			// Add the current question's attempted states to the map
			sessionEMQAttemptedStates.put(id, false);

			// Add the current question's corrected states to the map
			sessionEMQCorrectedStates.put(id, false);
			
		}
		
		// Only the ID list is reordered. The maps are keyed by ID and are unaffected.
		if (shuffleEMQOrder) {
			Collections.shuffle(sessionEMQIDs);
		} else {
			Collections.sort(sessionEMQIDs);
		}
		
		activeEMQIndex = 0;	
		
	}

	// Navigation methods
	public void previous() {
		// Move to the previous question or to the last if it's currently the first one
		if (activeEMQIndex > 0) {
			activeEMQIndex--;
		} else {
			// Wraps to the last question. On an empty session this sets -1.
			activeEMQIndex = sessionEMQIDs.size() - 1;
		}
	}

	/**
	 * With correct-as-I-go on, the first press on an attempted question corrects and commits it
	 * instead of moving. The commit resets its attempted flag, so the next press falls into the
	 * unattempted branch and advances.
	 */
	public void next(MyApplication appState) {
		// If the correct as I go setting is turned off
		if (correctAsIGo == false) {
			// Move to the next question or to the first if it's currently the last one
			if (activeEMQIndex < sessionEMQIDs.size() - 1) {
				activeEMQIndex++;
			} else {
				activeEMQIndex = 0;
			}
			
		// If the correct as I go setting is turned on
		} else {
			// And if the current question has been answered
			if (sessionEMQAttemptedStates.get(getActiveEMQID()) == true) {
				// And if the current question has been corrected
				if (getIsCorrectedByID(getActiveEMQID()) == true) {
					// Move to the next question or to the first if it's currently the last one
					if (activeEMQIndex < sessionEMQIDs.size() - 1) {
						activeEMQIndex++;
					} else {
						activeEMQIndex = 0;
					}
				} else {
					// Otherwise if the current question hasn't been corrected
					// Correct the current question
					correctEMQByID(getActiveEMQID());
					// Commit the attempted questions to the EMQ attempt manager
					commitEMQAttempts(appState);
				}
			} else {
				// Otherwise if the current question has not been answered
				// Move to the next question or to the first if it's currently the last one
				if (activeEMQIndex < sessionEMQIDs.size() - 1) {
					activeEMQIndex++;
				} else {
					activeEMQIndex = 0;
				}
			}
		}
	}

	public void correctEMQs() {
		// Only attempted, uncorrected questions are scored, so calling this again never counts a
		// question twice.
		for (String id : sessionEMQAttemptedStates.keySet()) {
			correctEMQByID(id);
		}
	}

	// Correct an individual EMQ by id
	private void correctEMQByID(String id) {
		// If the EMQ has been attempted but not corrected
		if (sessionEMQAttemptedStates.get(id) == true && 
				sessionEMQCorrectedStates.get(id) == false) {
			// Mark the question as corrected
			sessionEMQCorrectedStates.put(id, true);
			// Increment the number of questions corrected in the session
			countCorrected += 1;
			// If the correct answer matches the user's selected option
			if (getEMQByID(id).correctAns.equals(getEmqTrafficLightState().get(id).getSelectedTrafficLightString())) {
				// Mark as a successful attempt
				sessionEMQIsCorrect.put(id, true);
				// Increment the session score
				countScore += 1;
				// Increment the counters for questions with specific tags
				for (String tag : getEMQByID(id).tags) {
					// A tag's counter is created on first use; a correct answer raises both total
					// and correct.
					if (sessionTags.containsKey(tag)) {
						sessionTags.get(tag).intTotal += 1;
						sessionTags.get(tag).intCorrect += 1;
					} else {
						sessionTags.put(tag, new QuestionTag());
						sessionTags.get(tag).intTotal += 1;
						sessionTags.get(tag).intCorrect += 1;					
					}
				}
			} else {
				// Otherwise if the options don't match
				// Mark as an unsuccessful attempt
				sessionEMQIsCorrect.put(id, false);
				// Increment the counters for questions with specific tags
				for (String tag : getEMQByID(id).tags) {
					// A wrong answer raises only the tag's total.
					if (sessionTags.containsKey(tag)) {
						sessionTags.get(tag).intTotal += 1;
					} else {
						sessionTags.put(tag, new QuestionTag());
						sessionTags.get(tag).intTotal += 1;
					}
				}				
			}
		}
	}

	// Commits the emq attempts to the attempt manager
	public void commitEMQAttempts(MyApplication appState) {
		// Run through the attempted states
		for (String id : sessionEMQAttemptedStates.keySet()) {
			// If the current question has been attempted
			if (sessionEMQAttemptedStates.get(id)) { 
				// Add the attempt the attempt manager
				appState.myEMQAttemptManager.addEMQAttempt(id);
							
				// Set the attempted value back to false to prevent
				// duplicate attempts from being added if the results
				// screen is shown again before a new attempt is logged
				sessionEMQAttemptedStates.put(id, false);
			}			
		}
		// Saved even when no question was attempted in this pass.
		appState.myEMQAttemptManager.saveToDisk(appState.getApplicationContext());			
	}

	/**
	 * Writes the whole session, including the loaded EMQ objects.
	 */
	public void saveSessionToDisk(Context context) {
		MyUtilities.serializeObjectToFile(
				this,
				"previoussession.mrsax", 
				context);
	}
	
	public void loadSessionFromDisk(Context context) {
		
		// With no saved file this session is left unchanged.
		if (MyUtilities.isFile("previoussession.mrsax", context)) {
			
			EMQSession mySession = (EMQSession) MyUtilities.getSerializedObject(
					"previoussession.mrsax", 
					context
					);
			
			// Fields are copied one by one into this instance, so references other code holds to
			// this object stay valid.
			this.activeEMQIndex = mySession.getActiveEMQIndex();

			this.sessionEMQIDs = mySession.getSessionEMQIDs();
			this.sessionEMQs = mySession.getSessionEMQs();
			
			this.sessionEMQAttemptedStates = mySession.getSessionEMQAttemptedStates();
			this.sessionEMQCorrectedStates = mySession.getSessionEMQCorrectedStates();
			this.sessionEMQIsCorrect = mySession.getSessionEMQIsCorrect();
			this.sessionTags = mySession.getSessionTags();

			this.finalSelectedTags = mySession.getFinalSelectedTags();

			this.emqTrafficLightState = mySession.getEmqTrafficLightState();
			
			this.correctAsIGo = mySession.getCorrectAsIGoState();
			this.shuffleEMQOptions = mySession.getShuffleEMQOptions();
			
			this.countScore = mySession.getSessionScore();			
			this.countCorrected = mySession.getSessionCorrectedCount();			
			this.resultsActivityShown = mySession.getResultsActivityShown();
		}		
	}
	
	// Starts a new session
	public void newSession() {
		
		// Settings (correctAsIGo, shuffleEMQOptions) and activeEMQIndex are kept. loadEMQsByID
		// resets the index.
		this.sessionEMQIDs.clear();		
		this.finalSelectedTags.clear();
		
		this.sessionEMQs.clear();
		
		this.sessionEMQAttemptedStates.clear();
		this.sessionEMQCorrectedStates.clear();
		this.sessionEMQIsCorrect.clear();
		this.sessionTags.clear();
		this.finalSelectedTags.clear();
		
		this.countScore = 0;			
		this.countCorrected = 0;					
		this.resultsActivityShown = false;
	}

	/**
	 * Per-tag counters. The private constructor still lets EMQSession create instances, because it
	 * is the enclosing class.
	 */
	static public class QuestionTag implements Serializable {
		Integer intTotal = 0;
		Integer intCorrect = 0;

		private QuestionTag() {}
	}

	/**
	 * Maps each option text to its state: 0 is unselected and 1 is green.
	 */
	static public class TrafficLightState implements Serializable {

		public HashMap<String, Integer> TrafficLightOptions = new HashMap<String, Integer>();

		// Returns the option set to green (1), or null if none is
		public String getSelectedTrafficLightString() {

			String memberString = null;

			for (String member : TrafficLightOptions.keySet()) {
				// If several options are 1, the one returned depends on HashMap iteration order.
				if (TrafficLightOptions.get(member) == TrafficLightsView.TL_CHECKED_STATE_SELECTED) {
					memberString = member;
				}
			}

			return memberString;
		}
	}

}
