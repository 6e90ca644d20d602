/*
 * Profile fields shared by user models, exposed read-only through getters. Whatever fills the
 * protected fields supplies the values. Only the first-name and full-name getters replace missing
 * values with an empty string.
 */
package com.zalbeVio.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class BaseUserProfile
{
	protected long id;
	protected String firstName;
	protected String lastName;
	protected String screenName;
	protected String avatar;
	protected String email;
	
	public String getScreenName()
	{
		return screenName;
	}
	
	@NonNull
	public String getFirstName()
	{
		return TextUtils.isEmpty(firstName) ? "" : firstName;
	}
	
	public String getLastName()
	{
		return lastName;
	}
	
	public long getId()
	{
		return id;
	}
	
	public String getAvatar()
	{
		return avatar;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public String getFullName()
	{
		String fullName;
		// Joins both names with one space when both are set, else uses whichever one is set; "Ann"
		// with a null last name gives "Ann", and two empty names give "".
		if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))
			fullName = firstName + " " + lastName;
		else if (TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))
			fullName = lastName;
		else if (!TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))
			fullName = firstName;
		else
			fullName = "";
		return fullName;
	}
}
