package org.alnotor.emqtrainer;

import android.app.Application;

/**
 * Holds the app-wide index, session, attempts and stars, so all activities share one instance of
 * each.
 */
public class MyApplication extends Application {
	public static final Integer EMPTY = -1;

	public EMQIndex myEMQIndex = new EMQIndex(); // master EMQ index available to all classes
	public EMQSession myEMQSession = new EMQSession();
	public EMQAttemptManager myEMQAttemptManager = new EMQAttemptManager();
	public EMQStarManager myEMQStarManager = new EMQStarManager();
	
	
	public void populateEMQIndex() // populates the master EMQ index from XML
	{
		myEMQIndex.clearEMQIndex();
		// The index is cleared before it is rebuilt, so calling this again replaces the entries.
		myEMQIndex.generateIndexFromXml(MyUtilities.getStringFromFile("db_emq.xml", this));
	}


}
