/*
 * Runs FFMPEG_Helper.mergeFiles on a background thread while a progress dialog covers the screen.
 * When the merge ends, it closes the dialog, deletes the output if the merge failed and runs the
 * caller's callback.
 */
package com.zalbeVio.nativeCodeHelper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zalbeVio.R;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.utils.Common;

import java.util.ArrayList;

public class MergeFiles extends AsyncTask<Void,Void,Boolean> {
    private final Context context;
    private final ArrayList<ZalbeVio> files;
    private final String outPath;
    private ProgressDialog progressDialog;
    private final Runnable onPostExec;

    public MergeFiles(Context context, ArrayList<ZalbeVio> files, String outPath,Runnable onPostExec) {
        this.context = context;
        this.files = files;
        this.outPath = outPath;
        this.onPostExec = onPostExec;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        // The dialog can't be dismissed, so the screen stays blocked until the merge returns.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.processing));
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A fresh helper per run reads the watermark setting as it stands when the merge starts.
        return new FFMPEG_Helper(context).mergeFiles(files, outPath);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Common.dismissDialog(progressDialog);
        // A failed merge leaves no output behind, so the callback, which runs on the main thread
        // either way, finds no video to use.
        if (!result) {
            FileUtils.deleteFile(outPath);
        }
        onPostExec.run();
    }
}
