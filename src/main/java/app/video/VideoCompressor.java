/*
 * Compresses a video for a web page: compressVideo reads a JSON argument, picks an output .mp4
 * path, maps a quality word to a level and passes the work to VideoTranscoder. Results go back to
 * the page through the static callbackOk and callbackError helpers. The output path is built in
 * one of three ways: a generated name in the app temp directory, a generated name inside a
 * directory given with a trailing "/", or the exact file path given. Success reports the output
 * path and byte size. Failures use code -1 for bad JSON, -2 for cancel, -5 when the output file is
 * missing and -99 for transcoder errors.
 */
package app.video;

import video.config.VideoCompressConfig;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.constant.DOMException;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCompressor {

    /**
     * Holds the single shared instance; it stays null until the first getInstance call creates it.
     */
    private static VideoCompressor instance;

    private VideoCompressor(){
    }

    public static VideoCompressor getInstance(){
        // The outer check avoids locking once the instance exists. The inner check, taken under
        // the class lock, stops two threads that both passed the outer check from each creating an
        // instance.
        if(instance == null){
            synchronized (VideoCompressor.class){
                if(instance == null){
                    instance = new VideoCompressor();
                }
            }
        }

        return instance;
    }
    /**
     * Builds a JSON error object from code and message with DOMException and sends it to the page
     * callback as an ERROR result.
     */
    public static void callbackError(IWebview pWebview, String callbackId, String message, int code) {
        JSUtil.execCallback(pWebview, callbackId, DOMException.toJSON(code, message), JSUtil.ERROR, true, false);
    }

    /**
     * The message must already be serialised text; compressVideo passes a fastjson object rendered
     * with toJSONString.
     */
    public static void callbackOk(IWebview pWebview, String callbackId, String message) {
        JSUtil.execCallback(pWebview, callbackId, message, JSUtil.OK, true, false);
    }





    /**
     * args[0] is the JSON options string with src, filename and quality, and args[1] is the
     * callback id; fewer than two elements throws ArrayIndexOutOfBoundsException before any
     * callback can run.
     */
    public void compressVideo(final IWebview webview, String[] args) {
        String callbackId = args[1];
        String jsonStr = args[0];

        JSONObject params = null;
        try {
            params = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON is reported with code -1 and the method stops here.
            callbackError(webview, callbackId, DOMException.MSG_PARAMETER_ERROR, -1);
            return;
        }

        String destPath = null;

        // optString returns an empty string for a missing key, so an absent filename takes the
        // temp-directory branch.
        String fileName = params.optString("filename");
        if (TextUtils.isEmpty(fileName)) {
            String tempPath = webview.obtainApp().obtainAppTempPath();
            File tempFile = new File(tempPath);
            if (!tempFile.exists()) {
                tempFile.mkdir();
            }
            // The name uses milliseconds since boot, so two calls in the same millisecond would
            // get the same path, e.g. "<temp>/compress_video_123456.mp4".
            destPath = tempPath + "/compress_video_" + SystemClock.elapsedRealtime() + ".mp4";
        } else {
            //check filename is dir or not

            if (fileName.endsWith("/")) {
                //dir, auto create file
                String fullPath = webview.obtainFrameView().obtainApp().convert2WebviewFullPath(webview.obtainFullUrl(), fileName);
                if (fullPath.startsWith("file:")) {
                    //file url, use its path
                    fullPath = Uri.parse(fullPath).getPath();
                }
                File destFile = new File(fullPath);
                if (!destFile.exists()) {
                    destFile.mkdirs();
                } else if (destFile.exists() && !destFile.isDirectory()) {
                    destFile.delete();
                    destFile.mkdirs();
                }

                destPath = destFile.getPath() + "/compress_video_" + SystemClock.elapsedRealtime() + ".mp4";
            } else {
                //not dir
                String fullPath = webview.obtainFrameView().obtainApp().convert2WebviewFullPath(webview.obtainFullUrl(), fileName);
                if (fullPath.startsWith("file:")) {
                    //file url, use its path
                    fullPath = Uri.parse(fullPath).getPath();
                }
                File destFile = new File(fullPath);
                // Only the missing parent directories are created; an existing file at the target
                // path is left for the transcoder to handle.
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }
                destPath = destFile.getPath();
            }
        }

        String originUrl = params.optString("src");
        // The source is turned into an absolute filesystem path before it is given to the
        // transcoder.
        String originUrlAbsPath = webview.obtainApp().convert2AbsFullPath(originUrl);
        String quality = params.optString("quality");

        // quality level: 3 = low, 2 = medium, 1 = high (default)
        int qualityInt = 1;
        // The comparison ignores case, so "Medium" maps to 2, while a missing or unknown value
        // keeps the default 1.
        if ("low".equalsIgnoreCase(quality)) {
            qualityInt = 3;
        } else if ("medium".equalsIgnoreCase(quality)) {
            qualityInt = 2;
        } else if ("high".equalsIgnoreCase(quality)) {
            qualityInt = 1;
        }
        // A final copy is needed because the anonymous listener below captures it.
        final String finalDestPath = destPath;
        try {
            // An IOException thrown while starting is caught below; later outcomes arrive through
            // the listener methods.
            VideoTranscoder.getInstance().transcode(originUrlAbsPath,destPath, VideoCompressConfig.fromQuality(qualityInt), new VideoTranscoder.TranscodeListener() {
                @Override
                public void onTranscodeProgress(double progress) {

                }

                @Override
                public void onTranscodeCompleted() {
                    // Success is judged by the output file existing; its path and length in bytes
                    // form the reply.
                    File file = new File(finalDestPath);
                    if (file.exists()) {
                        com.alibaba.fastjson.JSONObject ret = new com.alibaba.fastjson.JSONObject();
                        ret.put("tempFilePath", file.getPath());
                        ret.put("size", file.length());
                        VideoCompressor.callbackOk(webview, callbackId, ret.toJSONString());
                    } else {
                        VideoCompressor.callbackError(webview, callbackId, "IO Error", -5);
                    }
                }

                @Override
                public void onTranscodeCanceled() {
                    VideoCompressor.callbackError(webview, callbackId, DOMException.MSG_USER_CANCEL, -2);
                }

                @Override
                public void onTranscodeFailed(Exception exception) {
                    // getMessage may be null, in which case the error object carries no readable
                    // message.
                    VideoCompressor.callbackError(webview, callbackId, exception.getMessage(), -99);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // A synchronous start failure uses the same -99 code as an asynchronous transcoder
            // failure.
            callbackError(webview, callbackId, e.getMessage(), -99);
        }

    }
}
