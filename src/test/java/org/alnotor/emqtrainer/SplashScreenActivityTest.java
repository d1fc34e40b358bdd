/*
 * Runs the splash activity under Robolectric and checks its screen, the web page each logo opens,
 * and the deletion of stored files on the first start after a saved version code of 2. Both tests
 * read and write the app's private files and "MyPrefsFile" preferences.
 */
package org.alnotor.emqtrainer;

import static org.alnotor.emqtrainer.TestSupport.app;
import static org.alnotor.emqtrainer.TestSupport.click;
import static org.alnotor.emqtrainer.TestSupport.storeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void splashShowsEnterAndEachLogoOpensItsPage() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

		assertEquals("Enter", ((Button) splash.findViewById(R.id.button_enter)).getText().toString());
		assertEquals(View.VISIBLE, splash.llCredits.getVisibility());
		// The logos and pages are paired by index: the logo at i must open the page at i.
		int[] logos = { R.id.imageview_app_logo, R.id.imageview_alnotor_logo, R.id.imageview_sponsor_logo };
		String[] pages = { "http://society.example/index.php?option=com_content&view=article&id=571&Itemid=435",
				"http://society.example", "http://sponsor.example/" };
		for (int i = 0; i < logos.length; i++) {
			assertTrue(splash.findViewById(logos[i]).isShown());
			// Click also idles the main looper, so the click handler has run before the started
			// intents are read.
			click(splash, logos[i]);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent from its own click.
			Intent intent = shadowOf(splash).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(pages[i], intent.getDataString());
		}
	}

	@Test
	public void firstRunAfterAnUpdateDeletesStoredFilesAndSavesTheVersion() throws Exception {
		// Commit writes synchronously, so the stored code 2 is in place before the activity starts
		// and reads it.
		app().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putInt("versionCodeSaved", 2).commit();
		for (String name : new String[] { "db_emq.xml", "101001.jpg", "old.ses", "starred.mrsax", "notes.txt" }) {
			storeFile(name);
		}

		Robolectric.buildActivity(SplashScreenActivity.class).setup();

		// Of the five files, only notes.txt is expected to survive, and the saved code is expected
		// to become 3.
		assertEquals(Arrays.asList("notes.txt"), Arrays.asList(app().fileList()));
		assertEquals(3, app().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getInt("versionCodeSaved", 0));

		// The next start of the same version keeps what is stored.
		storeFile("db_emq.xml");
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		assertTrue(Arrays.asList(app().fileList()).contains("db_emq.xml"));
	}
}
