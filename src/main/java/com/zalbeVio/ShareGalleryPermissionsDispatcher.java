/*
 * Gates ShareGallery.getCurrentLocation behind the fine-location runtime permission: it calls
 * through at once when the permission is held, or requests it and completes the call from the
 * activity's permission result. A denial triggers no callback, so nothing happens.
 */
package com.zalbeVio;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ShareGalleryPermissionsDispatcher {
  private static final int REQUEST_GETCURRENTLOCATION = 4;

  private static final String[] PERMISSION_GETCURRENTLOCATION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private ShareGalleryPermissionsDispatcher() {
  }

  static void getCurrentLocationWithCheck(ShareGallery target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETCURRENTLOCATION)) {
      target.getCurrentLocation();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_GETCURRENTLOCATION, 4);
    }
  }

  static void onRequestPermissionsResult(ShareGallery target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_GETCURRENTLOCATION:
        // Runs only if every grant result is positive, and on targets below 23 also only if the
        // permission is actually held.
        if ((PermissionUtils.getTargetSdkVersion(target) >= 23 || PermissionUtils.hasSelfPermissions(target, PERMISSION_GETCURRENTLOCATION))  && PermissionUtils.verifyPermissions(grantResults)) {
          target.getCurrentLocation();
        }
        break;
      default:
        break;
    }
  }
}
