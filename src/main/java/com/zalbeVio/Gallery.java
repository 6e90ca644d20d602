package com.zalbeVio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbeVio.fragments.GalleryFragment;
import com.zalbeVio.fragments.PlayVideo;
import com.zalbeVio.fragments.ShareFragment;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.models.UserGallery;
import com.zalbeVio.models.UserProfile;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Gallery extends BaseShootSpeakShareActivity {
	/**
	 * This is the key for the gallery name that start() passes and initUI reads.
	 */
	private static final String EXTRA_GALLERY_NAME = ".extra_gallery_name";
	public DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;

	private CharSequence mTitle;
	private CharSequence mDrawerTitle;

	private boolean isNavBarInEditMode = false;

	private UserProfile userProfile;

	private List<NavigationItem> navigationDrawerItems = null;
	private GalleryFragment galleryFragment = null;
	private ShareFragment shareFragment = null;

	/**
	 * -1 means nothing is selected yet, so the first selectItem call always runs its action.
	 */
	private int previousSelectedNavItemPosition = -1;// no selected position

	public static void start(Activity activity, String galleryName) {
		Intent intent = new Intent(activity, Gallery.class);
		intent.putExtra(EXTRA_GALLERY_NAME, galleryName);
		activity.startActivity(intent);
		// No enter animation is used; the calling activity leaves with the slide-up animation.
		activity.overridePendingTransition(0, R.anim.splash_slide_up);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clearing this flag makes the framework act as if the device has no hardware menu key, so
		// action bar items beyond the visible ones go to the overflow button. Any failure is
		// ignored and the default menu behaviour stays.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}

		setContentView(R.layout.gallery);

		// check if user is logged in and get galleries
		this.userProfile = UserProfile.getFromCache();
		if (this.userProfile!= null) {
			setNavigationDrawerItems();
		}
		else {
			ZalbeVioAPI.getUserProfile(this, new ZalbeVioAPI.OnResultListener() {
				@Override
				public void onFinish() {

				}

				@Override
				public void onSuccess(int statusCode, byte[] responseBody) {
					String response = null;
					// The response body may be null. In that case the log shows "null".
					if (responseBody != null) {
						response = new String(responseBody);
					}
					Log.d("response : " + response);

					// The profile is read back from the cache after the call. If it is still
					// absent, this is handled as an error.
					UserProfile profile = UserProfile.getFromCache();
					if (profile != null) {
						userProfile = profile;

						setNavigationDrawerItems();
						// The drawer's adapter still holds the list it was built with.
						drawerList.setAdapter(new NavigationBarAdapter());
					} else {
						performIfError();
					}
				}

				@Override
				public void onFailure(int statusCode, byte[] responseBody, Throwable e) {
					String response = null;
					if (responseBody != null) {
						response = new String(responseBody);
					}
					Log.d("response : " + response);
					Log.d("could not fetch gallery list", e);

					performIfError();
				}

				private void performIfError() {
					AlertDialogHelper.showAlertDialog(Gallery.this, getString(R.string.server_error),
							getString(R.string.error_get_data_from_server), true);
				}
			});
		}

		// This runs whichever branch was taken above, so the list exists, with at least the
		// own-gallery entry, before initUI builds the adapter and selects position 0. The
		// asynchronous callback rebuilds it again later.
		setNavigationDrawerItems();

		initUI(savedInstanceState);
	}

	private void initUI(Bundle savedInstanceState) {
		// Both titles start as the activity title. setTitle later changes only mTitle.
		mTitle = mDrawerTitle = getTitle();
		drawerLayout = (DrawerLayout) findViewById(R.id.gallery_drawer_layout);
		drawerList = (ListView) findViewById(R.id.gallery_left_drawer);

		// Set the drawer shadow on the left side
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// Set the adapter for the list view
		drawerList.setAdapter(new NavigationBarAdapter());
		// Set the list's click listener
		drawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Enable ActionBar drawer toggle
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(R.color.default_header_bg)));
		}

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		drawerToggle = new ActionBarDrawerToggle(this,
		/* host Activity */
		drawerLayout,
		/* DrawerLayout object */
		R.string.drawer_open,
		/* "open drawer" description for accessibility */
		R.string.drawer_close
		/* "close drawer" description for accessibility */
		) {
			public void onDrawerClosed(View view) {
				if (getSupportActionBar() != null)
					getSupportActionBar().setTitle(mTitle);

				//if i'm not in shared gallery i should be able to edit it
				if (shareFragment != null)
					shareFragment.isEditButtonHidden = false;

				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				if (getSupportActionBar() != null)
					getSupportActionBar().setTitle(mDrawerTitle);

				//i don't want to show edit button if i don't have any gallery i can delete from
				if (shareFragment != null && (userProfile == null || userProfile.getAllGalleries() == null
						|| userProfile.getAllGalleries().size() == 0))
					shareFragment.isEditButtonHidden = true;

				invalidateOptionsMenu();
			}
		};

		drawerLayout.addDrawerListener(drawerToggle);

		// Items are selected only on a fresh start. On recreation the content fragment comes back
		// from saved state.
		if (savedInstanceState == null) {
			String galleryName = getIntent().getStringExtra(EXTRA_GALLERY_NAME);
			if (TextUtils.isEmpty(galleryName) || userProfile == null) {
				selectItem(0, true);
			} else {
				// Drawer position 0 is always the own gallery, so a shared gallery's index is
				// shifted by one. For example, galleries ["A", "B"] and name "B" give index 1 and
				// drawer position 2.
				int position = userProfile.getGalleriesName(Gallery.this).indexOf(galleryName);
				if (position >= 0) {
					selectItem(position + 1, true);
				} else {
					selectItem(0, true);
				}
			}

		}
	}

	/**
	 * Builds the navigation drawer items: the user's own gallery followed by the shared galleries
	 */
	private void setNavigationDrawerItems() {
		navigationDrawerItems = new ArrayList<NavigationItem>();

		// Pro and personal users see "my gallery"; every other user, or a missing profile, sees
		// "my device".
		String myGalleryName = Common.getShareGalleryName(this, userProfile != null ? userProfile.getType() : null);
		// The own-gallery entry has an empty id and is not a shared gallery, so it never shows a
		// delete button.
		navigationDrawerItems.add(new NavigationItem(myGalleryName, "", false, new Runnable() {
			@Override
			public void run() {
				// A new ShareFragment is created on each selection and replaces the current
				// content, so back no longer looks at the gallery fragment it replaced.
				shareFragment = new ShareFragment();
				galleryFragment = null;
				getSupportFragmentManager().beginTransaction().replace(R.id.gallery_content_frame, shareFragment)
						.commit();
			}
		}));

		if (userProfile != null && userProfile.getAllGalleries() != null) {
			for (final UserGallery userGallery : userProfile.getAllGalleries()) {
				navigationDrawerItems.add(new NavigationItem(userGallery.getName(), userGallery.getId(), true,
						new Runnable() {
							@Override
							public void run() {
								galleryFragment = GalleryFragment.getInstance(userGallery.getId());
								getSupportFragmentManager().beginTransaction()
										.replace(R.id.gallery_content_frame, galleryFragment).commit();
							}
						}));
			}
		}
	}

	/** Swaps fragments in the main content view */
	private void selectItem(int position) {
		selectItem(position, false);
	}

	/**
	 * The item's action runs only when forced or when the position changes. The initial -1 means
	 * the first selection always runs. The drawer closes in every case.
	 */
	private void selectItem(int position, boolean forceReload) {
		// Locate Position
		if (forceReload || position != previousSelectedNavItemPosition) {
			navigationDrawerItems.get(position).action.run();
			// Set the title
			setTitle(navigationDrawerItems.get(position).title);
			drawerList.setItemChecked(position, true);
			previousSelectedNavItemPosition = position;
		}

		// Close drawer
		drawerLayout.closeDrawer(drawerList);

	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and
	 * onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Back first stops a playing video, then closes an open rich editor, and only then leaves
		// the activity.
		if (galleryFragment != null) {
			PlayVideo playVideo = galleryFragment.getPlayVideoFragment();
			if (playVideo != null && playVideo.isAdded()) {
				playVideo.stopPlayback();
				PlayVideo.finish(playVideo);
			} else if (galleryFragment.richEditorParent.getVisibility() == View.VISIBLE)
				galleryFragment.cancelEditor();
			else
				super.onBackPressed();
		}else if (shareFragment!=null && shareFragment.getPlayVideoFragment()!=null &&
				shareFragment.getPlayVideoFragment().isAdded()) {
			shareFragment.getPlayVideoFragment().stopPlayback();
			PlayVideo.finish(shareFragment.getPlayVideoFragment());
    }
    else {
			super.onBackPressed();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// while the side menu is open, an action bar click is passed to the share fragment's edit handling
		if (drawerLayout.isDrawerOpen(GravityCompat.START) && shareFragment!=null)
			shareFragment.handleEditButtonClick(true);

		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void editNavigationDrawer(boolean isInEditMode) {
		isNavBarInEditMode = isInEditMode;
		// redraw the items so the delete buttons are shown or hidden
		((ArrayAdapter<NavigationItem>) drawerList.getAdapter()).notifyDataSetChanged();
	}

	/** Listens to items selected from the navigation bar */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/** The associated adapter for the navigation bar list */
	private class NavigationBarAdapter extends ArrayAdapter<NavigationItem> {

		NavigationBarAdapter() {
			super(Gallery.this, R.layout.navigation_bar_item, navigationDrawerItems);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SimpleListItemHolder holder;
			View view = convertView;
			// A holder is created only when a row is inflated; recycled rows reuse the holder
			// stored in their tag.
			if (view == null) {
				LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inf.inflate(R.layout.navigation_bar_item, parent, false);
				holder = new SimpleListItemHolder(view);
				if (view != null) {
					view.setTag(holder);
				}
			} else {
				holder = (SimpleListItemHolder) view.getTag();
			}
			holder.setup(position);
			return view;
		}

		/** Implements ViewHolder pattern to improve adapter performance */
		private class SimpleListItemHolder {
			private TextView textView;
			private ImageButton imageButton;

			SimpleListItemHolder(View v) {
				initUI(v);
			}

			private void initUI(View v) {
				textView = (TextView) v.findViewById(R.id.navigation_bar_item_text);
				imageButton = (ImageButton) v.findViewById(R.id.navigation_bar_item_delete);
			}

			void setup(final int position) {
				textView.setText(navigationDrawerItems.get(position).title);
				// The delete button is shown only for shared galleries in edit mode. Otherwise the
				// listener is cleared, because recycled views would keep the old one.
				if (isNavBarInEditMode && navigationDrawerItems.get(position).isSharedGallery) {
					imageButton.setVisibility(View.VISIBLE);
					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(Gallery.this);
							// The confirmation string takes the gallery title as its format
							// argument.
							alertDialog.setMessage(String.format(
									getString(R.string.gallery_unsubscribe_confirmation),
									navigationDrawerItems.get(position).title));
							alertDialog.setNegativeButton(getString(android.R.string.no), null);
							alertDialog.setPositiveButton(getString(android.R.string.yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ZalbeVioAPI.unsubscribeGallery(Gallery.this,
													navigationDrawerItems.get(position).galleryId,
													new ZalbeVioAPI.OnResultListener() {
														@Override
														public void onSuccess(
																int statusCode,
																byte[] responseBody) {
															// The shared gallery is removed from the cached
															// profile by its title, not by id.
															userProfile =
																	UserProfile.removeSharedGallery(navigationDrawerItems
																			.get(position).title);

															setNavigationDrawerItems();

															// setNavigationDrawerItems replaced the list
															// object, while the old adapter still holds the
															// previous list. A new adapter is needed to show the
															// change.
															drawerList.setAdapter(new NavigationBarAdapter());
														}

														@Override
														public void onFailure(int statusCode,
																byte[] responseBody,
																Throwable error) {
															Toast.makeText(Gallery.this, getString(R.string.server_error),
																	Toast.LENGTH_LONG).show();
														}

														@Override
														public void onFinish() {

														}
													});
										}
									});
							alertDialog.show();


						}
					});
				} else {
					imageButton.setVisibility(View.GONE);
					imageButton.setOnClickListener(null);
				}
			}
		}
	}

	/** Class encompassing the data necessary for the navigation bar */
	private class NavigationItem {
		final boolean isSharedGallery;
		final String title;
		final Runnable action;
		final String galleryId;

		NavigationItem(String title, String galleryId, boolean isSharedGallery, Runnable action) {
			super();
			this.isSharedGallery = isSharedGallery;
			this.title = title;
			this.action = action;
			this.galleryId = galleryId;
		}
	}
}
