/*
 * A black, full-screen launcher screen that counts the start and decides whether archived game
 * data must be restored before handing over to the game's own start activity. startRestore runs
 * the checks in order, asks for permissions if needed, and restores on a worker thread. Every
 * outcome ends as a message to messageHandler, which shows or dismisses the spinner and then calls
 * startGame. The permission callbacks re-enter startRestore once access is granted.
 */
package com.bz.mergeapk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.merge.ApkInfo;
import app.merge.ApkRestorer;
import app.merge.MergeStatus;
import app.merge.PermissionHelper;

public class RestoreActivity extends Activity {

	public static final int defaultCode = 0;
	public ApkInfo launchInfo = null;
	public PermissionHelper permissionHelper = null;
	public ApkRestorer restoreController = null;
	public MergeStatus gameArchive = null;
	public ProgressDialog progressDialog = null;

	/**
	 * Reads the target class from the meta-data key and starts it as a new launcher task. finish()
	 * comes after startActivity, so if building or starting the intent throws, the exception is
	 * only printed and this screen stays open.
	 */
	public static void startGame(RestoreActivity activity) {
		try {
			Context context = activity.launchInfo.context;
			{
				String className = null;
				Bundle bundle = activity.launchInfo.getMetaData();
				if (bundle != null) {
					className = bundle.getString("com.bz.mergeapk.source_start_class");
				}
				Intent launchIntent = new Intent();
				launchIntent.setClassName(context.getPackageName(), className);
				launchIntent.setAction(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
				activity.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The checks run in a fixed order, and each early exit posts 100 after 50 ms, which goes
	 * straight to startGame. The permission branch posts nothing; the flow resumes only through
	 * the two permission callbacks. The restore runs off the UI thread and answers with 99 on
	 * success or 101 on failure.
	 */
	public final void startRestore () {
		try{
			if (gameArchive.isNewerVersion()) {
				gameArchive.prefs.prefs.edit().putBoolean("restore_flag", false).apply();
			}
			if (gameArchive.prefs.prefs.getBoolean("restore_flag", false)) {
				messageHandler.sendEmptyMessageDelayed(100, 50);
				System.out.println("已经恢复完成: 走人");
			} else if (!gameArchive.hasReachedTargetStartCount()) {
				messageHandler.sendEmptyMessageDelayed(100, 50);
				System.out.println("没有命中次数: 走人");
			} else if (!gameArchive.hasExternalData()) {
				messageHandler.sendEmptyMessageDelayed(100, 50);
				System.out.println("没有存档文件: 走人");
			} else if (!permissionHelper.hasAllPermissions()) {
				permissionHelper.requestPermissions();
				System.out.println("没有读写权限: 申请");
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						System.out.println("满足以上条件: 释放");
						boolean success = restoreController.restoreFiles();
						messageHandler.sendEmptyMessageDelayed(success ? 99 : 101, 50);
					}
				}).start();
			}
		}catch (Exception e){
			e.printStackTrace();
			messageHandler.sendEmptyMessage(101);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			try {
				// requestWindowFeature must run before any content is added, so it comes before
				// addContentView below. Each window tweak has its own try so one failure does not
				// skip the rest.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}  catch (Exception e) {
				e.printStackTrace();
			}
			try{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}catch (Exception e) {
				e.printStackTrace();
			}
			{
				// This must come before gameArchive is used, because gameArchive is still null
				// until initHelpers creates it.
				initHelpers();

				try{
					RelativeLayout layout = new RelativeLayout(this);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					layout.setBackgroundColor(Color.BLACK);

					addContentView(layout, layoutParams);
				}catch (Exception e) {
					e.printStackTrace();
				}

				{
					/* 检查存档恢复文件 */
					gameArchive.incrementStartCount();
					startRestore();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure here is reported through 101, which shows the failure toast and still
			// starts the game.
			messageHandler.sendEmptyMessage(101);
		}
	}

	/**
	 * Each helper is created only while its field is null, so repeated calls keep the existing
	 * instances. messageHandler is a field initializer, so it is already set when ApkRestorer
	 * receives it here.
	 */
	public final void initHelpers() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		}
		if (launchInfo == null) {
			launchInfo = new ApkInfo(this);
		}
		if (restoreController == null) {
			restoreController = new ApkRestorer(this, messageHandler);
		}
		if (permissionHelper == null) {
			permissionHelper = new PermissionHelper(this);
		}
		if (gameArchive == null) {
			gameArchive = new MergeStatus(this);
		}
	}

	/**
	 * Built with no Looper argument, the Handler binds to the thread that creates the activity,
	 * the main thread. Posts from the worker thread therefore run on the UI thread. Message 200 is
	 * not sent in this class; the handler is handed to ApkRestorer.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 100: {
					startGame(RestoreActivity.this);
				}
				break;

				case 99: {
					Toast.makeText(RestoreActivity.this, "释放数据成功 !!!", Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
					startGame(RestoreActivity.this);
				}
				break;

				case 200: {
					// The spinner cannot be cancelled and is dismissed only by message 99 or 101.
					progressDialog.setTitle("解压数据包中，请耐心等待...");
					progressDialog.setMessage("游戏包体越大，解压时间越长\n请勿关闭游戏，以免导致游戏异常！");
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();
				}
				break;

				case 101: {
					// 101 also dismisses the spinner and starts the game, leaving restore_flag unset.
					Toast.makeText(RestoreActivity.this, "游戏存档恢复失败 !!!", Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
					startGame(RestoreActivity.this);
				}
				break;

				default:
					super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings page, startRestore runs again only if every permission is
		// now held. Otherwise nothing further happens and the black screen remains.
		if (requestCode == permissionHelper.fallbackRequestCode) {
			if (!permissionHelper.hasAllPermissions()) {
				return;
			}
			startRestore();
		} else {
			super.onActivityResult(requestCode, resultCode,
					data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		if (requestCode == permissionHelper.requestCode) {
			// The first denied entry decides the action and ends the loop. The restore starts only
			// when no entry is denied.
			for (int i = 0; i < permissions.length; i++) {
				// A denial that can still be asked for requests again; one denied for good opens
				// the app's settings page, which returns through onActivityResult.
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					if (shouldShowRequestPermissionRationale(permissions[i])) {
						permissionHelper.requestPermissions();
					} else {
						permissionHelper.openAppSettings();
					}
					return;
				}
			}
			startRestore();
		} else {
			super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
		}
	}
}
