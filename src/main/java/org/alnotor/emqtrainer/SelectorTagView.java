package org.alnotor.emqtrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Represents each tag/topic that will be displayed in the EMQSelectorActivity as a row item in the scroll view.
 * This class is purely out of convenience.
 * Each tag/topic that appears within the view is composed of 3 UI elements: an imageview (tick), a textview (topic name)
 * and textview (to show number of emqs under this topic corresponding to the year level selected)
 * Since they need to be within a single "container" in order to handle their click actions effectively 
 * (clicking on either the tick or the topic name will toggle them, and the checkbox indicates the current selection state of the topic)
 * In Android, this requires a LinearLayout
 * 
 */
public class SelectorTagView implements Checkable, View.OnClickListener {
	
	protected Context myContext;
	protected LayoutInflater li;
	
	protected ImageView imgCheck;
	protected TextView tvTagText, tvTagEMQNumber;
	
	protected String tagText, tagEMQNumber;
	
	protected View tagLayout;
	
	protected boolean checked;
	
	private CompoundButton.OnCheckedChangeListener myCheckedChangeListener;
	
	public SelectorTagView(Context tagContext, CompoundButton.OnCheckedChangeListener changeListener){
		
		this.myContext = tagContext;
		this.myCheckedChangeListener = changeListener;
		
		// Inflate the row layout for a selector item
		li = LayoutInflater.from(myContext);
		// With a null parent, the root's layout params are ignored until the caller adds the view to
		// a container.
		tagLayout = li.inflate(R.layout.row_selector_item, null);
		
		
		imgCheck = (ImageView) tagLayout.findViewById(R.id.selector_img_chk);
		imgCheck.setOnClickListener(this);
		
		tvTagText = (TextView) tagLayout.findViewById(R.id.selector_textview_tagname);
		// Tapping either the tick or the name toggles the row. The count text has no listener, so
		// tapping it does nothing.
		tvTagText.setOnClickListener(this);
		
		tvTagEMQNumber = (TextView) tagLayout.findViewById(R.id.selector_textview_number);
		
	}

	/**
	 * Only updates the state and the image and never calls the listener, so a checked state set
	 * from code raises no callback.
	 */
	@Override
	public void setChecked(boolean checkstate) {
		// Stores the check state and sets the "check" of a topic display row-item to the appropriate image resource (either selected or unselected)
		this.checked = checkstate;
		
		if (checkstate){
			imgCheck.setImageResource(R.drawable.chk_filled);
		} else {
			imgCheck.setImageResource(R.drawable.chk_blank);
		}
	}
	
	@Override
	public void toggle() {
		if (this.isChecked()){
			this.setChecked(false);
		} else {
			this.setChecked(true);
		}
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}
	
	public String getTagText(){
		// Null until setTagText is called. onClick tags its checkbox with this value, so set it
		// before the row is shown.
		return this.tagText;
	}
	
	public void setTagText(String newTagText){
		this.tagText = newTagText;
		tvTagText.setText(newTagText);
	}
	
	public void setTagEMQNumber(String emqNumber){
		this.tagEMQNumber = emqNumber;
		// For example, "12" is shown as "(12 EMQs)".
		tvTagEMQNumber.setText("(" + emqNumber + " EMQs)");
	}
	
	public View buildEMQTagView(){
		// Here we do nothing further than return the inflated LinearLayout to the caller
		return this.tagLayout;
	}

	@Override
	public void onClick(View v) {
		this.toggle();
		// The listener handles checkbox changes, so a temporary checkbox tagged with this topic is passed to it
		CheckBox cb = new CheckBox(myContext);
		cb.setTag(this.tagText);
		myCheckedChangeListener.onCheckedChanged(cb, this.isChecked());	
	}

}
