/*
 * Holds one extended matching question and fills it from its XML text in createEMQFromXML. It
 * wraps the stem and the explanation in minimal HTML documents for display. Implementing
 * Serializable lets instances be written with Java serialization.
 */
package org.alnotor.emqtrainer;

import java.io.Serializable;
import java.util.ArrayList;

public class EMQ implements Serializable
{
	/**
	 * Serializable UID
	 */
	private static final long serialVersionUID = -946798097919921816L;

	//Variable declarations
	public String questionID;
	public String author;
	public ArrayList<String> options;
	/**
	 * The stem and explanation are package-private and are otherwise read through the HTML
	 * wrappers.
	 */
	String explanation;
	String stem;
	public ArrayList<String> tags;
	public String correctAns;
	public boolean containsImage;

	//Constructors
	public EMQ()
	{
		this.options = new ArrayList<String>();
		this.containsImage = false;
	}

	public EMQ(String myQuestionID)
	{
		this.questionID = myQuestionID;
		this.options = new ArrayList<String>();
		this.containsImage = false;
	}

	public String processStemToHTML()
	{
		// The stem is inserted without escaping, so any markup inside it is rendered as HTML.
		return "<html><body>" + this.stem + "</body></html>";
	}

	public String processExplanationToHTML()
	{
		return "<html><body>" + this.explanation + "</body></html>";
	}


	/**
	 * Each field is looked up by its literal opening and closing tag strings. The last argument,
	 * 0, is passed the same way for every field.
	 */
	public void createEMQFromXML(String stringXML)
	{
		//Get attributes from XML string
		this.author = MyUtilities.getStringFromBetween(stringXML, "<author>", "</author>", 0);
		this.questionID = MyUtilities.getStringFromBetween(stringXML, "<id>", "</id>", 0);
		this.stem = MyUtilities.getStringFromBetween(stringXML, "<stem>", "</stem>", 0);
		// The CDATA markers are removed as plain text, leaving the HTML they wrapped ready for
		// processStemToHTML.
		this.stem = this.stem.replace("<![CDATA[", "");
		this.stem = this.stem.replace("]]>", "");
		// remove newline and tab characters
		this.stem = this.stem.replaceAll("(\\r|\\n|\\t)", "");
		this.stem = this.stem.trim();

		String tempTagString = MyUtilities.getStringFromBetween(stringXML, "<tags>", "</tags>", 0);
		// The list of tags is taken from inside the <tags> block only, and the options are taken
		// the same way from the <options> block.
		this.tags = MyUtilities.getTextBetweenIdenticalXMLTags(tempTagString, "tag");

		String tmpOptionsString = MyUtilities.getStringFromBetween(stringXML, "<options>", "</options>", 0);
		this.options = MyUtilities.getTextBetweenIdenticalXMLTags(tmpOptionsString, "option");
		this.correctAns = MyUtilities.getStringFromBetween(stringXML, "<correctAns>", "</correctAns>", 0);
		this.explanation = MyUtilities.getStringFromBetween(stringXML, "<explanation>", "</explanation>", 0);
		this.explanation = this.explanation.replace("<![CDATA[", "");
		this.explanation = this.explanation.replace("]]>", "");
		// remove newline and tab characters
		this.explanation = this.explanation.replaceAll("(\\r|\\n|\\t)", "");
		this.explanation = this.explanation.trim();

		String stringContainsImage = MyUtilities.getStringFromBetween(stringXML, "<containsImage>", "</containsImage>", 0);

		// Only the exact lowercase text "true" sets the flag; "True" or any other value leaves it
		// false.
		if (stringContainsImage.equals("true"))
		{
			this.containsImage = true;
		}
		else
		{
			this.containsImage = false;
		}
	}

}
