/*
 * Aims the full share flow, link text plus thumbnail image, at package PACKAGE_NAME.
 */
package com.zalbeVio.sms;

public class ShareToHangout extends ShareViaSMS {

    public static final String PACKAGE_NAME = "com.google.android.talk";

    @Override
    protected String getShareApplicationPackageName() {
        return PACKAGE_NAME;
    }
}
