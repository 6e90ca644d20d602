/*
 * Guards Home.updateUI behind the storage permission: updateUIWithCheck runs it at once when the
 * permission is held, or else requests it with code 1, and onRequestPermissionsResult runs it for
 * that code when verifyPermissions accepts the grant results.
 */
package com.zalbeVio;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class HomePermissionsDispatcher {
  private static final String[] PERMISSION_UPDATEUI = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_UPDATEUI = 1;

  private HomePermissionsDispatcher() {
  }

  static void updateUIWithCheck(Home target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_UPDATEUI)) {
        target.updateUI();
    } else {
        ActivityCompat.requestPermissions(target, PERMISSION_UPDATEUI, REQUEST_UPDATEUI);
    }
  }

  static void onRequestPermissionsResult(Home target, int requestCode,
                                          int[] grantResults) {
    switch (requestCode) {
      case REQUEST_UPDATEUI:
        // Below target SDK 23 the current permission state is checked directly, and a missing
        // permission ends here without calling updateUI.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_UPDATEUI)) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            target.updateUI();
            return;
        }
    }
  }
}
