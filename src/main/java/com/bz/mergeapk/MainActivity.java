/*
 * Bumps the start count and, on a background thread, restores archived files once restore_flag is
 * unset, the start-count target is reached and external data exists. Each skip case only logs its
 * reason. A restore attempt reports its result in a toast, and any exception is printed and
 * swallowed.
 */
package com.bz.mergeapk;

import android.support.v7.app.AppCompatActivity;

import android.os.Bundle;
import android.widget.Toast;

import app.merge.ApkRestorer;
import app.merge.MergeStatus;

public class MainActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The whole check-and-restore sequence runs off the UI thread, holding the ApkRestorer
		// class lock.
		new Thread(new Runnable() {
		@Override
		public void run() {
		synchronized (ApkRestorer.class) {
		try{
			ApkRestorer restoreController = new ApkRestorer(MainActivity.this, null);
			final MergeStatus gameArchive = restoreController.mergeStatus;

			gameArchive.incrementStartCount();

			// 新版本时重置恢复标记
			if (gameArchive.isNewerVersion()) {
				// A newer version clears the flag, so the checks below can restore again even
				// after an earlier success.
				gameArchive.prefs.prefs.edit().putBoolean("restore_flag", false).apply();
			}
			if (gameArchive.prefs.prefs.getBoolean("restore_flag", false)) {
				System.out.println("已经恢复完成: 走人");
			} else if (!gameArchive.hasReachedTargetStartCount()) {
				System.out.println("没有命中次数: 走人");
			} else if (!gameArchive.hasExternalData()) {
				System.out.println("没有存档文件: 走人");
			} else {
				// The controller has a null handler; the toast is shown back on the UI thread.
				final boolean success = restoreController.restoreFiles();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, success ? "释放数据成功 !!!" : "游戏存档恢复失败 !!!", Toast.LENGTH_LONG).show();
					}
				});
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		}
		}
		}).start();

		// This prints before the thread's checks finish, because start() returns at once.
		System.out.println("GameActivity: 我被执行了");
	}
}
