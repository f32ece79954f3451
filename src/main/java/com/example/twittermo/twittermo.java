/*
 * Exposes JS-callable methods of a uni-app module that share a local image or video file to
 * another installed app. The plain share methods send an ACTION_SEND intent limited to one
 * package, and shareFace shows the Facebook SDK ShareDialog instead. Each share method turns the
 * "path" option into a FileProvider content URI on API 24+ or a file URI below that. shareFace
 * stores the JS callback and creates CallbackManager and ShareDialog once per module instance.
 * Dialog results reach shareResult only after onActivityResult forwards them to callbackManager,
 * so a shareFace call must come first.
 */
package com.example.twittermo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.ShareDialog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

public class twittermo extends UniModule {
    private static final String TAG = "twittermo";
    /**
     * Created on the first shareFace call and reused afterwards, so its FacebookCallback is
     * registered only once.
     */
    private ShareDialog shareDialog;
    /**
     * Set by each shareFace call; a later call replaces the earlier one, so a pending dialog
     * result goes to the latest caller.
     */
    private UniJSCallback shareCallback;
    public twittermo() {
        Log.e(TAG, "twittermo: 构造" );
    }

    /**
     * Each module instance has its own. shareFace creates it lazily, and onActivityResult
     * forwards results to it.
     */
    public CallbackManager callbackManager;

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        Log.e(TAG, "twittermo: onActivityCreate" );
    }

    // 使用 @UniJSMethod 注解，可以定义 UniModule 鞥你对外暴露的方法
    // 定义了一个无返回值的异步方法
    @UniJSMethod(uiThread = false)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
        // Replies with {"code":"success"} whatever the options hold; with a null callback nothing
        // is sent.
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }
    }

    /**
     * Setting the package makes the intent go straight to that app rather than a chooser. The type
     * is used as given, including the empty string shareIns can pass.
     */
    private void createInstagramIntent(String type, Uri mediaPath){
        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        // 设置分享内容的uri
        share.putExtra(Intent.EXTRA_STREAM, mediaPath);
        // 分享到指定的包名
        share.setPackage("com.instagram.android");
        mUniSDKInstance.getContext().startActivity(share);
    }

    @UniJSMethod(uiThread = false)
    public void shareIns(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "shareIns--" + options);
        // When the package is missing only a toast is shown, and the callback is never invoked on
        // either path.
        if (isAppInstalled("com.instagram.android")) {
            // Stays empty unless type is "image" or "video"; for example "gif" leaves type as "".
            String type = "";
            if ("image".equals(options.getString("type"))) {
                type = "image/*";
            } else if ("video".equals(options.getString("type"))) {
                type = "video/*";
            }
            String path = options.getString("path");
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        mUniSDKInstance.getContext(),
                            mUniSDKInstance.getContext().getPackageName()+".fileprovider",
                        new File(path)
                );
            }else{
                uri = Uri.fromFile(new File(path));
            }
            createInstagramIntent(type, uri);
        }else{
            Toast.makeText(mUniSDKInstance.getContext(), "安装ins", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The context argument is not used; the result is always the public DCIM directory path.
     */
    public static String getSDCardPath(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    }

    @UniJSMethod(uiThread = false)
    public void shareTwitter(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "shareTwitter--" + options);
        Context context = mUniSDKInstance.getContext();
        if (isAppInstalled("com.twitter.android")) {
            String type = options.getString("type");
            File file = new File(options.getString("path"));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image".equals(type) ? "image/*" : "video".equals(type) ? "video/*" : "");
            share.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file));
            // Limits the send intent to the Twitter package, so no chooser is shown.
            share.setPackage("com.twitter.android");
            context.startActivity(share);
        } else {
            Toast.makeText(context, "安装twitter", Toast.LENGTH_SHORT).show();
        }
    }

    @UniJSMethod(uiThread = false)
    public void shareFace(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "shareFace--" + options);
        shareCallback = callback;
        // The Facebook app is only brought to the front here. The dialog below is built and shown
        // whether or not the app is installed.
        if (isAppInstalled("com.facebook.katana")) {
            PackageManager manager = mUniSDKInstance.getContext().getPackageManager();
            Intent action_main = manager.getLaunchIntentForPackage("com.facebook.katana");
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity.
            action_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mUniSDKInstance.getContext().startActivity(action_main);
        }
        // Kept in the field so that onActivityResult forwards results to the same manager the
        // dialog was registered with.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        if (shareDialog == null) {
            // The cast requires the instance's context to be an Activity, since ShareDialog
            // launches from one.
            shareDialog = new ShareDialog((Activity) mUniSDKInstance.getContext());
            // Each outcome maps to one code passed to shareResult: onSuccess gives "success",
            // onCancel gives "cancel" and onError gives "error".
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.e(TAG, "onSuccess: face分享成功" );
                    shareResult("success");
                }

                @Override
                public void onCancel() {
                    Log.e(TAG, "onCancel: face分享取消" );
                    shareResult("cancel");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.e(TAG, "onError: face分享错误 " + error.getMessage() );
                    shareResult("error");
                }
            });

        }
        String path = options.getString("path");
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                    mUniSDKInstance.getContext(),
                    mUniSDKInstance.getContext().getPackageName()+".fileprovider",
                    new File(path));
        } else {
            uri = Uri.fromFile(new File(path));
        }
        Log.e(TAG, "shareFace: " + uri );
        String type = options.getString("type");
        // An image becomes a SharePhoto using the URI as its image URL. A video becomes a
        // ShareVideo inside ShareMediaContent. With any other type no dialog is shown and the
        // stored callback gets no reply.
        if ("image".equals(type)) {
            Log.e(TAG, "shareFace: |imageimageimage" );
            SharePhoto photo = new SharePhoto.Builder()
                    .setImageUrl(uri)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            if (null != shareDialog) {
                shareDialog.show(content);
            }
        }else if ("video".equals(type)) {
            Log.e(TAG, "shareFace: |videovidfe" );
            ShareVideo face_video = new ShareVideo.Builder()
                    .setLocalUrl(uri)
                    .build();
            ShareMediaContent videoContent = new ShareMediaContent.Builder()
                    .addMedium(face_video)
                    .build();
            if (null != shareDialog) {
                shareDialog.show(videoContent);
            }
        }

    }


    /**
     * Sends {"code": code} to the stored callback; if no shareFace call has stored one yet,
     * nothing happens.
     */
    private void shareResult(String code) {
        if (shareCallback != null) {
            shareCallback.invoke(new JSONObject().fluentPut("code", code));
        }
    }

    /**
     * getPackageInfo throws for an unknown package, and the catch turns that into false. The flag
     * is chosen by API level, GET_SIGNING_CERTIFICATES from P onward, but only whether any info
     * comes back matters.
     */
    private boolean isAppInstalled(String packageName) {
        try {
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = mUniSDKInstance.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo != null) {
                    return true;
                }
            }else{
                packageInfo = mUniSDKInstance.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult");
        // callbackManager stays null until the first shareFace call, so activity results that
        // arrive earlier do not reach the Facebook SDK.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
