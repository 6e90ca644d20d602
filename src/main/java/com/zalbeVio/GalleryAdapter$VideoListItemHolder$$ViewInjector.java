/*
 * Binds the row views of a gallery list item into a VideoListItemHolder and clears them again.
 * inject looks up each view by its resource id through the given finder and stores it in the
 * matching holder field. reset sets all ten of those fields back to null.
 */
package com.zalbeVio;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class GalleryAdapter$VideoListItemHolder$$ViewInjector {
    /**
     * Every lookup is required, so a layout that lacks one of these ids fails here with the quoted
     * field description in the error instead of leaving a null field. The ImageView and TextView
     * casts fail if the layout declares another view type, while the three buttons are kept as
     * plain View.
     */
    public static void inject(ButterKnife.Finder finder, final GalleryAdapter.VideoListItemHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.gallery_row_thumbnail_image, "field 'thumbnailImage'");
        target.thumbnailImage = (ImageView) view;
        view = finder.findRequiredView(source, R.id.gallery_row_thumbnail_image_overlay, "field 'thumbnailImageOverlay'");
        target.thumbnailImageOverlay = (ImageView) view;
        view = finder.findRequiredView(source, R.id.gallery_row_time, "field 'timeTextView'");
        target.timeTextView = (TextView) view;
        view = finder.findRequiredView(source, R.id.gallery_row_title, "field 'titleTextView'");
        target.titleTextView = (TextView) view;
        view = finder.findRequiredView(source, R.id.gallery_row_user_name, "field 'userNameTextView'");
        target.userNameTextView = (TextView) view;
        view = finder.findRequiredView(source, R.id.gallery_row_share_button, "field 'shareButton'");
        target.shareButton = view;
        view = finder.findRequiredView(source, R.id.gallery_row_notes_button, "field 'notesButton'");
        target.notesButton = view;
        view = finder.findRequiredView(source, R.id.gallery_row_delete_button, "field 'deleteButton'");
        target.deleteButton = view;
        view = finder.findRequiredView(source, R.id.gallery_row_user_image, "field 'userImage'");
        target.userImage = (ImageView) view;
        view = finder.findRequiredView(source, R.id.gallery_row_hashtags, "field 'hashTags'");
        target.hashTags = (TextView) view;
    }

    /**
     * Drops the holder's references to all ten views, so they are no longer reachable through this
     * holder.
     */
    public static void reset(GalleryAdapter.VideoListItemHolder target) {
        target.thumbnailImage = null;
        target.thumbnailImageOverlay = null;
        target.timeTextView = null;
        target.titleTextView = null;
        target.userNameTextView = null;
        target.shareButton = null;
        target.notesButton = null;
        target.deleteButton = null;
        target.userImage = null;
        target.hashTags = null;
    }
}
