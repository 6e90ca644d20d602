/*
 * Builds a video upload screen. onCreate reads the video path from the intent, opens the local tag
 * store, fills the gallery spinner from the cached profile, and starts a location lookup once
 * fine-location permission is granted. The two completion fields query DBHelper with the word
 * being typed, which getHashTagListFromString or getTagListFromString splits out. The upload
 * button saves the finished words back to DBHelper and builds the request with whatever location
 * has arrived so far. It then hands that request to ZalbeVioAPI.uploadToGallery behind a progress
 * dialog and closes the screen only on success. DBHelper stays open from onCreate until onDestroy.
 */
package com.zalbeVio;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.zalbeVio.autocomplete.CustomAutoCompleteTextView;
import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.helpers.PhotoHelper;
import com.zalbeVio.helpers.ShareHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.location.LocationHelper;
import com.zalbeVio.models.UserGallery;
import com.zalbeVio.models.UserProfile;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.GATrackingFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * Uploads a video to one of the user's galleries with a title, a description, #hashtags, tags and
 * the device's location. The hashtags and tags typed are kept for completion next time.
 */
@RuntimePermissions
public class ShareGallery extends GATrackingFragmentActivity {

    /**
     * Path of the video from the intent extra; it is used both for the thumbnail and as the upload
     * attachment.
     */
    private String filePath;
    /**
     * Opened in onCreate and closed in onDestroy; every completion query and every save of typed
     * words goes through it while it is open.
     */
    private DBHelper dbHelper;
    private LocationHelper locationHelper;
    /**
     * Stays null until LocationHelper reports a connection, so a denied permission or a slow fix
     * means the upload carries no coordinates.
     */
    private Location location;
    /**
     * Kept parallel to the spinner's names: index i here is the gallery shown at spinner position
     * i.
     */
    private List<UserGallery> galleries = new ArrayList<>();
    private Spinner galleriesSpinner;
    private EditText title;
    private EditText description;
    private CustomAutoCompleteTextView hashTags;
    private CustomAutoCompleteTextView tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_gallery);
        filePath = getIntent().getStringExtra(ShareHelper.INTENT_EXTRA_FILE);
        dbHelper = new DBHelper(this);
        // Must be open before the adapters' filter queries run, which can happen as soon as the
        // user types.
        dbHelper.open();

        PhotoHelper.setImageBackgroundFromVideo(this, (ImageView) findViewById(R.id.share_gallery_thumbnail), filePath);
        galleriesSpinner = (Spinner) findViewById(R.id.share_gallery_galleries);
        title = (EditText) findViewById(R.id.share_gallery_title);
        description = (EditText) findViewById(R.id.share_gallery_description);
        hashTags = (CustomAutoCompleteTextView) findViewById(R.id.share_gallery_hash_tags);
        tags = (CustomAutoCompleteTextView) findViewById(R.id.share_gallery_tags);
        // Hashtags are words separated by spaces, while tags are separated by ", ".
        setUpCompletion(hashTags, true);
        setUpCompletion(tags, false);

        // With no cached profile both lists stay empty, the spinner shows nothing, and upload
        // refuses with a toast.
        UserProfile userProfile = UserProfile.getFromCache();
        List<String> names = new ArrayList<>();
        if (userProfile != null) {
            for (UserGallery gallery : userProfile.getAllGalleries()) {
                // Only galleries the user may contribute to are listed, and each is added to both
                // lists in the same step so their positions match.
                if (gallery.isCanContribute()) {
                    galleries.add(gallery);
                    names.add(gallery.getName());
                }
            }
        }
        galleriesSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));

        findViewById(R.id.share_gallery_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });

        locationHelper = new LocationHelper(this);
        // The listener is set before any connect, which only happens in getCurrentLocation after
        // the permission check passes.
        locationHelper.setOnConnectedListener(new LocationHelper.OnConnectedListener() {
            @Override
            public void onConnected() {
                location = locationHelper.getCurrentLocation();
            }
        });
        // The PermissionsDispatcher helper runs getCurrentLocation at once when fine location is
        // already granted; otherwise it asks for the permission first.
        ShareGalleryPermissionsDispatcher.getCurrentLocationWithCheck(this);
    }

    /**
     * Runs only with the permission granted; connecting leads to onConnected, which stores the
     * current location.
     */
    @NeedsPermission("android.permission.ACCESS_FINE_LOCATION")
    void getCurrentLocation() {
        locationHelper.connect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the answer to the dispatcher so that a grant still ends in getCurrentLocation.
        ShareGalleryPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The words of the text, split at spaces; a trailing space ends the last word, so the list
     * then ends with an empty word being typed.
     */
    public List<String> getHashTagListFromString(String text) {
        // The -1 limit keeps trailing empty strings, for example "#a #b " gives ["#a", "#b", ""]
        // and "" gives [""]. The list therefore always has a last element, and after a space that
        // element is the new, empty word rather than the last finished one.
        return Arrays.asList(text.split(" ", -1));
    }

    /**
     * The tags of the text, split at ", ", the last one being the tag being typed.
     */
    public List<String> getTagListFromString(String text) {
        // The separator includes the space, so "red, blue, gr" gives ["red", "blue", "gr"], but
        // "red,blue" stays one element.
        return Arrays.asList(text.split(", ", -1));
    }

    /**
     * The adapter starts with no cursor. Each filter pass queries DBHelper for names matching the
     * last, partly typed word, and the converter turns a chosen row into its name text.
     */
    private void setUpCompletion(final CustomAutoCompleteTextView view, final boolean isHashTag) {
        view.setIsHashTag(isHashTag, this);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null,
                new String[]{DBHelper.KEY_NAME}, new int[]{android.R.id.text1}, 0);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint is treated as empty text, which splits to a single empty word.
                String text = constraint == null ? "" : constraint.toString();
                List<String> words = isHashTag ? getHashTagListFromString(text) : getTagListFromString(text);
                // Always present because the split never returns an empty list.
                String typing = words.get(words.size() - 1);
                return isHashTag ? dbHelper.getHashTags(typing) : dbHelper.getTags(typing);
            }
        });
        view.setAdapter(adapter);
    }

    /**
     * Trims each word and drops blank ones, so ["#a", "", " #b "] becomes ["#a", "#b"]; duplicates
     * are kept.
     */
    private List<String> typedWords(List<String> words) {
        List<String> typed = new ArrayList<>();
        for (String word : words) {
            if (!TextUtils.isEmpty(word.trim())) {
                typed.add(word.trim());
            }
        }
        return typed;
    }

    private void upload() {
        // Empty when no profile was cached or no gallery accepts contributions; in that case
        // nothing is saved or sent.
        if (galleries.isEmpty()) {
            Toast.makeText(this, R.string.error_get_data_from_server, Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> typedHashTags = typedWords(getHashTagListFromString(hashTags.getText().toString()));
        List<String> typedTags = typedWords(getTagListFromString(tags.getText().toString()));
        // Saved before the request, so the words are offered for completion next time even if the
        // upload fails.
        dbHelper.saveHashTags(typedHashTags);
        dbHelper.saveTags(typedTags);

        RequestParams params = new RequestParams();
        params.add("title", title.getText().toString().trim());
        params.add("description", description.getText().toString().trim());
        // Hashtags are rejoined with single spaces and tags with a bare comma, so typed tags "red,
        // blue, " become ["red", "blue", ""], then ["red", "blue"], then "red,blue".
        params.add("hash_tags", TextUtils.join(" ", typedHashTags));
        params.add("tags", TextUtils.join(",", typedTags));
        // Uses the location known at the moment of the click; one that arrives later is not sent.
        if (location != null) {
            params.add("latitude", String.valueOf(location.getLatitude()));
            params.add("longitude", String.valueOf(location.getLongitude()));
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.saving));
        // The dialog cannot be dismissed by the user and stays until onFinish.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Valid because the spinner and galleries were filled together, and galleries is known to
        // be non-empty here.
        UserGallery gallery = galleries.get(galleriesSpinner.getSelectedItemPosition());
        ZalbeVioAPI.uploadToGallery(this, gallery.getId(), filePath, params, new ZalbeVioAPI.OnResultListener() {
            @Override
            public void onSuccess(int statusCode, byte[] responseBody) {
                Toast.makeText(ShareGallery.this, R.string.success_saving_zalbevio, Toast.LENGTH_SHORT).show();
                // Only a success closes the screen; after a failure the typed values stay for
                // another try.
                finish();
            }

            @Override
            public void onFailure(int statusCode, byte[] responseBody, Throwable e) {
                Toast.makeText(ShareGallery.this, R.string.unable_to_share_zalbevio, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after success or failure, including the immediate failure ZalbeVioAPI
                // reports when nothing could be sent.
                Common.dismissDialog(progressDialog);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }
}
