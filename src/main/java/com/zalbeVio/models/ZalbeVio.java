/*
 * Record of a locally stored video, with its file, thumbnail, MD5 fingerprint, size, duration and
 * database id. save validates a file, skips fingerprints already in the database, reads the
 * duration from media metadata, requires a readable thumbnail and then inserts a row.
 * getFromCursor rebuilds a record from such a row. deleteFile removes a video together with its
 * derived thumbnail, and save calls it when a file proves unusable.
 */
package com.zalbeVio.models;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.PhotoHelper;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.MD5;
import com.zalbeVio.utils.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ZalbeVio
{
	private final long id;
	private final Long creationTimeInMillis;
	private final File file;
	private final Long fileSizeBytes;
	private final String fingerprint;
	private final String httpRequestType;
	private final File thumbImage;
	private final PhotoHelper.Size size = null;
	private final String name;
	/**
	 * -1 marks an unknown duration, which getDurationString shows as an empty string; both
	 * constructors overwrite it with the passed value.
	 */
	private long duration = -1L;
	private String durationString;
	
	private ZalbeVio(Long creationTimeInMillis, Long duration, File file, Long fileSizeBytes, String fingerprint,
						  String httpRequestType, File thumbImage, String name)
	{
		// Records built before insertion use -1 as their id; the id the database assigns is not
		// stored back into this object.
		this(-1, creationTimeInMillis, duration, file, fileSizeBytes, fingerprint, httpRequestType, thumbImage, name);
	}
	
	private ZalbeVio(long id, Long creationTimeInMillis, Long duration, File file, Long fileSizeBytes,
						  String fingerprint,
						  String httpRequestType, File thumbImage, String name)
	{
		this.id = id;
		this.creationTimeInMillis = creationTimeInMillis;
		this.duration = duration;
		this.file = file;
		this.fileSizeBytes = fileSizeBytes;
		this.fingerprint = fingerprint;
		this.httpRequestType = httpRequestType;
		this.thumbImage = thumbImage;
		this.name = name;
	}
	
	public Long getId()
	{
		return id;
	}
	
	public Long getCreationTimeInMillis()
	{
		return creationTimeInMillis;
	}
	
	public Long getDuration()
	{
		return duration;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public Long getFileSizeBytes()
	{
		return fileSizeBytes;
	}
	
	public String getFingerprint()
	{
		return fingerprint;
	}
	
	public String getHttpRequestType()
	{
		return httpRequestType;
	}
	
	public File getThumbImage()
	{
		return thumbImage;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDurationString()
	{
		if (duration == -1)
		{
			return "";
		}
		// formatted once and cached as mm:ss
		if (TextUtils.isEmpty(durationString))
		{
			// Truncates to whole seconds; 754,500 ms gives 754 s, which is 12 minutes and 34
			// seconds, shown as "12:34".
			int durationInSeconds = (int) (duration / 1000L);
			int hours = durationInSeconds / 3600;
			int minutes = (durationInSeconds - hours * 3600) / 60;
			int seconds = durationInSeconds - (hours * 3600) - (minutes * 60);
			durationString = Strings.twoDigitString(minutes) + ":" + Strings.twoDigitString(seconds);
		}
		return durationString;
	}
	
	public PhotoHelper.Size getSize()
	{
		if (size != null)
			return size;
		
		if (file == null)
			return null;
		String path = file.getAbsolutePath();
		if (TextUtils.isEmpty(path))
			return null;
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		try
		{
			metaRetriever.setDataSource(path);
			String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			return new PhotoHelper.Size(Integer.parseInt(width), Integer.parseInt(height));
		}
		catch (IllegalStateException e)
		{
			Log.d("error while getting video size", e);
			return null;
		}
	}
	
	public static boolean save(File file, Long time, Context context, DBHelper dbHelper)
	{
		// Cheap checks come first: a missing or unreadable file, or an absent or closed database,
		// fails without touching the file.
		if (file == null || !file.exists() || !file.canRead() || dbHelper == null ||
				!dbHelper.getDb().isOpen())
			return false;
		// The MD5 of the content is the duplicate key; an empty result deletes the video and its
		// thumbnail.
		String fingerPrint = MD5.calculateMD5(file);
		if (TextUtils.isEmpty(fingerPrint))
		{
			deleteFile(file, context);
			return false;
		}
		// An already recorded fingerprint returns false but leaves the file in place.
		if (dbHelper.isSPExists(fingerPrint))
		{
			Log.d("SP Already Exists no need to re save");
			return false;
		}
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		try
		{
			// Metadata is read through the stream's file descriptor, and the stream is closed
			// right after setDataSource; an IOException from opening or closing fails without
			// deleting anything.
			FileInputStream inputStream = new FileInputStream(file.getAbsolutePath());
			metaRetriever.setDataSource(inputStream.getFD());
			inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		String durationInString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// A missing duration counts as 0; the text is parsed as milliseconds.
		Long durationInMillis = durationInString == null ? 0 : Long.parseLong(durationInString);
		// A missing or zero duration, or a zero size, deletes the video and its thumbnail.
		if (durationInMillis <= 0)
		{
			deleteFile(file, context);
			return false;
		}
		Long fileSizeInBytes = file.length();
		if (fileSizeInBytes <= 0)
		{
			deleteFile(file, context);
			return false;
		}
		// An empty thumbnail path fails while the video is kept, whereas a path with no readable
		// file behind it deletes the video and its thumbnail.
		String thumbFilePath = FileUtils.generateThumbnail(context, file.getAbsolutePath());
		if (TextUtils.isEmpty(thumbFilePath))
		{
			Log.d("thumbpath is null");
			return false;
		}
		File thumbFile = new File(thumbFilePath);
		if (!thumbFile.exists() || !thumbFile.canRead())
		{
			deleteFile(file, context);
			Log.d("thumbnail doesn't exists");
			return false;
		}
		// Stores an empty request type and uses the file's own name as the record name.
		ZalbeVio sp = new ZalbeVio(time, durationInMillis,
				file, fileSizeInBytes, fingerPrint, "", thumbFile, file.getName());
		long id = dbHelper.insertToSPTable(sp);
		Log.d("Successfully saved ZalbeVio with id " + id);
		return true;
	}
	
	public static void deleteFile(File file, Context context)
	{
		// Does nothing for a missing or unreadable file, so the thumbnail of such a file is left
		// alone.
		if (file == null || !file.exists() || !file.canRead())
			return;
		String localPath = file.getAbsolutePath();
		// The thumbnail path is derived from the video's absolute path before the video is
		// deleted.
		String thumbPath = FileUtils.getThumbFilePathFromVideoFilePath(context, localPath);
		FileUtils.deleteFile(file);
		FileUtils.deleteFile(thumbPath);
	}
	
	public static ZalbeVio getFromCursor(Cursor cursor, Context context)
	{
		// Reads the row at the cursor's current position and does not move the cursor.
		if (cursor == null || cursor.isClosed())
			return null;
		Long id = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_ID));
		Long time = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_CREATION_DATE));
		// Duration is stored as text and parsed back to a long.
		Long duration = Long.parseLong(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_DURATION)));
		File file = new File(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_FILE_PATH)));
		Long fileSizeBytes = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_FILE_SIZE_BYTES));
		String fingerPrint = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_FINGERPRINT));
		String httpRequestType = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_HTTP_REQUEST_TYPE));
		File thumbImage = new File(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_THUMBNAIL_IMAGE_PATH)));
		// A missing thumbnail is regenerated from the video, but the returned record keeps the
		// stored thumbnail path and ignores the path that generateThumbnail returns.
		if (!thumbImage.exists())
		{
			FileUtils.generateThumbnail(context, file.getAbsolutePath());
		}
		String name = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME));
		return new ZalbeVio(id, time, duration, file, fileSizeBytes, fingerPrint, httpRequestType, thumbImage,
				name);
	}
}
