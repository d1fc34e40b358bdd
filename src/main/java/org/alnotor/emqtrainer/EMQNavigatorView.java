package org.alnotor.emqtrainer;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * {@code EMQNavigatorView} objects are used to facilitate navigating for an
 * EMQ session.
 *
 */
public class EMQNavigatorView extends LinearLayout implements View.OnClickListener {

	protected EMQSession myEMQSession;
	protected EMQNavigatorViewListener myListener;	
	protected boolean bigView;
	protected HashMap<String, LinearLayout> navItems;
	protected LinearLayout noResults;
	protected SearchThread activeSearchThread;

	//Constants for display purposes
	public static final int EMQ_UNATTEMPTED = 0;
	/**
	 * Only 0, 1 and 2 are defined; these values are not read in this class.
	 */
	public static final int EMQ_CORRECT = 1;
	public static final int EMQ_INCORRECT = 2;

	public EMQNavigatorView(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		navItems = new HashMap<String, LinearLayout>();
	}

	public EMQNavigatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
		navItems = new HashMap<String, LinearLayout>();
	}

	/**
	 * Set the EMQSession for the EMQNavigatorView to build
	 *
	 * @param myEMQSession EMQSession to set
	 */
	public void setEMQSession(EMQSession myEMQSession)
	{
		this.myEMQSession = myEMQSession;
	}

	/**
	 * Set the EMQNavigatorViewListener to receive feedback from the view
	 *
	 * @param myListener EMQNavigatorViewListener to set
	 */
	public void setMyListener(
			EMQNavigatorViewListener myListener) {
		this.myListener = myListener;
	}

	/**
	 * {@code EMQNavigatorViewListener} is an interface utilised by the
	 * EMQNavigatorView to update an EMQNavigator control when something has occured.
	 *
	 */
	public interface EMQNavigatorViewListener
	{

		/**
		 * Launched when an EMQNavigatorView has been clicked on
		 *
		 * @param id The ID of the EMQ that has been selected
		 */
		public void onEMQNavigatorViewClick(String id);
	}

	/**
	 * Hide all questions and modify EMQNavigatorView to search mode
	 *
	 * @param searchString The search term to search for
	 */
	public void setSearchModeOn(String searchString)
	{
		// A stopped search shows none of its rows, even those it has already posted.
		if (activeSearchThread != null)
			activeSearchThread.stopSearch();
		noResults.setVisibility(GONE);
		// Every row is hidden first; the search thread later shows only the matching rows.
		hideAllEMQs();
		activeSearchThread = new SearchThread(searchString);
		activeSearchThread.start();
	}

	/**
	 * Show all questions and modify EMQNavigatorView to navigation mode
	 */
	public void setSearchModeOff()
	{
		if (activeSearchThread != null)
			activeSearchThread.stopSearch();
		// The no-results row is hidden again, so an earlier empty search does not leave it
		// showing.
		noResults.setVisibility(GONE);
		showAllEMQs();
	}

	/**
	 * Add an EMQViews to view based on IDs in EMQSession
	 * 
	 * @param loadBigView boolean of whether big view should be displayed
	 */
	public void displayEMQs(boolean loadBigView)
	{
		//Clear all existing items in view
		removeAllEMQs();
		bigView = loadBigView;
		// Added right after clearing, so the no-results row is always the first child, above every
		// question row.
		setupNoResultsView();

		if (! loadBigView)
		{
			//Show small view
			LayoutInflater li = LayoutInflater.from(getContext());
			LinearLayout navItem;
			ImageView ivState;
			TextView tvQuestionNumber;
			ImageButton ibOpen;

			for (String id : myEMQSession.getSessionEMQIDs())
			{
				navItem = (LinearLayout) li.inflate(R.layout.row_nav_item_small, null);
				navItem.setTag(id);
				navItem.setOnClickListener(this);
				navItems.put(id, navItem);

				ivState = (ImageView) navItem.findViewById(R.id.imageview_attemptedstate);
				tvQuestionNumber = (TextView) navItem.findViewById(R.id.textview_question_number);
				ibOpen = (ImageButton) navItem.findViewById(R.id.imagebutton_open);

				//Setup image status if EMQ has been answered yet
				if (myEMQSession.getSessionEMQCorrectedStates().get(id))
				{
					if (myEMQSession.getSessionEMQIsCorrectByID(id))
						ivState.setImageDrawable(getResources().getDrawable(R.drawable.nav_correct));
					else
						ivState.setImageDrawable(getResources().getDrawable(R.drawable.nav_incorrect));
				}

				//Implement background highlight in case currently being displayed
				if (myEMQSession.getActiveEMQID().equals(id))
					navItem.setBackgroundResource(R.drawable.selector_nav_active);
				else
					navItem.setBackgroundResource(R.drawable.selector_nav_inactive);

				// The number is the 1-based position in the session list; for example, the third
				// ID shows "Question 3".
				tvQuestionNumber.setText("Question " + String.valueOf(myEMQSession.getSessionEMQIDs().indexOf(id)+1));

				ibOpen.setTag(id);
				ibOpen.setOnClickListener(this);

				//Add the new row
				this.addView(navItem);
			}
		}
		else
		{
			//Show big view
			LayoutInflater li = LayoutInflater.from(getContext());
			LinearLayout navItem;
			ImageView ivState;
			TextView tvTags;
			TextView tvStemPreview;
			TextView tvID;
			ImageButton ibOpen;

			for (String id : myEMQSession.getSessionEMQIDs())
			{
				navItem = (LinearLayout) li.inflate(R.layout.row_nav_item_big, null);
				navItem.setTag(id);
				navItem.setOnClickListener(this);
				navItems.put(id, navItem);

				ivState = (ImageView) navItem.findViewById(R.id.imageview_attemptedstate);
				tvTags = (TextView) navItem.findViewById(R.id.textview_tags);
				tvStemPreview = (TextView) navItem.findViewById(R.id.textview_stem);
				tvID = (TextView) navItem.findViewById(R.id.textview_questionID);
				ibOpen = (ImageButton) navItem.findViewById(R.id.imagebutton_open);

				//Setup image status if EMQ has been answered yet
				if (myEMQSession.getSessionEMQCorrectedStates().get(id))
				{
					if (myEMQSession.getSessionEMQIsCorrectByID(id))
						ivState.setImageDrawable(getResources().getDrawable(R.drawable.nav_correct));
					else
						ivState.setImageDrawable(getResources().getDrawable(R.drawable.nav_incorrect));
				}

				//Implement background highlight in case currently being displayed
				if (myEMQSession.getActiveEMQID().equals(id))
					navItem.setBackgroundResource(R.drawable.selector_nav_active);
				else
					navItem.setBackgroundResource(R.drawable.selector_nav_inactive);

				//Setup the information from an EMQ object
				EMQ myEMQ = myEMQSession.getEMQByID(id);
				//Append topics from topic tag list (up to 3)
				String strTagCompilation = "";
				// At most three tags are shown; for example, tags [a, b, c, d] give "a, b, c".
				for (int i=0;i<3;i++)
				{
					if (i>=myEMQ.tags.size())
						break;
					if (strTagCompilation.isEmpty())
						strTagCompilation = myEMQ.tags.get(i);
					else
						strTagCompilation += ", " + myEMQ.tags.get(i);
				}
				tvTags.setText(strTagCompilation);
				// The HTML markup is dropped, so the preview shows plain text.
				tvStemPreview.setText(Html.fromHtml(myEMQ.stem).toString());
				tvID.setText("id: #" + myEMQ.questionID);

				ibOpen.setTag(id);
				ibOpen.setOnClickListener(this);

				//Add the new row
				this.addView(navItem);
			}

		}
	}

	/**
	 * Remove all displayed EMQViews and empty navItems
	 */
	public void removeAllEMQs()
	{
		// The map is cleared along with the views, so hide, show and refresh only touch the
		// current rows.
		navItems.clear();
		this.removeAllViews();
	}

	/**
	 * Hide all displayed EMQViews
	 * Used for search mode
	 */
	public void hideAllEMQs()
	{
		for (String id : navItems.keySet())
		{
			navItems.get(id).setVisibility(GONE);
		}
	}

	/**
	 * Show all displayed EMQViews
	 * Used for off of search mode
	 */
	public void showAllEMQs()
	{
		for (String id : navItems.keySet())
		{
			navItems.get(id).setVisibility(VISIBLE);
		}
	}

	/**
	 * Update current display to match EMQSession
	 * Matches active highlighting and correct/incorrect status
	 */
	public void refresh()
	{
		// This requires displayEMQs to have run for the same session IDs; otherwise navItems.get
		// returns null.
		for(String id : myEMQSession.getSessionEMQIDs())
		{
			LinearLayout navItem = navItems.get(id);

			//Refresh image status if EMQ has been answered yet
			ImageView ivState = (ImageView) navItems.get(id).findViewById(R.id.imageview_attemptedstate);
			// An unanswered question keeps whatever icon it already has; the icon is not reset
			// here.
			if (myEMQSession.getSessionEMQCorrectedStates().get(id))
			{
				if (myEMQSession.getSessionEMQIsCorrectByID(id))
					ivState.setImageDrawable(getResources().getDrawable(R.drawable.nav_correct));
				else
					ivState.setImageDrawable(getResources().getDrawable(R.drawable.nav_incorrect));
			}

			//Reimplement background highlight in case currently being displayed
			if (myEMQSession.getActiveEMQID().equals(id))
				navItem.setBackgroundResource(R.drawable.selector_nav_active);
			else
				navItem.setBackgroundResource(R.drawable.selector_nav_inactive);
		}
	}

	/**
	 * Set up the "No Results Found" View. For use with search results.
	 */
	private void setupNoResultsView()
	{
		LayoutInflater li = LayoutInflater.from(getContext());
		noResults = (LinearLayout) li.inflate(R.layout.row_nav_noresults, null);
		this.addView(noResults);
	}

	@Override
	public void onClick(View v) {
		Log.v("EMQTrainer","EMQNavigatorView -- onClick called!");
		// A row carries its ID in its tag. The open button's own tag is not used; its ID is read
		// from the view two levels up, so the layout must keep the button that deep in the row.
		if (v instanceof LinearLayout)
			myListener.onEMQNavigatorViewClick(v.getTag().toString());
		else if (v instanceof ImageButton)
			myListener.onEMQNavigatorViewClick(((View) v.getParent().getParent()).getTag().toString());
	}

	/**
	 * {@code SearchThread} objects provide a thread for maintaining responsive UI during search.
	 * Search results are applied to the interface through post() on the UI thread.
	 */
	private class SearchThread extends Thread {
		private boolean shouldStop;
		private String searchString;

		public SearchThread(String searchString)
		{
			this.searchString = searchString;
		}

		public void stopSearch()
		{
			shouldStop = true;
		}

		/**
		 * Runs off the UI thread, so every view change below goes through post().
		 */
		public void run() {
			if (! shouldStop)
			{
				ArrayList<String> result = new ArrayList<String>();
				emqLoop:
				for (final String id : myEMQSession.getSessionEMQIDs())
				{
					EMQ myEMQ = myEMQSession.getEMQByID(id);
					// Locale.US makes the case-insensitive match the same on every device locale.
					// Stem, options and tags are checked in that order.
					if (Html.fromHtml(myEMQ.stem).toString().toUpperCase(Locale.US).contains(searchString.toUpperCase(Locale.US)))
					{
						//Stem contains search text
						result.add(myEMQ.questionID);
						// continue, continue emqLoop and break each stop checking that question,
						// so every ID is added at most once.
						continue;
					}
					for (String myOption : myEMQ.options)
					{
						if (myOption.toUpperCase(Locale.US).contains(searchString.toUpperCase(Locale.US)))
						{
							//Options contain search text
							result.add(myEMQ.questionID);
							continue emqLoop;
						}
					}
					for (String myTag : myEMQ.tags)
					{
						if (myTag.toUpperCase(Locale.US).contains(searchString.toUpperCase(Locale.US)))
						{
							//Tags contain search text
							result.add(myEMQ.questionID);
							break;
						}
					}
				}

				// The no-results row is shown only when nothing matched.
				if (! result.isEmpty())
				{
					for (final String id : result)
					{
						post(new Runnable(){
							public void run() {
								Log.v("SearchThread",id);
								if (! shouldStop)
									navItems.get(id).setVisibility(VISIBLE);
							}
						});
					}
				}
				else
				{
							post(new Runnable(){
								public void run() {
									if (! shouldStop)
										noResults.setVisibility(VISIBLE);
								}
							});
				}
			}
		}
	}
}
