/*
 * Prepares image files for the app: processPhoto reads a photo's pixel size and EXIF orientation,
 * picks a power-of-two sample size, decodes at that reduced size, turns the pixels upright and
 * rewrites the result as a JPEG. The other static helpers read sizes without decoding pixels,
 * report an even-rounded "WxH" resolution, show a video thumbnail off the UI thread, and turn a
 * picked-image content URI into a file path, copying the data to a caller-given temp file when
 * needed. No state is kept between calls.
 */
package com.zalbeVio.helpers;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.zalbeVio.exceptions.RunningOnUIThreadException;
import com.zalbeVio.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class PhotoHelper {
	
	/**
	 * Second-pass limits for getScaleDownFactor: once a photo fits the caller's bounds, halving
	 * continues only while both sides still exceed these.
	 */
	private static final int OUTPUT_PHOTO_MAX_HEIGHT = 720;
	private static final int OUTPUT_PHOTO_MAX_WIDTH = 1280;

    /**
     * Returns the upright, reduced bitmap that was also written to outputFilePath, or null when
     * the input cannot be decoded or the output cannot be written. The width and height bound the
     * upright image, so a sideways-stored portrait is measured after rotation.
     */
    public static Bitmap processPhoto(String inputFilePath, String outputFilePath, int outputPhotoWidth, int outputPhotoHeight){
    	Bitmap rotatedBitmap = null;
    	Size bitmapSize = getSize(inputFilePath);
		int photoRotationAngle = calculatePhotoRotationAngle(inputFilePath);

		// Integer division to get factors of 2
		int scaleFactor = getScaleDownFactor(bitmapSize.w, bitmapSize.h, photoRotationAngle, outputPhotoWidth, outputPhotoHeight);

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = false;
        // The factor is always a power of two, applied by the decoder skipping pixels: a factor of
        // 4 turns 4000x3000 into 1000x750.
        bmOptions.inSampleSize = scaleFactor;

        Bitmap scaledDownBitmap = BitmapFactory.decodeFile(inputFilePath, bmOptions);

		if(scaledDownBitmap == null){
			return null;
		}else{
            Log.d("Scaled Down Bitmap width = " + scaledDownBitmap.getWidth());
            Log.d("Scaled Down Bitmap height = " + scaledDownBitmap.getHeight());

			// The turn is baked into the pixels because the re-encoded JPEG does not carry the
			// source's EXIF orientation.
			if(photoRotationAngle != 0){
				Matrix matrix = new Matrix();
				matrix.postRotate(photoRotationAngle);
				rotatedBitmap = Bitmap.createBitmap(scaledDownBitmap,0,0,scaledDownBitmap.getWidth(), scaledDownBitmap.getHeight(), matrix, true);
			}else{
				rotatedBitmap = scaledDownBitmap;
			}

            Log.d("rotated Bitmap width = " + rotatedBitmap.getWidth());
            Log.d("rotated Down Bitmap height = " + rotatedBitmap.getHeight());

            boolean hasImageSaved = saveBitmapToFile(rotatedBitmap, outputFilePath);
            // A failed write yields null even though a bitmap was decoded, so null also means no
            // output file.
            if(!hasImageSaved){
                Log.d("Photo Helper: unable to save processed photo");
                rotatedBitmap = null;
            }

		}
    	return rotatedBitmap;
    }

	/**
	 * Maps the EXIF orientation tag to a clockwise angle of 0, 90, 180 or 270; mirrored
	 * orientations, a missing tag and unreadable files all give 0.
	 */
	private static int calculatePhotoRotationAngle(String photoFilePath){
        int rotationAngle = 0;
        try {
             ExifInterface exif = new ExifInterface(photoFilePath);
             int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
             if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                 rotationAngle = 90;
             }else if (orientation == ExifInterface.ORIENTATION_ROTATE_180){
                 rotationAngle = 180;
             }else if (orientation == ExifInterface.ORIENTATION_ROTATE_270){
                 rotationAngle = 270;
             }
           }catch (IOException ioe){
              Log.d("Issue in getting photo's orientation");
              ioe.printStackTrace();
           }
        return rotationAngle;
    }

	/**
	 * Encodes the whole bitmap to JPEG at quality 100 in memory, then writes it, replacing any
	 * existing file; any IOException gives false, and the finally block closes the stream even
	 * when a write throws.
	 */
	private static boolean saveBitmapToFile(Bitmap bitmap, String filePath){
		boolean saved = false;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		File file = new File(filePath);
		FileOutputStream fos = null;
		try {
			file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(bytes.toByteArray());
			fos.close();
			saved = true;
		} catch (IOException ioe) {
			Log.d("Issue in saving compressed photo file to sdCard. IOException:");
			ioe.printStackTrace();
		} finally {
			FileUtils.close(fos);
		}

		return saved;
	}
	
	/**
	 * Compares in the upright orientation, so sides are swapped for 90 or 270 degrees. Example:
	 * 4000x3000 at 90 degrees with output 1080x1920 becomes 3000x4000, then 1500x2000 (factor 2)
	 * and 750x1000 (factor 4), which fits and is under the second-pass limit, so 4 is returned.
	 */
	private static int getScaleDownFactor(int photoWidth, int photoHeight, int photoRotationAngle, int outputPhotoWidth, int outputPhotoHeight) {
		Log.d("=================================");
		Log.d("PhotoWidth = " + photoWidth);
		Log.d("PhotoHeight = " + photoHeight);
		Log.d("DeviceWidth = " + outputPhotoWidth);
		Log.d("DeviceHeight = " + outputPhotoHeight);

		if(photoRotationAngle == 90 || photoRotationAngle == 270){
			Log.d("inside Rotation. swaping photowidth and height");
			int tempDimension = photoWidth;
			photoWidth = photoHeight;
			photoHeight = tempDimension;
			Log.d("PhotoWidth = " + photoWidth);
			Log.d("PhotoHeight = " + photoHeight);

		}

		int scaleFactor = 1;
		int photoWidthAfterScaling = photoWidth;
		int photoHeightAfterScaling = photoHeight;

		while (photoWidthAfterScaling > outputPhotoWidth || photoHeightAfterScaling > outputPhotoHeight){
			scaleFactor = scaleFactor * 2;
			photoWidthAfterScaling = photoWidthAfterScaling / 2;
			photoHeightAfterScaling = photoHeightAfterScaling /2;
		}

		Log.d("Scale Factor after first pass = " + scaleFactor);
		Log.d("PhotoWidthAfterScaling first pass  = " + photoWidthAfterScaling);
		Log.d("PhotoHeightAfterScaling first pass = " + photoHeightAfterScaling);

        // Stops once either side is at or below its limit, so a 3000x600 result is not halved
        // here.
        while (photoWidthAfterScaling > OUTPUT_PHOTO_MAX_WIDTH && photoHeightAfterScaling > OUTPUT_PHOTO_MAX_HEIGHT){
            scaleFactor = scaleFactor * 2;
            photoWidthAfterScaling = photoWidthAfterScaling / 2;
            photoHeightAfterScaling = photoHeightAfterScaling /2;
        }

		Log.d("PhotoWidthAfterScaling  = " + photoWidthAfterScaling);
		Log.d("PhotoHeightAfterScaling = " + photoHeightAfterScaling);
		Log.d("scaleFactor after 2nd pass = " + scaleFactor);

		Log.d("=================================");
		return scaleFactor;
    }
	
	/**
	 * Returns at once; the thumbnail is made on a new thread and set through the activity's UI
	 * thread, where views must be touched. If none can be made, null is set, clearing the view.
	 */
	public static void setImageBackgroundFromVideo(final Activity activity, final ImageView imageView, final String filePath){
		new Thread(new Runnable() {
			public void run() {
				// thumbnail kind 2: full-screen size
				final Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						imageView.setImageBitmap(thumb);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Decodes only the header, so no pixel memory is allocated; an undecodable file gives -1 for
	 * both sizes.
	 */
	public static Size getSize(String path) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bmOptions);
		return new Size(bmOptions.outWidth, bmOptions.outHeight);
	}
	
	/**
	 * Must run off the main thread because the query and a possible copy block. An ordinary row
	 * yields its DATA column as the path; for the gallery provider, if the cursor has a
	 * DISPLAY_NAME column, the image is copied into tempPath and that path returned. With no
	 * cursor, any non-empty URI is copied the same way.
	 */
	public static String getProperPathFromUri(String tempPath, Context context, Uri uri) throws RunningOnUIThreadException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new RunningOnUIThreadException("Could not run on UI Thread, please run in background");
		}
		String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
		
		Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
		
		// The rewrite comes after the query, so only the later copy uses the new authority.
		if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
			uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
		}
		
		if (cursor != null) {
			// No row for the URI: no path.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
				if (cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1) {
					String path = getUriPicasaPath(tempPath, context, uri);
					Log.d("uri path : " + path);
					cursor.close();
					return path;
				}
				cursor.close();
			} else {
				String path = cursor.getString(columnIndex);
				cursor.close();
				return path;
			}
		} else {
			if (uri.toString().length() > 0) {
				return getUriPicasaPath(tempPath, context, uri);
			}
		}
		return null;
	}
	
	/**
	 * Copies the image behind url into tempPath and returns tempPath, or null on any IOException;
	 * the rewritten gallery authority is opened through the content resolver, anything else as a
	 * java.net.URL stream.
	 */
	private static String getUriPicasaPath(String tempPath, Context context, Uri url) {
		InputStream imageStream = null;
		OutputStream outputStream = null;
		try {	
			if(url.toString().startsWith("content://com.google.android.gallery3d")){
				imageStream = context.getContentResolver().openInputStream(url);
			} else {
				imageStream = new URL(url.toString()).openStream();
			}
			outputStream = new FileOutputStream(new File(tempPath));
			FileUtils.copy(imageStream, outputStream);
			return tempPath;
		} catch (IOException e) {
			Log.d("Error while getting picase path", e);
			return null;
		} finally {
			FileUtils.close(imageStream);
			FileUtils.close(outputStream);
		}
	}
	
	/**
	 * Rounds each odd side down to even, so 1081x721 gives "1080x720"; the Size from getSize is
	 * changed in place.
	 */
	public static String getResolution(String path){
		Size s = PhotoHelper.getSize(path);
		if(s.h % 2 != 0){
			s.h--;
		}
		if(s.w % 2 != 0){
			s.w--;
		}
		return s.w + "x" + s.h;
	}
	
	
	/**
	 * Width/height pair in pixels; PhotoHelper reads and decrements the private fields directly.
	 */
	public static class Size{
		private int w;
		private int h;
		public Size(int w, int h) {
			this.w = w;
			this.h = h;
		}
		public int getWidth(){
			return this.w;
		}
		public int getHeight(){
			return this.h;
		}
	}

}
