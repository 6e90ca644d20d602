/*
 * Gates Google login behind the GET_ACCOUNTS runtime permission. loginWithGoogleWithCheck runs
 * Registration.loginWithGoogle at once if the permission is held; otherwise it shows the rationale
 * dialog or asks the system. Registration forwards the system's answer to
 * onRequestPermissionsResult, which either continues the login or calls one of Registration's
 * denied or never-ask methods.
 */
package com.zalbeVio;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class RegistrationPermissionsDispatcher {

  /**
   * Only this code is handled in onRequestPermissionsResult; an answer under any other code is
   * ignored.
   */
  private static final int REQUEST_LOGINWITHGOOGLE = 3;

  private static final String[] PERMISSION_LOGINWITHGOOGLE = new String[]{Manifest.permission.GET_ACCOUNTS};

  private RegistrationPermissionsDispatcher() {
  }

  static void loginWithGoogleWithCheck(Registration target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOGINWITHGOOGLE)) {
      target.loginWithGoogle();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOGINWITHGOOGLE)) {
      target.showRationaleForGetAccounts(new LoginWithGooglePermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_LOGINWITHGOOGLE, REQUEST_LOGINWITHGOOGLE);
    }
  }

  static void onRequestPermissionsResult(Registration target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LOGINWITHGOOGLE:
        // When the app targets an API level below 23, the grant array is not trusted: the live
        // permission state decides, and if the permission is missing the denial toast is shown.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LOGINWITHGOOGLE)) {
          target.showDeniedForGetAccounts();
          break;
        }

        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.loginWithGoogle();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOGINWITHGOOGLE)) {
          target.showNeverAskForGetAccounts();
        } else {
          target.showDeniedForGetAccounts();
        }
        break;
      default:
        break;
    }
  }

  private static final class LoginWithGooglePermissionRequest implements PermissionRequest {

    /**
     * Held weakly so the rationale dialog's request does not pin a finished Registration; if it
     * has been collected, both callbacks return without doing anything.
     */
    private final WeakReference<Registration> weakTarget;

    private LoginWithGooglePermissionRequest(Registration target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      Registration target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_LOGINWITHGOOGLE, REQUEST_LOGINWITHGOOGLE);
    }

    @Override
    public void cancel() {
      Registration target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForGetAccounts();
    }
  }
}
