/*
 * App-wide constants: output file naming, the FileProvider authority used when handing photo URIs
 * to the camera, shared-preference keys, animation durations, and minimum-size limits.
 */
package com.zalbeVio;

public class Constants {

    public static final String VIDEO_FILE_NAME = "zalbevio_";
    public static final String VIDEO_FILE_EXTENSION = ".mp4";
    public static final boolean DEBUG = false;
    /**
     * Must equal the authority of the declared file provider, because BaseShootSpeakShareActivity
     * passes it to FileProvider.getUriForFile.
     */
    public static final String GENERIC_PROVIDER = "com.zalbeVio.helpers.GenericFileProvider";
    public static final boolean CALABASH = false;
    public final static String PREFS_SP_EMAIL = ".prefs_sp_email";
    public final static String PREFS_SP_USER_ID = ".prefs_sp_user_id";
    public final static String PREFS_SP_RUNNING_FOR_FIRST_TIME = ".prefs_sp_running_for_first_time";
    public final static String PREFS_SP_REGISTERED_FOR_PUSH = ".prefs_registered_for_push";
    public final static String PREFS_SP_GALLERY_TERMS = ".prefs_sp_gallery_terms";
    public final static String PREFS_SP_MOVED_SP_TO_DB = ".prefs_sp_to_db";

    public static final String PREFS_SP_AUTH_TOKEN = ".prefs_sp_auth_token";
    public final static String PREFS_SP_UID = ".prefs_sp_uid";
    public static final int FOOTER_ANIMATION_DURATION = 250;
    public static final int SHARE_MORE_ITEMS_INDICATOR_ANIM_DURATION = 250;
    public static final int MINIMUM_ZALBEVIO_SIZE = 120;
    public static final int MINIMUM_SPACE_IN_MBS = 20; /* In MB */
    /**
     * A date-time pattern with 24-hour time and a numeric zone offset.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
}
