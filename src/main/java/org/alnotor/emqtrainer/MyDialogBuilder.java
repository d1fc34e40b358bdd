/*
 * Builds and shows simple alert dialogs for a caller that implements SimpleDialogListener. Each
 * show method registers this object as the button listener and records a request code. When a
 * button is pressed, onClick turns it into one of the RESULT_ constants and passes it to the
 * listener together with that code, so one listener can tell its dialogs apart.
 */
package org.alnotor.emqtrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

public class MyDialogBuilder implements DialogInterface.OnClickListener {

	public static final int RESULT_NEGATIVE = 0;
	public static final int RESULT_POSITIVE = 1;
	public static final int RESULT_NEUTRAL = 2;
	private Context context;
	private SimpleDialogListener myDialogListener;
	/**
	 * One field serves every dialog this builder shows; if a second dialog is shown before the
	 * first is answered, both report the later code.
	 */
	private int requestCode;

	public interface SimpleDialogListener {
		void onDialogResult(int result, int requestCode);
	}

	public MyDialogBuilder(SimpleDialogListener dl, Context iContext) {
		myDialogListener = dl;
		context = iContext;
		// -1 is reported only if a button callback arrives before any show method has run.
		requestCode = -1; // -1 = default request code
	}

	public void showAlertDialog(CharSequence message, String title, String yesCaption, String noCaption, int requestCode) // just title, message and buttons
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message) //
				.setPositiveButton(yesCaption, this) //
				.setNegativeButton(noCaption, this) //
				.setTitle(title).show();
		// Assigning the code after show() still works, because button clicks are delivered later
		// on the UI thread.
		this.requestCode = requestCode;
	}
	
	public void showAlertDialog(CharSequence message, String title, String yesCaption, String noCaption, Drawable icon, int requestCode) // title, message, icon and buttons
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message) //
				.setPositiveButton(yesCaption, this) //
				.setNegativeButton(noCaption, this) //
				.setTitle(title).setIcon(icon).show();
		this.requestCode = requestCode;
	}
	
	public void showNeutralDialog(CharSequence message, String title, String neutralCaption, Drawable icon, int requestCode) //no positive/negative, just one button with custom text
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message) 
				.setNeutralButton(neutralCaption, this)
				.setTitle(title).setIcon(icon).show();
		this.requestCode = requestCode;
	}
	
	public void showNeutralDialog(CharSequence message, String title, String neutralCaption, int requestCode) //no positive/negative, just one button with custom text
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message) 
				.setNeutralButton(neutralCaption, this)
				.setTitle(title).show();
		this.requestCode = requestCode;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any value other than the three standard buttons is ignored, and the listener is not
		// called.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			myDialogListener.onDialogResult(RESULT_POSITIVE, requestCode);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			myDialogListener.onDialogResult(RESULT_NEGATIVE, requestCode);
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			myDialogListener.onDialogResult(RESULT_NEUTRAL, requestCode);
		default:
			break;
		}

	}
}
