/*
 * Shows one page of the home pager as a vertical list of gallery groups taken from the cached user
 * profile. Page 0 shows the user's own galleries, page 1 the shared ones, and each page from 2 on
 * shows one corporation's galleries. While alive, the fragment listens on the event bus: a profile
 * update rebuilds the adapter, and a spots update redraws page 0 only. It registers in onResume
 * and unregisters in onDestroy.
 */
package com.zalbeVio.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zalbeVio.Home;
import com.zalbeVio.HomeScreenParentAdapter;
import com.zalbeVio.R;
import com.zalbeVio.events.BusProvider;
import com.zalbeVio.events.UpdateSPOTSEvent;
import com.zalbeVio.events.UpdatedUserProfileEvent;
import com.zalbeVio.models.GalleryList;
import com.zalbeVio.models.GalleryView;
import com.zalbeVio.models.UserProfile;
import com.squareup.otto.Subscribe;

public class HomeScreenPagerFragment extends Fragment {

	//store pages
	private int page;
	/**
	 * Rebuilt from the cached profile in onCreate, in onCreateView and on each profile update.
	 */
	private GalleryView galleryView;
	@InjectView(R.id.recyclerView)
	RecyclerView recyclerView;

	/**
	 * onResume runs every time the page returns, but unregistering happens only in onDestroy, so
	 * this flag prevents a second registration.
	 */
	private boolean isBusRegistered = false;

	public static HomeScreenPagerFragment newInstance(int page) {
		HomeScreenPagerFragment fragment = new HomeScreenPagerFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 0, the own-galleries page, when no page argument is set.
		page = getArguments().getInt("page", 0);
		galleryView = getGalleryView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_fragment, container, false);
		// Must run before recyclerView is used, because it fills that field from the inflated
		// view.
		ButterKnife.inject(this, view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter receives the page and gallery view at creation, read again here because
		// Home's pager re-attaches this page to show a newly loaded profile.
		galleryView = getGalleryView();
		HomeScreenParentAdapter parentAdapter = new HomeScreenParentAdapter((Home) getActivity(), page, galleryView);
		recyclerView.setAdapter(parentAdapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isBusRegistered) {
			BusProvider.sharedInstance().register(this);
			isBusRegistered = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BusProvider.sharedInstance().unregister(this);
		isBusRegistered = false;
	}

	@Subscribe
	public void updateSpots(UpdateSPOTSEvent e) {
		// Only update SPOTS
		if (page == 0) {
			// Redraws with the existing adapter and does not read the profile again.
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	@Subscribe
	public void updateGalleries(UpdatedUserProfileEvent e) {
		// A new adapter is built because this page's gallery lists come from the updated profile.
		galleryView = getGalleryView();
		recyclerView.setAdapter(new HomeScreenParentAdapter((Home) getActivity(), page, galleryView));
	}

	private GalleryView getGalleryView() {
		UserProfile userProfile = UserProfile.getFromCache();
		GalleryView galleryView = new GalleryView();

		if (userProfile != null) {
			switch (page) {
				// SPOTS
				case 0:
					if (userProfile.getMyGalleries() != null) {
						galleryView.setPremiumGalleries(userProfile.getMyGalleries().getPremiumGalleries());
						galleryView.setProGalleries(userProfile.getMyGalleries().getProGalleries());
					}
					break;

				// SHARED GALLERIES
				case 1:
					if (userProfile.getSharedGalleries() != null) {
						galleryView.setPremiumGalleries(userProfile.getSharedGalleries().getPremiumGalleries());
						galleryView.setProGalleries(userProfile.getSharedGalleries().getProGalleries());
					}
					break;

				// CORPORATION GALLERY LIST
				// Using page - 2, since 2 pages are already used for spots & shared galleries
				default:
					if (userProfile.getCorporationGalleries() != null) {
						// Example: page 3 reads corporation index 1. The page count must not
						// exceed two plus the number of corporation lists.
						GalleryList corGallery = userProfile.getCorporationGalleries().get(page - 2);
						if (corGallery != null) {
							galleryView.setPremiumGalleries(corGallery.getPremiumGalleries());
							galleryView.setProGalleries(corGallery.getProGalleries());
						}
					}
					break;
			}
		}

		// With no cached profile, or no lists for this page, the view is returned empty.
		return galleryView;
	}
}
