package org.alnotor.emqtrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Drives the app as a user and the system would, on the sample bank in stubs/bank. */
final class TestSupport {

	static final File BANK = new File("stubs/bank");

	static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Stores the sample bank in the app's files, as a finished download leaves it. */
	static void storeBank() throws Exception {
		for (File file : BANK.listFiles()) {
			try (OutputStream out = app().openFileOutput(file.getName(), Context.MODE_PRIVATE)) {
				Files.copy(file.toPath(), out);
			}
		}
	}

	static void storeFile(String name) throws Exception {
		app().openFileOutput(name, Context.MODE_PRIVATE).close();
	}

	/** Sets the device's Wi-Fi and mobile connections, named as a device names them. */
	static void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile));
	}

	private static NetworkInfo networkInfo(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that was asked for next, after checking its class. */
	static Intent startedIntent(Class<? extends Activity> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the activity that was asked for next, as the system would. */
	static <T extends Activity> ActivityController<T> startedActivity(Class<T> expected) {
		return Robolectric.buildActivity(expected, startedIntent(expected)).setup();
	}

	static boolean startedNothing() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null;
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String latestDialogMessage() {
		return shadowOf(latestDialog()).getMessage().toString();
	}

	static void answerLatestDialog(int button) {
		latestDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first start of the app: its post-update cleanup runs, then the bank is stored. */
	static SplashScreenActivity startWithBank() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		storeBank();
		return splash;
	}

	/** Enter with a stored, intact bank opens the selector. */
	static EMQSelectorActivity enterSelector(SplashScreenActivity splash) {
		click(splash, R.id.button_enter);
		return startedActivity(EMQSelectorActivity.class).get();
	}

	static EMQSelectorActivity openSelector() throws Exception {
		return enterSelector(startWithBank());
	}

	/** Ticks the named tag rows of the selector. */
	static void selectTags(EMQSelectorActivity selector, String... tags) {
		for (String tag : tags) {
			tagRow(selector, tag).findViewById(R.id.selector_img_chk).performClick();
		}
	}

	static View tagRow(EMQSelectorActivity selector, String tag) {
		for (LinearLayout list : new LinearLayout[] { selector.llTopics, selector.llYearLevels }) {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (tag.equals(((TextView) row.findViewById(R.id.selector_textview_tagname)).getText().toString())) {
					return row;
				}
			}
		}
		throw new AssertionError("no row " + tag);
	}

	/** Ticks the tags and taps Next: the stem screen of the new session. */
	static ActivityController<EMQStemActivity> startSession(String... tags) throws Exception {
		EMQSelectorActivity selector = openSelector();
		selectTags(selector, tags);
		click(selector, R.id.imagebutton_next);
		return startedActivity(EMQStemActivity.class);
	}

	/** Taps the text of the option row of the stem screen's traffic lights. */
	static void chooseOption(EMQStemActivity stem, String option) {
		ViewGroup lights = stem.findViewById(R.id.tl);
		for (int i = 0; i < lights.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) lights.getChildAt(i);
			if (option.equals(row.getTag())) {
				((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
				return;
			}
		}
		throw new AssertionError("no option " + option);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private TestSupport() {
	}
}
