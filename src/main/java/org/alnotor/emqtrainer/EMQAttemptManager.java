/*
 * Counts how many times each question ID has been attempted, using an in-memory map. The map is
 * stored with Java serialization in a file named previousattempts.mrsax. loadFromDisk replaces the
 * map when that file exists and marks the data as loaded. clearPreviousAttempts empties the map
 * and resets that mark.
 */
package org.alnotor.emqtrainer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EMQAttemptManager
{
	//Variable declarations
	private HashMap<String, Integer> attemptsByID;
	public boolean dataLoadedFromDisk = false;
	
	//Constructor
	public EMQAttemptManager()
	{
		this.attemptsByID = new HashMap<String, Integer>();
	}
	
	public void addEMQAttempt(String emqID)
	{
		// The first attempt stores 1 and each later attempt adds 1, giving 1, 2, 3 and so on.
		if (this.attemptsByID.containsKey(emqID))
		{
			Integer currentValue = this.attemptsByID.get(emqID);
			this.attemptsByID.put(emqID, currentValue.intValue() + 1);
		}
		else
		{
			this.attemptsByID.put(emqID, 1);
		}

		Log.v("EMQTrainer", "EMQAttemptManager: id - " + emqID + "; Number of attempts - " + String.valueOf(this.attemptsByID.get(emqID)));
	}
	
	public ArrayList <String> getPreviouslyAttemptedEMQIDs()
	{
		ArrayList <String> result = new ArrayList<String>();
		
		Iterator<Map.Entry<String, Integer>> iterator = this.attemptsByID.entrySet().iterator();
		
		while (iterator.hasNext())
		{
			Map.Entry<String, Integer> mapEntry = iterator.next();
		
			// The IDs are returned in HashMap iteration order, which is not defined.
			if (mapEntry.getValue() > 0)
			{
				result.add(mapEntry.getKey());
			}
		}
		
		return result;
	}
	
	public int getPreviousAttemptsByID(String emqID)
	{
		// A missing ID returns 0 instead of unboxing a null.
		if (this.attemptsByID.get(emqID) != null)
		{
			return this.attemptsByID.get(emqID);
		}
		else
		{
			return 0;
		}
	}
	
	public void loadFromDisk(Context myContext)
	{
		// If there is no file, the current map is kept, but the data is still marked as loaded.
		if (MyUtilities.isFile("previousattempts.mrsax", myContext))
		{
			//getSerializedObject() returns an Object, so it must be downcast
			@SuppressWarnings("unchecked")
			HashMap<String, Integer> myAttemptsByID = (HashMap<String, Integer>)MyUtilities.getSerializedObject("previousattempts.mrsax", myContext);
			// The cast is unchecked, so the key and value types of the loaded map are not verified
			// at this point.
			this.attemptsByID = myAttemptsByID;
		}
		
		this.dataLoadedFromDisk = true;
	}
	
	public void saveToDisk(Context myContext)
	{
		MyUtilities.serializeObjectToFile(this.attemptsByID, "previousattempts.mrsax", myContext);
	}
	
	public void clearPreviousAttempts()
	{
		this.attemptsByID.clear();
		// The file on disk is left alone; a later saveToDisk would overwrite it with the empty
		// map.
		this.dataLoadedFromDisk = false;
	}
}
