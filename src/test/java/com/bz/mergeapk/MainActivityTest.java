package com.bz.mergeapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchRestoresFilesAndShowsLayout() throws Exception {
		ShadowEnvironment.addExternalDir("sdcard");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		RestoreActivityTest.assertFilesRestored(RuntimeEnvironment.getApplication());
		assertEquals("释放数据成功 !!!", ShadowToast.getTextOfLatestToast());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
	}
}
