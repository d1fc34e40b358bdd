/*
 * Tracks which question IDs are starred in a map of ID to flag, which is kept on disk as a
 * serialized map in "starred.mrsax"; loading replaces the map only when that file exists.
 */
package org.alnotor.emqtrainer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EMQStarManager {

	public boolean dataLoadedFromDisk = false;

	private HashMap<String, Boolean> starredByID = new HashMap<String, Boolean>(); 

	public void loadFromDisk(Context context) {
		
		if (MyUtilities.isFile("starred.mrsax", context)) {

			// The stored map replaces the current one outright, discarding any stars set before
			// loading.
			starredByID = (HashMap<String, Boolean>) MyUtilities.getSerializedObject(
					"starred.mrsax", 
					context);
		}

		dataLoadedFromDisk = true;	
	}

	public void saveToDisk(Context context) {
		MyUtilities.serializeObjectToFile(
					this.starredByID,
					"starred.mrsax", 
					context);		
	}
	
	public void clearPreviouslyStarred() {
		starredByID.clear();
		// Clearing also resets the loaded flag, not only the stars.
		dataLoadedFromDisk = false;
	}

	public ArrayList<String> getStarredEMQIDs() {
		
		ArrayList<String> myIDs = new ArrayList<String>();
		
		for (Map.Entry<String, Boolean> emqStarredState : starredByID.entrySet()) {
			// IDs toggled back off stay in the map as false and are skipped here.
			if (emqStarredState.getValue() == true) {
				myIDs.add(emqStarredState.getKey());
			}
		}
		
		return myIDs;
	}

	public boolean getStarredStateByID(String id) {		
		// IDs never toggled count as unstarred, so the first toggle stars them.
		return starredByID.get(id) != null ? starredByID.get(id) : false;
	}

	public void toggleStarredStateByID(String id) {		
		starredByID.put(id, !getStarredStateByID(id));
	}

}
