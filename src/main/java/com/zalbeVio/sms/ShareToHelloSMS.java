/*
 * Routes text-only shares to the messaging app with package PACKAGE_NAME.
 */
package com.zalbeVio.sms;

public class ShareToHelloSMS extends ShareViaSMSTextOnly {

    public static final String PACKAGE_NAME = "com.hellotext.hello";

    @Override
    protected String getShareApplicationPackageName() {
        return PACKAGE_NAME;
    }
}
