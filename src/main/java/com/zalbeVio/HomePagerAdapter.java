/*
 * Supplies the home pager: two fixed pages followed by one page per corporate gallery, each a
 * HomeScreenPagerFragment built from its position. Titles for positions from 2 come from the
 * cached profile's gallery list at position - 2, so the third page shows the first gallery's name.
 */
package com.zalbeVio;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.zalbeVio.fragments.HomeScreenPagerFragment;
import com.zalbeVio.models.GalleryList;
import com.zalbeVio.models.UserProfile;

/**
 * Adapter for home page.
 */
class HomePagerAdapter extends FragmentPagerAdapter {

	/**
	 * Set by Home.updateUI before notifyDataSetChanged; getCount adds it to the two fixed pages,
	 * so a count of 3 gives 5 pages.
	 */
	private int corporateGalleriesCount;

	private final Context context;

	HomePagerAdapter(FragmentManager fm, Context context, int corporateGalleriesCount) {
		super(fm);
		this.context = context;
		this.corporateGalleriesCount = corporateGalleriesCount;
	}

	@Override
	public int getCount() {
		return 2 + corporateGalleriesCount;
	}

	void setCorporateGalleriesCount(int corporateGalleriesCount) {
		this.corporateGalleriesCount = corporateGalleriesCount;
	}

	@Override
	public Fragment getItem(int position) {
		return HomeScreenPagerFragment.newInstance(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title;
		switch (position) {
		case 0:
			title = context.getString(R.string.my_stuff);
			break;
		case 1:
			title = context.getString(R.string.shared);
			break;
		default:
			UserProfile userProfile = UserProfile.getFromCache();
			if (userProfile != null && userProfile.getCorporationGalleries() != null
					&& userProfile.getCorporationGalleries().get(position - 2) != null) {
				GalleryList galleryList = userProfile.getCorporationGalleries().get(position - 2);
				title = galleryList.getName();
			} else {
				// Blank title when no profile, gallery list or gallery entry is cached for that
				// position.
				title = "";
			}
			break;
		}

		return title;
	}

	/**
	 * Do not cache views.
	 */
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}

}
