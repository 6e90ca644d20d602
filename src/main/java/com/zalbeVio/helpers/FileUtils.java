/*
 * Provides the app's file helpers for Android storage. Assets are copied out of the APK into three
 * places: the internal files directory, the external files directory, or its "_temp" subfolder.
 * Video thumbnails go to "_thumb" or an external-cache folder, and a finished file can be
 * published to the DCIM gallery. Every path helper creates its folder on demand and returns null
 * when external storage is unavailable, and callers check for that null before opening streams.
 * The storage checks report mount state and free space, either as a Result carrying dialog strings
 * or as a plain boolean.
 */
package com.zalbeVio.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalbeVio.Constants;
import com.zalbeVio.R;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
	public static final String FFMPEG_FILE_NAME = "ffmpeg";

	/**
	 * Edge length in pixels of the square thumbnail made by generateThumbnail.
	 */
	private static final int THUMBSIZE = 150;
	private static final int API_THUMBSIZE_WIDTH = 300;

	/**
	 * Every copy loop here reads in chunks of this size (4 KiB).
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	private static final int EOF = -1;
	/**
	 * 20 MiB, which is 20,971,520 bytes. The free-space check must exceed this strictly.
	 */
	private static final long MIN_REQUIRED_FREE_SPACE_IN_SDCARD = 1024 * 1024 * 20;

	public static final String VIDEO_SAMPLE_1 = "sample.mp4";
	public static final String WATERMARK_BIG_IMAGE_NAME= "watermark_big.png";
    public static final String WATERMARK_IMAGE_NAME= "watermark.png";
	
	/**
	 * make the inputstream as byte array
	 * 
	 * @param is
	 * @return byte array of the input stream
	 */
	public static byte[] inputStreamToByteArray(InputStream is) {
		// Reads the stream into memory until read returns EOF, so the whole content must fit in
		// the heap. The stream is closed after a complete read. Any IOException is logged and
		// gives null, so callers must handle a null array.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[DEFAULT_BUFFER_SIZE];

		try {
			while ((nRead = is.read(data)) != EOF) {
				buffer.write(data, 0, nRead);
			}
			is.close();
			return buffer.toByteArray();

		} catch (IOException e) {
			Log.d("FileUtils: IOException in converting inputStreamToByteArray");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * copy files from assets to tmp directory
	 * 
	 * @param fileNameFromAssets
	 * @param outputFileName
	 * @return true if the copy succeeded
	 */
	public static boolean copyFromAssetsToTempDir(Context ctx, String fileNameFromAssets, String outputFileName) {
		// When external storage is unavailable the path is null, and nothing is copied. An existing
		// file at the target is overwritten.
		final String tempFilePath = getTempFilePath(ctx, outputFileName);
		if (tempFilePath == null)
			return false;
		// The existing comment covers the null path. From here on, streams opened before a failure
		// are closed by the finally block.
		final File binaryFile = new File(tempFilePath);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = ctx.getAssets().open(fileNameFromAssets);
			fos = new FileOutputStream(binaryFile);

			int nRead;
			byte[] data = new byte[DEFAULT_BUFFER_SIZE];

			while ((nRead = is.read(data)) != EOF) {
				fos.write(data, 0, nRead);
			}
			// These explicit closes run on the success path, and the finally block then calls
			// close again. The helpers below ignore that second close.
			fos.flush();
			fos.close();
			is.close();

			return true;

		} catch (IOException e) {
			Log.d("issue in coping binary from assets to data. ", e);
		} finally {
			close(is);
			close(fos);
		}

		return false;
	}

	/**
	 * copy files from assets to file directory
	 *
	 * @param fileNameFromAssets
	 * @param outputFileName
	 * @return true if the copy succeeded
	 */
	public static boolean copyFromAssetsToFileDir(Context ctx, String fileNameFromAssets, String outputFileName) {
		// With shared storage unmounted the path is null, and nothing is copied.
		final String filePath = getFilePath(ctx, outputFileName);
		if (filePath == null)
			return false;
		// Same copy loop as the temp-dir variant, but the target sits directly in the external
		// files directory.
		final File binaryFile = new File(filePath);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = ctx.getAssets().open(fileNameFromAssets);
			fos = new FileOutputStream(binaryFile);

			int nRead;
			byte[] data = new byte[DEFAULT_BUFFER_SIZE];

			while ((nRead = is.read(data)) != EOF) {
				fos.write(data, 0, nRead);
			}
			fos.flush();
			fos.close();
			is.close();

			return true;

		} catch (IOException e) {
			Log.d("issue in coping binary from assets to data. ", e);
		} finally {
			close(is);
			close(fos);
		}

		return false;
	}


	/**
	 * copy a file from assets to the internal files directory
	 * 
	 * @param fileNameFromAssets
	 * @param outputFileName
	 */
	public static boolean copyBinaryFromAssetsToData(Context ctx, String fileNameFromAssets, String outputFileName) {
		// The target is the app-private internal directory, which needs no null check or mount
		// check. An existing file of the same name is overwritten.
		File filesDir = getFilesDirectory(ctx);

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = ctx.getAssets().open(fileNameFromAssets);
			fos = new FileOutputStream(new File(filesDir, outputFileName));

			int nRead;
			byte[] data = new byte[DEFAULT_BUFFER_SIZE];

			while ((nRead = is.read(data)) != EOF) {
				fos.write(data, 0, nRead);
			}
			fos.flush();
			fos.close();
			is.close();
			return true;
		} catch (IOException e) {
			Log.d("issue in coping binary from assets to data. ", e);
		} finally {
			close(is);
			close(fos);
		}
		return false;
	}

	/**
	 * Per-process counter appended to each identifier. As a static int it starts at zero each time
	 * the process starts, and only the synchronized method below changes it.
	 */
	private static int identifiersGiven;

	/**
	 * return a timestamp used as a unique file identifier
	 * 
	 * @return
	 */
	public static synchronized String getFileUniqueIdentifier() {
		// The timestamp has one-second resolution, so the count of calls keeps two calls in the
		// same second apart. The English locale keeps the digits ASCII whatever the device locale is.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
		// Pre-increment, so the first call in a process ends in "_1" and the third in "_3".
		return timeStamp + "_" + ++identifiersGiven;
	}

	/**
	 * Absolute path of the internal files directory, the folder copyBinaryFromAssetsToData writes
	 * into.
	 */
	public static String getFilesDirectoryPath(Context ctx) {
		return getFilesDirectory(ctx).getAbsolutePath();
	}

	/**
	 * Returns null when getExternalFilesDir gives null. Otherwise it creates the directory if
	 * needed and appends fileName without checking whether that file exists.
	 */
	public static String getFilePath(Context ctx, String fileName) {
		File filesDirectory = ctx.getExternalFilesDir(null);
		String fileNamePath = null;
		if (filesDirectory != null) {
			if (!filesDirectory.exists())
				filesDirectory.mkdirs();
			fileNamePath = filesDirectory.getAbsolutePath() + File.separator + fileName;
		}
		return fileNamePath;
	}

	public static String getTempFilePath(Context ctx, String fileName) {
		File tempDir = getTempDir(ctx);
		if (tempDir != null) {
			return tempDir.getAbsolutePath() + File.separator + fileName;
		}
		return null;
	}

	/**
	 * All temp files live in "_temp" under the external files directory. getTempFiles, getTsFiles
	 * and getTempFilePath all resolve through this method, so the folder is created lazily on
	 * first use.
	 */
	public static File getTempDir(Context ctx) {
		File filesDirectory = ctx.getExternalFilesDir(null);
		File tempDir = null;
		if (filesDirectory != null) {
			tempDir = new File(filesDirectory, "_temp");
			if (!tempDir.exists())
				tempDir.mkdirs();
		}
		return tempDir;
	}

	/**
	 * Copies the file instead of moving it, so the source stays in place. ext is appended directly
	 * after the identifier, so the caller includes the dot: ".mp4" yields SP_<timestamp>_<n>.mp4
	 * under DCIM/<app name>.
	 */
	public static void makeMediaAvailableForOtherApps(Context ctx, String currentFilePath, String ext) {
		Log.d(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ctx.getString(R.string.app_name));
		if (!mediaStorageDir.exists())
			mediaStorageDir.mkdirs();
		String tmpFilePath = mediaStorageDir.getAbsolutePath() + File.separator + "SP_" + getFileUniqueIdentifier() + ext;

		// A failed copy leaves nothing to scan.
		if (!copy(currentFilePath, tmpFilePath))
			return;

		// The media scanner takes file URIs only.
		Uri fileUri = Uri.fromFile(new File(tmpFilePath));
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
		ctx.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Deletes only the ".ts" entries of the temp folder. Nothing happens when storage is
	 * unavailable or the listing fails.
	 */
	public static void deleteTsFiles(Context ctx) {
		File[] tsFiles = getTsFiles(ctx);
		if (tsFiles == null) {
			return;
		}
		for (File tsFile : tsFiles) {
			deleteFile(tsFile);
		}

	}

	/**
	 * Tries to delete every entry listFiles returns from the temp folder. Individual delete
	 * results are ignored.
	 */
	public static void deleteTempFiles(Context ctx) {
		File[] tempFiles = getTempFiles(ctx);
		if (tempFiles == null) {
			return;
		}
		for (File tempFile : tempFiles) {
			deleteFile(tempFile);
		}
	}

	public static File[] getTempFiles(Context ctx) {
		File tempDir = getTempDir(ctx);
		if (tempDir != null) {
			// This filter accepts every name, so the result is the same as an unfiltered
			// listFiles. It includes any subdirectories.
			return tempDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename)
	                { return true; }
			} );
		}
		return null;
    }

	/**
	 * Returns null when external storage is unavailable. listFiles also gives null if the folder
	 * cannot be read.
	 */
	public static File[] getTsFiles(Context ctx) {
		File tempDir = getTempDir(ctx);
		if (tempDir != null) {
			return tempDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename)
				{
					return filename.endsWith( ".ts" );
				}
			} );
		}
		return null;
	}

	/**
	 * Thumbnail folder "_thumb" under the external files directory, created on demand. The result
	 * is null when that directory is unavailable.
	 */
	public static String getThumbFilePath(Context ctx, String fileName) {
		File filesDirectory = ctx.getExternalFilesDir(null);
		String fileNamePath = null;
		if (filesDirectory != null) {
			File tempDir = new File(filesDirectory.getAbsolutePath() + File.separator + "_thumb");
			if (!tempDir.exists())
				tempDir.mkdirs();

			fileNamePath = tempDir.getAbsolutePath() + File.separator + fileName;
		}
		return fileNamePath;
	}

	/**
	 * Unlike getThumbFilePath, this uses the external cache directory with a "._api_" subfolder.
	 */
	public static String getApiThumbFilePath(Context ctx, String fileName) {
		File filesDirectory = ctx.getExternalCacheDir();
		String fileNamePath = null;
		if (filesDirectory != null) {
			File tempDir = new File(filesDirectory.getAbsolutePath() + File.separator + "._api_");
			if (!tempDir.exists())
				tempDir.mkdirs();

			fileNamePath = tempDir.getAbsolutePath() + File.separator + fileName;
		}
		return fileNamePath;
	}

	/**
	 * Decodes a full-screen frame, crops and scales it to 150x150, and writes it as PNG to the
	 * path from getThumbFilePathFromVideoFilePath. The result is null when the video is missing,
	 * storage is unavailable, or no bitmap could be produced.
	 */
	public static String generateThumbnail(Context ctx, String videoFilePath) {
		String thumbFilePath = null;
		Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(videoFilePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		Bitmap thumbImage = ThumbnailUtils.extractThumbnail(videoThumbnail, THUMBSIZE, THUMBSIZE);
		thumbFilePath = getThumbFilePathFromVideoFilePath(ctx, videoFilePath);

		if (thumbFilePath != null && thumbImage != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(thumbFilePath);
				thumbImage.compress(Bitmap.CompressFormat.PNG, 90, fos);

			} catch (FileNotFoundException e) {
				Log.d("error saving bitmap to thumbnail", e);
			} finally {
				close(fos);
			}
		} else {
			thumbFilePath = null;
		}
		return thumbFilePath;
	}
	
	/**
	 * Same naming and null rules as generateThumbnail, but it writes the frame at full size into
	 * the external cache folder. It decodes only after the video file is confirmed to exist.
	 */
	public static String getApiThumbnail(Context ctx, String videoFilePath) {
		String thumbFilePath = null;
		File videoFile= new File(videoFilePath);
		if(videoFile!=null && videoFile.exists()){

			String thumbFileName = videoFile.getName();
			// Only the last extension is replaced. "clip.final.mp4" becomes "clip.final.jpg",
			// while ".hidden" (dot at index 0) and "noext" keep their names.
			int pos = thumbFileName.lastIndexOf(".");
			if (pos > 0) {
				thumbFileName = thumbFileName.substring(0, pos) + ".jpg";
			}
			thumbFilePath= getApiThumbFilePath(ctx, thumbFileName);

			Bitmap thumbImage = ThumbnailUtils.createVideoThumbnail(videoFilePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

            
			if (thumbFilePath != null && thumbImage != null) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(thumbFilePath);
					thumbImage.compress(Bitmap.CompressFormat.PNG, 90, fos);

				} catch (FileNotFoundException e) {
					Log.d("error saving bitmap to thumbnail", e);
				} finally {
					close(fos);
				}
			} else {
				thumbFilePath = null;
			}
		}
		return thumbFilePath;
	}

	/**
	 * Gives null unless the video file exists. Calling it creates the "_thumb" folder as a side
	 * effect.
	 */
	public static String getThumbFilePathFromVideoFilePath(Context ctx, String videoFilePath) {
		File videoFile = new File(videoFilePath);
		String thumbFilePath = null;
		if (videoFile != null && videoFile.exists()) {
			String thumbFileName = videoFile.getName();
			int pos = thumbFileName.lastIndexOf(".");
			if (pos > 0) {
				thumbFileName = thumbFileName.substring(0, pos) + ".jpg";
			}
			thumbFilePath = getThumbFilePath(ctx, thumbFileName);
		}
		return thumbFilePath;
	}

	/**
	 * Returns false for a null or empty path and for a file that does not exist. Otherwise it
	 * returns File.delete's result.
	 */
	public static boolean deleteFile(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				return file.delete();
			}
		}
		return false;
	}

	public static boolean deleteFile(File file) {
		return deleteFile(file.getAbsolutePath());
	}

	private static File getFilesDirectory(Context context) {
		return context.getFilesDir();
	}

	/**
	 * There are two failure cases, each with its own dialog strings. An unmounted card gives the
	 * not-mounted pair. A mounted card with 20 MiB or less free gives the full pair. isSuccess is
	 * true only when both checks pass.
	 */
	public static Result isExternalStorageUsable(Context ctx) {

		Result status = new Result();
		//Checking state of external storage
		if (isExternalStorageWritable()) {
			//Check for available free space
			Log.d("External storage is available and writable. Checking for available space ...");

			if (isRequiredFreeSpaceAvailableInExternalStorage()) {
				Log.d("Required available space is avilable in external storage");
				status.isSuccess = true;
			} else {
				Log.d("Required available space is **NOT** avilable in external storage");
				status.isSuccess = false;
				status.errorDialogTitle = ctx.getString(R.string.sdcard_full_title);
				status.errorDialogMessage = ctx.getString(R.string.sdcard_full_message);
			}
		} else {
			Log.d("External storage **NOT** avilable OR NOT mounted");
			status.isSuccess = false;
			status.errorDialogTitle = ctx.getString(R.string.sdcard_not_mounted_title);
			status.errorDialogMessage = ctx.getString(R.string.sdcard_not_mounted_message);
		}

		return status;
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the volume behind getExternalStorageDirectory. Both counts are widened to long before
	 * multiplying, so large volumes do not overflow int.
	 */
	private static boolean isRequiredFreeSpaceAvailableInExternalStorage() {

		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		long freeSpaceInBytes = availableBlocks * blockSize;
		Log.d("Free space available on device: " + freeSpaceInBytes);

		// Example: 4096-byte blocks with 5120 available give exactly 20,971,520 bytes. That is not
		// greater than the limit, so the result is false.
		return freeSpaceInBytes > MIN_REQUIRED_FREE_SPACE_IN_SDCARD;
	}

	/**
	 * Copies until EOF and returns the number of bytes moved. Neither stream is closed, so the
	 * caller keeps ownership of both, and IOExceptions propagate.
	 */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		long count = 0;
		int n = 0;
		while (EOF != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Opens both files itself and closes them in finally. Any IOException, including a missing
	 * source, is logged and reported as false, and dst is overwritten when it exists.
	 */
	public static boolean copy(String src, String dst) {
		boolean success = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			success = true;
		} catch (IOException e) {
			Log.d("error copying " + src + " to " + dst, e);
		} finally {
			close(in);
			close(out);
		}
		return success;
	}

	/**
	 * Null-tolerant close that swallows IOException. This lets finally blocks close streams that
	 * may be null or already closed.
	 */
	public static void close(InputStream inputStream) {
		try {
			if (inputStream != null) {
				inputStream.close();
			}

		} catch (IOException e) {
		}
	}

	public static void close(OutputStream outputStream) {
		try {
			if (outputStream != null) {
				outputStream.close();
			}

		} catch (IOException e) {
		}
	}
	
	/**
	 * Requires the mount check and the 20 MiB check to pass first. The (double) cast comes before
	 * the int multiplication, so the product cannot overflow. Example: 25,600 blocks of 4096 bytes
	 * give 100.0 MB, which is compared with Constants.MINIMUM_SPACE_IN_MBS.
	 */
	public static final boolean isMinimumSpaceAvailable(Context context) {
	    if (!isExternalStorageUsable(context).isSuccess) {
	        return false;
	    }
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    double availableSpaceMb = (double)stat.getAvailableBlocks() * stat.getBlockSize() / 1048576;
	    if (availableSpaceMb >= Constants.MINIMUM_SPACE_IN_MBS) {
	        return true;
	    }
	    return false;
	}
}
