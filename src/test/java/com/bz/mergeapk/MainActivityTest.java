/*
 * Verifies that launching MainActivity starts the ToGame file restore on a background thread and,
 * once it finishes, shows the restore toast and a FrameLayout as the first content view. It
 * borrows settle and assertFilesRestored from RestoreActivityTest, so both tests share one idea of
 * when a restore has finished and where its files land.
 */
package com.bz.mergeapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.merge.ApkRestorer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchRestoresFilesAndShowsLayout() throws Exception {
		ShadowEnvironment.addExternalDir("sdcard");

		MainActivity activity;
		// The restore waits for the lock on its own thread, not on the UI thread.
		synchronized (ApkRestorer.class) {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Checked while the lock is still held, which proves the copy has not begun by the
			// time setup returns.
			assertFalse(new File(activity.getFilesDir(), "save.dat").exists());
		}
		RestoreActivityTest.settle();

		RestoreActivityTest.assertFilesRestored(RuntimeEnvironment.getApplication());
		assertEquals("释放数据成功 !!!", ShadowToast.getTextOfLatestToast());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
	}
}
