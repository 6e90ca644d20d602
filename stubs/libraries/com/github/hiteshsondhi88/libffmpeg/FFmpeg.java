// Stand-in for the libffmpeg Android library, whose Android device binaries can't run here.
// loadBinary puts a real ffmpeg program at <files dir>/ffmpeg, where the app runs it: the one that
// org.bytedeco:ffmpeg ships for this machine, extracted by JavaCPP's Loader, behind a small script.
// The library's own ffmpeg took "-profile:v baseline" for libopenh264, which this newer one names
// constrained_baseline; the script passes every other argument on as it is.
// With no ffmpeg for this machine the handler gets onFailure, as on an unsupported device.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.AsyncTask;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import org.bytedeco.javacpp.Loader;

import java.io.File;
import java.nio.file.Files;

public class FFmpeg {

    private final Context context;

    private FFmpeg(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FFmpeg getInstance(Context context) {
        return new FFmpeg(context);
    }

    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        final String platform = Loader.getPlatform();
        if (!platform.equals("linux-x86_64") && !platform.equals("linux-arm64")) {
            throw new FFmpegNotSupportedException("No ffmpeg for " + platform);
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    File program = new File(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
                    File target = new File(context.getFilesDir(), "ffmpeg");
                    String script = "#!/bin/sh\n"
                            + "for a; do shift; [ \"$p\" = -profile:v ] && [ \"$a\" = baseline ] && a=constrained_baseline; set -- \"$@\" \"$a\"; p=$a; done\n"
                            + "exec '" + program.getAbsolutePath() + "' \"$@\"\n";
                    Files.write(target.toPath(), script.getBytes("UTF-8"));
                    target.setExecutable(true);
                    return target.canExecute();
                } catch (Throwable e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                if (loaded) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
            }
        }.execute();
    }
}
