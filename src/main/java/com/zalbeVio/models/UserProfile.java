/*
 * Gson-mapped profile of the current user, read back from a JSON string cached under the profile
 * URL key. Instance methods flatten the own, shared and corporate GalleryList groups into flat
 * lists in a fixed order. Each list is built from one private filter that picks personal, premium
 * and pro entries by flag. Static methods reparse the cache on every call, so each profile they
 * return is a fresh object and the edit made by removeSharedGallery is seen by later reads.
 */
package com.zalbeVio.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.zalbeVio.gson.MyGson;
import com.zalbeVio.helpers.CacheHelper;
import com.zalbeVio.models.enums.UserType;
import com.zalbeVio.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class UserProfile extends BaseUserProfile
{
	// cache key of the stored profile response
	public static final String URL_GET_PROFILE = "https://www.app-service.example/api/v2/users/me";
	
	private String address;
	private String phone;
	private GalleryList myGalleries;
	private UserType type;
	private GalleryList sharedGalleries;
	// Empty, not null, for a profile without corporate galleries
	private List<GalleryList> corporationGalleries = new ArrayList<>();
	private String zip;
	private String city;
	private String country;
	private String state;
	private String companyName;
	private String companyUrl;

	
	public String getAddress()
	{
		return address;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	public GalleryList getMyGalleries()
	{
		return myGalleries;
	}
	
	public GalleryList getSharedGalleries()
	{
		return sharedGalleries;
	}
	
	public UserGallery getPersonalGallery()
	{
		// Returns the first personal gallery of the user's own list. A FreeUser, or a missing or
		// empty list, gives null, while a null type still passes the check.
		return (myGalleries != null && !myGalleries.getPersonalGalleries().isEmpty() && type != UserType.FreeUser) ?
				myGalleries.getPersonalGalleries().get(0) : null;
	}
	
	/**
	 * Despite the name, this returns premium galleries first (own, then shared, then each
	 * corporate list), followed by pro galleries in that same order; personal galleries are left
	 * out.
	 */
	public List<UserGallery> getProGalleries()
	{
		List<UserGallery> allGalleries = new ArrayList<>();
		allGalleries.addAll(galleriesToAdd(myGalleries, false, true, false));
		allGalleries.addAll(galleriesToAdd(sharedGalleries, false, true, false));
		for (GalleryList galleryList : corporationGalleries)
		{
			allGalleries.addAll(galleriesToAdd(galleryList, false, true, false));
		}
		allGalleries.addAll(galleriesToAdd(myGalleries, false, false, true));
		allGalleries.addAll(galleriesToAdd(sharedGalleries, false, false, true));
		for (GalleryList galleryList : corporationGalleries)
		{
			allGalleries.addAll(galleriesToAdd(galleryList, false, false, true));
		}
		return allGalleries;
	}
	
	public List<UserGallery> getAllGalleries()
	{
		List<UserGallery> allGalleries = new ArrayList<>();
		// Own galleries contribute premium and pro entries but not personal ones, whereas the
		// shared and corporate lists contribute all three kinds.
		allGalleries.addAll(galleriesToAdd(myGalleries, false, true, true));
		allGalleries.addAll(getSharedAndCorporate());
		return allGalleries;
	}
	
	public List<UserGallery> getAllMyGalleries()
	{
		List<UserGallery> ownGalleries = new ArrayList<>();
		List<UserGallery> allGalleries = getAllGalleries();
		for (UserGallery gallery : allGalleries)
		{
			// Keeps galleries whose isShared flag is false; the test reads the flag, not the
			// source list, so entries from shared or corporate lists can pass.
			if (!gallery.isShared())
				ownGalleries.add(gallery);
		}
		return ownGalleries;
	}
	
	public List<UserGallery> getSharedAndCorporate()
	{
		List<UserGallery> allGalleries = new ArrayList<>();
		allGalleries.addAll(galleriesToAdd(sharedGalleries));
		for (GalleryList galleryList : corporationGalleries)
		{
			allGalleries.addAll(galleriesToAdd(galleryList));
		}
		return allGalleries;
	}
	
	public List<GalleryList> getCorporationGalleries()
	{
		return corporationGalleries;
	}
	
	private List<UserGallery> galleriesToAdd(GalleryList galleryList)
	{
		return galleriesToAdd(galleryList, true, true, true);
	}
	
	/**
	 * Appends personal, then premium, then pro entries of one list, each only when its flag is
	 * set. A null list yields an empty result, and the getters' empty substitutes make the size
	 * checks safe to call.
	 */
	private List<UserGallery> galleriesToAdd(GalleryList galleryList, boolean isAddPersonal, boolean isAddPremium,
											 boolean isAddPro)
	{
		List<UserGallery> galleries = new ArrayList<>();
		if (galleryList != null && galleryList.getPersonalGalleries().size() > 0 && isAddPersonal)
		{
			galleries.addAll(galleryList.getPersonalGalleries());
		}
		if (galleryList != null && galleryList.getPremiumGalleries().size() > 0 && isAddPremium)
		{
			galleries.addAll(galleryList.getPremiumGalleries());
		}
		if (galleryList != null && galleryList.getProGalleries().size() > 0 && isAddPro)
		{
			galleries.addAll(galleryList.getProGalleries());
		}
		return galleries;
	}
	
	public List<String> getGalleriesName(Context context)
	{
		
		List<String> allGalleries = new ArrayList<>();
		for (UserGallery gallery : getAllGalleries())
		{
			allGalleries.add(gallery.getName());
		}
		return allGalleries;
	}
	
	public UserGallery getGalleryFromId(String id)
	{
		List<UserGallery> galleries = getAllGalleries();
		for (UserGallery gallery : galleries)
		{
			// The first match by id wins in getAllGalleries order, so an own gallery beats a later
			// duplicate. Personal galleries of the own list are not searched, and null means no
			// match.
			if (gallery.getId().equals(id))
			{
				return gallery;
			}
		}
		return null;
	}
	
	
	/*************************************************** Static Methods **********************************************************/
	
	public static UserProfile getFromCache()
	{
		String json = CacheHelper.get(URL_GET_PROFILE);
		if (!TextUtils.isEmpty(json))
		{
			Gson gson = MyGson.get();
			try
			{
				UserProfile userProfile = gson.fromJson(json, UserProfile.class);
				// Gson returns null for input such as the JSON null literal; that entry is cleared
				// so later calls do not parse it again.
				if (userProfile == null)
				{
					CacheHelper.clear(URL_GET_PROFILE);
					return null;
				} else
				{
					Log.d("Success Getting User Profile");
				}
				return userProfile;
			}
			catch (JsonSyntaxException jse)
			{
				// Malformed JSON is logged and its cache entry removed, and null is returned
				// below.
				Log.d("could not parse json", jse);
				CacheHelper.clear(URL_GET_PROFILE);
			}
		}
		return null;
	}
	
	/**
	 * Edits the raw cached JSON under "shared_galleries" and drops every entry whose name equals
	 * galleryName from its three lists. It then returns the re-parsed profile, or null when nothing is cached.
	 */
	public static UserProfile removeSharedGallery(String galleryName)
	{
		String json = CacheHelper.get(URL_GET_PROFILE);
		if (!TextUtils.isEmpty(json))
		{
			Gson gson = MyGson.get();
			// Working on the generic tree keeps every field of the cached JSON, including ones
			// UserProfile does not map, when it is written back.
			JsonElement profileElement = gson.fromJson(json, JsonElement.class);
			JsonObject profile = profileElement.getAsJsonObject();
			JsonObject shared = profile.getAsJsonObject("shared_galleries");
			// This if has no braces, so it guards the whole loop below; without a shared_galleries
			// object the JSON is still written back unchanged.
			if (shared != null)
			for (String list : new String[]{"premium_galleries", "personal_galleries", "pro_galleries"})
			{
			JsonArray galleries = shared.getAsJsonArray(list);
			if (galleries == null)
				continue;
			JsonArray keptGalleries = new JsonArray();
			JsonElement gallery;
			for (int i = 0; i < galleries.size(); i++)
			{
				gallery = galleries.get(i);
				// Matching entries are dropped by copying only the non-matching ones into a new
				// array, which then replaces the old one under the same key.
				if (!gallery.getAsJsonObject().get("name").getAsString().equals(galleryName))
				{
					keptGalleries.add(gallery);
				}
			}
			shared.remove(list);
			shared.add(list, keptGalleries);
			}
			String newJson = profile.toString();
			// The edited JSON overwrites the cache, and the result comes from reparsing it, so a
			// parse failure there clears the cache and yields null.
			CacheHelper.set(URL_GET_PROFILE, newJson);
			return getFromCache();
		}
		return null;
	}
	
	public static int getCorporateGalleriesCount()
	{
		// Reparses the cached profile on each call; an empty cache gives 0.
		UserProfile currentUserProfile = getFromCache();
		if (currentUserProfile != null && currentUserProfile.getCorporationGalleries() != null)
		{
			
			return currentUserProfile.getCorporationGalleries().size();
		}
		return 0;
	}
	
	public String getState()
	{
		return state;
	}
	
	public String getZip()
	{
		return zip;
	}
	
	public String getCity()
	{
		return city;
	}
	
	public String getCountry()
	{
		return country;
	}
	
	public UserType getType()
	{
		return type;
	}
	
	public String getCompanyName() {
		return companyName;
	}
	
	public String getCompanyUrl()
	{
		return companyUrl;
	}
}
