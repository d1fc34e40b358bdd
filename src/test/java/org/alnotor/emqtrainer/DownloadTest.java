/*
 * Drives the download screens and service under Robolectric against a local HttpServer that serves
 * a bank directory. The path runs from splash, through the downloader activity and its index task,
 * to DownloaderService and finally the selector. Robolectric only records started services, so
 * tests do the system's part by hand: they wait until the index task queues a service intent, then
 * build and start the service themselves. Network state is set through network(wifi, mobile)
 * before Enter is pressed. Each serving test starts one server, and stopServer stops it after the
 * test.
 */
package org.alnotor.emqtrainer;

import static org.alnotor.emqtrainer.TestSupport.BANK;
import static org.alnotor.emqtrainer.TestSupport.answerLatestDialog;
import static org.alnotor.emqtrainer.TestSupport.app;
import static org.alnotor.emqtrainer.TestSupport.click;
import static org.alnotor.emqtrainer.TestSupport.idleUntil;
import static org.alnotor.emqtrainer.TestSupport.latestDialog;
import static org.alnotor.emqtrainer.TestSupport.latestDialogMessage;
import static org.alnotor.emqtrainer.TestSupport.network;
import static org.alnotor.emqtrainer.TestSupport.openSelector;
import static org.alnotor.emqtrainer.TestSupport.startWithBank;
import static org.alnotor.emqtrainer.TestSupport.startedActivity;
import static org.alnotor.emqtrainer.TestSupport.startedIntent;
import static org.alnotor.emqtrainer.TestSupport.startedNothing;
import static org.alnotor.emqtrainer.TestSupport.storeFile;
import static org.alnotor.emqtrainer.TestSupport.tagRow;
import static org.alnotor.emqtrainer.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.EMQBankServer;

/** The first download, the integrity check and the bank update against the question-bank stand-in, started on the port that the app's settings name. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * A fresh empty directory for each test. Serving it with nothing copied in gives a server that
	 * has no index at all.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Stays null in tests that never call serve, which is why stopServer checks for it.
	 */
	private HttpServer server;

	private void serve(File bank) throws Exception {
		// Binds the fixed EMQBankServer.PORT; each test here calls serve at most once, so only one
		// server holds that port at a time.
		server = EMQBankServer.start(EMQBankServer.PORT, bank);
	}

	@After
	public void stopServer() {
		if (server != null) {
			// A delay of 0 stops at once, freeing the fixed port before the next test binds it.
			server.stop(0);
		}
	}

	/** Serves the sample bank less one file. */
	private void serveBankWithout(String missing) throws Exception {
		// Only a file whose name equals missing exactly is skipped; everything else in the sample
		// bank is copied into the per-test folder, which is then served.
		for (File file : BANK.listFiles()) {
			if (!file.getName().equals(missing)) {
				Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
			}
		}
		serve(folder.getRoot());
	}

	/** Enter on Wi-Fi with nothing stored opens the downloader. */
	private ActivityController<EMQDownloaderActivity> enterOnWifi() {
		network(true, false);
		// setup() takes the splash screen through create, start and resume, so its buttons are
		// live before the click.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		click(splash, R.id.button_enter);
		ActivityController<EMQDownloaderActivity> downloader = startedActivity(EMQDownloaderActivity.class);
		assertEquals("Downloading EMQs", text(downloader.get(), R.id.textview_title));
		return downloader;
	}

	/** The downloader, once its index task has asked for the service. */
	private ActivityController<EMQDownloaderActivity> enterAndDownloadIndex() throws Exception {
		ActivityController<EMQDownloaderActivity> downloader = enterOnWifi();
		// The index is fetched on a background task, and the service is only requested after that
		// finishes. Peeking leaves the intent queued so runService can take it.
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		return downloader;
	}

	/** Does the system's part for the service that the downloader asked for. */
	private void runService() {
		// Taking the intent removes it from the queue, so later peeks see only new requests.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// startId 1 and flags 0, as for a first, non-redelivered start.
		Robolectric.buildService(DownloaderService.class, service).create().startCommand(0, 1);
	}

	private List<String> files() {
		// Names in the app's private files directory, where the download stores the bank.
		return Arrays.asList(app().fileList());
	}

	@Test
	public void firstDownloadFetchesTheBankAndOpensTheSelector() throws Exception {
		serve(BANK);
		// A pause and a resume, as when the user looks at another app for a moment.
		EMQDownloaderActivity downloader = enterAndDownloadIndex().pause().resume().get();
		List<String> progress = new ArrayList<String>();
		// Registered after the index task and before the service runs, so it sees every
		// FILE_DOWNLOADED broadcast. The expected list shows the progress text has already
		// advanced when each broadcast arrives here.
		LocalBroadcastManager.getInstance(downloader).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(text(downloader, R.id.textview_progress));
			}
		}, new IntentFilter("org.alnotor.emqtrainer.FILE_DOWNLOADED"));
		runService();
		// "Run in background" closes the screen; the service goes on by itself.
		assertEquals(View.VISIBLE, downloader.btnRunInBackground.getVisibility());
		// Only the activity closes; the progress list and notification checked below show the
		// service kept running.
		click(downloader, R.id.button_run_in_background);
		assertTrue(downloader.isFinishing());

		// Waits until some activity is started, which here is the selector opened when the service
		// finishes.
		idleUntil(() -> !startedNothing());

		// One entry per question in the six-question sample bank; the remaining count is 6 minus
		// downloaded, for example 2/6 leaves 4.
		assertEquals(Arrays.asList("Downloaded: 1/6 (5 EMQs remaining)", "Downloaded: 2/6 (4 EMQs remaining)", "Downloaded: 3/6 (3 EMQs remaining)",
				"Downloaded: 4/6 (2 EMQs remaining)", "Downloaded: 5/6 (1 EMQs remaining)", "Downloaded: 6/6 (0 EMQs remaining)"), progress);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Download Complete!", shadowOf(shadowOf(notifications).getNotification(DownloaderService.NOTIFICATION_DOWNLOAD_COMPLETE_ID)).getContentTitle());
		// 101001 has an image, so both its xml and jpg must be stored, while 101001.zip must not
		// be left behind.
		for (String name : new String[] { "db_emq.xml", "101001.xml", "101001.jpg", "101006.xml" }) {
			assertTrue(name, files().contains(name));
		}
		assertFalse(files().contains("101001.zip"));
		EMQSelectorActivity selector = startedActivity(EMQSelectorActivity.class).get();
		// After the selector's intent is taken, none is left, so exactly one activity was started.
		assertTrue(startedNothing());
		// Four topic rows and two year rows match the sample index: Cardiology, Neurology,
		// Pharmacology, Respiratory, plus Year 3 and Year 4.
		assertEquals(4, selector.llTopics.getChildCount());
		assertEquals(2, selector.llYearLevels.getChildCount());
		assertEquals("(3 EMQs)", ((TextView) tagRow(selector, "Pharmacology").findViewById(R.id.selector_textview_number)).getText().toString());
	}

	@Test
	public void turningTheScreenWhileTheIndexDownloadsLeavesTheNewScreenInCharge() throws Exception {
		// AsyncTask work is held until runAll, so the index task is still pending while the
		// activity is recreated.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		serve(BANK);
		// recreate() destroys the first instance and builds a new one, as on rotation; get() now
		// returns the new instance.
		ActivityController<EMQDownloaderActivity> downloader = enterOnWifi().recreate();
		tasks.runAll();

		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

		// The button became visible on the new instance, so the task's result reached the screen
		// that replaced the one that started it.
		assertEquals(View.VISIBLE, downloader.get().btnRunInBackground.getVisibility());
		// Taking one request and then finding none left shows the service was asked for once, not
		// once per instance.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
	}

	@Test
	public void serviceRestartedWithoutItsListFailsAndLetsGoOfTheWifiLock() {
		DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
		// Android passes a null intent when it restarts a killed sticky service, so the service
		// gets no list of questions to fetch.
		service.onStartCommand(null, 0, 1);
		assertFalse(service.wl.isHeld());
	}

	@Test
	public void missingQuestionFileAsksToDownloadAgain() throws Exception {
		SplashScreenActivity splash = startWithBank();
		// The index and the other files stay, so only the per-question check can spot the gap.
		app().deleteFile("101003.xml");
		network(true, false);

		click(splash, R.id.button_enter);
		assertTrue(latestDialogMessage().contains("Re-download the EMQ database?"));
		answerLatestDialog(AlertDialog.BUTTON_POSITIVE);

		// Agreeing leads to the same reason as a fresh install, so the whole bank is fetched
		// again.
		assertEquals(EMQDownloaderActivity.REASON_NEW_INSTALL, startedIntent(EMQDownloaderActivity.class).getStringExtra("reason"));
	}

	@Test
	public void syncDeletesTheBankAndOpensTheUpdater() throws Exception {
		serve(BANK);
		network(true, false);
		EMQSelectorActivity selector = openSelector();
		// The saved-session and history files are written so the sync can be seen to delete them
		// too.
		for (String name : new String[] { "previoussession.mrsax", "previousattempts.mrsax", "starred.mrsax" }) {
			storeFile(name);
		}

		click(selector, R.id.imagebutton_sync);
		assertTrue(latestDialogMessage().contains("You are about to update your EMQ database."));
		answerLatestDialog(AlertDialog.BUTTON_POSITIVE);

		// Every private file is gone, including the three written above, and the in-memory index
		// is emptied as well.
		assertEquals(Arrays.asList(), files());
		assertTrue(app().myEMQIndex.getEmqQuestionIDs().isEmpty());
		assertTrue(selector.isFinishing());
		assertEquals("Updating EMQ Database", text(startedActivity(EMQDownloaderActivity.class).get(), R.id.textview_title));
		// The updater starts the same index download, so the test ends once that has queued the
		// service.
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
	}

	@Test
	public void enterWithoutANetworkOrOnMobileDataAsksFirst() throws Exception {
		// No Wi-Fi and no mobile data; the only answer is the neutral button, and it opens
		// nothing.
		network(false, false);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		click(splash, R.id.button_enter);
		assertEquals("An Internet connection is required to proceed.", latestDialogMessage());
		answerLatestDialog(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(startedNothing());

		// Mobile data only: Enter warns about charges, and declining opens nothing.
		network(false, true);
		click(splash, R.id.button_enter);
		assertTrue(latestDialogMessage().contains("carrier charges may apply"));
		answerLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(startedNothing());

		// A second press shows the warning again, and agreeing opens the downloader.
		click(splash, R.id.button_enter);
		answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
		startedIntent(EMQDownloaderActivity.class);
	}

	@Test
	public void indexTheServerLacksShowsAnError() throws Exception {
		// The empty per-test folder has no db_emq.xml, so the index request fails.
		serve(folder.getRoot());
		EMQDownloaderActivity downloader = enterOnWifi().get();

		idleUntil(() -> latestDialog() != null);

		assertTrue(latestDialogMessage().contains("The EMQ index could not be downloaded."));
		// With no index there is no question list, so the service is never requested.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
		answerLatestDialog(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(downloader.isFinishing());
	}

	@Test
	public void questionZipTheServerLacksWipesTheDownloadAndShowsAnError() throws Exception {
		// The index still lists 101004, so the index step succeeds and the failure comes during
		// the service's per-question downloads.
		serveBankWithout("101004.xml");
		EMQDownloaderActivity downloader = enterAndDownloadIndex().get();
		runService();

		idleUntil(() -> latestDialog() != null);

		assertTrue(latestDialogMessage().contains("The EMQ download process could not be completed."));
		assertEquals("Error!", text(downloader, R.id.textview_progress));
		// Files already fetched are deleted and the index cleared, so the next Enter finds no bank
		// rather than a partial one.
		assertEquals(Arrays.asList(), files());
		assertTrue(app().myEMQIndex.getEmqQuestionIDs().isEmpty());
	}
}
