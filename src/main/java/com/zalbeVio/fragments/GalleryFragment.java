/*
 * Loads one gallery's videos and its most-used hashtags from the server, shows the videos in a
 * pull-to-refresh list, and opens an overlay editor for reading or editing a video's note. The
 * gallery id comes from the arguments and becomes galleryUrl. Options-menu choices rewrite
 * galleryUrl and call filterVideoList, which fetches again with getVideosList. The hashtag
 * response fills the menu's tag items, and invalidateOptionsMenu rebuilds the menu. showNotes
 * opens the overlay, and doneEditor or cancelEditor close it. A saved note is uploaded and then
 * copied into the matching entry of videosList. onCreate must set activity before initUI, because
 * initUI starts requests that use it.
 */
package com.zalbeVio.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalbeVio.BaseShootSpeakShareActivity;
import com.zalbeVio.GalleryAdapter;
import com.zalbeVio.Constants;
import com.zalbeVio.R;
import com.zalbeVio.gson.MyGson;
import com.zalbeVio.helpers.RichEditorHelper;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.interfaces.PlayVideoInterface;
import com.zalbeVio.models.HashTag;
import com.zalbeVio.models.UserGallery;
import com.zalbeVio.models.UserProfile;
import com.zalbeVio.models.Video;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.http.HttpAsyncClient;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Displays a list of videos of a particular gallery. In order for this to work, need to pass a
 * galleryId in to the arguments.
 */
public class GalleryFragment extends Fragment implements OnRefreshListener, PlayVideoInterface {
	/**
	 * Argument key under which getInstance stores the gallery id and onViewCreated reads it back.
	 */
	private static final String INTENT_EXTRA_GALLERY_ID = ".sp.gallery.galleryId";
	/**
	 * Parent activity, cast once in onCreate; requests, dialogs and toasts use it as their
	 * Context.
	 */
	private BaseShootSpeakShareActivity activity;
	/**
	 * Current videos, replaced by each successful fetch; doneEditor searches it by id to store a
	 * saved note locally.
	 */
	private ArrayList<Video> videosList;
	private GalleryAdapter galleryAdapter;
	/**
	 * Full request URL for the video list, including any filter query; getVideosList reads it and
	 * menu selections rewrite it.
	 */
	private String galleryUrl;
	private ListView videosListView;
	private ProgressBar progressBar;
	private String galleryId;
	/**
	 * Label of the last filter applied; it is shown in the action bar, and filterVideoList
	 * compares it with a new choice to decide whether to fetch again.
	 */
	private String prevFilterItem;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Tags from the server, at most three by the request's count; entry i fills the menu item
	 * filterHashTagIds[i].
	 */
	private ArrayList<HashTag> hashTagsList;

	private RichEditor editor;
	private View editorHorizontalScroll, dummyOverlayView;
	private Button editorDone, editorCancel;
	public View richEditorParent;
	/**
	 * Video whose note is open in the overlay; it is null when the overlay is closed, and then
	 * doneEditor uploads nothing.
	 */
	private Video notesVideo;
	private final int[] filterHashTagIds = {R.id.filter_menu_tag_1, R.id.filter_menu_tag_2, R.id.filter_menu_tag_3};

	/**
	 * Stores the gallery id in the arguments, which onViewCreated expects to find.
	 */
	public static GalleryFragment getInstance(String galleryId) {
		GalleryFragment galleryFragment = new GalleryFragment();
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_EXTRA_GALLERY_ID, galleryId);
		galleryFragment.setArguments(bundle);

		return galleryFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * This fragment will have BaseShootSpeakShareActivity as parent always, so its safe to
		 * cast the activity object to this class type.
		 * Also, make this condition check to ensure that if onwards this fragment is accessed
		 * by any other activity, it should throw an exception.
		 */
		if (!(getActivity() instanceof BaseShootSpeakShareActivity))
			throw new UnsupportedOperationException("Activity should extend BaseShootSpeakShareActivity");
		activity = (BaseShootSpeakShareActivity) getActivity();

		// Only set when empty, so a label already chosen on this instance is kept.
		if (TextUtils.isEmpty(prevFilterItem))
			prevFilterItem = getString(R.string.recent);

		// Without this, onCreateOptionsMenu is not called and no filter menu appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gallery_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only here is galleryUrl reset to the unfiltered base URL; without the key, any value
		// passed to setGalleryUrl stays.
		if (getArguments().containsKey(INTENT_EXTRA_GALLERY_ID)) {
			galleryId = getArguments().getString(INTENT_EXTRA_GALLERY_ID);
			galleryUrl = getGalleryBaseUrl();
		}
		initUI(view);
	}

	private void initUI(View view)
	{
		progressBar = (ProgressBar) view.findViewById(R.id.gallery_progress_bar);
		videosListView = (ListView) view.findViewById(R.id.gallery_videos_list_view);
		dummyOverlayView = view.findViewById(R.id.share_gallery_dummy_transparent_view);

		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

		richEditorParent = view.findViewById(R.id.gallery_rich_editor_parent_view);
		editor = (RichEditor) view.findViewById(R.id.share_gallery_rich_editor);
		editorHorizontalScroll = view.findViewById(R.id.rich_editor_horizontal_scroll);
		editorDone = (Button) view.findViewById(R.id.activity_share_richeditor_done);
		editorCancel = (Button) view.findViewById(R.id.activity_share_richeditor_cancel);

		ActionBarPullToRefresh.from(activity)
				// Mark All Children as pullable
				.allChildrenArePullable()
						// Set a OnRefreshListener
				.listener(this)
						// Finally commit the setup to our PullToRefreshLayout
				.setup(mPullToRefreshLayout);

		// Both requests run at the same time and may finish in either order; the video response
		// only changes the list and the tag response only changes the menu.
		getVideosList();
		getPopularHashTags();

		setUpRichEditor(view);
	}

	private void setUpRichEditor(View view)
	{
		// Keeps the editor the helper returns, so every later call goes to that instance.
		editor = RichEditorHelper.getInstance(view, editor);

		// Tapping the transparent layer outside the editor closes it without saving, the same as
		// Cancel.
		dummyOverlayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelEditor();
			}
		});
		editorCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelEditor();
			}
		});
		// Default Done action; showNotes replaces this listener each time, depending on whether
		// the video is an admin one.
		editorDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doneEditor();
			}
		});
	}

	/** The rich editor's own page, which a read-only note replaces. */
	private static final String EDITOR_PAGE = "file:///android_asset/editor.html";

	/**
	 * Sets up Rich Editor to edit Notes
	 * @param video : Video to be edited
	 */
	public void showNotes(Video video)
	{
		notesVideo = video;
		richEditorParent.setVisibility(View.VISIBLE);

		// Non-admins get a read-only view: the toolbar is hidden, the note HTML is loaded with
		// scripts off, and the single OK button only closes the overlay.
		if (!video.isAdmin())
		{
			editorHorizontalScroll.setVisibility(View.GONE);
			editor.getSettings().setJavaScriptEnabled(false);
			editor.loadDataWithBaseURL(null, video.getNote(), "text/html", "UTF-8", null);
			editorCancel.setVisibility(View.INVISIBLE);
			editorDone.setText(getString(android.R.string.ok));
			editorDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelEditor();
				}
			});
		}
		else
		{
			// Admins edit the note in place. doneEditor sends the result. What a read-only note
			// turned off is turned on again, and the editor's own page comes back after one.
			editorHorizontalScroll.setVisibility(View.VISIBLE);
			editor.getSettings().setJavaScriptEnabled(true);
			if (!EDITOR_PAGE.equals(editor.getUrl()))
				editor.loadUrl(EDITOR_PAGE);
			editorCancel.setVisibility(View.VISIBLE);
			editorDone.setText(getString(R.string.save));
			editorDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doneEditor();
				}
			});
			editor.setHtml(video.getNote());
		}
	}

	public void cancelEditor()
	{
		notesVideo = null;
		// INVISIBLE keeps the overlay's layout space; the editor's text is left in place until the
		// next showNotes replaces it.
		richEditorParent.setVisibility(View.INVISIBLE);
	}

	public void doneEditor()
	{
		// Nothing is uploaded when no note is open, but the overlay is still closed below.
		if (editor.getHtml() != null && notesVideo != null)
		{
			final String html, videoId;
			// A null result was already excluded, so this only turns an empty result into the
			// empty string.
			if (!TextUtils.isEmpty(editor.getHtml()))
				html = editor.getHtml();
			else
				html = "";

			// The values are copied into finals because the callback runs after cancelEditor has
			// cleared notesVideo.
			videoId = notesVideo.getId();
			ZalbeVioAPI.updateNotes(getActivity(), videoId, html, new ZalbeVioAPI.OnResultListener() {
				@Override
				public void onSuccess(int statusCode, byte[] responseBody) {
					// update video list
					for (Video video : videosList)
					{
						if (video.getId().equals(videoId)) {
							video.setNote(html);
							break;
						}
					}
					Toast.makeText(activity, activity.getString(R.string.success_updating_notes), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int statusCode, byte[] responseBody, Throwable e) {
					Toast.makeText(activity, activity.getString(R.string.error_updating_notes), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFinish() {

				}
			});
		}
		// Runs as soon as the request is queued, so the overlay closes before the server answers.
		cancelEditor();
	}

	/**
	 * Returns only the query part, without a leading '?', which callers add. UTF-8 is always
	 * supported in Java, so the catch only logs.
	 */
	private String getRecentParams() {
		String params = "";
		try {
			params += "sort_by=" + URLEncoder.encode("recent", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("UTF-8 Encoding not supported", e);
		}
		return params;
	}

	private String getPopularParams() {
		String params = "";
		try {
			params += "sort_by=" + URLEncoder.encode("popular", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("UTF-8 Encoding not supported", e);
		}
		return params;
	}

	/**
	 * Example: a stored user id of 42 gives data=42&filter=user.
	 */
	private String getUserParams() {
		long userId = SharedPreferencesHelper.getLongPreference(Constants.PREFS_SP_USER_ID);
		return "data=" + userId + "&filter=user";
	}

	/**
	 * Takes effect on the next getVideosList call; onViewCreated overwrites it when the gallery id
	 * argument is present.
	 */
	public void setGalleryUrl(String galleryUrl) {
		this.galleryUrl = galleryUrl;
	}

	/**
	 * Example: tag "a b" gives data=a+b&filter=tag&sort_by=popular, so a tag filter is always
	 * sorted by popularity.
	 */
	private String getHashTagParams(String hashtag) {
		String params = "";
		try {
			params += "data=" + URLEncoder.encode(hashtag, "UTF-8") + "&filter=tag&" + getPopularParams();
		} catch (UnsupportedEncodingException e) {
			Log.d("UTF-8 Encoding not supported", e);
		}
		return params;
	}

	public String getHashTagGalleryUrl(String hashtag) {
		return getGalleryBaseUrl() + "?" + getHashTagParams(hashtag);
	}

	/**
	 * Clears what is on screen, fetches galleryUrl, and on success replaces videosList and builds
	 * a new adapter through showVideosList.
	 */
	private void getVideosList()
	{
		Log.d("getting videos list from url : " + galleryUrl);
		// Empties the current list and tells the adapter, so old videos are not shown while the
		// new request runs.
		if (videosList != null) {
			videosList.clear();
			videosList = new ArrayList<>();
			if(galleryAdapter!=null) {
				galleryAdapter.notifyDataSetChanged();
			}
		}
		progressBar.setVisibility(View.VISIBLE);

		// The query is already part of galleryUrl, so the RequestParams are empty; the auth
		// headers go with every request.
		HttpAsyncClient.get(activity, galleryUrl, new RequestParams(), ZalbeVioAPI.getHeadersWithAuth(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = null;
				if (responseBody != null) {
					response = new String(responseBody);
				}
				Log.d("response : " + response);
				// The response must be a JSON object with a "videos" array; a missing field or bad
				// JSON leads to the error dialog.
				if(!TextUtils.isEmpty(response)) {
					Gson gson = MyGson.get();
					try	{
						JSONObject jsonObject = new JSONObject(response);
						Type videoListType = new TypeToken<ArrayList<Video>>() {}.getType();
						videosList = gson.fromJson(jsonObject.getString("videos"), videoListType);
						progressBar.setVisibility(View.GONE);
						showVideosList();
					} catch (JsonSyntaxException e) {
						Log.d("could not parse json", e);
						performIfError();
					} catch (JSONException e) {
						Log.d("could not parse json", e);
						performIfError();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {

				String response = null;
				if (responseBody != null) {
					response = new String(responseBody);
				}
				Log.d("response : " + response);
				Log.d("could not fetch gallery list", e);
				progressBar.setVisibility(View.GONE);
				performIfError();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (mPullToRefreshLayout != null) {
					mPullToRefreshLayout.setRefreshComplete();
				}
			}

			private void performIfError() {
				// A detached fragment has no resources to give the texts.
				if (Common.isFragmentInLegalStateForActions(GalleryFragment.this))
					AlertDialogHelper.showAlertDialog(activity, getString(R.string.server_error)
							, getString(R.string.error_get_data_from_server), true);
			}
		});
	}

	/**
	 * Asks for at most three tags with count=3 and rebuilds the options menu when they arrive.
	 */
	private void getPopularHashTags() {
		// Clearing the old tags makes the rebuilt menu hide the tag items until the new ones load.
		if (hashTagsList != null) {
			hashTagsList.clear();
			invalidateOptionsMenu();
		}

		HttpAsyncClient.get(activity, String.format(ZalbeVioAPI.getServer() + "/api/v2/galleries/%s/hash_tags?count=3", galleryId),
				new RequestParams(), ZalbeVioAPI.getHeadersWithAuth(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = null;
				if (responseBody != null) {
					response = new String(responseBody);
					// Reduces the body to the "hash_tags" array text; if that fails, the whole
					// body is kept and Gson below tries to read it as a list.
					try {
						JSONArray jsonArray = new JSONObject(response).getJSONArray("hash_tags");
						response = jsonArray.toString();
					} catch (JSONException e) {
						Log.d(e);
					}
				}
				Log.d("response : " + response);
				if (!TextUtils.isEmpty(response)) {
					Gson gson = MyGson.get();
					try {
						Type hashTagType = new TypeToken<ArrayList<HashTag>>() {}.getType();
						hashTagsList = gson.fromJson(response, hashTagType);

						invalidateOptionsMenu();
					} catch (JsonSyntaxException jse) {
						Log.d("could not parse json", jse);
						performIfError();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {

				String response = null;
				if (responseBody != null) {
					response = new String(responseBody);
				}
				Log.d("response : " + response);
				Log.d("could not fetch hashtags", e);
				performIfError();
			}

			private void performIfError() {
			}
		});
	}

	/**
	 * The adapter is built only while the fragment is visible and its activity is not finishing;
	 * otherwise the data stays in videosList, and galleryAdapter is still null or holds the
	 * emptied list.
	 */
	private void showVideosList() {
		Log.d("Displaying Video List");
		if (getActivity() != null && !getActivity().isFinishing() && getUserVisibleHint()) {
			galleryAdapter = new GalleryAdapter(this, videosList);
			videosListView.setAdapter(galleryAdapter);
		}
	}

	/**
	 * Fetches when forced, when no videos are shown, or when item differs from prevFilterItem;
	 * choosing the same filter again while videos are shown sends no request.
	 */
	public void filterVideoList(String item, boolean forceRefresh) {
		Log.d("filtering video list with force refresh " + forceRefresh + " \t prevFilterItem : " + prevFilterItem + " \t item : " + item);
		if (forceRefresh || galleryAdapter == null || galleryAdapter.getCount() == 0 || (prevFilterItem != null && !prevFilterItem.equals(item))) {
			prevFilterItem = item;
			getVideosList();
		}
		// Close the editor whenever the list is filtered.
		cancelEditor();
	}

	/**
	 * Reloads with the current galleryUrl, so the active filter is kept.
	 */
	@Override
	public void onRefreshStarted(View view) {
		getVideosList();
		getPopularHashTags();
	}

	/**
	 * Null until the first list has been shown.
	 */
	public PlayVideo getPlayVideoFragment() {
		return galleryAdapter != null ? galleryAdapter.getPlayVideoFragment() : null;
	}

	@Override
	public void hideBackGroundView() {
		// Hides the list behind a playing video; showBackGroundView shows it again.
		videosListView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showBackGroundView() {
		videosListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.gallery_filter_items, menu);

		((TextView) menu.findItem(R.id.action_bar_filter_name).getActionView().findViewById(R.id.action_bar_current_filter_item)).setText(prevFilterItem);
		if (hashTagsList != null && hashTagsList.size() > 0) {
			for (int i = 0; i < hashTagsList.size() && i < filterHashTagIds.length; i++) {
				menu.findItem(filterHashTagIds[i]).setVisible(true).setTitle(hashTagsList.get(i).getName());
			}
		}
		else {
			for (int id : filterHashTagIds) {
				menu.findItem(id).setVisible(false);
			}
		}
		// Share is shown only when the cached profile lists this gallery with admin rights; with
		// no cached profile it is hidden.
		UserProfile userProfile = UserProfile.getFromCache();
		if (userProfile != null) {
			UserGallery gallery = userProfile.getGalleryFromId(galleryId);
			if (gallery != null && gallery.isAdmin()) {
				menu.findItem(R.id.menu_share_gallery).setVisible(true);
			}
			else {
				menu.findItem(R.id.menu_share_gallery).setVisible(false);
			}
		}
		else {
			menu.findItem(R.id.menu_share_gallery).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String filterItem = item.getTitle().toString();
		switch (item.getItemId()) {
			case R.id.menu_share_gallery:
				// Adds the share screen over this fragment; Back removes it through the back
				// stack.
				getFragmentManager().beginTransaction().add(ShareGalleryFragment.getInstance(galleryId), ShareGalleryFragment.class.getSimpleName()).addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
				return true;
			case R.id.action_bar_filter_name:
				// Returns before filterVideoList, so selecting the label item itself changes no
				// filter.
				return super.onOptionsItemSelected(item);
			case R.id.filter_menu_recent:
				galleryUrl = getGalleryBaseUrl() + "?" + getRecentParams();
				break;
			case R.id.filter_menu_popular:
				galleryUrl = getGalleryBaseUrl() + "?" + getPopularParams();
				break;
			case R.id.filter_menu_my_posts:
				galleryUrl = getGalleryBaseUrl() + "?" + getUserParams();
				break;
			case R.id.filter_menu_tag_1:
			case R.id.filter_menu_tag_2:
			case R.id.filter_menu_tag_3:
				galleryUrl = getHashTagGalleryUrl(filterItem);
				break;
		}
		filterVideoList(filterItem, false);
		// Rebuilds the menu so the action-bar label shows the new prevFilterItem.
		invalidateOptionsMenu();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Example: gallery id "7" gives the server address followed by /api/v2/galleries/7/videos,
	 * with no query.
	 */
	private String getGalleryBaseUrl() {
		return String.format(ZalbeVioAPI.getServer() + "/api/v2/galleries/%s/videos", galleryId);
	}

	/**
	 * Callbacks can arrive while the fragment is hidden or detached; in those cases the menu is
	 * not rebuilt, and the check also prevents calling methods on a null activity.
	 */
	private void invalidateOptionsMenu() {
		if (getActivity() != null && !getActivity().isFinishing() && getUserVisibleHint())
			getActivity().invalidateOptionsMenu();
	}
}
