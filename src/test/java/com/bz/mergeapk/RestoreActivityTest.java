/*
 * Drives RestoreActivity end to end under Robolectric: permission checks, the request and settings
 * round trips, the background copy of ToGame assets, the saved restore flag and version code, and
 * the hand-off to MainActivity. Every test launches the activity and calls settle so the restore
 * thread can post back to the main looper before anything is asserted. The helpers consume the
 * recorded started-activity intents as they check them, so later checks see only newer starts.
 */
package com.bz.mergeapk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.merge.ApkRestorer;
import app.merge.MergeStatus;

@RunWith(RobolectricTestRunner.class)
public class RestoreActivityTest {

	/**
	 * The three media read permissions are always granted or denied together, and
	 * answerPermissions reports one result per entry in this order.
	 */
	static final String[] PERMISSIONS = {
			Manifest.permission.READ_MEDIA_AUDIO,
			Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.READ_MEDIA_VIDEO
	};

	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		ShadowEnvironment.addExternalDir("sdcard");
		app = RuntimeEnvironment.getApplication();
		// The tests read restore_flag and version_code from this preferences file.
		prefs = app.getSharedPreferences("com.bz.mergeapk", Context.MODE_PRIVATE);
	}

	static RestoreActivity launch() {
		// setup drives the activity through create, start and resume, so the permission check and
		// restore flow begin before settle runs.
		RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Waits for the restore thread's messages and runs them on the main looper. */
	static void settle() {
		// At most 250 rounds of 100 ms looper time plus a real 20 ms sleep, about 5 s of wall
		// time; the loop exits early once a toast or a started activity shows the flow has reached
		// an end, and otherwise returns after the last round without failing, leaving the asserts
		// that follow to report.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (ShadowToast.getTextOfLatestToast() != null
					|| shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
				return;
			}
			try {
				// The real sleep lets the restore thread, which runs on real time rather than
				// looper time, make progress between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	File internalSave() {
		// Resolves to the same file as getFilesDir()/save.dat, built from the data directory the
		// way the internal/ asset path is.
		return new File(app.getFilesDir().getParent(), "files/save.dat");
	}

	/** Each packed ToGame file stands with its bytes in its folder. */
	static void assertFilesRestored(Application app) throws Exception {
		// Asset prefixes map to targets: internal/ to the app data directory, external_obb/ to the
		// obb directory, and external_data/ to the parent of the external cache directory, so
		// external_data/files/save.dat lands in files/save.dat of the external app folder.
		assertCopied(app, "internal/files/save.dat", new File(app.getFilesDir().getParent(), "files/save.dat"));
		assertCopied(app, "external_obb/main.obb", new File(app.getObbDir(), "main.obb"));
		assertCopied(app, "external_data/files/save.dat", new File(app.getExternalCacheDir().getParent(), "files/save.dat"));
	}

	static void assertCopied(Application app, String asset, File file) throws Exception {
		// Compares the full byte content, so a truncated copy fails.
		assertArrayEquals(app.getAssets().open("ToGame/" + asset).readAllBytes(), Files.readAllBytes(file.toPath()));
	}

	void assertRestoredAndGameOpened() throws Exception {
		assertFilesRestored(app);
		assertTrue(prefs.getBoolean("restore_flag", false));
		// The stored code must match the installed package's versionCode, not merely be present.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, prefs.getInt("version_code", -1));
		assertEquals("释放数据成功 !!!", ShadowToast.getTextOfLatestToast());
		assertGameOpened();
	}

	void assertGameOpened() {
		// getNextStartedActivity removes the intent it returns, so a second call sees only later
		// starts.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	IntentForResult nextForResult(Activity activity, int requestCode) {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		// The same start is also the application's most recent one.
		assertEquals(request.intent, shadowOf(app).getNextStartedActivity());
		return request;
	}

	static void answerPermissions(Activity activity, IntentForResult request, int grant) {
		int[] results = new int[PERMISSIONS.length];
		Arrays.fill(results, grant);
		// These are the extras a permission request result carries; every permission gets the same
		// grant value.
		Intent data = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
		settle();
	}

	@Test
	public void launchWithPermissionsRestoresAndOpensGame() throws Exception {
		shadowOf(app).grantPermissions(PERMISSIONS);
		launch();
		assertRestoredAndGameOpened();
	}

	@Test
	public void launchWithoutPermissionsRequestsThemAndRestoresOnceGranted() throws Exception {
		RestoreActivity activity = launch();
		IntentForResult request = nextForResult(activity, 10086);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
		assertFalse(internalSave().exists());

		// Granting before the result arrives keeps the shadow's permission state in line with the
		// granted answer.
		shadowOf(app).grantPermissions(PERMISSIONS);
		answerPermissions(activity, request, PackageManager.PERMISSION_GRANTED);
		assertRestoredAndGameOpened();
	}

	@Test
	public void deniedPermissionAsksAgainOrOpensSettingsPage() throws Exception {
		RestoreActivity activity = launch();
		IntentForResult request = nextForResult(activity, 10086);

		// Still askable: a new permission request.
		for (String permission : PERMISSIONS) {
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		}
		// With a rationale still allowed, a denial leads to a fresh request under the same code
		// 10086.
		answerPermissions(activity, request, PackageManager.PERMISSION_DENIED);
		request = nextForResult(activity, 10086);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());

		// Denied for good: this package's settings page, for result.
		for (String permission : PERMISSIONS) {
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
		}
		// With the rationale refused for every permission, the denial counts as final and the app
		// details settings page opens under 10087.
		answerPermissions(activity, request, PackageManager.PERMISSION_DENIED);
		IntentForResult settings = nextForResult(activity, 10087);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.bz.mergeapk", settings.intent.getDataString());

		// Back still denied: nothing.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		// Only the looper is idled, since settle would spin all 250 rounds when neither a toast
		// nor a start is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(internalSave().exists());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Back with the permissions granted: restore and game.
		shadowOf(app).grantPermissions(PERMISSIONS);
		// The result code is again RESULT_CANCELED, so the current permission state, not the code,
		// decides whether the restore runs.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		settle();
		assertRestoredAndGameOpened();
	}

	@Test
	public void launchAfterRestoreCopiesNothingAndOpensGame() throws Exception {
		shadowOf(app).grantPermissions(PERMISSIONS);
		launch();
		assertRestoredAndGameOpened();
		assertTrue(internalSave().delete());
		ShadowToast.reset();

		launch();
		// With the flag set and the version unchanged, the second launch skips the copy and shows
		// no toast, and settle returns on the game start alone.
		assertFalse(internalSave().exists());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertGameOpened();
	}

	@Test
	public void newerVersionRestoresAgain() throws Exception {
		assertFalse(new MergeStatus(app).isNewerVersion());
		// A stored version code of 0 counts as older than the installed package, so the flag alone
		// no longer prevents a restore.
		prefs.edit().putBoolean("restore_flag", true).putInt("version_code", 0).commit();
		assertTrue(new MergeStatus(app).isNewerVersion());

		shadowOf(app).grantPermissions(PERMISSIONS);
		launch();
		assertRestoredAndGameOpened();
	}

	@Test
	public void startCountBelowTargetOpensGameWithoutCopy() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putInt("com.bz.mergeapk.target_start_count", 2);
		shadowOf(app).grantPermissions(PERMISSIONS);
		launch();
		assertFalse(internalSave().exists());
		assertGameOpened();
	}

	@Test
	public void failedWriteLeavesFlagUnsetAndOpensGame() throws Exception {
		// A directory at save.dat's path makes writing that file fail.
		assertTrue(internalSave().mkdirs());
		// A failed restore returns false and leaves restore_flag unset.
		assertFalse(new ApkRestorer(app, null).restoreFiles());
		assertFalse(prefs.contains("restore_flag"));

		shadowOf(app).grantPermissions(PERMISSIONS);
		RestoreActivity activity = launch();
		assertEquals("游戏存档恢复失败 !!!", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("restore_flag"));
		// The progress dialog is dismissed on failure as well, before the game opens.
		assertFalse(activity.progressDialog.isShowing());
		assertGameOpened();
	}
}
