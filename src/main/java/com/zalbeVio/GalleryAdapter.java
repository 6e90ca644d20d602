/*
 * Fills a gallery list with one row per Video. Each row shows a thumbnail with a play overlay, the
 * uploader's avatar and name, the duration, the title, clickable hashtags, and share, notes and
 * delete buttons. getView inflates a row or reuses one, keeping its VideoListItemHolder in the
 * row's tag. The holder's constructor binds and sizes the views once, and setup rebinds every view
 * and listener for the current position on each call. Click handlers call back into the owning
 * GalleryFragment to play, filter, show notes or refresh after a delete, and the last PlayVideo
 * started from a row is kept for getPlayVideoFragment.
 */
package com.zalbeVio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zalbeVio.fragments.GalleryFragment;
import com.zalbeVio.fragments.PlayVideo;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.ShareHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.models.Video;
import com.zalbeVio.utils.Common;
import com.zalbeVio.utils.Log;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class GalleryAdapter extends ArrayAdapter<Video> {
    private static final String PATTERN_HASHTAGS = "((@|#)([A-Z0-9a-zéëêèàâäáùüûúìïîí_]+))|(http(s)?://([A-Z0-9a-z._-]*(/)?)*)";

    private final GalleryFragment galleryFragment;
    private final ArrayList<Video> videoList;
    /**
     * Pixel height given to the thumbnail and its overlay in every row, computed once in the
     * constructor from the screen width.
     */
    private final int listThumbnailHeight;
    /**
     * Compiled once in the constructor and reused by every setHashTags call instead of being
     * recompiled per row.
     */
    private Pattern hashTagPattern;
    /**
     * Assigned only by the overlay click handler, so it is null until a video has been started
     * from this adapter.
     */
    private PlayVideo playVideoFragment;

    /**
     * Holds the views of one row; one instance lives in each inflated row's tag and is rebound to
     * whatever position that row shows next.
     */
    class VideoListItemHolder {
        @InjectView(R.id.gallery_row_thumbnail_image)
        ImageView thumbnailImage;

        @InjectView(R.id.gallery_row_thumbnail_image_overlay)
        ImageView thumbnailImageOverlay;

        @InjectView(R.id.gallery_row_time)
        TextView timeTextView;

        @InjectView(R.id.gallery_row_title)
        TextView titleTextView;

        @InjectView(R.id.gallery_row_user_name)
        TextView userNameTextView;

        @InjectView(R.id.gallery_row_share_button)
        View shareButton;

        @InjectView(R.id.gallery_row_notes_button)
        View notesButton;

        @InjectView(R.id.gallery_row_delete_button)
        View deleteButton;

        @InjectView(R.id.gallery_row_user_image)
        ImageView userImage;

        @InjectView(R.id.gallery_row_hashtags)
        TextView hashTags;

        public VideoListItemHolder(View view) {
            initUI(view);
        }

        /**
         * Runs once per inflated row: inject fills the annotated fields, then the thumbnail and
         * overlay get the shared height so each row has a fixed size before any image arrives.
         */
        private void initUI(View v) {
            ButterKnife.inject(this, v);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) thumbnailImage
                    .getLayoutParams();
            if (lp != null) {
                lp.height = listThumbnailHeight;
            }
            thumbnailImage.setLayoutParams(lp);

            RelativeLayout.LayoutParams lpForThumbOverlay = (RelativeLayout.LayoutParams) thumbnailImageOverlay
                    .getLayoutParams();
            if (lpForThumbOverlay != null) {
                lpForThumbOverlay.height = listThumbnailHeight;
            }
            thumbnailImageOverlay.setLayoutParams(lpForThumbOverlay);
            // Top padding is the height divided by 2.5 and truncated; with a 510 px height the
            // overlay content starts 204 px down.
            thumbnailImageOverlay.setPadding(0, (int) (listThumbnailHeight / 2.5), 0, 0);
        }

        /**
         * Because rows are reused, each branch that sets a listener, text or visibility has a
         * matching branch that clears or hides it; otherwise a row would keep the state of the
         * item it showed before.
         */
        public void setup(final int position) {
            // Hidden first and made visible only from the Picasso success callback, so the play
            // overlay appears only once this row's thumbnail has loaded.
            thumbnailImageOverlay.setVisibility(View.INVISIBLE);

            Video video = getItem(position);

            if (!TextUtils.isEmpty(videoList.get(position).getImageUrl())) {
                Picasso.with(getContext()).load(videoList.get(position).getImageUrl())
                        .placeholder(R.drawable.gallery_placeholder_logo)
                        .into(thumbnailImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.d("displaying play button");
                                thumbnailImageOverlay.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {
                            }
                        });
            } else {
                // A recycled row would keep the previous item's image.
                Picasso.with(getContext()).cancelRequest(thumbnailImage);
                thumbnailImage.setImageResource(R.drawable.gallery_placeholder_logo);
            }

            // The avatar is loaded for every row, with the profile placeholder shown until the
            // image arrives.
            Picasso.with(getContext()).load(video.getUser().getAvatar())
                    .placeholder(R.drawable.profile_placeholder).into(userImage);

            // Joins the non-empty tags with single spaces; for the tags "#a", "" and "@b" the loop
            // builds "#a @b " and trim then drops the trailing space.
            String hashTagString = "";

            for (String hashTag : video.getHashTags()) {
                if (!TextUtils.isEmpty(hashTag)) {
                    hashTagString += hashTag + " ";
                }
            }

            if (!TextUtils.isEmpty(hashTagString)) {
                setHashTags(hashTags, hashTagString.trim());
            } else {
                // Cleared when no tag has text, so a reused row does not keep another item's tags.
                hashTags.setText("");
            }

            timeTextView.setText(video.getDuration());

            if (!TextUtils.isEmpty(video.getTitle())) {
                // Decodes HTML entities in the title, for example "&amp;" becomes "&".
                titleTextView.setText(StringEscapeUtils.unescapeHtml(video.getTitle()));
            } else {
                titleTextView.setText("");
            }

            userNameTextView.setText(video.getUser().getScreenName());

            if (!TextUtils.isEmpty(videoList.get(position).getVideoUrl())) {
                thumbnailImageOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The storage check comes first: with too little free space the view is
                        // neither logged nor played, and only a toast is shown.
                        if (FileUtils.isMinimumSpaceAvailable(getContext())) {
                            ZalbeVioAPI.logZalbeVioView(galleryFragment.getActivity(),
                                    videoList.get(position).getId());

                            if (!TextUtils.isEmpty(videoList.get(position).getVideoUrl())) {
                                // The returned fragment replaces any earlier one held in
                                // playVideoFragment.
                                playVideoFragment = PlayVideo.startWithPathFromFragment(galleryFragment,
                                        videoList.get(position).getVideoUrl());
                            }
                        } else {
                            Common.showNotEnoughStorageSpaceToast(getContext());
                        }
                    }
                });
            } else {
                // A recycled row would keep the listener of the item it showed before.
                thumbnailImageOverlay.setOnClickListener(null);
            }

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the item's path with its site prefix swapped for a shorter host; a
                    // path without that prefix is shared unchanged.
                    String shareText = videoList.get(position).getPath()
                            .replace("https://www.zalbevio.com", "http://spho.to");

                    ShareHelper.sendShareIntentWithTextAndSubject(getContext(), shareText);
                }
            });

            // Only deletable items or admin viewers get a delete button; all other rows hide it
            // with GONE so it takes no space.
            if (videoList.get(position).isDeletable() || videoList.get(position).isAdmin()) {
                deleteButton.setVisibility(View.VISIBLE);

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skips the dialog while the activity is finishing, so no dialog is
                        // attached to an activity that is closing.
                        if (!galleryFragment.getActivity().isFinishing()) {
                            // The dialog is not cancelable, so the user must answer yes or no; the
                            // no button just closes it without a listener.
                            new AlertDialog.Builder(getContext()).setCancelable(false)
                                    .setTitle(galleryFragment.getString(R.string.password_confirm))
                                    .setMessage(galleryFragment.getString(R.string.delete_spot_message))
                                    .setPositiveButton(galleryFragment.getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which
                                                ) {
                                                    deleteZalbeVio();
                                                }

                                                private void deleteZalbeVio() {
                                                    ZalbeVioAPI.deleteZalbeVio(getContext(),
                                                            videoList.get(position).getId(),
                                                            new ZalbeVioAPI.OnResultListener() {

                                                                @Override
                                                                public void onSuccess(int statusCode,
                                                                                      byte[] responseBody
                                                                ) {
                                                                    // After the server confirms the delete, the fragment
                                                                    // reloads its list, so the removed video leaves the
                                                                    // gallery.
                                                                    galleryFragment.onRefreshStarted(
                                                                            galleryFragment.getView());
                                                                }

                                                                @Override
                                                                public void onFailure(int statusCode,
                                                                                      byte[] responseBody,
                                                                                      Throwable e
                                                                ) {
                                                                    // On failure the list is left as it was and only a
                                                                    // long toast reports the error.
                                                                    Toast.makeText(getContext(),
                                                                            getContext().getString(
                                                                                    R.string.error_deleting_sp),
                                                                            Toast.LENGTH_LONG
                                                                    ).show();
                                                                }

                                                                @Override
                                                                public void onFinish() {

                                                                }
                                                            });
                                                }
                                            })

                                    .setNegativeButton(galleryFragment.getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            } else {
                deleteButton.setVisibility(View.GONE);
            }


            // Notes are offered to the same users who may delete, and also to anyone when the item
            // already has a note.
            if (videoList.get(position).isDeletable() || videoList.get(position).isAdmin()
                    || !TextUtils.isEmpty(videoList.get(position).getNote())) {
                notesButton.setVisibility(View.VISIBLE);
                notesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        galleryFragment.showNotes(videoList.get(position));
                    }
                });
            } else {
                notesButton.setVisibility(View.GONE);
            }
        }

        /**
         * Turns each pattern match in the text into a colored, tappable span; text outside the
         * matches stays plain.
         */
        private void setHashTags(final TextView textview, final String userText) {
            final Matcher matcher = hashTagPattern.matcher(userText);
            final Spannable sp = new SpannableStringBuilder(userText);

            // LinkMovementMethod is needed for the ClickableSpans to receive taps; without it the
            // matches would only be colored.
            textview.setMovementMethod(LinkMovementMethod.getInstance());

            while (matcher.find()) {
                final String value = matcher.group();

                ClickableSpan span = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // A tap points the gallery at the URL for the tapped tag, then filters the
                        // shown list by that same tag text.
                        galleryFragment.setGalleryUrl(
                                galleryFragment.getHashTagGalleryUrl(value));
                        galleryFragment.filterVideoList(value, false);
                    }
                };
                // Both spans cover the same range; in "#surf @ann" the first match covers
                // characters 0 to 5 and the second 6 to 10.
                sp.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                sp.setSpan(new ForegroundColorSpan(galleryFragment.getResources().getColor(R.color.selector_blue_color)),
                        matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textview.setText(sp);
        }
    }

    /**
     * The adapter and the fragment share the same videoList, so the list passed in backs both
     * getItem and the direct list reads in setup.
     */
    public GalleryAdapter(GalleryFragment galleryFragment, ArrayList<Video> videoList) {
        super(galleryFragment.getActivity(), R.layout.gallery_row, videoList);
        this.galleryFragment = galleryFragment;
        this.videoList = videoList;
        hashTagPattern = Pattern.compile(PATTERN_HASHTAGS);

        // Half the screen width minus the margin dimension; on a 1080 px wide screen with a 30 px
        // margin this gives 540 - 30 = 510 px.
        listThumbnailHeight = (int) ((Common.getScreenSize(galleryFragment.getActivity()).widthPixels / 2)
                - getContext().getResources().getDimension(R.dimen.margin_10_dp));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VideoListItemHolder holder;

        // A null convertView means there is no row to reuse, so a new one is inflated and given
        // its own holder. Otherwise the holder is read back from the tag, which requires every row
        // this adapter returns to carry one.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list adds the returned row to the parent itself.
            convertView = inflater.inflate(R.layout.gallery_row, parent, false);
            holder = new VideoListItemHolder(convertView);

            if (convertView != null) {
                convertView.setTag(holder);
            }
        } else {
            holder = (VideoListItemHolder) convertView.getTag();
        }

        // Runs on every call, new or reused row, so the row always reflects the item at this
        // position.
        holder.setup(position);
        return convertView;
    }

    /**
     * Returns the PlayVideo from the most recent play tap, or null if none has been started.
     */
    public PlayVideo getPlayVideoFragment() {
        return playVideoFragment;
    }
}
