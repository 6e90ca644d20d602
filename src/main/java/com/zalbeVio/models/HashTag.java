/*
 * Tag name plus a transient list of video indexes, which Java serialization and Gson skip by
 * default. The list stays null until the first update, which creates it and adds each index at
 * most once.
 */
package com.zalbeVio.models;

import java.util.ArrayList;
import java.util.List;

public class HashTag
{
	private String name;
	private transient List<Integer> indexList;
	
	public String getName()
	{
		return name;
	}
	
	public List<Integer> getIndexList()
	{
		return indexList;
	}
	
	public void updateVideoIndexList(int i)
	{
		if (indexList == null)
			indexList = new ArrayList<>();
		if (!indexList.contains(i))
			indexList.add(i);
	}
}
