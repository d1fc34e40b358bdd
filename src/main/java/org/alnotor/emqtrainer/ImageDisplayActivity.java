/*
 * Shows the image for one EMQ in a TouchImageView, loading "<questionID>.jpg" from the app's
 * private file storage, with the ID taken from the "questionID" intent extra. The close button
 * finishes the activity.
 */
package org.alnotor.emqtrainer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;

public class ImageDisplayActivity extends Activity implements View.OnClickListener {

	private TouchImageView tiv;
	private ImageButton imgBtnClose;
	private String questionID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_display);

		tiv = (TouchImageView) findViewById(R.id.touchimageview);
		imgBtnClose = (ImageButton) findViewById(R.id.imagebutton_finish);
		imgBtnClose.setOnClickListener(this);
		questionID = getIntent().getStringExtra("questionID");

		File filePath = this.getFileStreamPath(questionID + ".jpg");

		// If the file is missing or cannot be decoded, createFromPath returns null and the view is
		// given no image.
		Drawable d = Drawable.createFromPath(filePath.toString());

		tiv.setImageDrawable(d);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated, so the activity has no menu items.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imagebutton_finish) {
			finish();
		}
	}

}
