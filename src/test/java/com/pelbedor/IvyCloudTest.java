/*
 * Drives IvyCloud end to end against a local CloudServer started once for the class, checking each
 * call's answer through a latch-backed listener. Tests run in name order and share one IvyCloud
 * and one server, so each test uses its own tags and data. Robolectric's main looper runs posted
 * work only when idled, which waitFor does while polling for views and results. startSdk fixes the
 * start order: Facade, then the URL, then IvyCloud.
 */
package com.pelbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbedor.IMyCloud.LANG_CODE;
import com.pelbedor.IMyCloud.SUBMIT_RESULT;
import com.pelbedor.utils.HttpHelper;
import com.pelbedor.utils.PluginUtils;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.BillingStore;
import stubs.CloudServer;

/**
 * Each call as an app makes it: the SDK start, then IvyCloud.Instance(), against the cloud stand-in.
 * IvyCloud is a process-wide singleton: the first test (by name) runs before its onCreate.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IvyCloudTest {
	/**
	 * One server for the whole class; its state carries over from test to test.
	 */
	private static CloudServer server;
	/**
	 * The process-wide instance, so the sign-in and cached boards from earlier tests carry over.
	 */
	private final IvyCloud cloud = IvyCloud.Instance();
	private Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = CloudServer.start(0, "stubs/cloud/cloud.properties");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** As the README example: the SDK start, the cloud at the stand-in, then IvyCloud. */
	private void startSdk() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Facade.Instance().onCreate(activity);
		// Set after Facade.onCreate, because PluginConfig.init resets CLOUD_API_URL from the
		// settings file. Set before cloud.onCreate, so its sign-in goes to this server.
		PluginConfig.CLOUD_API_URL = server.url();
		cloud.onCreate(activity);
	}

	@Test
	public void a_callsWaitForTheStartThenOnCreateSignsIn() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Result time = new Result();
		// Made before any start: the call is held, so its latch is still open.
		cloud.requestMSecTime(time);
		assertEquals(1, time.latch.getCount());
		Facade.Instance().onCreate(activity);
		// The held call runs during Facade.onCreate, before IvyCloud's onCreate, and the test
		// expects it to fail with "10001".
		assertEquals("10001", time.failure());

		startSdk();
		// IvyCloud's onCreate signs in on its own, and the uid appears once that answer arrives.
		String uid = waitFor(() -> cloud.getUID());
		Facade.Instance().onCreate(activity); // the same install started again reads its store
		// The repeated start reset the URL from the settings, so it is set again. Signing in with
		// the stored install id must give the same uid, which shows the id was kept.
		PluginConfig.CLOUD_API_URL = server.url();
		assertEquals(uid, signIn(Facade.Instance().getUniqueIdentifier()));
	}

	@Test
	public void signInById() throws Exception {
		startSdk();
		String uid = signIn("device-1");
		assertEquals(uid, cloud.getUID());
		assertEquals(uid, signIn("device-1"));
		assertNotEquals(uid, signIn("device-2"));
	}

	@Test
	public void failuresOfflineNetworkAndSignIn() throws Exception {
		startSdk();
		waitFor(() -> cloud.getUID());
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, each listener type reports failure its own way: a code, FAILURE,
		// or false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Result mail = new Result(), submit = new Result(), verified = new Result();
		cloud.requestMail(1, 10, mail);
		cloud.submitScore("offline", 1, "", submit);
		cloud.verifyCode("SPRING", verified);
		assertEquals("10001", mail.failure());
		assertEquals(SUBMIT_RESULT.FAILURE, submit.get());
		assertEquals(false, verified.get());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there.
		// Requests are then refused and end in "10002".
		try (ServerSocket closed = new ServerSocket(0)) {
			PluginConfig.CLOUD_API_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		Result time = new Result(), signIn = new Result(), name = new Result();
		cloud.requestMSecTime(time);
		assertEquals("10002", time.failure());
		cloud.signInCloud("device-down", signIn);
		assertEquals("10002", signIn.failure());
		cloud.requestName(name);
		// After the failed sign-in, the test expects requestName to answer "10004".
		assertEquals("10004", name.failure());
		PluginConfig.CLOUD_API_URL = server.url();
		// The uid is restored so later tests start signed in.
		signIn(Facade.Instance().getUniqueIdentifier());
	}

	@Test
	public void submitScores() throws Exception {
		startSdk();
		assertEquals(SUBMIT_RESULT.SUCCESS, submit("scores", 50));
		// This form has no listener, so the board is polled until the 70 shows up.
		cloud.submitScore("scores", 70);
		waitFor(() -> board("scores").contains("\"score\":70") ? true : null);
	}

	@Test
	public void leaderBoardFromNetworkThenCachedTenMinutesOrUntilASubmit() throws Exception {
		startSdk();
		submit("cached", 10);
		String first = board("cached");
		assertTrue(first, first.contains("\"uid\":\"" + cloud.getUID() + "\"") && first.contains("\"score\":10"));
		// The other player's submit goes straight to the server, so IvyCloud's copy still shows
		// only this player's 10.
		otherPlayerSubmits("player-2", "cached", 99);
		assertEquals(first, board("cached"));
		Result next = new Result(); // another range of the same board is not the first range's copy
		// Starting at 2, the first row is rank 2, so each range is cached on its own.
		cloud.requestLeaderBoardsData("cached", 2, 10, next);
		assertTrue((String) next.get(), ((String) next.get()).startsWith("[{\"rank\":2,"));
		Result refreshed = new Result(); // an app that shows the board again on the submit's result
		// The board is requested inside the submit's result, so the submit must already have
		// dropped the copy; the refreshed board includes player-2's 99.
		cloud.submitScore("cached", 20, "", result -> cloud.requestLeaderBoardsData("cached", 1, 10, refreshed));
		assertTrue(((String) refreshed.get()).contains("\"score\":99"));
		otherPlayerSubmits("player-3", "cached", 98);
		assertFalse(board("cached").contains("\"score\":98"));
		// Pushing the stored fetch time back 600001 ms, one past ten minutes, makes the next
		// request go to the server and see player-3's 98.
		PluginConfig.putDB(".IVY.GET.LEADBOARD.TIME", System.currentTimeMillis() - 600001L);
		assertTrue(board("cached").contains("\"score\":98"));
	}

	@Test
	public void preWeekLeaderBoard() throws Exception {
		startSdk();
		submit("weekly", 40);
		assertTrue(board("weekly").contains("\"score\":40"));
		Result previous = new Result();
		cloud.requestPreWeekLeaderBoardsData("weekly", 1, 10, previous);
		// Scores exist only in the current week here, so last week's board is an empty array.
		assertEquals("[]", previous.get());
	}

	@Test
	public void allLeaderBoards() throws Exception {
		startSdk();
		submit("all-a", 1);
		submit("all-b", 2);
		Result all = new Result();
		cloud.requestAllLeaderBoardsData(1, 10, all);
		// One object holding an array per tag.
		JSONObject boards = new JSONObject((String) all.get());
		assertEquals(1, boards.getJSONArray("all-a").getJSONObject(0).getInt("score"));
		assertEquals(2, boards.getJSONArray("all-b").getJSONObject(0).getInt("score"));
	}

	@Test
	public void leaderBoardCount() throws Exception {
		startSdk();
		submit("count-a", 1);
		submit("count-b", 1);
		Result count = new Result();
		cloud.requestLeaderBoardsCount("count-a", count);
		// Counts only count-a's one player, though count-b got a score too.
		assertEquals("1", count.get());
	}

	@Test
	public void leaderBoardTitles() throws Exception {
		startSdk();
		Result title = new Result(), titles = new Result();
		cloud.requestLeaderBoardsTitle("level1", "en", title);
		assertEquals("Level 1", title.get());
		cloud.requestAllLeaderBoardsTitles("zh-CN", titles);
		// Titles come from the server's properties, in the language asked for.
		assertEquals("{\"level1\":\"第一关\",\"level2\":\"第二关\"}", titles.get());
	}

	@Test
	public void showLeaderBoardsChecksReadiness() {
		startSdk();
		cloud.showLeaderBoards("level1");
		cloud.showAllLeaderBoards();
		// Online, neither call logs the network message; offline, each call logs it once.
		assertEquals(0, notConnectedLogs());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		cloud.showLeaderBoards("level1");
		cloud.showAllLeaderBoards();
		assertEquals(2, notConnectedLogs());
	}

	@Test
	public void feedback() throws Exception {
		startSdk();
		Result sent = new Result();
		cloud.feedbackCloud(IMyCloud.CONTACT_TYPE.EMAIL, "player@example.com", "Level 3 is too hard", sent);
		assertEquals("1", sent.get());
	}

	@Test
	public void mail() throws Exception {
		startSdk();
		assertEquals(true, hasNewMail());
		Result mails = new Result();
		cloud.requestMail(1, 10, mails);
		JSONObject list = new JSONObject((String) mails.get());
		assertEquals(2, list.getJSONArray("mails").length());
		assertEquals(false, hasNewMail());
		Result claim = new Result(), again = new Result();
		cloud.verifyMail(1, claim);
		assertEquals(true, claim.get());
		cloud.verifyMail(1, again);
		assertEquals(false, again.get());
	}

	@Test
	public void notice() throws Exception {
		startSdk();
		Result notice = new Result();
		cloud.requestNotice(notice);
		assertEquals("Double coins all weekend!", notice.get());
	}

	@Test
	public void salesOfferShowsCountsDownClosesAndIsClickedOrBought() throws Exception {
		startSdk();
		Result none = new Result();
		cloud.requestSales(99, true, none);
		// There is no product 99: the answer is "10003" and nothing is shown.
		assertEquals("10003", none.failure());

		String[] clicked = new String[1];
		cloud.setOnSalesClick(data -> clicked[0] = data);
		View window = activity.getWindow().getDecorView();
		showOffer(1);
		// The offer is found by view tags. The countdown text fills in after the view appears,
		// hence a second wait.
		TextView left = waitFor(() -> (TextView) window.findViewWithTag("lefttime"));
		waitFor(() -> left.getText().length() > 0 ? true : null);
		// Product 1's time left shows one day, then hours, minutes and seconds.
		assertTrue(left.getText().toString(), left.getText().toString().matches("Left 1 days \\d\\d:\\d\\d:\\d\\d"));
		ImageView close = (ImageView) window.findViewWithTag("closebtn");
		assertNotNull(close.getDrawable());
		// Closing removes the offer from the window.
		close.performClick();
		assertNull(window.findViewWithTag("imgview"));

		showOffer(1);
		// A click on the picture hands the product id as text to the sales-click listener and
		// closes the offer.
		waitFor(() -> (View) window.findViewWithTag("imgview")).performClick();
		assertEquals("1", clicked[0]);
		assertNull(window.findViewWithTag("imgview"));

		// Product 2 has "repeat" 0: shown until it is bought.
		try {
			showOffer(2);
			// Still unbought after the click, so product 2 is shown again.
			waitFor(() -> (View) window.findViewWithTag("imgview")).performClick();
			showOffer(2);
			// This purchase is paid, so product 2 must not show after it.
			BillingStore.answerPaid(true);
			waitFor(() -> (View) window.findViewWithTag("imgview")).performClick();
			showOffer(2);
			// An offer would appear through posted UI work, so the test waits and idles the looper
			// once before checking that none came.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(window.findViewWithTag("imgview"));
		} finally {
			// Back to unpaid, so later purchases are not paid.
			BillingStore.answerPaid(false);
		}
	}

	@Test
	public void serverTime() throws Exception {
		startSdk();
		Result time = new Result();
		cloud.requestMSecTime(time);
		// Server time must be within a minute of the local clock.
		assertTrue(Math.abs(Long.parseLong((String) time.get()) - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void extraData() throws Exception {
		startSdk();
		Result all = new Result(), one = new Result(), current = new Result();
		cloud.requestExtra(0, all);
		// Version 0 gets every key along with the server's version 3; asking with version 3 gets
		// an empty object.
		assertEquals("{\"v\":3,\"data\":{\"coins_per_level\":\"10\",\"daily_bonus\":\"50\"}}", all.get());
		cloud.requestExtra(0, "daily_bonus", one);
		assertEquals("{\"v\":3,\"data\":{\"daily_bonus\":\"50\"}}", one.get());
		cloud.requestExtra(3, current);
		assertEquals("{}", current.get());
	}

	@Test
	public void playerName() throws Exception {
		startSdk();
		Result unset = new Result(), submitted = new Result(), name = new Result();
		cloud.requestName(unset);
		// Before any submitName, the test expects "10003".
		assertEquals("10003", unset.failure());
		cloud.submitName("Ann", submitted);
		assertEquals(SUBMIT_RESULT.SUCCESS, submitted.get());
		cloud.requestName(name);
		assertEquals("Ann", name.get());
	}

	@Test
	public void userDataEncodedAndPlain() throws Exception {
		startSdk();
		Result saved = new Result(), loaded = new Result(), savedPlain = new Result(), loadedPlain = new Result();
		// The one-argument save and load are paired; the plain forms are paired with false.
		cloud.saveUserData("level=3;coins=120", saved);
		assertEquals(SUBMIT_RESULT.SUCCESS, saved.get());
		cloud.requestUserData(loaded);
		assertEquals("level=3;coins=120", loaded.get());
		cloud.saveUserData("level=4", false, savedPlain);
		assertEquals(SUBMIT_RESULT.SUCCESS, savedPlain.get());
		cloud.requestUserData(false, loadedPlain);
		assertEquals("level=4", loadedPlain.get());
	}

	@Test
	public void redeemCodes() throws Exception {
		startSdk();
		Result first = new Result(), again = new Result(), unknown = new Result();
		// A code works once; a second use and an unknown code both give false.
		cloud.verifyCode("WELCOME2026", first);
		assertEquals(true, first.get());
		cloud.verifyCode("WELCOME2026", again);
		assertEquals(false, again.get());
		cloud.verifyCode("NO-SUCH-CODE", unknown);
		assertEquals(false, unknown.get());
	}

	@Test
	public void appIdFromSettings() {
		startSdk();
		// Comes from the "appid" of sdk_settings.json, read during the start.
		assertEquals("demo-game", cloud.getAppID());
	}

	@Test
	public void languageCodes() {
		assertEquals(LANG_CODE.ZH_CN, LANG_CODE.parse("zh-CN"));
		assertEquals(LANG_CODE.ZH_TW, LANG_CODE.parse("zh-TW"));
		// zh-HK has no exact entry and takes the first zh one.
		assertEquals(LANG_CODE.ZH_CN, LANG_CODE.parse("zh-HK"));
		assertEquals(LANG_CODE.EN, LANG_CODE.parse("en-US"));
		assertEquals(LANG_CODE.EN, LANG_CODE.parse("xx"));
		assertEquals("zh-CN", LANG_CODE.ZH_CN.toString());
	}

	private String signIn(String id) throws Exception {
		Result signIn = new Result();
		cloud.signInCloud(id, signIn);
		// The answer text is the uid, which callers compare with getUID.
		return (String) signIn.get();
	}

	private Object submit(String tag, long score) throws Exception {
		Result result = new Result();
		cloud.submitScore(tag, score, "", result);
		return result.get();
	}

	private String board(String tag) throws Exception {
		Result board = new Result();
		cloud.requestLeaderBoardsData(tag, 1, 10, board);
		return (String) board.get();
	}

	private Boolean hasNewMail() throws Exception {
		Result result = new Result();
		cloud.requestHasNewMail(result);
		return (Boolean) result.get();
	}

	private void showOffer(int idx) throws Exception {
		Result offer = new Result();
		cloud.requestSales(idx, true, offer);
		assertEquals(idx, new JSONObject((String) offer.get()).getInt("id"));
	}

	private void otherPlayerSubmits(String uid, String tag, long score) throws Exception {
		Result result = new Result();
		// Posts as another uid straight through HttpHelper, bypassing IvyCloud so its cached
		// boards stay. The server answers "1" for yes, as parseString reads it.
		HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(result),
			new String[] { "v", "1", "a", "submit", "appid", cloud.getAppID(), "uid", uid, "tag", tag, "score", "" + score, "info", "" });
		assertEquals("1", result.get());
	}

	private static long notConnectedLogs() {
		// Counts the log lines with that message under the SDK tag.
		return ShadowLog.getLogsForTag(PluginUtils.TAG).stream().filter(log -> log.msg.equals("Please connect to the network!")).count();
	}

	/** Runs the UI thread's posted work until check gives a value. */
	private static <T> T waitFor(Callable<T> check) throws Exception {
		// 200 rounds of 50 ms, about ten seconds; a null from check means not yet.
		for (int i = 0; i < 200; i++) {
			// Runs work posted to the UI thread, such as runOnUiThread calls from the request
			// threads.
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		fail("timed out");
		return null;
	}

	/** Takes any of the three listeners' answers. */
	private static class Result implements IMyCloud.OnDataLoadedListener, IMyCloud.OnSubmitListener, IMyCloud.OnVerifiedListener {
		/**
		 * Counts down on the first answer; get and failure wait up to ten seconds for it.
		 */
		final CountDownLatch latch = new CountDownLatch(1);
		volatile Object value;
		volatile String code;

		public void onSuccess(String data) { value = data; latch.countDown(); }
		public void onFailure(String failure) { code = failure; latch.countDown(); }
		public void onResult(SUBMIT_RESULT result) { value = result; latch.countDown(); }
		public void onVerified(boolean verified) { value = verified; latch.countDown(); }

		Object get() throws InterruptedException {
			assertTrue("no answer", latch.await(10, TimeUnit.SECONDS));
			// get fails the test on a failure code, while failure() returns the code, which is
			// null on success.
			assertNull("failed with " + code, code);
			return value;
		}

		String failure() throws InterruptedException {
			assertTrue("no answer", latch.await(10, TimeUnit.SECONDS));
			return code;
		}
	}
}
