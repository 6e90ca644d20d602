/*
 * Narrows the share to the link text alone: plain-text type, and no attachment or URI grant.
 */
package com.zalbeVio.sms;

import android.content.Intent;

abstract class ShareViaSMSTextOnly extends ShareViaSMS {

    @Override
    protected void setIntentType(Intent shareIntent) {
        shareIntent.setType("text/plain");
    }

    @Override
    protected void setIntentExtraStream(Intent shareIntent, String filePathToShare) {

    }

}
