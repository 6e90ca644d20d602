/*
 * Startup screen that prepares the FFmpeg binary and bundled files, then routes the user. Each
 * resume loads the binary; on success it asks the permission dispatcher for storage write access,
 * and a grant leads to loadedFFmpeg. That method shows a non-cancelable progress dialog on first
 * run and starts a background task that restores the watermark images and, on first run only,
 * encodes and registers a sample video. When the task ends it clears the first-run flag and, after
 * a delay, opens Home for a stored login or the intro otherwise.
 */
package com.zalbeVio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.intro.IntroActivity;
import com.zalbeVio.models.SampleVideo;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.nativeCodeHelper.FFMPEG_Helper;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.GATrackingActivity;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.MD5;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class Splash extends GATrackingActivity {

	private static final int SPLASH_TIME = 1500;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());

		setContentView(R.layout.splash);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(getApplication());

		// Runs on every resume, including the one after the permission dialog closes;
		// isLoadedFFmpeg keeps the later work from running twice.
		FFmpeg ffmpeg = FFmpeg.getInstance(this);
		try {
			ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

				@Override
				public void onFailure() {
					// Both failure paths show the same device-not-supported dialog, and no further
					// startup work follows.
					AlertDialogHelper.showAlertDialog(Splash.this, getString(R.string.device_not_supported_title), getString(R.string.device_not_supported_message), true);
				}

				@Override
				public void onSuccess() {
					// Routed through the dispatcher so loadedFFmpeg runs only once storage write
					// permission is held.
					SplashPermissionsDispatcher.loadedFFmpegWithCheck(Splash.this);
				}

			});
		} catch (FFmpegNotSupportedException e) {
			Log.d("Device Not supported", e);
			AlertDialogHelper.showAlertDialog(Splash.this, getString(R.string.device_not_supported_title), getString(R.string.device_not_supported_message), true);
		}
	}

	/** Set once loading has gone on, so the resume after the permission prompt does not repeat it. */
	private boolean isLoadedFFmpeg;

	@NeedsPermission("android.permission.WRITE_EXTERNAL_STORAGE")
	void loadedFFmpeg() {
		if (isLoadedFFmpeg) {
			return;
		}
		isLoadedFFmpeg = true;
		// The first-run flag is read here, in the background copy and in onPostExecute; it is
		// cleared only at the end of onPostExecute, so all three see the same value.
		if (ZalbeVioApplication.isRunningForFirstTime()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.initializing));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		// Copying runs off the main thread because it hashes files and encodes video.
		new CopyNeededFiles().execute();
	}

	private class CopyNeededFiles extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			copyNeededFiles();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Navigation waits SPLASH_TIME, 1500 ms, after the copy ends before leaving the
			// splash.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Skips navigation if the activity is already finishing by the time the delay
					// ends.
					if (!isFinishing()) {
						// Both a stored auth token and an email are needed for Home; either one
						// empty sends the user to the intro.
						if (!TextUtils.isEmpty(ZalbeVioAPI.getAuthToken()) && !TextUtils.isEmpty(ZalbeVioAPI.getEmail())) {
							Home.start(Splash.this);
						} else {
							IntroActivity.start(Splash.this);
						}
					}
				}
			}, SPLASH_TIME);

			// The dialog is dismissed only on first run, which is the only case in which
			// loadedFFmpeg created it.
			if (ZalbeVioApplication.isRunningForFirstTime()) {
				Common.dismissDialog(progressDialog);
				SharedPreferencesHelper.saveBooleanPreference(Constants.PREFS_SP_RUNNING_FOR_FIRST_TIME, false);
			}
		}

	}

	private void copyNeededFiles() {
		File watermarkFile = new File(FileUtils.getFilesDirectoryPath(Splash.this), FileUtils.WATERMARK_IMAGE_NAME);
		// A file whose MD5 differs from the expected hash in resources is deleted so the copy
		// below replaces it.
		if (watermarkFile.exists() && !MD5.calculateMD5(watermarkFile).equals(getString(R.string.watermark_md5))) {
			if (watermarkFile.delete()) {
				Log.d("Deleted watermark file");
			}
		}

		// A zero-length file is also copied again.
		if (!watermarkFile.exists() || watermarkFile.length() <= 0) {
			Log.d("Copying Watermark file");
			boolean isCopied = FileUtils.copyBinaryFromAssetsToData(Splash.this, FileUtils.WATERMARK_IMAGE_NAME, FileUtils.WATERMARK_IMAGE_NAME);
			Log.d("Watermark file copied : " + isCopied);
		}

		File watermarkBigFile = new File(FileUtils.getFilesDirectoryPath(Splash.this), FileUtils.WATERMARK_BIG_IMAGE_NAME);
		if (watermarkBigFile.exists() && !MD5.calculateMD5(watermarkBigFile).equals(getString(R.string.watermark_big_md5))) {
			if (watermarkBigFile.delete()) {
				Log.d("Deleted watermark big file");
			}
		}

		if (!watermarkBigFile.exists() || watermarkBigFile.length() <= 0) {
			Log.d("Copying Watermark big file");
			boolean isCopied = FileUtils.copyBinaryFromAssetsToData(Splash.this, FileUtils.WATERMARK_BIG_IMAGE_NAME, FileUtils.WATERMARK_BIG_IMAGE_NAME);
			Log.d("Watermark big file copied : " + isCopied);
		}

		if (ZalbeVioApplication.isRunningForFirstTime()) {
			copyVideoSampleFiles();
		}
	}

	private void copyVideoSampleFiles() {
		Map<String, SampleVideo> sampleFiles = new HashMap<>();
		// Maps each asset name to its encoding settings; only one sample is listed.
		sampleFiles.put(FileUtils.VIDEO_SAMPLE_1, new SampleVideo(SampleVideo.AspectRatio.TwoByThree, 320));

		for (String fileName : sampleFiles.keySet()) {
			copySampleFile(fileName, sampleFiles.get(fileName));
		}
	}

	private void copySampleFile(String videoSampleName, SampleVideo sampleVideo) {
		String outputVideoPath = FileUtils.getFilePath(this, videoSampleName);
		File outputFile = null;
		if (outputVideoPath != null) {
			outputFile = new File(outputVideoPath);
		}
		// A null path, or an output that already exists with content, means no encoding.
		if (outputFile != null && (!outputFile.exists() || outputFile.length() <= 0)) {
			Log.d("Copying Video Sample file " + videoSampleName);
			boolean isCopied = new FFMPEG_Helper(this).encodeAssetVideo(videoSampleName, outputFile.getAbsolutePath(), sampleVideo);
			if (isCopied) {
				// Only a successful encode is saved, using the file's modification time, with the
				// database opened just for that save.
				DBHelper dbHelper = new DBHelper(this);
				dbHelper.open();
				ZalbeVio.save(outputFile, outputFile.lastModified(), Splash.this, dbHelper);
				dbHelper.close();
			}
		}
	}

	@OnShowRationale("android.permission.WRITE_EXTERNAL_STORAGE")
	void showRationaleForExternalStorage(final PermissionRequest request) {
		new AlertDialog.Builder(this).setMessage(R.string.storage_permission_request_message)
				.setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.proceed();
					}
				}).setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				request.cancel();
			}
		}).show();
	}

	@OnPermissionDenied("android.permission.WRITE_EXTERNAL_STORAGE")
	void showDeniedForExternalStorage() {
		Toast.makeText(this, R.string.storage_permission_deny, Toast.LENGTH_SHORT).show();
		// Startup cannot go on without storage access, so the activity closes.
		finish();
	}

	@OnNeverAskAgain("android.permission.WRITE_EXTERNAL_STORAGE")
	void showNeverAskForExternalStorage() {
		// Unlike the denied case, the activity stays open here.
		Toast.makeText(this, getString(R.string.storage_permission_never), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the result to the dispatcher, which runs loadedFFmpeg or one of the denial
		// handlers.
		SplashPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

}
