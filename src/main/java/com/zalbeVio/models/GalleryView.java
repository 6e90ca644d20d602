/*
 * Mutable holder for a named view over premium and pro galleries, with no personal list. The name
 * getter turns null or empty into "". Each list getter returns a new empty list when its field is
 * null, so anything added to that result is discarded. The setters store the caller's own list, so
 * later changes to it show through.
 */
package com.zalbeVio.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class GalleryView
{
	private String name;
	private List<UserGallery> premiumGalleries;
	private List<UserGallery> proGalleries;
	
	public String getName()
	{
		return TextUtils.isEmpty(name) ? "" : name;
	}
	
	@NonNull
	public List<UserGallery> getPremiumGalleries()
	{
		return premiumGalleries == null ? new ArrayList<>() : premiumGalleries;
	}
	
	@NonNull
	public List<UserGallery> getProGalleries()
	{
		return proGalleries == null ? new ArrayList<>() : proGalleries;
	}
	
	public void setPremiumGalleries(List<UserGallery> premiumGalleries)
	{
		this.premiumGalleries = premiumGalleries;
	}
	
	public void setProGalleries(List<UserGallery> proGalleries)
	{
		this.proGalleries = proGalleries;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
}
