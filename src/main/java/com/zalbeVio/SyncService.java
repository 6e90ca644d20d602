/*
 * Runs one gallery sync as a started Android service. On creation it schedules a self-stop after
 * ten minutes that also starts SyncIntentService, and it may import the existing local videos into
 * the database on a background thread. When syncing is enabled and the network allows, it sends
 * local fingerprints to the server. Pending deletions go first through the multi-destroy call,
 * whose success then triggers the sync request. The server's reply lists videos to remove, upload
 * and download, and downloads are kept only when their MD5 matches.
 */
package com.zalbeVio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalbeVio.gson.MyGson;
import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.SharedPreferencesHelper;
import com.zalbeVio.http.ZalbeVioAPI;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.models.UserProfile;
import com.zalbeVio.models.enums.UserType;
import com.zalbeVio.utils.Log;
import com.zalbeVio.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SyncService extends Service
{
    /**
     * Shared by onCreate and the API callbacks; each user opens it before a batch of queries and
     * closes it right after, so the batches must not overlap.
     */
    private DBHelper dbHelper;

    /**
     * Returning null makes this a started-only service that clients cannot bind to.
     */
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onCreate()
    {
        super.onCreate();

        Handler handler = new Handler();
        // Posted once per creation: after 600000 ms (ten minutes) the service stops and starts
        // SyncIntentService, whether or not the API calls have finished.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                Log.d("Done with syncing");

                stopSelf();
                SyncService.startSync(SyncService.this);
            }
        }, 600000L);

        dbHelper = new DBHelper(this);
        // The one-time import of existing .mp4 files starts before the sync-enabled check, so it
        // also happens when syncing is disabled. Hashing every video takes long, so it runs on its
        // own thread. The flag is set only when the external directory exists.
        if (!SharedPreferencesHelper.getBooleanPreference(Constants.PREFS_SP_MOVED_SP_TO_DB, false)) {
            new Thread(new Runnable()
            {
                @Override
                public void run() {
                    saveSpsToDB();
                }
            }).start();
        }

        if (!Settings.isSyncMyGallery()) {
            Log.d("Syncing is disabled");
        } else if (!isConnectedForSync()) {
            Log.d("Device Not connected for syncing");
            stopSelf();
        } else {
            // Free users get no sync; returning here skips stopSelf, so the ten-minute timer is
            // what ends the service.
            UserProfile userProfile = UserProfile.getFromCache();
            if (userProfile != null && userProfile.getType() == UserType.FreeUser) {
                return;
            }

            // Both lists are read in one open/close before any network call, so later callbacks
            // work on this snapshot.
            dbHelper.open();
            List<String> deleteShas = dbHelper.getDeleteShas();
            List<String> syncShas = dbHelper.getSyncShas();
            dbHelper.close();

            // Deletions are sent first and performSync runs only after the server confirms them,
            // so a failed delete also skips this round's sync.
            if (deleteShas != null && deleteShas.size() > 0) {
                performMultiDelete(deleteShas, syncShas);
            } else {
                performSync(syncShas);
            }
        }
    }

    /**
     * Sends the fingerprints joined by "|" (for example ["a1","b2"] gives "a1|b2") and applies the
     * reply in order: removals, then uploads, then downloads.
     */
    private void performSync(List<String> syncShas)
    {
        ZalbeVioAPI.getSyncData(this, TextUtils.join("|", syncShas), new ZalbeVioAPI.OnResultListener()
        {
            public void onSuccess(int statusCode, byte[] responseBody)
            {
                Log.d("Success");
                if (responseBody != null) {
                    // Decoded with the platform default charset.
                    String response = new String(responseBody);
                    if (!TextUtils.isEmpty(response)) {
                        final Sync sync = MyGson.get().fromJson(response, Sync.class);
                        if (sync != null) {
                            // Each removal opens and closes the helper on its own; a fingerprint
                            // with no matching record is skipped.
                            if (sync.remove != null) {
                                for (int i = 0; i < sync.remove.size(); i++) {
                                    dbHelper.open();
                                    ZalbeVio zalbeVio = dbHelper.getSPByFingerPrint(sync.remove.get(i));
                                    if (zalbeVio != null) {
                                        ZalbeVio.deleteFile(zalbeVio.getFile(), SyncService.this);
                                        dbHelper.permaDelete(zalbeVio.getId());
                                    }
                                    dbHelper.close();
                                }
                            }
                            if (sync.upload != null) {
                                dbHelper.open();
                                for (int i = 0; i < sync.upload.size(); i++) {
                                    ZalbeVio zalbeVio = dbHelper.getSPByFingerPrint(sync.upload.get(i));
                                    if (zalbeVio != null && zalbeVio.getFile() != null) {
                                        // The null listener means upload results are not handled
                                        // here.
                                        ZalbeVioAPI.uploadToMyGallery(SyncService.this, zalbeVio.getFile().getAbsolutePath(), null);
                                    }
                                }
                                dbHelper.close();
                            }
                            if (sync.add != null) {
                                // Downloads do blocking network and file I/O, so they run one
                                // after another on a new thread instead of in the callback.
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        for (SyncAdd syncAdd : sync.add) {
                                            download(syncAdd);
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                }
            }

            public void onFailure(int statusCode, byte[] responseBody, Throwable error)
            {
                Log.d("Failed getting Sync data from API");
            }

            public void onFinish()
            {

            }
        });
    }

    /**
     * Streams syncAdd.url into a new uniquely named video file, then keeps it only if its MD5
     * equals syncAdd.sha, saving it with the server's creation time.
     */
    private void download( SyncAdd syncAdd )
    {
        String fileName = FileUtils.getFilePath(this, Constants.VIDEO_FILE_NAME + FileUtils.getFileUniqueIdentifier() + Constants.VIDEO_FILE_EXTENSION);
        File file = new File(fileName);
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(syncAdd.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                // Returns before the output stream is opened, so nothing is written for a non-200
                // answer.
                return;
            }

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(file);

            byte data[] = new byte[4096];
            int count;
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            while ((count = input.read(data)) != -1)
            {
                output.write(data, 0, count);
            }
        }
        catch (Exception e)
        {
            Log.d(e);
            // After any exception the data is neither hashed nor saved.
            return;
        }
        finally
        {
            // Runs on every path, including the non-200 return, so the streams and the connection
            // are always released.
            FileUtils.close(input);
            FileUtils.close(output);
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        // Hashing happens after the finally block has closed the output, so the complete written
        // file is checked.
        String shasum = MD5.calculateMD5(file);

        // An empty hash leaves the file in place, neither saved nor deleted.
        if (!TextUtils.isEmpty(shasum)) {
            boolean isShasumEquals = shasum.equals(syncAdd.sha);
            // The server's creation time in epoch milliseconds becomes the saved record's time.
            Long time = syncAdd.createdAt.getTime();
            if (isShasumEquals) {
                dbHelper.open();
                ZalbeVio.save(file, time, this, dbHelper);
                dbHelper.close();
            } else {
                // A hash mismatch means the download differs from what the server announced, so
                // the file is removed.
                FileUtils.deleteFile(file);
            }
        }
    }

    /**
     * Asks the server to destroy the listed fingerprints. On success, each one is removed locally
     * (file and row) before performSync continues with the list read earlier.
     */
    private void performMultiDelete(final List<String> delete, final List<String> sync)
    {
        ZalbeVioAPI.videosMultiDestroy(this, TextUtils.join("|", delete), new ZalbeVioAPI.OnResultListener()
        {
            public void onSuccess(int statusCode, byte[] responseBody)
            {
                dbHelper.open();
                for (int i = 0; i < delete.size(); i++) {
                    ZalbeVio zalbeVio = dbHelper.getSPByFingerPrint(delete.get(i));
                    ZalbeVio.deleteFile(zalbeVio.getFile(), SyncService.this);
                    dbHelper.permaDelete(zalbeVio.getId());
                }
                dbHelper.close();
                performSync(sync);
            }

            public void onFailure(int statusCode, byte[] responseBody, Throwable error)
            {
                // On failure neither local deletion nor the sync runs this round.
                Log.d("Error with multi destroy", error);
            }

            public void onFinish() {

            }
        });
    }

    /**
     * Hashes each file in the app's external files directory that ends with the video extension
     * and records it in the database. Files that duplicate a known video are deleted.
     */
    private void saveSpsToDB()
    {
        // A helper of its own, since the sync opens and closes the service's one meanwhile.
        DBHelper dbHelper = new DBHelper(this);
        File directory = getExternalFilesDir(null);
        if (directory == null) {
            Log.d("could not get external files directory");
        } else {
            List<File> videoFileList = Arrays.asList(directory.listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(Constants.VIDEO_FILE_EXTENSION);
                }
            }));

            if (videoFileList.size() > 0) {
                for (File file : videoFileList) {
                    String fingerprint = MD5.calculateMD5(file);
                    dbHelper.open();
                    ZalbeVio sp = dbHelper.getSPByFingerPrint(fingerprint);
                    // A fingerprint already stored under another path marks this file as a copy of
                    // a known video, so it is deleted. Otherwise it is saved with its modification
                    // time.
                    if (sp != null && !sp.getFile().getAbsolutePath().equals(file.getAbsolutePath())) {
                        FileUtils.deleteFile(file);
                    } else {
                        ZalbeVio.save(file, file.lastModified(), this, dbHelper);
                    }
                    dbHelper.close();
                }
            }
            // Set even when no videos were found, so the import is attempted again only if the
            // directory was unavailable.
            SharedPreferencesHelper.saveBooleanPreference(Constants.PREFS_SP_MOVED_SP_TO_DB, true);
        }
    }

    /**
     * Starts SyncIntentService, not this class; the ten-minute timer uses it to hand over after
     * stopping.
     */
    public static void startSync(Context context)
    {
        Intent syncServiceIntent = new Intent(context, SyncIntentService.class);
        context.startService(syncServiceIntent);
    }

    public void onDestroy()
    {
        super.onDestroy();

        Log.d("Sync service finished");
    }

    public boolean onUnbind(Intent intent)
    {
        Log.d("On unbind");
        return super.onUnbind(intent);
    }

    /**
     * With wifi-only sync, a connected Wi-Fi network is required; otherwise any connected active
     * network counts. A missing ConnectivityManager gives false.
     */
    public boolean isConnectedForSync() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (connManager != null) {
            return Settings.isWifiOnlySync() ? (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) : (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isConnected());
        }
        return false;
    }

    /**
     * Gson target for the sync reply; fields are filled by name from the JSON, and an absent list
     * stays null.
     */
    private class Sync {
        ArrayList<String> remove;
        ArrayList<String> upload;
        ArrayList<SyncAdd> add;
    }

    /**
     * One remote video to fetch: its download url, the expected MD5 in sha, and its creation time.
     */
    private class SyncAdd {
        String url;
        String sha;
        Date createdAt;
    }
}
