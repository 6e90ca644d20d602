/*
 * Holds one video's data: text, tags, location, the author's profile, attachment and image URLs,
 * view count and admin and delete flags. Only the note has a setter. Title and description are
 * trimmed in place on read, the duration string becomes a cached minutes:seconds label, and a null
 * note reads as an empty string.
 */
package com.zalbeVio.models;

import android.text.TextUtils;

import com.zalbeVio.utils.Strings;

import java.util.Date;

public class Video {

    private Date createdAt;
    private String description;
    private String title;
    private String[] hashTags;
    private float latitude;
    private float longitude;
    private String duration;
    private String id;
    private boolean canAdmin;
    private boolean deletable;
    private String viewsCount;
    private BaseUserProfile user;
    private String attachmentImage;
    private String attachment;
    private String path;
    private String attachmentFingerprint;
    private String note;

    /**
     * Cache for getDuration; null means not yet computed, and transient keeps it out of Java
     * serialization.
     */
    private transient String formattedDuration = null;



    public String getTitle() {
        // Trims the stored field itself, so every later read sees the trimmed text; null and empty
        // values pass through unchanged.
        if (!TextUtils.isEmpty(title)) {
            title = title.trim();
        }
        return title;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public String getDescription() {
        if (!TextUtils.isEmpty(description)) {
            description = description.trim();
        }
        return description;
    }

    public boolean isAdmin() {
        return this.canAdmin;
    }

    public String getDuration() {
        // Computed once, so a later change to duration doesn't show here.
        if(formattedDuration == null) {
            if(TextUtils.isEmpty(duration)) {
                formattedDuration = "00:00";
            }else {
                // duration holds seconds, possibly fractional, and the fraction is cut off:
                // "125.7" gives 125, so min 2 and sec 5. Minutes aren't capped at 59: 3725 gives
                // 62 and 5. A non-numeric value throws NumberFormatException.
                int val = (int)Float.parseFloat(this.duration);
                int min = val / 60;
                int sec = val % 60;
                formattedDuration = Strings.twoDigitString(min)+":"+Strings.twoDigitString(sec);
            }
        }
        return formattedDuration;
    }

    public String getVideoUrl(){
        return attachment;
    }

    public String getImageUrl(){
        return attachmentImage;
    }

    public String getViewsCount(){
        return viewsCount;
    }

    public String getId() {
        return id;
    }

    public String[] getHashTags() { return hashTags; }

    public BaseUserProfile getUser() { return user; }

    public String getPath() {
        return path;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getAttachmentFingerprint() {
        return attachmentFingerprint;
    }

    public String getNote() {
        return note == null ? "" : note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
