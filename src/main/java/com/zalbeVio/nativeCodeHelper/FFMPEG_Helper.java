/*
 * Builds ffmpeg command lines as strings, runs them through ShellCommand with the binary kept in
 * the app's files directory, and reports each job as a boolean. It turns a photo and an audio file
 * into a video, with an optional watermark. It joins clips by bringing them to one frame size,
 * remuxing each to MPEG-TS and concatenating them. It also re-encodes a sample video copied from
 * the assets. Intermediate files use fixed names in the files and temp directories, so each run
 * overwrites the previous run's intermediates.
 */
package com.zalbeVio.nativeCodeHelper;

import android.content.Context;

import com.zalbeVio.Settings;
import com.zalbeVio.helpers.CamcorderProfileHelper;
import com.zalbeVio.helpers.FileUtils;
import com.zalbeVio.helpers.PhotoHelper;
import com.zalbeVio.models.SampleVideo;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FFMPEG_Helper {

    private final Context context;
    private final CamcorderProfileHelper camcorderProfileHelper;
    /**
     * Read once here, so a change to the setting only affects helpers made afterward.
     */
    private final boolean isWatermarkingOn;

    public FFMPEG_Helper(Context context) {
        this.context = context;
        camcorderProfileHelper = new CamcorderProfileHelper();
        isWatermarkingOn = Settings.isShowWatermark();
    }

    public boolean createVideoFromPhotoAndAudio(String photoFilePath, String audioFilePath, String outputVideoPath) {
        String voiceAacFilePath = FileUtils.getFilePath(context, "temp_audio.aac");
        // Converts the audio to two-channel AAC at the camcorder profile's bit rate and sample
        // rate, into a fixed file that the final encode reads.
        String cmdForConvertingAudioFile = getFFmpeg() + " -y -i " + audioFilePath + " -ab " + camcorderProfileHelper.getAudioBitRate() + " -ar " + camcorderProfileHelper.getAudioSampleRate() + " -ac 2 -strict experimental -acodec aac " + voiceAacFilePath;
        // A failed conversion would leave an earlier call's audio to encode.
        if (!executeCommand(cmdForConvertingAudioFile).success()) return false;

        //adding watermark
        if (isWatermarkingOn) {
            // Overlays the watermark at the top-left corner into a copy of the photo, which ffmpeg
            // can't write over its own input. The encode takes that copy when it was made.
            String watermarkedPhotoFilePath = FileUtils.getFilePath(context, "temp_watermarked.jpg");
            // getWatermarkImagePath picks the small or big watermark from the photo's width.
            String cmdToWatermark = getFFmpeg() + " -y -i " + photoFilePath + " -i " + getWatermarkImagePath(photoFilePath) + " -filter_complex overlay=0:0 " + watermarkedPhotoFilePath;
            if (executeCommand(cmdToWatermark).success()) photoFilePath = watermarkedPhotoFilePath;
        }

        // Then the final encode decides the return value.
        return executeCommand(getEncodeCommandToCombineImageAndAudio(voiceAacFilePath, photoFilePath, outputVideoPath)).success();
    }

    public boolean mergeFiles(ArrayList<ZalbeVio> files, String outPath) {
        FileUtils.deleteTempFiles(context);

        // Width and height maxima are found separately, so the target may take its width from one
        // clip and its height from another: 640x480 and 480x640 give 640x640. An empty list makes
        // Collections.max throw NoSuchElementException.
        int maxWidth = Collections.max(files, new Comparator<ZalbeVio>() {
            @Override
            public int compare(ZalbeVio lhs, ZalbeVio rhs) {
                return lhs.getSize().getWidth() - rhs.getSize().getWidth();
            }
        }).getSize().getWidth();

        int maxHeight = Collections.max(files, new Comparator<ZalbeVio>() {
            @Override
            public int compare(ZalbeVio lhs, ZalbeVio rhs) {
                return lhs.getSize().getHeight() - rhs.getSize().getHeight();
            }
        }).getSize().getHeight();

        PhotoHelper.Size maxResSize = new PhotoHelper.Size(maxWidth, maxHeight);


        ArrayList<File> filesToMerge = new ArrayList<>();

        Log.d("number of files to merge : " + files.size());
        Log.d("maximum height : " + maxHeight);
        Log.d("maximum width : " + maxWidth);

        for (ZalbeVio zalbeVio : files) {
            // A clip already at the target size is used as it is; any other is re-encoded and
            // padded to the target.
            if (maxWidth == zalbeVio.getSize().getWidth() && maxHeight == zalbeVio.getSize().getHeight()) {
                filesToMerge.add(zalbeVio.getFile());
                continue;
            }

            // The name comes from the clip's position in the list to merge, so a duplicate entry
            // gets a name of its own.
            final String tempFilePath = FileUtils.getTempFilePath(context, "temp" + filesToMerge.size() + ".mp4");
            FileUtils.deleteFile(tempFilePath);
            final String command = getConvertToSameResolution(zalbeVio, maxResSize, tempFilePath);
            // A failed conversion ends the merge at once, before any .ts file exists.
            if (!executeCommand(command).success()) return false;
            Log.d("tempFilePath : " + tempFilePath);
            filesToMerge.add(new File(tempFilePath));
        }


        for (int i = 0; i < filesToMerge.size(); i++) {
            // Each clip is remuxed without re-encoding into MPEG-TS, whose h264_mp4toannexb stream
            // format lets the files be joined by plain concatenation; tempN.ts matches the clip's
            // position N.
            final String convertCommand = getConvertToTsCommand(filesToMerge.get(i).getAbsolutePath(), FileUtils.getTempFilePath(context, "temp" + i + ".ts"));
            if (!executeCommand(convertCommand).success()) {
                FileUtils.deleteTsFiles(context);
                return false;
            }
        }

        // The join order is the order of the input list.
        File[] tsFiles = new File[filesToMerge.size()];
        for (int i = 0; i < tsFiles.length; i++) {
            tsFiles[i] = new File(FileUtils.getTempFilePath(context, "temp" + i + ".ts"));
        }

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < tsFiles.length; i++) {
            stringBuilder.append(tsFiles[i].getAbsolutePath());
            if (i < tsFiles.length - 1) stringBuilder.append("|");
        }

        // The concat protocol joins the .ts files, separated by "|", with streams copied;
        // aac_adtstoasc turns the ADTS audio headers back into the form an MP4 container takes.
        String mergeCommand = getFFmpeg() + " -y -i concat:" + stringBuilder.toString() + " -c copy -bsf:a aac_adtstoasc " + outPath;

        final ShellCommand.CommandResult commandResult = executeCommand(mergeCommand);

        // The .ts files are removed whether or not the merge worked; the result was captured
        // before.
        FileUtils.deleteTsFiles(context);

        return commandResult.success();
    }

    public boolean encodeAssetVideo(String assetName, String outPath, SampleVideo sampleVideo) {
        boolean encodeSuccess = false;

        // Asset paths are relative to the app's assets, under a samples folder.
        final String assetPath = "samples" + File.separator + assetName;

        final File tempFile = new File(FileUtils.getTempFilePath(context, assetName));

        // The asset is copied to the temp directory under its own name, and the SampleVideo is
        // pointed at that copy so the encode command reads it; this changes the caller's
        // SampleVideo.
        if (FileUtils.copyFromAssetsToTempDir(context, assetPath, assetName)) {
            sampleVideo.setAbsolutePath(tempFile.getAbsolutePath());
            encodeSuccess = executeCommand(getEncodedCommandForAssets(outPath, sampleVideo)).success();
        }

        //delete temp file
        if (tempFile.exists() && tempFile.delete()) Log.d("deleted temp file");

        return encodeSuccess;
    }

    /**
     * Logs the command, its exit value, stderr and stdout, and hands back the result; callers
     * judge each step by success().
     */
    private ShellCommand.CommandResult executeCommand(String cmd) {
        Log.d("command = " + cmd);
        final ShellCommand shCmd = new ShellCommand();
        final ShellCommand.CommandResult cmdResult = shCmd.runWaitFor(cmd);
        Log.d("cmdResult success value = " + cmdResult.success());
        Log.d("cmdResult exit value    = " + cmdResult.exitValue);
        Log.d("cmdResult error         = " + cmdResult.stderr);
        Log.d("cmdResult stdout        = " + cmdResult.stdout);
        return cmdResult;
    }

    /**
     * Every command runs the binary at this path in the app's files directory.
     */
    private String getFFmpeg() {
        return FileUtils.getFilesDirectoryPath(context) + File.separator + FileUtils.FFMPEG_FILE_NAME;
    }

    private String getWatermarkImagePath(String sourceFilePath) {
        final PhotoHelper.Size size = PhotoHelper.getSize(sourceFilePath);

        String watermarkFileName;
        // Photos narrower than 640 px get the small watermark and wider ones the big one: 480
        // gives small, 640 gives big.
        if (size.getWidth() < 640)
            watermarkFileName = FileUtils.WATERMARK_IMAGE_NAME;
        else
            watermarkFileName = FileUtils.WATERMARK_BIG_IMAGE_NAME;
        return FileUtils.getFilesDirectoryPath(context) + File.separator + watermarkFileName;
    }

    private String getEncodeCommandToCombineImageAndAudio(String voiceAacFilePath, String photoFilePath, String outputVideoPath) {
        // The photo is looped as an image input at the profile's frame rate, and -shortest ends
        // the output with the audio, so the video lasts as long as the audio; the frame size is
        // the photo's own resolution.
        return getFFmpeg() + " -y -i " + voiceAacFilePath
                + " -f image2 -loop 1 -r " + camcorderProfileHelper.getVideoFrameRate() + " -i " + photoFilePath
                + " -shortest -c:a aac -b:a " + camcorderProfileHelper.getAudioBitRate()
                + " -strict -2 -c:v libopenh264 "
                + " -s " + PhotoHelper.getResolution(photoFilePath)
                + " -metadata title=ZalbeVio " + outputVideoPath;
    }

    private String getEncodedCommandForAssets(String outPath, SampleVideo sampleVideo) {
        // Re-encodes the sample as baseline H.264 level 3.0 at the profile's frame rate, at a size
        // taken from the sample's width and aspect ratio.
        return getFFmpeg() + " -y -i " + sampleVideo.getAbsolutePath() +

                " -shortest -c:a aac" + " -b:a " + camcorderProfileHelper.getAudioBitRate()
                + " -strict -2 -c:v libopenh264 "
                + " -profile:v baseline -level 3.0"
                + " -r " + camcorderProfileHelper.getVideoFrameRate()
                + " -s " + camcorderProfileHelper.getSampleVideoResolution(sampleVideo.getVideoWidth(), sampleVideo.getAspectRatio())
                + " -metadata title=ZalbeVio "
                + outPath;
    }

    private String getConvertToTsCommand(String filePath, String outPath) {

        return getFFmpeg() + " -y -i " + filePath + " -c copy -bsf:v h264_mp4toannexb -f mpegts " + outPath;
    }


    private String getConvertToSameResolution(ZalbeVio zalbeVio, PhotoHelper.Size maxResolution, String outPath) {
        int widthFile = zalbeVio.getSize().getWidth();
        int heightFile = zalbeVio.getSize().getHeight();
        int maxWidth = maxResolution.getWidth();
        int maxHeight = maxResolution.getHeight();
        return getFFmpeg() + " -y -i " + zalbeVio.getFile().getAbsolutePath() + " " +

                //resize video to same dimension
                "-vf scale=" + widthFile + "x" + heightFile + ",pad=" + maxWidth + ":" + maxHeight + ":" + (maxWidth - widthFile) / 2 + ":" + (maxHeight - heightFile) / 2 + ":black" +

                //encode as mp4
                " -shortest -c:a aac" + " -b:a "
                + camcorderProfileHelper.getAudioBitRate()
                + " -strict -2 -c:v libopenh264 "
                + " -profile:v baseline -level 3.0"
                + " -r " + camcorderProfileHelper.getVideoFrameRate()
                + " -metadata title=ZalbeVio "
                + outPath;
    }


}
