/*
 * Shows a list of answer options as tappable rows and tracks one of four states for each row. Each
 * row has a left radio-style button, a horizontally scrolling label and a right helper button, and
 * its label text doubles as its tag. Rows are built either one by one or from a saved state map,
 * in shuffled or sorted order. Every child view sends its clicks to the outer onClick, which finds
 * the row by tag, changes states and then passes a full state snapshot to the registered listener.
 * A row needs its text and click listener before its child views are built, and its buttons must
 * exist before its state is set.
 */
package org.alnotor.emqtrainer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class TrafficLightsView extends TableLayout implements View.OnClickListener {
	
	/**
	 * Pixel size of 4dp on this device; row padding and button sizes are multiples of it, for
	 * example buttons are fourDP*10, which is 40dp square.
	 */
	private final int fourDP = (int) MyUtilities.convertDpToPixel(4, this.getContext());
	private ArrayList<TrafficLight> myTrafficLights;
	/**
	 * The four row states. Selection is exclusive and set through the left side, while the right
	 * button cycles a row through eliminated and unsure and back to unselected.
	 */
	public static final int TL_CHECKED_STATE_UNSELECTED = 0;
	public static final int TL_CHECKED_STATE_SELECTED = 1;
	public static final int TL_CHECKED_STATE_ELIMINATED = 2;
	public static final int TL_CHECKED_STATE_UNSURE = 3;
	/**
	 * When false, onClick ignores every click and the listener is not called; disable and enable
	 * only flip this flag.
	 */
	private boolean enabled = true;
	private TrafficLightStateChangeListener myListener;
	
	public TrafficLightsView(Context context) {
		super(context);
		
		// Column 1 holds the scrolling label, so letting it shrink keeps long option text from
		// pushing the right button out of the row.
		this.setColumnShrinkable(1, true);
		myTrafficLights = new ArrayList<TrafficLight>();
	}
	
	public TrafficLightsView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		this.setColumnShrinkable(1, true);
		myTrafficLights = new ArrayList<TrafficLight>();	
	}
	
	// provide a way to set the listener for this TrafficLightsView
	public void setTrafficLightStateChangedListener(TrafficLightStateChangeListener tlListener) {
		myListener = tlListener;
	}
	
	public void addTrafficLight(String trafficLightName) {
		TrafficLight tl = new TrafficLight(this.getContext());
		tl.setText(trafficLightName);
		tl.setMyOnClickListener(this);
		// Order matters: text and listener must be set before CreateTrafficLight, which copies
		// them into the child views it builds.
		tl.CreateTrafficLight();
		myTrafficLights.add(tl);
		
		this.addView(tl, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));	
	}
	
	public void addTrafficLight(String trafficLightName, int checkedStateToSet) {
		TrafficLight tl = new TrafficLight(this.getContext());
		tl.setText(trafficLightName);
		tl.setMyOnClickListener(this);
		tl.CreateTrafficLight();
		// The state is set only after CreateTrafficLight, because setCheckedState repaints the
		// buttons it creates.
		tl.setCheckedState(checkedStateToSet);
		myTrafficLights.add(tl);
		
		this.addView(tl, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));	
	}
	
	/**
	 * Matches by label text, so every row with that text gets the state; an unknown name changes
	 * nothing.
	 */
	public void setTrafficLightState(String trafficLightName, int checkedStateToSet) {
		for (TrafficLight myTL : myTrafficLights) {
			if (myTL.getText().equals(trafficLightName)) {
				myTL.setCheckedState(checkedStateToSet);
			}
		}
	}
	
	/**
	 * Removes only the rows held in the list, then forgets them.
	 */
	public void clearTrafficLights() {
		for (TrafficLight tl : myTrafficLights) this.removeView(tl);
		myTrafficLights.clear();
	}
	
	public void deselectAll() {
		for (TrafficLight light : myTrafficLights) {
			light.setCheckedState(TL_CHECKED_STATE_UNSELECTED);			
		}
	}
	
	public void disable() {
		enabled = false;
	}
	
	public void enable() {
		enabled = true;
	}
	
	@Override
	public void onClick(View v) {	
		if (enabled) {
			// when you click on a textview in a traffic light
			if (v.getTag() == "textview") {
				// Label clicks come from the TextView inside the HorizontalScrollView, so the row
				// is two parents up. Each pass first drops any current selection, then reselects
				// the row whose text equals the clicked row's tag, so the clicked row ends up
				// selected.
				for (TrafficLight myTL : myTrafficLights) {		
					if(myTL.getCheckedState() == TL_CHECKED_STATE_SELECTED) {
						myTL.setCheckedState(TL_CHECKED_STATE_UNSELECTED);
					}
					
					if (((TrafficLight) (v.getParent()).getParent()).getTag() == myTL.getText()) {
						myTL.setCheckedState(TL_CHECKED_STATE_SELECTED);
					} 
				}	
			} // when you click on the leftButton or on the horizontalScrollView
			// they act on the parent of the view, which is the traffic light
			else if (v.getTag() == "leftButton" || v.getTag() == "horizontalScrollView") {
				for (TrafficLight myTL : myTrafficLights) {		
					if(myTL.getCheckedState() == TL_CHECKED_STATE_SELECTED) {
						myTL.setCheckedState(TL_CHECKED_STATE_UNSELECTED);
					}
					
					if (((TrafficLight) v.getParent()).getTag() == myTL.getText()) {
						myTL.setCheckedState(TL_CHECKED_STATE_SELECTED);
					} 
				}	
			} else if (v.getTag() == "rightButton") {
				// Unselected or selected goes to eliminated, eliminated to unsure, and unsure back
				// to unselected; for example three taps on a selected row give eliminated, unsure,
				// unselected, so the selection is lost.
				for (TrafficLight myTL : myTrafficLights) {		
					if (((TrafficLight) v.getParent()).getTag() == myTL.getText()) {
						switch (myTL.getCheckedState()) {
						case TL_CHECKED_STATE_UNSELECTED:
							myTL.setCheckedState(TL_CHECKED_STATE_ELIMINATED);
							break;
						case TL_CHECKED_STATE_SELECTED:
							myTL.setCheckedState(TL_CHECKED_STATE_ELIMINATED);
							break;
						case TL_CHECKED_STATE_ELIMINATED:
							myTL.setCheckedState(TL_CHECKED_STATE_UNSURE);
							break;
						case TL_CHECKED_STATE_UNSURE:
							myTL.setCheckedState(TL_CHECKED_STATE_UNSELECTED);
							break;
						} 
					}
				}
			}
			// Runs after any enabled click, including a tap on the row itself, whose tag is its
			// text and so matches no branch; in that case the listener just gets the unchanged
			// states.
			myListener.onTrafficLightStateChanged(this.getTrafficLightsStates());
		} 
	}
	
	/**
	 * Returns the text of the last selected row in list order, or null when no row is selected.
	 */
	public String getSelectedTrafficLight() {
		String result = null;
		for (TrafficLight myTL : myTrafficLights) {
			if (myTL.getCheckedState() == TL_CHECKED_STATE_SELECTED) result = myTL.getText();
		}
		return result;
	}	
	
	/**
	 * Builds a snapshot keyed by row text, so two rows with the same text leave a single entry.
	 */
	public EMQSession.TrafficLightState getTrafficLightsStates() {
		EMQSession.TrafficLightState result = new EMQSession.TrafficLightState();
		for (TrafficLight tl : myTrafficLights) {
			result.TrafficLightOptions.put(tl.text, tl.checkedState);
		}
		return result;
	}
	
	/**
	 * Appends rows to any already present rather than replacing them; each row starts in the state
	 * stored for its key.
	 */
	public void createTrafficLightsFromTrafficLightState(EMQSession.TrafficLightState tlState, boolean shuffleEMQOptions) {
		// create a list of strings that allows either a purely ordered set of EMQ options,
		// or a shuffled order for option presentation.
		// why use a list here when a map is the type of var being worked on? Because lists are easy to shuffle.
		if (shuffleEMQOptions) {
			ArrayList<String> options = new ArrayList<String>();
			for (String str : tlState.TrafficLightOptions.keySet()) {
				options.add(str);
			}
			Collections.shuffle(options);
			for (String str : options) {
				TrafficLight tlToAdd = new TrafficLight(this.getContext());
				tlToAdd.setText(str);
				tlToAdd.setMyOnClickListener(this);
				tlToAdd.CreateTrafficLight();
				tlToAdd.setCheckedState(tlState.TrafficLightOptions.get(str));
				myTrafficLights.add(tlToAdd);
				this.addView(tlToAdd, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));	
			}
		} else {
			// if you don't need to shuffle just pull the keys out of the map and sort them
			ArrayList<String> options = new ArrayList<String>();
			for (String str : tlState.TrafficLightOptions.keySet()) {
				options.add(str);
			}
			// Natural String order, which is case-sensitive: for example "b", "A", "a" become "A",
			// "a", "b".
			Collections.sort(options);
			for (String str : options) {
				TrafficLight tlToAdd = new TrafficLight(this.getContext());
				tlToAdd.setText(str);
				tlToAdd.setMyOnClickListener(this);
				tlToAdd.CreateTrafficLight();
				tlToAdd.setCheckedState(tlState.TrafficLightOptions.get(str));
				myTrafficLights.add(tlToAdd);
				this.addView(tlToAdd, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));	
			}
		}
	}
		
	/**
	 * One option row: a table row whose tag and text are the option label, holding the current
	 * state and the two button views that setCheckedState repaints.
	 */
	private class TrafficLight extends TableRow {

		private ImageView leftButton;
		private ImageView rightButton;
		private View.OnClickListener myOnClickListener;
		private String text;
		private int checkedState;
		
		
		public TrafficLight(Context context) {
			super(context);
			
			// 4dp padding left and right, 8dp top and bottom.
			this.setPadding(fourDP, fourDP * 2, fourDP, fourDP * 2);
			// Assigns the field directly because setCheckedState needs the buttons, which
			// CreateTrafficLight makes later.
			checkedState = TL_CHECKED_STATE_UNSELECTED;
		}
		
		
		public TrafficLight(Context context, AttributeSet attributeSet) {
			super(context, attributeSet);
			
			this.setPadding(fourDP, fourDP * 2, fourDP, fourDP * 2);
			
			checkedState = TL_CHECKED_STATE_UNSELECTED;
		}

		public String getText() {
			return text;
		}
		
		// the text also serves as the tag identifying this traffic light
		public void setText(String myText) {
			this.text = myText;
			this.setTag(myText);
		}

		public int getCheckedState() {
			return checkedState;
		}
		
		/**
		 * Stores the state, then repaints the background and both button images; a value outside
		 * the four constants is stored but changes nothing visible.
		 */
		public void setCheckedState(int myCheckedState) {
			checkedState = myCheckedState;
			
			if (checkedState == TL_CHECKED_STATE_UNSELECTED) {
				this.setBackgroundColor(Color.TRANSPARENT);
				leftButton.setImageResource(R.drawable.tl_radio_0);
				rightButton.setImageResource(R.drawable.tl_helper_0);
			}
			else if (checkedState == TL_CHECKED_STATE_SELECTED) {
				this.setBackgroundResource(R.drawable.shape_tl_green);
				leftButton.setImageResource(R.drawable.tl_radio_1);
				rightButton.setImageResource(R.drawable.tl_helper_0);
			} else if (checkedState == TL_CHECKED_STATE_ELIMINATED) {
				this.setBackgroundResource(R.drawable.shape_tl_red);
				leftButton.setImageResource(R.drawable.tl_radio_0);
				rightButton.setImageResource(R.drawable.tl_helper_1);
			} else if (checkedState == TL_CHECKED_STATE_UNSURE) {
				this.setBackgroundResource(R.drawable.shape_tl_yellow);
				leftButton.setImageResource(R.drawable.tl_radio_0);
				rightButton.setImageResource(R.drawable.tl_helper_2);
			}
			
		}
		
		/**
		 * Must be called before CreateTrafficLight, which hands this listener to the buttons and
		 * the label; the row itself also gets it.
		 */
		public void setMyOnClickListener(OnClickListener ocl) {
			myOnClickListener = ocl;
			this.setOnClickListener(myOnClickListener);
		}
		
		/**
		 * Builds the children in column order: left button in column 0, the scrolling label in
		 * column 1 (the shrinkable one) and the right button in column 2. Both buttons share one
		 * 40dp layout params object, centred vertically.
		 */
		public void CreateTrafficLight() {
						
			// create left button ImageView
			TableRow.LayoutParams buttonLP = new TableRow.LayoutParams(fourDP*10, fourDP*10);
			buttonLP.gravity = Gravity.CENTER_VERTICAL;
			
			leftButton = new ImageView(this.getContext());
			leftButton.setImageResource(R.drawable.tl_radio_0);
			leftButton.setTag("leftButton");
			leftButton.setLayoutParams(buttonLP);
			leftButton.setOnClickListener(myOnClickListener);
			
			
			// creates the horizontalScrollView that holds the textview (and therefore its scrollable).
			TableRow.LayoutParams hsvLP = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 19);
			hsvLP.setMargins(fourDP, 0, fourDP, 0);
			
			HorizontalScrollView hsv = new HorizontalScrollView(this.getContext());
			hsv.setLayoutParams(hsvLP);
			hsv.setTag("horizontalScrollView");
			hsv.setHorizontalScrollBarEnabled(false);
			hsv.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
			// Filling the viewport stretches the label to at least the scroll view's width, so the
			// label covers the whole middle column.
			hsv.setFillViewport(true);
			
			LinearLayout.LayoutParams tvLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 19);
			TextView tvText = new TextView(this.getContext());
			tvText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tvText.setLayoutParams(tvLP);
			tvText.setText(text);
			tvText.setTag("textview");
			tvText.setOnClickListener(myOnClickListener);
			
			// create right button ImageView
			rightButton = new ImageView(this.getContext());
			rightButton.setImageResource(R.drawable.tl_helper_0);
			rightButton.setTag("rightButton");
			rightButton.setLayoutParams(buttonLP);
			rightButton.setOnClickListener(myOnClickListener);
			
			this.addView(leftButton);
			this.addView(hsv);
			hsv.addView(tvText);
			this.addView(rightButton);
		}
	}


	/**
	 * Receives a fresh state snapshot after each enabled click; onClick calls it directly, so
	 * setTrafficLightStateChangedListener should be called before the user can tap rows.
	 */
	public static interface TrafficLightStateChangeListener {
		public void onTrafficLightStateChanged(EMQSession.TrafficLightState TrafficLightState);
	}
	
}
