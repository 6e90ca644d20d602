/*
 * Shows a frameless dialog for sharing a gallery by email. getInstance puts the gallery id into
 * the arguments, onCreateView reads it back, and onViewCreated binds the fields and hooks the
 * keyboard Done action. Either the submit button or Done on either field runs shareGallery. It
 * validates and parses the comma-separated addresses into emailList, joins them and calls
 * ZalbeVioAPI.shareGallery. Success shows an alert whose OK dismisses the dialog; failure shows
 * the best error message it can extract.
 */
package com.zalbeVio.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zalbeVio.R;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.utils.AlertDialogHelper;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareGalleryFragment extends DialogFragment implements TextView.OnEditorActionListener {

    private static final String EXTRA_GALLERY_ID = "GalleryId";

    @InjectView(R.id.share_emails)
    EditText shareEmails;

    @InjectView(R.id.share_message)
    EditText shareMessage;

    private String galleryId;
    /**
     * Holds the valid addresses from the last successful validation. checkAndSetEmails clears or
     * replaces it.
     */
    private List<String> emailList;

    /**
     * setStyle is applied here, before the dialog is created, since DialogFragment reads the style
     * when it builds its dialog.
     */
    public static ShareGalleryFragment getInstance(@NonNull String galleryId) {
        ShareGalleryFragment shareGalleryFragment = new ShareGalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_GALLERY_ID, galleryId);
        shareGalleryFragment.setArguments(bundle);

        shareGalleryFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        return shareGalleryFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is used here, so this fragment is expected to be shown as a dialog. The window
        // gets a transparent background and the soft keyboard is forced visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Reads the id stored by getInstance; a fragment built another way has no arguments here.
        galleryId = getArguments().getString(EXTRA_GALLERY_ID);

        return inflater.inflate(R.layout.share_my_gallery_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.inject(this, view);

        emailList = new ArrayList<>();

        shareEmails.setOnEditorActionListener(this);
        shareMessage.setOnEditorActionListener(this);
    }

    @OnClick(R.id.share_gallery_submit)
    void shareGallery() {
        if (isValidationSuccessful()) {
            // emailList holds only the valid entries by now. For example, valid entries A and B
            // join to "A,B", with no spaces.
            String emailsAsString = StringUtils.join(emailList, ",");
            Log.d("emailsAsString : " + emailsAsString);

            ZalbeVioAPI.shareGallery(getActivity(), galleryId, shareMessage.getText().toString(), emailsAsString, new ZalbeVioAPI.OnResultListener() {
                @Override
                public void onSuccess(int statusCode, byte[] responseBody) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getString(R.string.success))
                            .setMessage(R.string.success_share_gallery)
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            });
                    alertDialog.show();
                }

                @Override
                public void onFailure(int statusCode, byte[] responseBody, Throwable e) {
                    // A null body leaves response null, and the JSON parsing below is skipped.
                    String response = null;
                    if (responseBody != null) {
                        response = new String(responseBody);
                    }

                    Log.d("response : " + response);

                    String errorMessage = "";
                    // Message precedence: the JSON "error" field first, then
                    // ZalbeVioAPI.getErrors. A body that is not JSON is only logged.
                    if (!TextUtils.isEmpty(response)) {
                        // json error

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject.has("error")) {
                                errorMessage = jsonObject.getString("error");
                            } else {
                                errorMessage = ZalbeVioAPI.getErrors(jsonObject);
                            }
                        } catch (JSONException jse) {
                            Log.d("could not parse json", jse);
                        }
                    }

                    // Falls back to the generic sharing error when neither JSON field gave a
                    // message or the body was empty or unparsable.
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = getString(R.string.error_sharing_gallery);
                    }

                    performIfError(errorMessage);


                }

                @Override
                public void onFinish() {

                }

                private void performIfError(String text) {
                    AlertDialogHelper.showAlertDialog(getActivity(), getString(R.string.error), text, false);
                }

            });

        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                shareGallery();
                break;
        }
        return false;
    }

    /**
     * Two checks in order: an empty field gives one toast, and input with no valid address gives
     * another. On success, emailList has been filled as a side effect.
     */
    private boolean isValidationSuccessful() {
        if (TextUtils.isEmpty(shareEmails.getText().toString())) {
            Toast.makeText(getActivity(), getString(R.string.email_empty_error_toast), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!checkAndSetEmails()) {
            Toast.makeText(getActivity(), getString(R.string.invalid_email_entries), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Splits on commas and trims the whitespace around each comma; leading space on the first
     * entry and trailing space on the last are kept. Entries failing Common.isValidEmail are
     * silently dropped. Example: "A , bad, B" splits to A, bad and B, keeps A and B, and returns
     * true. With no valid entry, emailList stays cleared and the method returns false.
     */
    private boolean checkAndSetEmails() {
        if (emailList == null) {
            emailList = new ArrayList<>();
        }

        emailList.clear();

        String emails = shareEmails.getText().toString();
        List<String> tmpList = Arrays.asList(emails.split("\\s*,\\s*"));
        ArrayList<String> validMailList = new ArrayList<>();

        for (String email : tmpList) {
            if (Common.isValidEmail(email)) {
                validMailList.add(email);
            }
        }

        if (validMailList.size() > 0) {
            emailList = validMailList;
            return true;
        }

        return false;
    }
}
