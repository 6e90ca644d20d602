/*
 * Aims the full share flow, link text plus thumbnail image, at PACKAGE_NAME.
 */
package com.zalbeVio.sms;

public class ShareToMessagingApp extends ShareViaSMS {

    public static final String PACKAGE_NAME = "com.android.mms";

    @Override
    protected String getShareApplicationPackageName() {
        return PACKAGE_NAME;
    }
}
