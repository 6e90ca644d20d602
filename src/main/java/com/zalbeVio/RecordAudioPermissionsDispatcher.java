/*
 * Routes a start-recording request through the RECORD_AUDIO runtime permission for a RecordAudio
 * activity. startAudioRecordingWithCheck records at once when the permission is held; otherwise it
 * shows the activity's rationale or asks the system. The system's answer has to reach
 * onRequestPermissionsResult, which either starts recording or calls the activity's denied or
 * never-ask callback.
 */
package com.zalbeVio;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class RecordAudioPermissionsDispatcher {

  /**
   * Request code that ties the system's answer back to this request; onRequestPermissionsResult
   * ignores any other code.
   */
  private static final int REQUEST_STARTAUDIORECORDING = 0;

  private static final String[] PERMISSION_STARTAUDIORECORDING = new String[]{Manifest.permission.RECORD_AUDIO};

  private RecordAudioPermissionsDispatcher() {
  }

  static void startAudioRecordingWithCheck(RecordAudio target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTAUDIORECORDING)) {
      target.startAudioRecording();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target,
        PERMISSION_STARTAUDIORECORDING)) {
      // The request object lets the rationale UI either ask again (proceed) or report a denial
      // (cancel).
      target.showRationaleForRecordAudio(new StartAudioRecordingPermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_STARTAUDIORECORDING, REQUEST_STARTAUDIORECORDING);
    }
  }

  static void onRequestPermissionsResult(RecordAudio target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STARTAUDIORECORDING:
        // When the app targets an API level below 23, the grant array is not used: the current
        // permission state alone decides, and a missing permission is reported as denied.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target,
            PERMISSION_STARTAUDIORECORDING)) {
          target.showDeniedForRecordAudio();
          break;
        }

        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.startAudioRecording();
        }else if (!PermissionUtils.shouldShowRequestPermissionRationale(target,
            PERMISSION_STARTAUDIORECORDING)) {
          target.showNeverAskForRecordAudio();
        }else {
          //report permissions errors
          target.showDeniedForRecordAudio();
        }
        break;
      default:
        break;
    }
  }

  private static final class StartAudioRecordingPermissionRequest implements PermissionRequest {

    /**
     * Held weakly so a pending rationale dialog does not keep a destroyed activity alive; once it
     * has been collected, proceed and cancel do nothing.
     */
    private final WeakReference<RecordAudio> weakTarget;

    private StartAudioRecordingPermissionRequest(RecordAudio target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      RecordAudio target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_STARTAUDIORECORDING, REQUEST_STARTAUDIORECORDING);
    }

    @Override
    public void cancel() {
      RecordAudio target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForRecordAudio();
    }
  }
}
