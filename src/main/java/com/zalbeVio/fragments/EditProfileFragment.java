/*
 * Shows the cached user profile in editable fields, lets the user change the avatar, country and
 * email, and sends only the changed values to the server. onViewCreated binds the widgets, creates
 * the country picker and only then fills the fields from the cached profile, because the country
 * display needs the picker and saving needs the cached profile as its baseline. An avatar is
 * picked through ImageChooserManager; its result returns through onActivityResult to
 * imageChooserListener and is kept as a file path in updatedImage. saveProfile builds
 * RequestParams from the differences, then on success finishes the host activity with RESULT_OK,
 * or shows the server's error text.
 */
package com.zalbeVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.countrypicker.Country;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.loopj.android.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.zalbeVio.Constants;
import com.zalbeVio.R;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.models.UserProfile;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends Fragment implements View.OnClickListener
{
    /**
     * Created in initUI before the profile is shown, because setCountry needs it to resolve
     * country names and flags.
     */
    private CountryPicker picker;
    @InjectView(R.id.edit_profile_userimage)
    RoundedImageView editProfileUserImage;
    @InjectView(R.id.edit_profile_firstname)
    EditText editProfileFirstname;
    @InjectView(R.id.edit_profile_lastname)
    EditText editProfileLastname;
    @InjectView(R.id.edit_profile_header)
    TextView editProfileHeader;
    @InjectView(R.id.edit_email)
    EditText editEmail;
    @InjectView(R.id.edit_screenname)
    EditText editScreenName;
    @InjectView(R.id.edit_address)
    EditText editAddress;
    @InjectView(R.id.edit_city)
    EditText editCity;
    @InjectView(R.id.edit_state)
    EditText editState;
    @InjectView(R.id.edit_zip)
    EditText editZip;
    @InjectView(R.id.edit_phone)
    EditText editPhone;
    @InjectView(R.id.edit_country)
    Button editCountry;
    /**
     * Read from the cache in parseAndShowUserData and used as the baseline saveProfile compares
     * fields against; it stays null when nothing is cached, and then saving does nothing.
     */
    private UserProfile userProfile = null;
    @InjectView(R.id.edit_change_email)
    TextView editChangeEmail;
    @InjectView(R.id.edit_change_password)
    TextView editChangePassword;
    /**
     * Host activity captured in onCreate; the save callbacks use it for the toast, setResult,
     * finish and the error dialog.
     */
    private Activity activity;
    /**
     * File path of the newly chosen avatar, or null when none was chosen or the chooser reported
     * an error; saveProfile uploads it only when it is non-empty.
     */
    String updatedImage = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Required for onCreateOptionsMenu to be called, so the save item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_save_profile, menu);
        MenuItem item = menu.findItem(R.id.action_bar_save);
        // The save item shows a custom action view, so a listener is attached to its text view;
        // those taps reach onClick as action_bar_common_text, which saves.
        item.getActionView().findViewById(R.id.action_bar_common_text).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_bar_save:
                // Selecting the menu item itself also saves; the result of super is still
                // returned.
                saveProfile();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.edit_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    private void initUI(View view)
    {
        // Must run first: every widget field used below is null until injection.
        ButterKnife.inject(this, view);
        
        view.findViewById(R.id.save_profile).setOnClickListener(this);
        picker = CountryPicker.newInstance(getString(R.string.select_country));
        editChangeEmail.setOnClickListener(this);
        editChangePassword.setOnClickListener(this);
        editCountry.setOnClickListener(this);
        editProfileUserImage.setOnClickListener(this);
        
        // Runs after picker is created, since filling the country calls into picker.
        parseAndShowUserData();
    }

    private void parseAndShowUserData()
    {
        userProfile = UserProfile.getFromCache();
        if(userProfile != null)
        {
            setUserProfileValues();
        }
    }

    private void setUserProfileValues()
    {
        if(userProfile == null)
        {
            Log.d("User Profile is Empty");
            return;
        }
        Picasso.with(getActivity()).load(userProfile.getAvatar()).placeholder(R.drawable.profile_placeholder).into(editProfileUserImage);
        // Appends to the text the layout gave the header, so a header text H becomes H, a dash,
        // then the full name.
        Common.setSafeText(editProfileHeader, editProfileHeader.getText() + " - " + userProfile.getFullName());
        Common.setSafeText(editProfileFirstname, userProfile.getFirstName());
        Common.setSafeText(editProfileLastname, userProfile.getLastName());
        Common.setSafeText(editEmail, userProfile.getEmail());
        Common.setSafeText(editScreenName, userProfile.getScreenName());
        Common.setSafeText(editAddress, userProfile.getAddress());
        Common.setSafeText(editCity, userProfile.getCity());
        Common.setSafeText(editState, userProfile.getState());
        Common.setSafeText(editZip, userProfile.getZip());
        Common.setSafeText(editPhone, userProfile.getPhone());
        // Country is not a plain text field: setCountry resolves the stored code to a display
        // name, tag and flag.
        setCountry(userProfile.getCountry());
    }
    
    private void setCountry(String code)
    {
        // An empty code leaves the button as the layout set it, with no tag, so saveProfile sends
        // no country.
        if(userProfile == null || TextUtils.isEmpty(code))
            return;
        
        Country country = picker.getCountryFromCode(code, getActivity());
        if(country == null)
        {
            // An unknown code falls back to US. A stored code that cannot be resolved therefore
            // shows as US, and a later save sends US because the tag then differs from the cached
            // code.
            country = picker.getCountryFromCode("US", getActivity());
        }
        editCountry.setText(country.getName());
        // The tag carries the code that checkAndAddParamForCountry later compares with the cached
        // country.
        editCountry.setTag(country.getCode());
        // The flag goes in the left compound drawable slot, beside the name.
        editCountry.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(country.getResourceId()), null, null, null);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.action_bar_common_text:
        // The action bar text and the in-layout save button share one save path.
        case R.id.save_profile:
            saveProfile();
            break;

            case R.id.edit_profile_userimage:
                // The chooser dialog is offered only when FileUtils reports enough free storage;
                // otherwise a not-enough-storage toast is shown.
                if (FileUtils.isMinimumSpaceAvailable(getActivity()))
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
                    arrayAdapter.add(getString(R.string.camera));
                    arrayAdapter.add(getString(R.string.gallery));

                    // Dialog positions follow the order the adapter items were added, so position
                    // 0 is the first item added and position 1 the second.
                    alertDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // 294: capture with camera, 291: pick from gallery
                            switch (which)
                            {
                                case 0:
                                    pickImage(294);
                                    break;
                                case 1:
                                    pickImage(291);
                                    break;
                            }
                        }
                    });
                    alertDialog.show();
                }
                else
                {
                    Common.showNotEnoughStorageSpaceToast(getActivity());
                }
            break;

            case R.id.edit_change_email:
                // Toggles the email field between locked and editable; with no cached profile the
                // tap does nothing.
                if (userProfile != null)
                    switchEditTextState(editEmail, editChangeEmail, userProfile.getEmail());
                break;

            case R.id.edit_change_password:
                // Uses the activity's platform fragment manager rather than the support one, and
                // adds to the back stack so back removes the password screen again.
                getActivity().getFragmentManager().beginTransaction()
                        .add(ChangePasswordFragment.getInstance(), ChangePasswordFragment.class.getSimpleName()).addToBackStack(null)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                break;


            case R.id.edit_country:

                // The listener is set after show; on a selection it dismisses the picker, and
                // setCountry updates the button text, flag and tag.
                picker.show(getActivity().getSupportFragmentManager(), CountryPicker.class.getSimpleName());
                picker.setListener(new CountryPickerListener()
                {
                    @Override
                    public void onSelectCountry(String name, String code)
                    {
                        picker.dismiss();
                        setCountry(code);
                    }
                });

                break;
        }
    }

    private void pickImage(int type)
    {
        try
        {
            // Each pick creates a new manager that replaces any earlier one, so onActivityResult
            // submits to the most recent request.
            imageChooserManager = new ImageChooserManager(this, type);
            imageChooserManager.setImageChooserListener(imageChooserListener);
            imageChooserManager.choose();
        }
        catch (Exception e)
        {
            // A failure to start the chooser is only logged: the user sees nothing and
            // updatedImage keeps its previous value.
            Log.d(e);
        }
    }

    private ImageChooserManager imageChooserManager;
    private ImageChooserListener imageChooserListener = new ImageChooserListener()
    {
        @Override
        public void onImageChosen(ChosenImage chosenImage)
        {
            updatedImage = chosenImage.getFilePathOriginal();
            // The image view is updated through runOnUiThread, since this callback may arrive off
            // the main thread.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Loads the chosen file through a FileProvider content URI with the
                    // Constants.GENERIC_PROVIDER authority, showing the placeholder while it
                    // loads.
                    Picasso.with(getActivity()).load(FileProvider.getUriForFile(activity, Constants.GENERIC_PROVIDER,
                            new File(updatedImage))).placeholder(R.drawable.profile_placeholder).into(editProfileUserImage);
                }
            });
        }

        @Override
        public void onError(String s)
        {
            Log.d(s);
            // Clearing the path means a later save sends no avatar, even if an earlier pick
            // succeeded.
            updatedImage = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results and other request codes are ignored. These two codes are only started
        // by pickImage, which sets imageChooserManager first, unless the screen was made anew.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 291 || requestCode == 294)
            {
                // A screen made anew while the chooser was open has no manager yet.
                if (imageChooserManager == null)
                {
                    imageChooserManager = new ImageChooserManager(this, requestCode);
                    imageChooserManager.setImageChooserListener(imageChooserListener);
                }
                // The manager processes the returned data and reports the outcome through
                // imageChooserListener.
                imageChooserManager.submit(requestCode, data);
                return;
            }
        }
    }

    private void saveProfile()
    {
        // Without a cached profile there is nothing to compare the fields with.
        if(userProfile == null)
        {
            Log.d("User Profile is Empty");
            return;
        }
        // Only fields whose trimmed text differs from the cached value are added, yet the request
        // below is sent even when nothing was added.
        RequestParams requestParams = new RequestParams();
        checkAndAddParam(requestParams, editProfileFirstname,    userProfile.getFirstName(), "first_name");
        checkAndAddParam(requestParams, editProfileLastname,     userProfile.getLastName(), "last_name");
        checkAndAddParam(requestParams, editEmail,               userProfile.getEmail(), "email");
        checkAndAddParam(requestParams, editAddress,             userProfile.getAddress(), "address");
        checkAndAddParam(requestParams, editCity,                userProfile.getCity(), "city");
        checkAndAddParam(requestParams, editState,               userProfile.getState(), "state");
        checkAndAddParam(requestParams, editZip,                 userProfile.getZip(), "zip");
        checkAndAddParam(requestParams, editPhone,               userProfile.getPhone(), "phone");
        checkAndAddParam(requestParams, editScreenName,          userProfile.getScreenName(), "screen_name");
        checkAndAddParamForCountry(requestParams, editCountry);

        if(!TextUtils.isEmpty(updatedImage))
        {
            String contentType = null;
            File avatarFile = new File(updatedImage);
            if (avatarFile.exists())
            {
                // Examples: "a/b.png" gives "image/png", and "a/b.jpg", "a/b.JPG" or "a/b.jpeg"
                // gives "image/jpeg". If the file does not exist, contentType stays null.
                String fileExtension = "";
                int pos = updatedImage.lastIndexOf('.');
                // A dot at index 0 is ignored, and a path with no usable dot keeps an empty
                // extension, giving the content type image/ alone.
                if (pos > 0)
                {
                    fileExtension = updatedImage.substring(pos + 1);
                }
                fileExtension = fileExtension.toLowerCase(Locale.ENGLISH);
                if (fileExtension.equals("jpg") || fileExtension.equals("jpeg"))
                {
                    contentType = "image/jpeg";
                }
                else
                {
                    contentType = "image/" + fileExtension;
                }
            }

            try
            {
                requestParams.put("avatar", avatarFile, contentType);
                // When an avatar is uploaded, screen_name is always included, falling back to the
                // cached value if the user did not change it.
                if (!requestParams.has("screen_name"))
                {
                    requestParams.add("screen_name", userProfile.getScreenName());
                }
            }
            catch (FileNotFoundException e)
            {
                // A failed put is only logged; the request below is still sent.
                Log.d(e);
            }
        }
        ZalbeVioAPI.updateUserProfile(activity, requestParams, new ZalbeVioAPI.OnResultListener()
        {
            @Override
            public void onSuccess(int statusCode, byte[] responseBody)
            {
                String response = null;
                if (responseBody != null)
                {
                    // Decoded with the platform default charset, for logging and error parsing.
                    response = new String(responseBody);
                }
                Log.d("response : " + response);
                Toast.makeText(activity, getString(R.string.success_update_user_profile), Toast.LENGTH_LONG).show();
                // Reports success to whoever started the host activity and then closes it, which
                // also tears down this fragment.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

            @Override
            public void onFailure(int statusCode, byte[] responseBody, Throwable error)
            {
                String response = null;
                if (responseBody != null)
                {
                    response = new String(responseBody);
                }
                Log.d("response : " + response);
                String errorMessage = "";
                if(!TextUtils.isEmpty(response))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(response);
                        // An error key wins; for example, a body whose error value is Email taken
                        // shows Email taken. Any other JSON object is passed to
                        // ZalbeVioAPI.getErrors.
                        if (jsonObject.has("error"))
                        {
                            errorMessage = jsonObject.getString("error");
                        }
                        else
                        {
                            errorMessage = ZalbeVioAPI.getErrors(jsonObject);
                        }
                    }
                    catch (JSONException jse)
                    {
                        Log.d("could not parse json", jse);
                    }
                }

                // An empty body, a body that is not JSON, or one yielding no message falls back to
                // the generic update error string.
                if(TextUtils.isEmpty(errorMessage))
                   errorMessage = getString(R.string.error_update_user_profile);

                performIfError(errorMessage);
            }

            @Override
            public void onFinish()
            {
            }

            private void performIfError(String error)
            {
                // Shown on the captured activity, with the generic error string as title and the
                // resolved message as body.
                AlertDialogHelper.showAlertDialog(activity, getString(R.string.error), error, false);
            }
        });
    }
    
    private void checkAndAddParamForCountry(RequestParams params, Button editCountry)
    {
        // The parameter hides the field of the same name; the code comes from the tag set by
        // setCountry. A null or empty tag, or one equal to the cached country, adds nothing. This
        // needs a non-null userProfile, which saveProfile checks before calling.
        String currentCountryCode = (String) editCountry.getTag();
        if(!TextUtils.isEmpty(currentCountryCode) && !currentCountryCode.equals(userProfile.getCountry()))
        {
            params.add("country", currentCountryCode);
        }
    }

    private void checkAndAddParam(RequestParams params, EditText view, String currentValue, String accountField)
    {
        // Trimmed text is compared with the cached value: a cached city Paris with field text
        // "Paris " adds nothing, while Lyon adds city=Lyon. A null cached value never equals the
        // text, so that field is sent even when empty.
        if(!view.getText().toString().trim().equals(currentValue))
        {
            params.add(accountField, view.getText().toString().trim());
        }
    }

    private void switchEditTextState(EditText editText, TextView textViewButton, String defaultText)
    {
        // The focusable-in-touch-mode flag serves as the edit state, where true means editing.
        editText.setFocusableInTouchMode(!editText.isFocusableInTouchMode());
        if (editText.isFocusableInTouchMode())
        {
            // Entering edit mode clears the field and relabels the button as discard.
            editText.setText("");
            textViewButton.setText(getString(R.string.discard));
            editText.setFocusable(true);
        }
        else
        {
            // Leaving edit mode puts back defaultText, which is the cached email in the only call
            // shown, and relabels the button as change.
            editText.setText(defaultText);
            textViewButton.setText(getString(R.string.change));
            editText.clearFocus();
        }
    }
}
