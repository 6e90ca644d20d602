/*
 * Gates Splash.loadedFFmpeg behind storage write permission and maps each outcome to a Splash
 * callback. A check runs the method at once when the permission is held, shows the rationale
 * dialog when the system advises one, or asks the system directly. The answer comes back through
 * onRequestPermissionsResult under the same request code.
 */
package com.zalbeVio;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SplashPermissionsDispatcher {
  private static final int REQUEST_LOADEDFFMPEG = 2;

  private static final String[] PERMISSION_LOADEDFFMPEG = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private SplashPermissionsDispatcher() {
  }

  static void loadedFFmpegWithCheck(Splash target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOADEDFFMPEG)) {
      target.loadedFFmpeg();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOADEDFFMPEG)) {
      target.showRationaleForExternalStorage(new LoadedFFmpegPermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_LOADEDFFMPEG, REQUEST_LOADEDFFMPEG);
    }
  }

  static void onRequestPermissionsResult(Splash target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LOADEDFFMPEG:
        // On targets below 23 the grant results are not consulted; only whether the permission is
        // held decides.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LOADEDFFMPEG)) {
          target.showDeniedForExternalStorage();
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
          target.loadedFFmpeg();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOADEDFFMPEG)) {
          target.showNeverAskForExternalStorage();
        } else {
          target.showDeniedForExternalStorage();
        }
        break;
      default:
        break;
    }
  }

  private static final class LoadedFFmpegPermissionRequest implements PermissionRequest {
    /**
     * Weak so a pending rationale dialog does not keep a destroyed Splash alive; once the target
     * is cleared, proceed and cancel do nothing.
     */
    private final WeakReference<Splash> weakTarget;

    private LoadedFFmpegPermissionRequest(Splash target) {
      this.weakTarget = new WeakReference<Splash>(target);
    }

    @Override
    public void proceed() {
      Splash target = weakTarget.get();
      if (target == null) { return; }
      ActivityCompat.requestPermissions(target, PERMISSION_LOADEDFFMPEG, REQUEST_LOADEDFFMPEG);
    }

    @Override
    public void cancel() {
      Splash target = weakTarget.get();
      if (target == null) { return; }
      target.showDeniedForExternalStorage();
    }
  }
}
