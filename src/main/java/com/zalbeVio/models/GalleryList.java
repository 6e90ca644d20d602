/*
 * Groups a named set of galleries into premium, personal and pro lists, with no setters. Each list
 * getter hands back a fresh empty list when its field is null, so callers can iterate without null
 * checks, but items added to that substitute are not kept.
 */
package com.zalbeVio.models;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class GalleryList
{
	private String name;
	private List<UserGallery> premiumGalleries;
	private List<UserGallery> personalGalleries;
	private List<UserGallery> proGalleries;
	
	public String getName()
	{
		return name;
	}
	
	@NonNull
	public List<UserGallery> getPremiumGalleries()
	{
		return premiumGalleries == null ? new ArrayList<>() : premiumGalleries;
	}
	
	@NonNull
	public List<UserGallery> getPersonalGalleries()
	{
		return personalGalleries == null ? new ArrayList<>() : personalGalleries;
	}
	
	@NonNull
	public List<UserGallery> getProGalleries()
	{
		return proGalleries == null ? new ArrayList<>() : proGalleries;
	}
}
