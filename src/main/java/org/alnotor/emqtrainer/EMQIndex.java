package org.alnotor.emqtrainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * {@code EMQIndex} objects record and store information from an EMQ index file.
 */
public class EMQIndex {

	public class EMQIndexEntry
	{
		public String questionID;
		public ArrayList<String> tags;
		
		public EMQIndexEntry()
		{
			tags = new ArrayList<String>();
		}
	}

	private ArrayList<String> tagListYears;
	private ArrayList<String> tagListTopics;
	private ArrayList<String> selectedTags;
	private HashMap<String, Integer> totalTagList;
	private ArrayList<EMQIndexEntry> emqIndexEntries;
	private ArrayList<String> emqQuestionIDs;

	public EMQIndex()
	{
		tagListYears = new ArrayList<String>();
		tagListTopics = new ArrayList<String>();
		selectedTags = new ArrayList<String>();
		totalTagList = new HashMap<String, Integer>();
		emqIndexEntries = new ArrayList<EMQIndexEntry>();
		emqQuestionIDs = new ArrayList<String>();
	}

	/**
	 * Returns the ArrayList of (String) year tags generated from the
	 * current index
	 * 
	 * @return ArrayList<String> listing of all year tags
	 */
	public ArrayList<String> getTagListYears() {
		return tagListYears;
	}

	/**
	 * Returns the ArrayList of topic tags generated from the current index
	 * 
	 * @return ArrayList<String> listing of all topic tags
	 */
	public ArrayList<String> getTagListTopics() {
		return tagListTopics;
	}

	/**
	 * Returns the ArrayList of EMQIndexEntries currently in memory
	 * 
	 * @return ArrayList<EMQIndexEntry> listing of all loaded 
	 * EMQIndexEntries
	 */
	public ArrayList<EMQIndexEntry> getEmqIndexEntries() {
		return emqIndexEntries;
	}

	/**
	 * Returns the ArrayList of questionIDs that were parsed from the current index
	 * 
	 * @return ArrayList<String> listing of all question ids
	 */
	public ArrayList<String> getEmqQuestionIDs() {
		return emqQuestionIDs;
	}

	/**
	 * Returns the number of EMQs for a tag.
	 * 
	 * @param tag Tag to return number for
	 * @return Number of questions with queried tag
	 */
	public int getNumberOfQuestionsForTag(String tag)
	{
		// The tag must be one registered by generateIndexFromXml; an unknown tag gives null, and
		// unboxing it throws.
		return totalTagList.get(tag);
	}

	/**
	 * Registers a tag to be selected in identifying EMQs for use
	 * 
	 * @param tag tag to set as selected
	 */
	public void addSelectedTag(String tag)
	{
		// Keeps each selected tag only once, so repeated selects need only one remove.
		if (! selectedTags.contains(tag))
		{
			selectedTags.add(tag);
		}
	}

	/**
	 * Unselect a tag from being considered during EMQ searches
	 * 
	 * @param tag tag to set as unselected
	 */
	public void removeSelectedTag(String tag)
	{
		selectedTags.remove(tag);
	}
	
	/**
	 * Returns an ArrayList of selected tags
	 * 
	 * @return ArrayList<String> selected tags
	 */
	public ArrayList<String> getSelectedTags() {
		return selectedTags;
	}

	/**
	 * Generate an EMQIndex from an XML String
	 * 
	 * @param xml xml to be processed
	 */
	public void generateIndexFromXml(String xml)
	{
		// Holds the section text being parsed; reused for both tag sections.
		String strContents = "";
		String strTempTag = "";

		//Generate the year tags
		strContents = MyUtilities.getStringFromBetween(xml ,"<tagSection sectionID=\"Year Level\">", "</tagSection>", 0);
		// Year tags keep the order they have in the file; only topic tags are sorted below.
		tagListYears = MyUtilities.getTextBetweenIdenticalXMLTags(strContents, "tagID");

		//Generate the topic tags
		strTempTag = "<tagSection sectionID=\"Topics\">";
		int intIndex = xml.indexOf(strTempTag);
		// The position of the Topics opener is passed as the start offset, so the matched closing
		// tag belongs to the Topics section and not to the Year Level section before it.
		strContents = MyUtilities.getStringFromBetween(xml, strTempTag, "</tagSection>", intIndex);
		tagListTopics = MyUtilities.getTextBetweenIdenticalXMLTags(strContents,"tagID");
		Collections.sort(tagListTopics);

		//Initialise the total tag counts before the questions are counted
		for (String myTag : tagListTopics)
			totalTagList.put(myTag,0);
		for (String myTag : tagListYears)
			totalTagList.put(myTag,0);

		//Generate the question list
		// Each question's full text comes from its emq element; its ID and tags are read from that
		// text alone.
		ArrayList<String> rawEMQs = MyUtilities.getTextBetweenIdenticalXMLTags(xml, "emq");
		for (String myString : rawEMQs)
		{
			EMQIndexEntry newEMQIndexEntry = new EMQIndexEntry();
			newEMQIndexEntry.questionID = MyUtilities.getStringFromBetween(myString, "<id>", "</id>", 0);
			newEMQIndexEntry.tags = MyUtilities.getTextBetweenIdenticalXMLTags(myString, "tag");

			//Process tags for counts.
			Integer tempInt;
			// Every question tag must be declared in one of the two tag sections. An undeclared
			// tag gives null here, and the increment then throws a NullPointerException.
			for (String myTag : newEMQIndexEntry.tags)
			{
				tempInt = totalTagList.get(myTag);
				tempInt++;
				totalTagList.put(myTag, tempInt);
			}

			// The ID list and the entry list are appended together, so index i in one always
			// matches index i in the other.
			emqQuestionIDs.add(newEMQIndexEntry.questionID);
			emqIndexEntries.add(newEMQIndexEntry);
		}
	}

	/**
	 * Reset the EMQIndex by clearing registered tags, selected tags,
	 * and questionIDS
	 */
	public void clearEMQIndex()
	{
		tagListYears.clear();
		tagListTopics.clear();
		selectedTags.clear();
		emqIndexEntries.clear();
		emqQuestionIDs.clear();
	}

	/**
	 * Apply EMQPickerView filters and populate returned ArrayList with questions that
	 * match criteria.
	 * 
	 * @param operator String AND/OR
	 * @param selectedTags ArrayList<String> tags selected for search
	 * @param excludePreviouslyAttempted boolean Exclude past attempted questions
	 * @param idsPreviouslyAttempted ArrayList<String> past attempted questions
	 * @param starredOnly boolean Use only starred questions
	 * @param idsStarred ArrayList<String> starred IDs
	 * @return ArrayList<String> Filtered questions
	 */
	public ArrayList<String> getFilteredEMQIDs(String operator, ArrayList<String> selectedTags, boolean excludePreviouslyAttempted, ArrayList<String> idsPreviouslyAttempted, boolean starredOnly, ArrayList<String> idsStarred)
	{
		ArrayList<String> result = new ArrayList<String>();

		//See if we have any tag selection.
		if (!selectedTags.isEmpty()) {

			//Iterate through all EMQIndexEntries, and check for inclusion against 
			//selected tags.
			if (operator.equals("AND"))
			{
				//AND query - every tag selected must be present for inclusion.
				for (EMQIndexEntry myEMQIndexEntry : emqIndexEntries)
				{
					// The contains check keeps each question ID once, in index order.
					if (myEMQIndexEntry.tags.containsAll(selectedTags) && !result.contains(myEMQIndexEntry.questionID))
						result.add(myEMQIndexEntry.questionID);
				}
			}
			else if (operator.equals("OR"))
			{
				//OR query - one tag selected must be present for inclusion.
				for (EMQIndexEntry myEMQIndexEntry : emqIndexEntries)
				{
					// A question is added for its first matching tag; the contains check stops
					// later matches from adding it again.
					for (String mySelectedTag : selectedTags)
					{
						if (myEMQIndexEntry.tags.contains(mySelectedTag) && !result.contains(myEMQIndexEntry.questionID))
							result.add(myEMQIndexEntry.questionID);
					}
				}
			}

			//Alter results based on user preferences
			if (excludePreviouslyAttempted)
			{
				// Exclusion runs before the starred filter; the order does not change the result,
				// since both only remove IDs.
				result.removeAll(idsPreviouslyAttempted);
			}
			if (starredOnly)
			{
				result.retainAll(idsStarred);
			}

		}

		// An operator other than "AND" or "OR" leaves the result empty.
		return result;
	}

}
