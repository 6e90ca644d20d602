/*
 * Shows a user's profile: its text fields, the avatar, and, depending on the account type, either
 * a table of galleries or one gallery's usage. Once the view exists, the injected fields are
 * bound, the cached profile is shown at once, and a server request is made whose success handler
 * reads the cache again and redraws. The edit button and the action bar item both open the profile
 * editor for a result, and an OK result repeats the server request. Every redraw goes through
 * setUserProfileValues, which checks that the fragment can still act before touching any view.
 */
package com.zalbeVio.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zalbeVio.EditProfile;
import com.zalbeVio.R;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.models.UserGallery;
import com.zalbeVio.models.UserProfile;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.ui.CustomProgressBar;
import com.squareup.picasso.Picasso;

/**
 * This class represents the ProfileFragment.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {

    //Request Code
    protected static final int UPDATE_PROFILE = 9978;

    //Hold The UserProfile
    private UserProfile userProfile = null;
    /**
     * Captured in onCreate and used as the context for the error alert and the editor intent.
     */
    private Activity activity;

    // User Icon ImageView
    @InjectView(R.id.profile_userimage)
    ImageView profileUserImage;
    // FullName TextView
    @InjectView(R.id.profile_fullname)
    TextView fullName;
    // Contact TextView
    @InjectView(R.id.profile_contact_number)
    TextView contactNumber;
    // Email TextView
    @InjectView(R.id.profile_email)
    TextView email;
    // Pro User TableLayout
    @InjectView(R.id.profile_pro_user)
    TableLayout profileProUser;
    // Pro CompanyName TextView
    @InjectView(R.id.profile_companyname)
    TextView profileCompanyName;
    // Pro CompanyURL TextView
    @InjectView(R.id.profile_companyurl)
    TextView profileCompanyUrl;
    // GalleryName TextView
    @InjectView(R.id.profile_galleryname)
    TextView profileGalleryName;
    // Personal User LinearLayout
    @InjectView(R.id.profile_personal_user)
    LinearLayout profilePersonalUser;
    // Personal Gallery URL TextView
    @InjectView(R.id.personal_gallery_url)
    TextView personalGalleryUrl;
    // Gallery progress TextView
    @InjectView(R.id.progress_text)
    TextView progressText;
    // Personal User ScreenName TextView
    @InjectView(R.id.profile_screen_name)
    TextView profileScreenName;
    //    CustomProgressBar
    @InjectView(R.id.custom_progress_bar)
    CustomProgressBar customProgressBar;

    /**
     * setHasOptionsMenu makes onCreateOptionsMenu run, which adds the edit item to the action bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Enable action bar option
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    /**
     * Initializing UI
     *
     * @param view View
     */
    private void initUI(final View view) {

        // Must run before parseAndShowUserData, which writes into the injected fields.
        ButterKnife.inject(this, view);

        //Onclick Listener
        view.findViewById(R.id.edit_profile).setOnClickListener(this);

        // Parse And Show User Data
        parseAndShowUserData();
        //Update User Data
        updateUserData();
    }

    /**
     * update user data
     */
    private void updateUserData() {
        // Get user profile
        ZalbeVioAPI.getUserProfile(getActivity(), new ZalbeVioAPI.OnResultListener() {
            // The response bytes are ignored; parseAndShowUserData reads the cache again, so the
            // screen changes only where the cached profile now differs.
            @Override
            public void onSuccess(int statusCode, byte[] result) {
                // Update user profile
                parseAndShowUserData();
            }

            @Override
            public void onFailure(int statusCode, byte[] result, Throwable error) {
                // The body may be null. It is decoded with the platform default charset only for
                // logging.
                String res = null;
                if (result != null) {
                    res = new String(result);
                }
                Log.d("response : " + res);
                Log.d("could not fetch gallery list", error);
                performIfError();
            }

            // Nothing runs at the end of the request, whatever the outcome.
            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Perform series of action when server error exists
     */
    private void performIfError() {
        // Like the success path, only while the fragment is attached: getString needs it.
        if (Common.isFragmentInLegalStateForActions(this)) {
            AlertDialogHelper.showAlertDialog(activity, getString(R.string.server_error), getString(R.string.error_get_data_from_server), true);
        }
    }

    /**
     * Parse and show user data
     */
    private void parseAndShowUserData() {
        // Get user info
        userProfile = UserProfile.getFromCache();
        // Show only if a cached profile exists
        if (userProfile != null) {
            setUserProfileValues();
        }
    }

    /**
     * showing profile values
     */
    private void setUserProfileValues() {
        // Repeats the null check so direct calls are guarded too, although parseAndShowUserData
        // already skips a null profile.
        if (userProfile == null) {
            Log.d("User Profile is Empty");
            return;
        }
        // The server callbacks also lead here, so every view write sits behind this check. When it
        // fails, nothing on screen changes.
        if (Common.isFragmentInLegalStateForActions(this)) {
            // Set UserEmail TextView
            setProfileTextView(userProfile.getEmail(), email);
            // Set Phone TextView
            setProfileTextView(userProfile.getPhone(), contactNumber);
            // Set FullName TextView
            setProfileTextView(userProfile.getFullName(), fullName);
            // Set ScreenName TextView
            setProfileTextView(userProfile.getScreenName(), profileScreenName);
            // Set User Icon
            Picasso.with(getActivity())
                    .load(userProfile.getAvatar())
                    .placeholder(R.drawable.profile_placeholder)
                    .into(profileUserImage);
            /* switch user type */
            switch (userProfile.getType()) {
                // Premium and pro accounts share one layout: the gallery table with company
                // details, while the personal block is hidden.
                case PremiumUser:
                case ProUser:
                    profilePersonalUser.setVisibility(View.GONE);
                    profileProUser.setVisibility(View.VISIBLE);
                    profileCompanyName.setVisibility(View.VISIBLE);
                    profileCompanyUrl.setVisibility(View.VISIBLE);
                    profileGalleryName.setVisibility(View.GONE);
                    // This method runs once from the cache and again after each server success.
                    // Clearing the earlier rows keeps the header and gallery rows from repeating.
                    profileProUser.removeAllViews();
                    setProfileTextView(userProfile.getCompanyName(), profileCompanyName);
                    setProfileTextView(userProfile.getCompanyUrl(), profileCompanyUrl);
                    //inflating header view
                    TableRow header = (TableRow) LayoutInflater.from(getActivity()).inflate(R.layout.pro_user_gallery_header, profileProUser, false);
                    // The header is added first, so it stays the table's top row.
                    profileProUser.addView(header);

                    for (UserGallery userGallery : userProfile.getAllMyGalleries()) {
                        TableRow tableRow = (TableRow) LayoutInflater.from(getActivity()).inflate(R.layout.pro_user_gallery_list, profileProUser, false);
                        TextView galleryName = ButterKnife.findById(tableRow, R.id.gallery_name);
                        TextView galleryUsedSpace = ButterKnife.findById(tableRow, R.id.gallery_used_space);
                        TextView galleryTimeLeft = ButterKnife.findById(tableRow, R.id.gallery_time_left);
                        galleryName.setText(userGallery.getName());
                        // Shows available over total; a gallery with 3 available and 10 in total
                        // shows "3/10".
                        galleryUsedSpace.setText(userGallery.getAvailableCount() + "/" + userGallery.getTotalCount());
                        galleryTimeLeft.setText(userGallery.getTimeLeft(getActivity()));
                        profileProUser.addView(tableRow);
                    }

                    break;
                // Personal accounts show only their single gallery with a usage bar. When no
                // gallery exists, the gallery views keep their previous content.
                case PersonalUser:
                    profilePersonalUser.setVisibility(View.VISIBLE);
                    profileProUser.setVisibility(View.GONE);
                    profileCompanyName.setVisibility(View.GONE);
                    profileCompanyUrl.setVisibility(View.GONE);
                    profileGalleryName.setVisibility(View.GONE);
                    UserGallery myGallery = userProfile.getPersonalGallery();
                    if (myGallery != null) {
                        // requestLayout asks for a new layout pass after the progress value
                        // changes.
                        customProgressBar.setProgress(myGallery.getUsedPercentage());
                        customProgressBar.requestLayout();
                        // Set User Gallery URL and Percentage progress
                        personalGalleryUrl.setText(myGallery.getPath());
                        // The counts are passed as strings into the format resource's two
                        // placeholders in that order, and the result is parsed as HTML; 3 and 10
                        // fill the first and second placeholder.
                        progressText.setText(Html.fromHtml(String.format(getString(R.string.profile_progress_text),
                                myGallery.getAvailableCount() + "",
                                myGallery.getTotalCount() + "")));
                    }
                    break;
                // Free accounts hide every type-specific block and keep only the common fields.
                case FreeUser:
                    profilePersonalUser.setVisibility(View.GONE);
                    profileProUser.setVisibility(View.GONE);
                    profileCompanyName.setVisibility(View.GONE);
                    profileCompanyUrl.setVisibility(View.GONE);
                    profileGalleryName.setVisibility(View.GONE);
                    break;
                // Any other type leaves visibility as set by the layout or by an earlier call.
                default:
                    break;
            }
        }
    }

    /**
     * Show the value in the TextView, or hide it when the value is empty
     */
    private void setProfileTextView(final String value, TextView textView) {
        // TextUtils.isEmpty is true for null as well as "", so a missing value hides the view
        // instead of showing blank text.
        if (!TextUtils.isEmpty(value)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(value);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens EditProfile when the edit button is clicked
     */

    @Override
    public void onClick(final View v) {
        // Only the edit button is registered with this listener, in initUI.
        switch (v.getId()) {
            case R.id.edit_profile:
                // The second argument tells the editor whether the host has a support action bar.
                // UPDATE_PROFILE routes the result back to onActivityResult.
                startActivityForResult(EditProfile.getStartIntent(activity,
                        (((AppCompatActivity) getActivity()).
                                getSupportActionBar() != null)), UPDATE_PROFILE);
                break;
        }
    }

    /**
     * Inflates the edit profile menu
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the menu holding the action_bar_edit item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_edit_profile, menu);
    }

    /**
     * Will be called when action Bar push button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bar_edit:
                startActivityForResult(EditProfile.getStartIntent(activity,
                        (((AppCompatActivity) getActivity()).
                                getSupportActionBar() != null)), UPDATE_PROFILE);
                break;
        }
        // Returns whatever the super call returns, for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case UPDATE_PROFILE:
                // Only an OK result triggers a fresh server request; any other result keeps the
                // current display.
                if (resultCode == Activity.RESULT_OK) {
                    updateUserData();
                }
                break;
        }
    }
}
