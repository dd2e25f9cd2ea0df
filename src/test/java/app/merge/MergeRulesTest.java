/*
 * Checks two guard rules of the merge code under Robolectric: MergeStatus finds no external data
 * when the package archive holds nothing under a ToGame path, and PermissionHelper rejects a null
 * entry in its permission list.
 */
package app.merge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.ContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MergeRulesTest {

	@Test
	public void hasExternalDataIsFalseForApkWithoutToGameEntries() throws Exception {
		File apk = File.createTempFile("plain", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// The lone entry sits outside any ToGame folder, so the archive is not empty yet
			// carries nothing to restore.
			zip.putNextEntry(new ZipEntry("assets/other/save.dat"));
			zip.write(1);
		}
		// Overriding getPackageResourcePath points MergeStatus at the temporary zip instead of the
		// test APK.
		ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageResourcePath() {
				return apk.getPath();
			}
		};
		assertFalse(new MergeStatus(context).hasExternalData());
	}

	@Test
	public void hasAllPermissionsThrowsOnNullPermission() {
		PermissionHelper helper = new PermissionHelper(RuntimeEnvironment.getApplication());
		// The array itself is non-null; only its one element is null.
		helper.permissions = new String[]{null};
		assertThrows(IllegalArgumentException.class, helper::hasAllPermissions);
	}
}
