/*
 * One gallery's counts, sizes, access flags and optional expiry date. The name and owner getters
 * never return null. getUsedPercentage derives usage from the available and total counts, and
 * getTimeLeft turns the expiry into a localized count of years, months or days from now.
 * getMyGallery builds a placeholder that carries only a name.
 */
package com.zalbeVio.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zalbeVio.R;
import com.zalbeVio.models.enums.GalleryType;
import com.zalbeVio.models.enums.UserType;
import com.zalbeVio.utils.Common;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class UserGallery
{
	private String id;
	private String name;
	private String owner;
	private String path;
	private long availableCount;
	private long videosCount;
	private long totalCount;
	private long usedSize;
	private long maxSize;
	private GalleryType type;
	private boolean isShared;
	private boolean canAdmin;
	private boolean canContribute;
	private boolean canView;
	private Date expiryDate;
	
	public long getAvailableCount()
	{
		return availableCount;
	}
	
	public long getTotalCount()
	{
		return totalCount;
	}
	
	public double getUsedPercentage()
	{
		// Used count over total, as a percentage; 100d makes the division floating-point, so 50
		// available of 200 gives 100 * 150 / 200 = 75.0.
		return 100d * (totalCount - availableCount) / totalCount;
	}
	
	public static UserGallery getMyGallery(Context context, UserType type)
	{
		// Only the name is set; the id and type stay null and the counts stay zero.
		UserGallery myGallery = new UserGallery();
		myGallery.name = Common.getShareGalleryName(context, type);
		return myGallery;
	}
	
	public String getId()
	{
		return id;
	}
	
	@NonNull
	public String getName()
	{
		return TextUtils.isEmpty(name) ? "" : name;
	}
	
	@NonNull
	public String getOwner()
	{
		return TextUtils.isEmpty(owner) ? "" : owner;
	}
	
	public boolean isAdmin()
	{
		return canAdmin;
	}
	
	public boolean isShared()
	{
		return isShared;
	}
	
	public long getVideosCount()
	{
		return videosCount;
	}
	
	public GalleryType getType()
	{
		return type;
	}
	
	public long getMaxSize()
	{
		return maxSize;
	}
	
	public long getUsedSize()
	{
		return usedSize;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public boolean isCanContribute()
	{
		return canContribute;
	}
	
	public boolean isCanView()
	{
		return canView;
	}
	
	/**
	 * The whole years left, else the whole months, else the days; a month is whole once its day of
	 * month comes round. An expiry 3 months and a week ahead gives "3 months", and a past one
	 * "0 day".
	 */
	public String getTimeLeft(Context context)
	{
		if (expiryDate == null)
			return "";
		Calendar end = Calendar.getInstance();
		end.setTime(expiryDate);
		Calendar start = Calendar.getInstance();
		// Calendar.MONTH is zero-based: from March 20 to June 10 of the same year gives 0 * 12 + 5
		// - 2 = 3.
		long months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
		// Day 10 falls before day 20, so the last month is not whole and the count drops to 2,
		// shown as "2 months".
		if (end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH))
			months--;
		long difference = months / 12;
		if (difference > 0)
		{
			String togo = difference == 1 ? context.getString(R.string.year) : context.getString(R.string.years);
			return difference + " " + togo;
		}
		// An expiry less than one whole month ahead, or already past, leaves months at zero or
		// below and reaches the day count.
		difference = months;
		if (difference > 0)
		{
			String togo = difference == 1 ? context.getString(R.string.month) : context.getString(R.string.months);
			return difference + " " + togo;
		}
		
		// Whole days, truncated and clamped at zero; 36 hours ahead gives 1, and both 0 and 1 take
		// the singular label.
		difference = Math.max(0, TimeUnit.MILLISECONDS.toDays(end.getTimeInMillis() - start.getTimeInMillis()));
		String togo = difference <= 1 ? context.getString(R.string.day) : context.getString(R.string.days);
		return difference + " " + togo;
	}
}
